/*
 * Validates a user-settings form and, if every check passes, writes the person record, email,
 * login id, preferences, configuration map and tags within one DBAction, committing only at the
 * very end. Checks run in a fixed order and the first failing one returns a single global error.
 * Which checks and writes apply depends on org parameters (separate user ids, email duplicate
 * skipping) and on function flags of the target user's role. The session is updated only when the
 * user is editing their own settings. The method returns null on success and ActionErrors
 * otherwise, and any exception becomes a generic save error.
 */
package com.brinorix.mi.timeline.process;

import com.brinorix.content.process.ContentTagProcess;
import com.brinorix.data.EntityBean;
import com.brinorix.data.IpClassBean;
import com.brinorix.data.PersonBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.data.StaffMemberRoleBean;
import com.brinorix.ip.data.IpContactBean;
import com.brinorix.ip.manager.IpContactManager;
import com.brinorix.manager.IpClassManager;
import com.brinorix.manager.PersonManager;
import com.brinorix.mi.models.UserAdminModel;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.process.MIUserProcess;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.OrgCache;
import com.brinorix.util.PersonCache;
import com.brinorix.util.RefCodeList;
import com.brinorix.util.UtilString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Holds no instance state; both entry points are static and share only the logger.
 */
public class SettingsSaveProcess {

  private static final String revisionId = "$Id: SettingsSaveProcess.java,v 1.14 2014/11/12 23:39:26 jdoe Exp $";
	private static final Logger log = Logger.getLogger(SettingsSaveProcess.class.getName());


	/**
	 * Save user settings, without forcing use of default entry page
	 * 
	 * @param modelBean
	 * @param sessionBean
	 * @param locale
	 * 
	 * @return Null if successful, or ActionErrors
	 */
	public static ActionErrors saveUserSettings(UserAdminModel modelBean, SessionBean sessionBean, Locale locale) {
	  // Passing false means the ENTRYPAGE setting is taken from what the form selected.
	  return saveUserSettings(modelBean, sessionBean, locale, false);
	}// saveUserSettings()
	
