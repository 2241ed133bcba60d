/*
 * Fills the timeline form with profile and settings data. loadUserDetails serves any person and
 * sets the job title, description and person tags resolved against the organisation's TAG
 * reference codes. loadUserSettings serves the signed-in user from the session and adds name,
 * role, email, time zone, language, many stored preferences each checked against allowed values
 * with a default, the profile image and the sorted access groups. Both read preferences through
 * MIUserProcess.loadUserPreferences into a key/value map, use one DBAction per call that is
 * disconnected in finally, and return null on success or ActionErrors. loadProfileImage can reuse
 * the caller's DBAction or open its own.
 */
package com.brinorix.mi.timeline.process;

import com.brinorix.content.data.ContentTagBean;
import com.brinorix.content.manager.ContentTagManager;
import com.brinorix.data.PersonBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.ip.data.IpContactBean;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.ip.manager.AccessGroupManager;
import com.brinorix.ip.manager.IpContactManager;
import com.brinorix.manager.PersonManager;
import com.brinorix.mi.data.ReportImageItemBean;
import com.brinorix.mi.process.MIImageProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.MIUserProcess;
import com.brinorix.mi.web.form.TimelineForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.DBAction;
import com.brinorix.util.OrgCache;
import com.brinorix.util.RefCodeList;
import com.brinorix.util.UtilComparator;
import com.brinorix.util.UtilString;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class SettingsLoadProcess {

	private static final String rcsVersion = "$Id: SettingsLoadProcess.java,v 1.13 2014/09/10 06:50:28 samr Exp $";
	private static final Logger log = Logger.getLogger(SettingsLoadProcess.class.getName());

	//This gets called for a given user id
	public static ActionErrors loadUserDetails(TimelineForm form, Integer ipOrg, Integer ipPerson) {

		DBAction dbAction = null;
		ActionErrors errors = null;
		log.debug("Entering loadUserDetails()");

		try {
			/** Instantiates the dbAction object. */
			dbAction = new DBAction();

			HashMap<String,String> refPrsnRoleMap = new HashMap<String,String>();
			Map<String,String> prefMap = new HashMap<String,String>();
			OrgCache orgCache = OrgCache.getInstance();

			/** Load user Preferences. */
			errors =  MIUserProcess.loadUserPreferences(dbAction, ipPerson, refPrsnRoleMap, prefMap);
			// Preference-load errors are returned as they are; the finally block still
			// disconnects.
			if (errors != null) {
				return errors;
			}

			form.setJobTitle(prefMap.get("JOBTITLE"));
			form.setUserDescription(prefMap.get("USERDESCRIPTION"));

			List<ContentTagBean> tagList = ContentTagManager.selectContentTags(dbAction, ipOrg, ipPerson, "PERSON");
			Map<String,RefCodeUtilBean> tagMap = new HashMap<String,RefCodeUtilBean>();
			RefCodeUtilBean refCodeUtilBean = null;
			for(ContentTagBean ctBean : tagList) {
				// Tags whose code has no organisation reference code are dropped, so the map holds
				// only resolvable tags keyed by tag code; a repeated code overwrites the earlier
				// entry.
				refCodeUtilBean = orgCache.getOrgRefCode(ipOrg, "TAG", ctBean.getTagCode());
				if (refCodeUtilBean == null) {
					continue;
				}
				tagMap.put(ctBean.getTagCode(), refCodeUtilBean);
			}
			form.setTagMap(tagMap);

		}catch(Exception e){
			// Represents standard error.
			log.error("Error: " + e, e);
			ActionErrors loadErrors = new ActionErrors();
			loadErrors.add(ActionErrors.GLOBAL_MESSAGE , new ActionError("error.process.load"));
			return loadErrors;
		}finally{
			try {
				if (dbAction != null) { dbAction.disconnect(); }
			}catch(Exception fe){
				log.error(fe, fe);
			}
		}
		log.debug("Exiting loadUserDetails");

		// Reaching this line means errors is still null, which tells the caller the load
		// succeeded.
		return errors;
	}

	//This gets called for self
	@SuppressWarnings("unchecked")
	public static ActionErrors loadUserSettings(TimelineForm form, SessionBean psessionbean) {

		/** Declare a local DB Action to be used withing this method. */
		DBAction dbAction = null;
		log.debug("Entering loadUserSettings()");

		try {
			/** Instantiates the dbAction object. */
			dbAction = new DBAction();

			/** Instantiates the PersonManager, IpContactManager and RefCodeList classes. */
			PersonManager pManager = new PersonManager();
			IpContactManager ipcManager = new IpContactManager();
			RefCodeList refCodeList = RefCodeList.getInstance();
			OrgCache orgCache = OrgCache.getInstance();

			/** Obtains the session org and person details. */
			Integer sessionOrg = psessionbean.getOrgBean().getIpOrg();
			// The person-search organisation is used for tags and groups, while the session
			// organisation decides the USERID parameter.
			Integer searchOrg = psessionbean.getPersonSearchIpOrg();
			Integer personID = psessionbean.getPrsnBean().getIpPerson();
			// When the organisation parameter USERID is "YES", the email is looked up from
			// contacts; otherwise the login user id itself is shown as the email.
			boolean userIds = "YES".equals(orgCache.getOrgParm(sessionOrg, "USERID"));

			PersonBean personBean = pManager.selectPerson(dbAction, personID);

			HashMap<String,String> refPrsnRoleMap = new HashMap<String,String>();
			Map<String,String> prefMap = new HashMap<String,String>();
			/** Load user Preferences. */
			ActionErrors errors = MIUserProcess.loadUserPreferences(dbAction, personID, refPrsnRoleMap, prefMap);
			if (errors != null) {
				return errors;
			}

			/** Sets up the personal details. */
			form.setFirstName(personBean.getFirstName());
			form.setMiddleInitial(personBean.getMiddleInitial());
			form.setLastName(personBean.getLastName());
			form.setRoleCode(psessionbean.getCurrRole().getRoleCode());
			form.setJobTitle(prefMap.get("JOBTITLE"));

			form.setUserId(psessionbean.getUserid());
			if (userIds) {
				ArrayList<IpContactBean> ipcList = ipcManager.selectIpContacts(dbAction, personID);
				String email = null;
				for (IpContactBean bean : ipcList) {
					// First pass wants an EMAIL contact flagged preferred; the second pass takes
					// the first EMAIL contact in list order; with no EMAIL contacts the email
					// stays null.
					if ("EMAIL".equals(bean.getContactTypeCode()) && (bean.getPreferredContact() != null && bean.getPreferredContact().booleanValue() == true)) {
						email = bean.getEmailAddress();
						break;
					}
				}
				//No preferred email found, take the first one in the list
				if (email == null) {
					for (IpContactBean bean : ipcList) {
						if ("EMAIL".equals(bean.getContactTypeCode())) {
							email = bean.getEmailAddress();
							break;
						}
					}
				}
				form.setEmailAddress(email);
			} else {
				form.setEmailAddress(psessionbean.getUserid());
			}

			form.setUserDescription(prefMap.get("USERDESCRIPTION"));

			List<ContentTagBean> tagList = ContentTagManager.selectContentTags(dbAction, psessionbean.getPersonSearchIpOrg(), personID, "PERSON");
			Map<String,RefCodeUtilBean> tagMap = new HashMap<String,RefCodeUtilBean>();
			RefCodeUtilBean refCodeUtilBean = null;
			for(ContentTagBean ctBean : tagList) {
				refCodeUtilBean = orgCache.getOrgRefCode(psessionbean.getPersonSearchIpOrg(), "TAG", ctBean.getTagCode());
				if (refCodeUtilBean == null) {
					continue;
				}
				tagMap.put(ctBean.getTagCode(), refCodeUtilBean);
			}
			form.setTagMap(tagMap);

			/** Gets the timezone code and region. */
			form.setTimeZoneCode(psessionbean.getUserLocalTimeZoneCode());
			// The time zone region is the parent of the user's time zone code in the reference
			// code list.
			String timeZoneRegionCode = refCodeList.getParent("PRIMARY", "TIMEZONEREGION", "TIMEZONE",psessionbean.getUserLocalTimeZoneCode());
			form.setTimeZoneRegion(timeZoneRegionCode);

			/** Gets the preferred Language code. */
			form.setPreferredLanguage(personBean.getPreferredLanguageCode());

			String preferredFont = prefMap.get("USERPREFERREDFONT");
			// A missing or blank font preference becomes "none".
			if (preferredFont == null || preferredFont.trim().length() == 0) {
				preferredFont = "none";//default value
			}
			form.setPreferredFont(preferredFont);

			try {
				// parseInt throws on null or non-numeric text, which falls back to "5"; a stored
				// "007" is shown as "7".
				form.setDraftRptCount(String.valueOf(Integer.parseInt(prefMap.get("DRAFT"))));
			}catch(Exception e1) {
				form.setDraftRptCount("5");
			}
			try {
				form.setRecentRptCount(String.valueOf(Integer.parseInt(prefMap.get("RECENT"))));
			}catch(Exception e1) {
				form.setRecentRptCount("5");
			}

			String dateFormat = prefMap.get("DATEFORMAT");
			// Any value other than DMY, MDY or YMD, including null, becomes SYSTEM.
			if (!("DMY".equals(dateFormat) || "MDY".equals(dateFormat) || "YMD".equals(dateFormat))) {
				dateFormat = "SYSTEM";
			}
			form.setDateFormat(dateFormat);

			String entryPage = prefMap.get("ENTRYPAGE");
			if (!("TIMELINE".equals(entryPage) || "BROWSE".equals(entryPage))) {
				// Missing or unknown values default to DASHBOARD, which is then switched to BROWSE
				// for a role without the REPORTDASHBOARD function; a stored TIMELINE or BROWSE is
				// kept either way.
				entryPage = "DASHBOARD";
			}
			//if the user does not have the dashboard report function then ensure that BROWSE is the users default
			boolean hasDashboardFunction = psessionbean.getCurrRole().hasFunction("REPORTDASHBOARD");
			if (!hasDashboardFunction && "DASHBOARD".equals(entryPage)) {
				entryPage = "BROWSE";
			}
			form.setEntryPage(entryPage);

			form.setAnimationsOn(prefMap.get("USERANIMATIONDISPLAY"));

			form.setReportDataPreview(prefMap.get("REPORTDATAPREVIEW"));
			form.setChartDataPreview(prefMap.get("CHARTDATAPREVIEW"));
			form.setPreferenceMap(refPrsnRoleMap);

			// -1 marks "no custom width": a missing, non-numeric, zero or negative DASHWIDTH
			// selects SYSTEM. Example: "1200" with unit "PERCENTAGE" gives CUSTOM, 1200,
			// PERCENTAGE; with no unit stored it gives PIXELS.
			int width = -1;
			try {
				width = Integer.parseInt(prefMap.get("DASHWIDTH"));
			} catch (Exception e) {
				//nothing
			}

			if(width > 0) {
				form.setDashWidthOption("CUSTOM");
				form.setDashWidthValue(String.valueOf(width));
				String wUnit = prefMap.get("DASHWIDTHUNIT");
				if(!"PERCENTAGE".equals(wUnit)) {
					wUnit = "PIXELS";
				}
				form.setDashWidthUnit(wUnit);
			}else {
				form.setDashWidthOption("SYSTEM");
				form.setDashWidthValue(null);
				form.setDashWidthUnit("PIXELS");
			}

			String browseCols = prefMap.get("BROWSECOLUMNSOVERRIDE");

			// CUSTOM is kept only if BROWSECOLUMNS also parses as an integer; otherwise both
			// option and value fall back to SYSTEM and null.
			if("CUSTOM".equals(browseCols)) {
				form.setBrowseColsOption(browseCols);
				try {
					form.setBrowseColsValue(String.valueOf(Integer.parseInt(prefMap.get("BROWSECOLUMNS"))));
				} catch (Exception e) {
					form.setBrowseColsOption("SYSTEM");
					form.setBrowseColsValue(null);
				}
			} else {
				form.setBrowseColsOption("SYSTEM");
				form.setBrowseColsValue(null);
			}

			String commentSubscribeType = prefMap.get("COMMENTSUBSCRIBETYPE");
			// Missing or unrecognised subscribe types become EMAIL.
			if(!
					("INBOX".equals(commentSubscribeType) ||
					 "EMAIL".equals(commentSubscribeType) ||
					 "EMAILONLY".equals(commentSubscribeType))
			  ) {
				commentSubscribeType = "EMAIL";
			}

			form.setCommentSubscribeType(commentSubscribeType);

			String notifyDiscUpdate = prefMap.get("NOTIFYDISCUSSIONUPDATE");
			// Only null or empty values default to "TRUE"; any other stored text is passed through
			// unchanged.
			if (UtilString.isNullOrEmpty(notifyDiscUpdate)) {
				notifyDiscUpdate = "TRUE"; //defaults to true
			}
			form.setNotifyDiscussionUpdate(notifyDiscUpdate);

			String notifyTimelineUpdate = prefMap.get("YFNOTIFICATION_TIMELINE");
			if (UtilString.isNullOrEmpty(notifyTimelineUpdate)) {
				notifyTimelineUpdate = "TRUE"; //defaults to true
			}
			form.setNotifyTimelineUpdate(notifyTimelineUpdate);

			String userTimelinePrivacy = prefMap.get("USERTIMELINEPRIVACY");
			// Timeline privacy accepts REQUIRECONNECTION or OPEN; anything else becomes OPEN.
			if(!
					(
					 "REQUIRECONNECTION".equals(userTimelinePrivacy) ||
					 "OPEN".equals(userTimelinePrivacy)
					)
			  ) {
				userTimelinePrivacy = "OPEN";//default to OPEN
			}
			form.setTimelinePrivacy(userTimelinePrivacy);

			String userConnectionPrivacy = prefMap.get("USERCONNECTIONPRIVACY");
			// Connection privacy accepts REQUIREAPPROVAL or ALLOW; anything else becomes ALLOW.
			if(!
					(
					 "REQUIREAPPROVAL".equals(userConnectionPrivacy) ||
					 "ALLOW".equals(userConnectionPrivacy)
					)
			  ) {
				userConnectionPrivacy = "ALLOW";//default to ALLOW
			}
			form.setConnectionPrivacy(userConnectionPrivacy);

			String userMessagePrivacy = prefMap.get("USERMESSAGEPRIVACY");
			// Message privacy accepts REQUIRECONNECTION or ALLOW; anything else becomes ALLOW.
			if(!
					(
					 "REQUIRECONNECTION".equals(userMessagePrivacy) ||
					 "ALLOW".equals(userMessagePrivacy)
					)
			  ) {
				userMessagePrivacy = "ALLOW";//default to ALLOW
			}
			form.setMessagePrivacy(userMessagePrivacy);

			// Passing this dbAction makes the image load share the connection and leaves closing
			// it to this method's finally block.
			form.setProfileImage(loadProfileImage(dbAction, personID));
			AccessGroupManager agManager = new AccessGroupManager();
			// selectUserGroups returns a raw List, hence the unchecked suppression; it is sorted
			// by short description ignoring case.
			List tmpList = agManager.selectUserGroups(dbAction, searchOrg, personID);
			UtilComparator comp = new UtilComparator("ShortDescription");
			comp.setCaseSensitive(false);
			Collections.sort(tmpList,comp);
			form.setGroupList(tmpList);

		}catch(ActionErrorsException e) {
			// An ActionErrorsException, such as one from loadProfileImage, hands its own errors
			// back without extra logging.
			return e.getErrors();
		}catch(Exception e){
			// Represents standard error.
			log.error("Error: " + e, e);
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE , new ActionError("error.process.load"));
			return errors;
		}finally{
			try {
				if (dbAction != null) { dbAction.disconnect(); }
			}catch(Exception fe){
				log.error(fe, fe);
			}
		}
		log.debug("loadUserSettings() completed successfully");

		return null;
	}

	public static ReportImageItemBean loadProfileImage(DBAction dbAction, Integer ipPerson) throws ActionErrorsException {
		// Records who owns the connection: only a DBAction created here is disconnected in
		// finally, so a caller's connection stays open.
		boolean providedDBAction = (dbAction != null);

		ReportImageItemBean profileImage = null;
		log.debug("Entering loadProfileImage()");

		try {
			if (!providedDBAction) {
				/** Instantiates the dbAction object. */
				dbAction = new DBAction();
			}

			// The profile image is a person favourite row with IMAGE and PROFILE codes whose
			// content id is the image id; with no such row the method returns null.
			PersonFavouriteBean pfBean = MIReportProcess.loadPersonFavourite(dbAction, ipPerson, "IMAGE", "PROFILE");
			if (pfBean != null) {
				profileImage = MIImageProcess.loadImage(dbAction, pfBean.getContentId(), false);
			}
			return profileImage;
		}catch(Exception e){
			// Represents standard error.
			log.error("Error: " + e, e);
			// Any failure, including one from the image load, is logged and rethrown as an
			// ActionErrorsException carrying error.process.load.
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE,new ActionError("error.process.load"));
		}finally{
			try {
				if (!providedDBAction && dbAction != null) { dbAction.disconnect(); }
			}catch(Exception fe){
				log.error(fe, fe);
			}
		}
	}
}