	/**
	 * Save user settings, optionally forcing use of default entry page
	 * 
	 * @param modelBean
	 * @param sessionBean
	 * @param locale
	 * @param forceDefaultEntryPage - boolean
	 * 
	 * @return Null if successful, or ActionErrors
	 */
	public static ActionErrors saveUserSettings(UserAdminModel modelBean, SessionBean sessionBean, Locale locale, boolean forceDefaultEntryPage) {
		// Receives results of the sub-process calls below; any non-null value is returned at once,
		// skipping the commit.
		ActionErrors actionErrors = null;
		DBAction dbAction = null;
		log.debug("Entering saveUserSettings()");
		
    // Every early return inside this block still passes through the finally block, so the
    // connection is released on all paths.
    try {
      dbAction = new DBAction();

      OrgCache orgCache = OrgCache.getInstance();
      RefCodeList refCodeList = RefCodeList.getInstance();

      // The login org drives role, login-access and user id checks, while the search org is used
      // for preferences, tags and language defaults.
      Integer ipOrgLogin = sessionBean.getOrgBean().getIpOrg();
      Integer ipOrgSearch = sessionBean.getPersonSearchIpOrg();
      Integer ipTarget = modelBean.getIpPerson();

      IpClassManager ipcm = new IpClassManager();

      // Function flags such as HIDEEMAIL come from the target user's role, not from the person
      // doing the editing.
      StaffMemberRoleBean smrbTarget = MIAdminProcess.getUserRole(dbAction, ipOrgLogin, ipTarget);

      // Get basic information about the user
      PersonManager pSetupMgr = new PersonManager();
      PersonBean prsnBeanTarget = pSetupMgr.selectPerson(dbAction, ipTarget);

      // When USERID is "YES", login ids are separate from email; otherwise the email address
      // serves as the login id, as the branch at the user id update shows.
      boolean isYDUserId = "YES".equals(orgCache.getOrgParm(ipOrgLogin, "USERID"));
      boolean isLdapUser = "LDAP".equals(prsnBeanTarget.getPrivateKeyId());
      // Boolean.parseBoolean yields false for null or any text other than "true" in any case, so
      // duplicate checking stays on unless the parameter is explicitly true.
      boolean isSkipEmailDupeCheck = Boolean.parseBoolean(orgCache.getOrgParm(Const.UNO, "SKIPEMAILDUPECHECK"));

      boolean isHideUserEmail = smrbTarget.hasFunction("HIDEEMAIL");
      boolean isHideUserId = smrbTarget.hasFunction("HIDEUSERID");

      // LDAP users skip name and email validation here and are not written to below.
      if (!isLdapUser) {
        if (modelBean.getUserFirstName() == null || modelBean.getUserFirstName().trim().length() == 0) {
          ActionErrors newErrors = new ActionErrors();
          newErrors.add("org.apache.struts.action.GLOBAL_MESSAGE",
              new ActionError("error.missing.field"));
          return newErrors;
        }
        if (modelBean.getUserLastName() == null || modelBean.getUserLastName().trim().length() == 0) {
          ActionErrors newErrors = new ActionErrors();
          newErrors.add("org.apache.struts.action.GLOBAL_MESSAGE",
              new ActionError("error.missing.field"));
          return newErrors;
        }
        
        if (!isHideUserEmail) {
	        if (modelBean.getUserEmailAddress() == null || modelBean.getUserEmailAddress().trim().length() == 0) {
	          ActionErrors newErrors = new ActionErrors();
	          newErrors.add("org.apache.struts.action.GLOBAL_MESSAGE",
	              new ActionError("error.missing.field"));
	          return newErrors;
	        }
	        
	        // Make sure this is an email address
	        if (modelBean.getUserEmailAddress().indexOf('@') <= 0) {
	          ActionErrors newErrors = new ActionErrors();

	          newErrors.add("org.apache.struts.action.GLOBAL_MESSAGE",
	              new ActionError("error.content.email.invalid", modelBean.getUserEmailAddress()));
	          return newErrors;
	        }
	
	        // Make sure this email is not associated with another user id - if the specified email is already associated with this login id it is fine
	        if (!isYDUserId) {
	          // The email is the login id here, so it is rejected only when it is registered to a
	          // different person id; the target's own current address is accepted.
	          IpClassBean ipcd = ipcm.findIpClass(dbAction, modelBean.getUserEmailAddress().trim(), true);
	
	          if (ipcd != null && !ipcd.getIpId().equals(modelBean.getIpPerson())) {
	            ActionErrors newErrors = new ActionErrors();
	            newErrors.add("org.apache.struts.action.GLOBAL_MESSAGE",
	                new ActionError("error.emailaddress.already.used.userid", modelBean.getUserEmailAddress()));
	            return newErrors;
	          } 
	        } else {
	          IpContactManager ipContactManager = new IpContactManager();
	
	          // The search uses the untrimmed address, unlike the ip class lookup above.
	          ArrayList<Integer> arrayIpPerson = ipContactManager.searchByEmail(dbAction, modelBean.getUserEmailAddress());
	          
	          if (arrayIpPerson != null && arrayIpPerson.size() != 0) {	// We have an email address match
	            boolean foundUserWithLogin = false;
	
	            IpContactBean ipContactBean = null;
	            Integer ipIdEmailOwner = null;
	
	            // Only check if the email address belongs to someone other than target
	            for (int i = 0; i < arrayIpPerson.size(); i++) {
	              ipIdEmailOwner = arrayIpPerson.get(i);
	
	              if (!ipIdEmailOwner.equals(modelBean.getIpPerson())) {
	                if (MIUserProcess.userHasLoginAccess(dbAction, ipIdEmailOwner, ipOrgLogin)) {
	                  foundUserWithLogin = true;
	                  break;
	                } else {
	                  // Remove this email address
	                  ipContactBean = new IpContactBean();
	                  ipContactBean.setIpId(ipIdEmailOwner);
	                  ipContactBean.setContactTypeCode("EMAIL");
	                  ipContactManager.deleteIpContact(dbAction, ipContactBean);
	                }
	              }
	            }// for i
	
	            // With SKIPEMAILDUPECHECK true the save goes on even though another login user
	            // shares the address.
	            if (foundUserWithLogin && ! isSkipEmailDupeCheck) {
	              ActionErrors newErrors = new ActionErrors();
	              newErrors.add("org.apache.struts.action.GLOBAL_MESSAGE",
	                  new ActionError("error.emailaddress.already.used", modelBean.getUserEmailAddress()));
	              return newErrors;
	            }
	          }// if email address match
	        }// if using email for userid
        }
      }// if not LDAP user
      
      // Check user id
      if (isYDUserId && !isHideUserId) {
        if (modelBean.getUserId() == null || modelBean.getUserId().trim().length() == 0) {
          ActionErrors newErrors = new ActionErrors();
          newErrors.add("org.apache.struts.action.GLOBAL_MESSAGE",
              new ActionError("error.missing.field"));
          return newErrors;
        }
      }

      // Make sure time zone code is set
      if (modelBean.getLocalTimeZoneCode() == null || modelBean.getLocalTimeZoneCode().length() == 0) {
        ActionErrors newErrors = new ActionErrors();
        newErrors.add("org.apache.struts.action.GLOBAL_MESSAGE",
            new ActionError("error.missing.field"));
        return newErrors;
      }
      
      // -1 acts as a sentinel: unparseable text leaves it at -1, so "abc", "0" and "-5" all fail
      // the check, while "1200" yields 1200.
      int dashboardWidth = -1;
      if ("CUSTOM".equals(modelBean.getDashboardWidthSetting())) {
        try {
          dashboardWidth = Integer.parseInt(modelBean.getDashboardWidthCustom());
        } catch (Exception ignore) {
        }
        
        if (dashboardWidth <= 0) {
          ActionErrors newErrors = new ActionErrors();
          newErrors.add("org.apache.struts.action.GLOBAL_MESSAGE",
              new ActionError("error.missing.field"));
          return newErrors;
        }
      }
      
      // Same sentinel pattern as the dashboard width, parsing the form's custom browse width
      // value.
      int browseColumnCount = -1;
      if ("CUSTOM".equals(modelBean.getBrowseColumnCountSetting())) {
        try {
          browseColumnCount = Integer.parseInt(modelBean.getBrowseWidthCustom());
        } catch (Exception ignore) {
        }
        
        if (browseColumnCount <= 0) {
          ActionErrors newErrors = new ActionErrors();
          newErrors.add("org.apache.struts.action.GLOBAL_MESSAGE",
              new ActionError("error.missing.field"));
          return newErrors;
        }
      }
      
      if (!isLdapUser) {
	      prsnBeanTarget.setFirstName(modelBean.getUserFirstName());
	      prsnBeanTarget.setMiddleInitial(modelBean.getMiddleInitial());
	      prsnBeanTarget.setLastName(modelBean.getUserLastName());
	      prsnBeanTarget.setMiddleInitial(modelBean.getMiddleInitial());
	      
	      // Builds the full name from first, optional middle initial and last: "Ann", "B", "Lee"
	      // gives "Ann B Lee", and a blank or whitespace-only initial gives "Ann Lee".
	      String sTemp = prsnBeanTarget.getFirstName();

	      if (prsnBeanTarget.getMiddleInitial() != null && prsnBeanTarget.getMiddleInitial().trim().length() > 0) {
	        sTemp += " " + prsnBeanTarget.getMiddleInitial();
	      }
	      
	      sTemp += (" " + prsnBeanTarget.getLastName());
	      
	      prsnBeanTarget.setFullName(sTemp);
	      
	      prsnBeanTarget.setPreferredName(prsnBeanTarget.getFirstName());

	      // The soundex field stores the metaphone of the last name, a space, then the metaphone
	      // of the first name.
	      prsnBeanTarget.setSoundex(UtilString.metaPhone(prsnBeanTarget.getLastName()) + " " + UtilString.metaPhone(prsnBeanTarget.getFirstName()));
	      
        // Update the email address
        if (!isHideUserEmail) {
          // The email is non-null here because the same non-LDAP, not-hidden conditions passed the
          // missing-field check above.
          actionErrors = MIUserProcess.updateUserEmailAddress(dbAction, ipTarget, modelBean.getUserEmailAddress().trim());
          if (actionErrors != null) {
            return actionErrors;
          }
        }
      } 
      
      String sUserId = null;
      boolean blnUpdateUserId = false;
      
      // Chooses which value becomes the login id; in both branches the update runs only when that
      // value was validated as non-blank earlier, so the trim below cannot hit null.
      if (isYDUserId) {
        // User id is not email
        blnUpdateUserId = !isHideUserId;
        sUserId = modelBean.getUserId();
      } else {
        // User id is email address
        blnUpdateUserId = !isLdapUser && !isHideUserEmail;
        sUserId = modelBean.getUserEmailAddress();
      }

      if (blnUpdateUserId) {
        actionErrors = MIUserProcess.updateUserId(dbAction, ipOrgLogin, ipTarget, sUserId.trim());
        if (actionErrors != null) {
          return actionErrors;
        }
      }

      prsnBeanTarget.setLocalTimeZoneCode(modelBean.getLocalTimeZoneCode());

      // Preferred language is written only in multi-language setups; editing oneself also updates
      // the session right away.
      if (sessionBean.isMultiLanguage()) {
        prsnBeanTarget.setPreferredLanguageCode(modelBean.getPreferredLanguage());
          
        if (modelBean.getIsEditingSelf()) {
          sessionBean.setPreferredLanguage(modelBean.getPreferredLanguage());
          sessionBean.getPrsnBean().setPreferredLanguageCode(modelBean.getPreferredLanguage());
          if (modelBean.getPreferredLanguage() == null || modelBean.getPreferredLanguage().trim().length() == 0) {
            // Blank preferred language Code - reset to default 
            String sOrgParm = orgCache.getOrgParm(sessionBean.getPersonSearchIpOrg(), "ISOLANGUAGE");
            // Maps upper-cased codes to their original spelling, for example "en|fr" gives EN to
            // en and FR to fr; the -1 limit keeps trailing empty entries.
            Map hmISOLang = new HashMap();
            
            if (sOrgParm != null) {
              String[] saOrgParm = sOrgParm.split("\\|", -1);
              
              for (String value : saOrgParm) {
                hmISOLang.put(value.toUpperCase(), value);
              }
            }// if sOrgParm not null

            ArrayList arrayRCUB = refCodeList.getRefCodes("ISOLANGUAGE");
            RefCodeUtilBean rcub = null;
            ArrayList arrayLanguages = new ArrayList();
            
            // Keeps only ref codes whose value2 matches a listed code in any case; the session
            // then derives its language from these and the request locale.
            for (int index = 0; index < arrayRCUB.size(); index++) {
              rcub = (RefCodeUtilBean) arrayRCUB.get(index);

              if (hmISOLang.containsKey(rcub.getValue2().toUpperCase())) {
                arrayLanguages.add(rcub);
              }
            }// for index

            sessionBean.setPreferredLanguage(locale, arrayLanguages);
          }
        }
      }// if multi language

      // Save person only if dirty flag set
      if (prsnBeanTarget.getEBChangeStat() == EntityBean.EBC_UPDATE) {
        pSetupMgr.updatePerson(dbAction, prsnBeanTarget);
        prsnBeanTarget.resetEBChangeStat();
        
        // Clear cached person record
        PersonCache.getInstance().removePerson(prsnBeanTarget.getIpPerson());
        
      	if (modelBean.getIsEditingSelf()) {
      		sessionBean.setPrsnBean(prsnBeanTarget);
      	}
      }// if changeStat set

      // Get user preferences
      Map mapConfigNew = new HashMap();
      Map mapPrefsNew = new HashMap();
      
      // Both maps are filled with the stored values first, so any key not set below keeps its
      // saved value.
      actionErrors = MIUserProcess.loadUserPreferences(dbAction, ipTarget, mapPrefsNew, mapConfigNew);
      if (actionErrors != null) {
        return actionErrors;
      }

      // Settings
      mapConfigNew.put("JOBTITLE", UtilString.nullToSpace(modelBean.getUserJobTitle()).trim());
      mapConfigNew.put("USERPREFERREDFONT", modelBean.getUserPreferredFont());
      mapConfigNew.put("DATEFORMAT", modelBean.getPreferredDateFormat());
      
      // Entry Page - if forcing the default and none is set, use default one
      if (forceDefaultEntryPage) {
	      // A stored ENTRYPAGE wins; otherwise the search org's DEFAULTENTRYPAGE and then the
	      // login org's are tried, and the result may still be null.
	      String sEntryPage = (String) mapConfigNew.get("ENTRYPAGE");
	      
	      if (sEntryPage == null) {
	      	// Get parameter at the selected logon Org level
	      	sEntryPage = orgCache.getOrgParm(sessionBean.getPersonSearchIpOrg(), "DEFAULTENTRYPAGE");
	      }
	      // If parameter is still blank then default will come from login Org parameter
	      if (sEntryPage == null) {
	      	sEntryPage = orgCache.getOrgParm(sessionBean.getOrgBean().getIpOrg(), "DEFAULTENTRYPAGE");
	      }
	      
	      mapConfigNew.put("ENTRYPAGE", sEntryPage);
	    } else {
	    	// Use what was selected on the page
	    	mapConfigNew.put("ENTRYPAGE", modelBean.getEntryPage());
	    }
      
      // Description
      mapConfigNew.put("USERDESCRIPTION", modelBean.getUserDescription());

      // Copy in any user preferences
      mapPrefsNew.putAll(modelBean.getUserPreferenceMap());

      // Allow changing of number of Draft and Recent items displayed
      if (smrbTarget.hasFunction("DRAFTRPTLIST")) {
        try {
          String temp = String.valueOf(Integer.parseInt(modelBean.getDraftContentListLength()));
          mapConfigNew.put("DRAFT", temp);
        } catch (Exception ignore) {
        }

        try {
          String temp = String.valueOf(Integer.parseInt(modelBean.getRecentContentList()));
          mapConfigNew.put("RECENT", temp);
        } catch (Exception ignore) {
        }
      }

      // Any customized user settings
      if ("CUSTOM".equals(modelBean.getDashboardWidthSetting())) {
        mapConfigNew.put("DASHWIDTH", String.valueOf(dashboardWidth));
        mapConfigNew.put("DASHWIDTHUNIT", modelBean.getDashboardWidthCustomPX() ? "PIXELS" : "PERCENTAGE");
      } else {
      	mapConfigNew.put("DASHWIDTH", "");
      	mapConfigNew.put("DASHWIDTHUNIT", "");
      }// if custom dashboard width
      
      // Browse column count
      if ("CUSTOM".equals(modelBean.getBrowseColumnCountSetting())) {
      	mapConfigNew.put("BROWSECOLUMNSOVERRIDE", "CUSTOM");
      	mapConfigNew.put("BROWSECOLUMNS", String.valueOf(browseColumnCount));
      } else {
      	mapConfigNew.put("BROWSECOLUMNSOVERRIDE", "SYSTEM");
      	mapConfigNew.put("BROWSECOLUMNS", "");
      }
      
      // Who should be always subscribed for comment on reports
      if (!smrbTarget.hasFunction("HIDERPTMENUCOMMENTS")) {
        mapConfigNew.put("COMMENTSUBSCRIBETYPE", modelBean.getCommentSubscribeType());
      }

      // Notification
      mapConfigNew.put("NOTIFYDISCUSSIONUPDATE", modelBean.getNotifyDiscussionUpdate());
      
      mapConfigNew.put("YFNOTIFICATION_TIMELINE", modelBean.getNotifyTimelineUpdate());
      
      // Privacy settings
      mapConfigNew.put("USERTIMELINEPRIVACY", modelBean.getTimelinePrivacy());
      mapConfigNew.put("USERCONNECTIONPRIVACY", modelBean.getConnectionPrivacy());
      mapConfigNew.put("USERMESSAGEPRIVACY", modelBean.getMessagePrivacy());
      
      // Chart data preview
      mapConfigNew.put("CHARTDATAPREVIEW", modelBean.getChartDataPreview());
      
      // Chart animation
      mapConfigNew.put("USERANIMATIONDISPLAY", modelBean.getActiveCharts());
      
      // Report data preview
      mapConfigNew.put("REPORTDATAPREVIEW", modelBean.getReportDataPreview());

      // Save user preferences
      actionErrors = MIUserProcess.saveUserPreferences(dbAction, ipOrgSearch, ipTarget, mapPrefsNew);
      if (actionErrors != null) {
        return actionErrors;
      }
      
      // Save configuration parameters
      actionErrors = MIUserProcess.saveUserConfig(dbAction, ipTarget, mapConfigNew);
      if (actionErrors != null) {
        return actionErrors;
      }
      
      // Update the global session
      if (modelBean.getIsEditingSelf()) {
        // The session receives the full merged map, including values loaded rather than edited.
        sessionBean.setUserConfigMap(mapConfigNew);
      }
      
      // Clear cached person record
      PersonCache.getInstance().removePerson(ipTarget);
      
      // The tag map's keys replace the person's tags; a null map leaves existing tags alone.
      if (modelBean.getUserTagMap() != null) {
      	actionErrors = ContentTagProcess.updateTags(dbAction, ipOrgSearch, "PERSON", ipTarget, 
            modelBean.getUserTagMap().keySet().toArray(new String[0]));
        
        if (actionErrors != null) {
          return actionErrors;
        }
      }
      
      // The only commit: every earlier return or exception leaves these changes uncommitted,
      // including email contacts deleted during duplicate checking.
      dbAction.commit();
    } catch (Exception e) {
      // Any unexpected failure, including a null role or person lookup, is logged and reported as
      // the generic save error.
      log.error("Error: " + e, e);
      actionErrors = new ActionErrors();

      actionErrors.add("org.apache.struts.action.GLOBAL_MESSAGE",
          new ActionError("error.process.save"));
      
      return actionErrors;
      
    } finally {
      // Disconnect failures are logged rather than thrown, so they never replace the method's
      // result.
      try {
        if (dbAction != null) {
          dbAction.disconnect();
        }
      } catch (Exception e) {
        log.error(e, e);
      }
    }// finally

    log.debug("saveUserSettings() completed successfully");
		
    return null;
	}// saveUserSettings()

}// class SettingsSaveProcess
