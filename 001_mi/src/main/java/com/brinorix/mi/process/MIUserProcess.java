package com.brinorix.mi.process;

import com.brinorix.data.EntityBean;
import com.brinorix.data.IpClassBean;
import com.brinorix.data.IpRltshpBean;
import com.brinorix.data.PersonBean;
import com.brinorix.data.PersonConfigurationBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.data.StaffMemberRoleBean;
import com.brinorix.interfaces.Authentication;
import com.brinorix.ip.data.AccessGroupBean;
import com.brinorix.ip.data.IpContactBean;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.ip.manager.AccessGroupManager;
import com.brinorix.ip.manager.IpContactManager;
import com.brinorix.ip.manager.PersonFavouriteManager;
import com.brinorix.manager.IpClassManager;
import com.brinorix.manager.IpRltshpManager;
import com.brinorix.manager.PersonConfigurationManager;
import com.brinorix.manager.PersonManager;
import com.brinorix.manager.StaffMemberRoleManager;
import com.brinorix.mi.data.ReportImageItemBean;
import com.brinorix.mi.util.AvatarCache;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.BOFinder;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.OrgCache;
import com.brinorix.util.PersonCache;
import com.brinorix.util.UtilString;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.upload.FormFile;

/**
 * Static helpers for user settings, profile, userid and access checks. Most methods take an
 * optional DBAction: when it is null they open their own connection, commit any writes and
 * disconnect. A supplied connection is never committed or closed here, so the caller owns that
 * transaction. Methods that return ActionErrors give null on success.
 */
public class MIUserProcess {
   
   private static final String revisionId = "$Id: MIUserProcess.java,v 1.37 2014/11/28 03:39:10 devuser Exp $";
   
   /** logger for this class */
   private static final Logger log = Logger.getLogger(MIUserProcess.class);

   /**
    * Loads a users configs and places it in the users/session bean
    *  
    * @param <code>DBAction</code>Contains connection to the database.
    * @param <code>SessionBean</code> bean to store the user configuration
    * @return <code>ActionErrors</code> in the event of an error.
    */
   public static ActionErrors loadUserConfig(DBAction db, SessionBean sessionBean) {
      ActionErrors errors = null;
      boolean isDBActionProvided = (db != null);
      log.debug("Entering loadUserPreferences()");
      try {
         if (!isDBActionProvided) {
            db = new DBAction();
        }
         PersonConfigurationManager manager = new PersonConfigurationManager();
         ArrayList<PersonConfigurationBean> configs = manager.selectPersonConfigurations(
               db, sessionBean.getPrsnBean().getIpPerson());
         HashMap<String, String> configMap = new HashMap<String, String>();
         for (PersonConfigurationBean config : configs) {
            if ("USERCONFIG".equals(config.getConfigTypeCode())) {
               configMap.put(config.getConfigCode(), config.getConfigData());
            }
         }
         // check to see if the autosave is being set, if not set the default
         if (!configMap.containsKey("DRAFT")) {
            configMap.put("DRAFT", "5");
         }
         //set the default for date format
         if (!configMap.containsKey("DATEFORMAT")) {
            configMap.put("DATEFORMAT", "SYSTEM");
         }
         sessionBean.setUserConfigMap(configMap);
      }
      catch (Exception e) {
         log.error("Error: " + e);
         e.printStackTrace();
         errors = new ActionErrors();
         errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
         return errors;
      }
      finally {
         try {
            if (!isDBActionProvided && db != null) {
               db.disconnect();
            }
         } catch (Exception e) {
               log.error(e);
         }
      }
      log.debug("loadUserConfig() completed successfully");
      return null;
   }
   

   /**
    * Removes the profile image for the user.
    *  
    * @param <code>DBAction</code>Contains connection to the database.
    * @param <code>Integer</code> id of the person whose picture should be removed
    * @return <code>ActionErrors</code> in the event of an error.
    */
   public static ActionErrors removeProfilePic(DBAction db, Integer ipPerson) {
      ActionErrors errors = null;
      boolean isDBActionProvided = (db != null);
      try {
         if (!isDBActionProvided) {
            db = new DBAction();
        }
         PersonFavouriteManager manager = new PersonFavouriteManager();
         // Only the PROFILE/IMAGE favourite link is removed; the image row it points at is not
         // touched here. If there is no link, nothing changes.
         PersonFavouriteBean personFav = 
            manager.selectPersonFavourite(db, ipPerson, "IMAGE", "PROFILE");
         if (personFav != null) {
            manager.deletePersonFavourite(db, personFav);
         }
      } catch (Exception e) {
         log.error("Error: " + e);
         e.printStackTrace();
         errors = new ActionErrors();
         errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
         return errors;
      } finally {
         if (!isDBActionProvided && db != null) {
            try {
               db.commit();
               db.disconnect();
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      }
      return null;
   }

   /**
    * Upload the profile image into the db.  
    *  
    * @param <code>DBAction</code>Contains connection to the database.
    * @param <code>Integer</code> id of the person that owns the pic
    * @param <code>FormFile</code> User uploaded file  
    * @return <code>ActionErrors</code> in the event of an error.
    */
   public static ActionErrors uploadProfilePic(DBAction db, Integer ipPerson, FormFile imageFile) {
      ActionErrors errors = null;
      // DBAction handled via uploadProfilePic

      if (imageFile == null) {
         errors = new ActionErrors();
         errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.file.notfound"));
         return errors;
      }
      
      try {            
         ReportImageItemBean itemBean = new ReportImageItemBean();
         itemBean.setImageTypeCode("PROFILE");
         itemBean.setImageName("User profile image");
         // Parse the image
         errors = MIImageProcess.ParseImage(imageFile, itemBean);
         
         if (errors != null) {
            return errors;
         }
         
         // The -1 coordinates mean no crop. The connection given here is passed on, so commit and
         // close follow that method's rules.
         errors = uploadProfilePic(db, ipPerson, itemBean, -1, -1, -1, -1);
         return (errors == null ? null : errors);

      }
      catch (Exception e) {
         log.error("Error: " + e, e);
         errors = new ActionErrors();
         errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
         return errors;
      }
   }
   
   /**
    * Upload the profile image into the db.  
    *  
    * @param <code>DBAction</code>Contains connection to the database.
    * @param <code>Integer</code> id of the person that owns the pic
    * @param <code>ReportImageItemBean</code> bean contains the image resized to the proper size.
    * @param <code>int</code> the x location of the left hand image from upper left corner in thumb
    * @param <code>int</code> the y location of the left hand image from upper left corner in thumb
    * @param <code>int</code> the width of the image displayed in the thumb
    * @param <code>int</code> the height of the image displayed in the thumb
    * @return <code>ActionErrors</code> in the event of an error.
    */
   public static ActionErrors uploadProfilePic(DBAction db, Integer ipPerson, ReportImageItemBean itemBean, 
         int x1, int y1, int x2, int y2) {
      ActionErrors errors = null;
      boolean isDBActionProvided = (db != null);
      
      try {            
         if (!isDBActionProvided) {
            db = new DBAction();
        }
         
         // Cropping happens only when all four values are zero or more, so the -1 values from the
         // file upload skip it. Per the parameters, the call passes width, height, x and y in that
         // order.
         if (x1 >= 0 && y1 >= 0 && x2 >= 0 && y2 >= 0) {
            MIImageProcess.cropImage(itemBean, x2, y2, x1, y1);
         }
            
         // Generate the thumb nail
         MIImageProcess.generateThumbnails(itemBean, false);
            
         // The image must be saved before the favourite is built, because the favourite points at
         // the image id that saveImage sets.
         errors = MIImageProcess.saveImage(db, itemBean, true);
         if (errors != null) {
            return errors;
         }
         PersonFavouriteManager manager = new PersonFavouriteManager();
         
         // first delete the old one if it exists
         PersonFavouriteBean fav = 
            manager.selectPersonFavourite(db, ipPerson, "IMAGE", "PROFILE");
         if (fav != null) {
            manager.deletePersonFavourite(db, fav);
         }
         // now save the new one
         fav = new PersonFavouriteBean();
         fav.setIpPerson(ipPerson);
         fav.setFavouriteTypeCode("PROFILE");
         fav.setContentTypeCode("IMAGE");
         fav.setCreateByCode("MANUAL");
         fav.setContentId(itemBean.getImageId());
         manager.insertPersonFavourite(db, fav);
         // The cached avatar is dropped so the next read loads the new image.
         AvatarCache.getInstance().removeCachedImageForUser(ipPerson);
         if (!isDBActionProvided) {
            db.commit();
         }
      } catch (ActionErrorsException e) {
         return e.getErrors();
      } catch (Exception e) {
         log.error("Error: " + e, e);
         errors = new ActionErrors();
         errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
         return errors;
      }
      finally {
         try {
            if (!isDBActionProvided && db != null) {
               db.disconnect();
            }
         } catch (Exception e) {
               log.error(e, e);
         }
      }
      return null;
   }
   

   /**
    * Loads a users preferences and places it in the form configs
    * 
    * @param <code>DBAction</code>Contains connection to the database.
    * @param <code>MIForm</code>Contains data to form.
    * @return <code>ActionErrors</code> in the event of an error.
    */
   public static ActionErrors loadUserPreferences(DBAction db, MIForm form) {
      ActionErrors errors = null;
      log.debug("Entering loadUserPreferences()");
      try {
         HashMap<String, String> preferenceMap = new HashMap<String, String>();
         HashMap<String, String> configMap = new HashMap<String, String>();
         // Fresh maps are filled first and handed to the form only on success. A failed load
         // leaves the form's previous maps untouched.
         errors = loadUserPreferences(db, form.getIpPerson(), preferenceMap, configMap);
         if (errors != null) {
            return errors;
         }
         form.setPreferenceMap(preferenceMap);
         form.setUserConfigMap(configMap);
      }
      catch (Exception e) {
         log.error("Error: " + e, e);
         errors = new ActionErrors();
         errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
         return errors;
      }
      
      log.debug("loadUserPreferences() completed successfully");
      return null;
   }


   /**
    * Loads a users preferences and stores them in the given maps
    * 
    * @param <code>DBAction</code>Contains connection to the database.
    * @param <code>HashMap<String, String></code> map to store the preferences
    * @param <code>HashMap<String, String></code> map to store the general configs
    * @return <code>ActionErrors</code> in the event of an error.
    */
   public static ActionErrors loadUserPreferences(DBAction db, Integer ipPerson, 
         Map<String, String> preferenceMap, Map<String, String> configMap) {
      log.debug("Entering loadUserPreferences()");
      boolean isDBActionProvided = (db != null);
      try {
         if (!isDBActionProvided) {
            db = new DBAction();
        }
         PersonConfigurationManager manager = new PersonConfigurationManager();
         // Both maps are cleared before loading so entries from an earlier load cannot survive.
         // Either map may be null to skip that config type. No defaults are added here, unlike
         // loadUserConfig.
         if (preferenceMap != null) {
            preferenceMap.clear();
         }
         if (configMap != null) {
            configMap.clear();
         }
         ArrayList<PersonConfigurationBean> configs = manager.selectPersonConfigurations(db, ipPerson);
         for (PersonConfigurationBean config : configs) {
            if ("USERPREFERENCE".equals(config.getConfigTypeCode()) && preferenceMap != null) {
               preferenceMap.put(config.getConfigCode(), config.getConfigData());
            }
            if ("USERCONFIG".equals(config.getConfigTypeCode()) && configMap != null) {
               configMap.put(config.getConfigCode(), config.getConfigData());
            }
         }
      }
      catch (Exception e) {
         log.error("Error: " + e, e);
         ActionErrors errors = new ActionErrors();
         errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
         return errors;
      }
      finally {
         try {
            if (!isDBActionProvided && db != null) {
               db.disconnect();
            }
         } catch (Exception e) {
               log.error(e, e);
         }
      }
      log.debug("loadUserPreferences() completed successfully");
      return null;
   }

   
   /**
    * Save a users preferences.
    * 
    * @param <code>MIForm</code>Contains data to form.
    * @return <code>ActionErrors</code> in the event of an error.
    */
   public static ActionErrors saveUserConfig(MIForm form, SessionBean sessionBean)  {
      ActionErrors errors = saveUserConfig(null, form.getIpPerson(), form.getUserConfigMap());
      if (errors != null) {
         return errors;   
      }
      // now store the latest data in the session
      sessionBean.setUserConfigMap(form.getUserConfigMap());
      return null;
   }
   
   
   /**
    * Save a users preferences.
    * 
    * @param <code>DBAction</code>Contains connection to the database.
    * @param <code>Integer</code> person to save the configs for
    * @param <code>Map<String, String></code> the preferences to save
    * @return <code>ActionErrors</code> in the event of an error.
    */
   public static ActionErrors saveUserConfig(DBAction db,Integer ipPerson, Map<String, String> configMap) {
      ActionErrors errors = null;
      boolean isDBActionProvided = (db != null);
      log.debug("Entering saveUserPreferences()");
      try {
         if (!isDBActionProvided) {
            db = new DBAction();
        }
         PersonConfigurationManager manager = new PersonConfigurationManager();
         ArrayList<PersonConfigurationBean> configs = manager.selectPersonConfigurations(db, ipPerson);
         // Collect the existing user configs
         Map<String, PersonConfigurationBean> existingConfigMap = new HashMap<String, PersonConfigurationBean>();
         for (PersonConfigurationBean config : configs) {
            if ("USERCONFIG".equals(config.getConfigTypeCode())) {
               existingConfigMap.put(config.getConfigCode(), config);
            }
         }

         PersonConfigurationBean config = null;
         
         // Only keys present in the map are written. Codes stored but absent from the map are left
         // as they are, and blank values are saved as they are rather than deleted. A null map
         // ends in the generic save error.
         for (String configName : configMap.keySet()) {
            config = existingConfigMap.get(configName);
            if (config == null) {
               config = new PersonConfigurationBean();
               config.setConfigCode(configName);
               config.setConfigTypeCode("USERCONFIG");
               config.setIpPerson(ipPerson);
            }
            config.setConfigData(configMap.get(configName));
            // 1 = changed, 2 = new
            switch (config.getEBChangeStat()) {
               case EntityBean.EBC_UPDATE:
                  manager.updatePersonConfiguration(db, config);
                  break;
               case EntityBean.EBC_INSERT:
                  manager.insertPersonConfiguration(db, config);
               default:
                  break;
            }
         }

         // Commits only its own connection. A caller passing a connection can batch this with
         // other writes.
         if (!isDBActionProvided) {
            db.commit();
         }
      }
      catch (Exception e) {
         log.error("Error: " + e, e);
         errors = new ActionErrors();
         errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
         return errors;
      } 
      finally {
         try {
            if (!isDBActionProvided && db != null) {
               db.disconnect();
            }
         } catch (Exception e) {
               log.error(e, e);
         }
      }
      log.debug("saveUserConfig() completed successfully");
      return null;
   }
   
   
   /**
    * Save a users preferences.
    * 
    * @param <code>SessionBean</code>Contains user.
    * @return <code>ActionErrors</code> in the event of an error.
    */
   public static ActionErrors saveUserConfig(SessionBean bean) {
      ActionErrors errors = null;
      DBAction db = null;
      log.debug("Entering saveUserPreferences()");
      try {
         db = new DBAction();
         PersonConfigurationManager manager = new PersonConfigurationManager();
         ArrayList<PersonConfigurationBean> configs = 
            manager.selectPersonConfigurations(db, bean.getPrsnBean().getIpPerson());
         // Collect the existing user configs
         Map<String, PersonConfigurationBean> existingConfigMap = new HashMap<String, PersonConfigurationBean>();
         for (PersonConfigurationBean config : configs) {
            if ("USERCONFIG".equals(config.getConfigTypeCode())) {
               existingConfigMap.put(config.getConfigCode(), config);
            }
         }

         PersonConfigurationBean config = null;
         
         // The whole session map is written back, including the DRAFT and DATEFORMAT defaults
         // filled in by loadUserConfig. Those defaults become stored rows the first time this
         // runs.
         for (String configName : bean.getUserConfigMap().keySet()) {
            config = existingConfigMap.get(configName);
            if (config == null) {
               config = new PersonConfigurationBean();
               config.setConfigCode(configName);
               config.setConfigTypeCode("USERCONFIG");
               config.setIpPerson(bean.getPrsnBean().getIpPerson());
            }
            config.setConfigData(bean.getUserConfigMap().get(configName));
            // In this variant a null or blank value removes the stored row. A bean still new
            // (status 2) was never stored, so there is nothing to delete, and the continue keeps
            // it from being inserted.
            if (config.getConfigData() == null || config.getConfigData().trim().length() == 0) {
               if (config.getEBChangeStat() != EntityBean.EBC_INSERT) {
                  manager.deletePersonConfiguration(db, config);
               }
               continue;
            }
            // 1 = changed, 2 = new
            switch (config.getEBChangeStat()) {
               case EntityBean.EBC_UPDATE:
                  manager.updatePersonConfiguration(db, config);
                  break;
               case EntityBean.EBC_INSERT:
                  manager.insertPersonConfiguration(db, config);
               default:
                  break;
            }
         }
         db.commit();
      }
      catch (Exception e) {
         log.error("Error: " + e);
         e.printStackTrace();
         errors = new ActionErrors();
         errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
         return errors;
      } 
      finally {
         try {
            if (db != null) {
               db.disconnect();
            }
         } catch (Exception e) {
               log.error(e);
         }
      }
      log.debug("saveUserConfig() completed successfully");
      return null;
   }
   
   
   /**
    * Save a users preferences.
    * 
    * @param <code>MIForm</code>Contains data to form.
    * @return <code>ActionErrors</code> in the event of an error.
    */
   public static ActionErrors saveUserPreferences(MIForm form)  {
      ActionErrors errors = saveUserPreferences(null, form.getIpOrg(), form.getIpPerson(), form.getPreferenceMap());
      if (errors != null) {
         return errors;   
      }
      // flag the save as successful on the form
      form.getResultMap().put("PREFSSAVED", "SUCCESS");
      return null;
   }
   
   
   /**
    * Save a users preferences.
    * 
    * @param <code>DBAction</code>Contains connection to the database.
    * @param <code>Integer</code> person to save the preference for
    * @param <code>String</code> the preference to save
    * @param <code>String</code> the value to save
    * @param <code>SessionBean</code> the bean in which to store user specific settings 
    * @return <code>ActionErrors</code> in the event of an error.
    */
   public static ActionErrors saveUserPreference(DBAction db,Integer ipPerson, 
         String preferenceCode, String value, SessionBean sessionBean) {
      ActionErrors errors = null;
      boolean isDBActionProvided = (db != null);
      log.debug("Entering saveUserPreference()");
      try {
         if (!isDBActionProvided) {
            db = new DBAction();
        }
         PersonConfigurationManager manager = new PersonConfigurationManager();
         PersonConfigurationBean criteria = new PersonConfigurationBean();
         PersonConfigurationBean config = new PersonConfigurationBean();
         criteria.setIpPerson(ipPerson);
         criteria.setConfigTypeCode("USERCONFIG");
         criteria.setConfigCode(preferenceCode);
         // This is stored as a USERCONFIG row, so it shows up in the config map rather than the
         // preference map. One row per person and code is looked up and then inserted or updated.
         config = manager.selectPersonConfiguration(db, criteria);
         if (config == null) {
            config = new PersonConfigurationBean(ipPerson, "USERCONFIG", preferenceCode, value);
            manager.insertPersonConfiguration(db, config);
         }
         else {
            // update it
            config.setConfigData(value);
            manager.updatePersonConfiguration(db, config);
         }
         // The session map is changed before the commit below. A failure after this point leaves
         // the session value in place.
         sessionBean.getUserConfigMap().put(preferenceCode, value);
         if (!isDBActionProvided) {
            db.commit();
         }
      }
      catch (Exception e) {
         log.error("Error: " + e, e);
         errors = new ActionErrors();
         errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
         return errors;
      } finally {
         try {
            if (!isDBActionProvided && db != null) {
               db.disconnect();
            }
         } catch (Exception e) {
               log.error(e, e);
         }
      }
      log.debug("saveUserPreference() completed successfully");
      return null;
   }
   
   
   /**
    * Save a users preferences.
    * 
    * @param <code>DBAction</code>Contains connection to the database.
    * @param <code>Integer</code> organization that owns the preferences (may be null)
    * @param <code>Integer</code> person to save the preferences for
    * @param <code>Map<String, String></code> the preferences to save
    * @return <code>ActionErrors</code> in the event of an error.
    */
   public static ActionErrors saveUserPreferences(DBAction db, Integer orgId, Integer ipPerson, Map<String, String> preferenceMap) {
      ActionErrors errors = null;
      boolean isDBActionProvided = (db != null);
      log.debug("Entering saveUserPreferences()");
      try {
         if (!isDBActionProvided) {
            db = new DBAction();
        }
         PersonConfigurationManager manager = new PersonConfigurationManager();
         ArrayList<PersonConfigurationBean> preferences = manager.selectPersonConfigurations(db, ipPerson);
         // Collect the existing user preferences
         Map<String, PersonConfigurationBean> existingPreferences = new HashMap<String, PersonConfigurationBean>();
         for (PersonConfigurationBean pref : preferences) {
            if ("USERPREFERENCE".equals(pref.getConfigTypeCode())) {
               existingPreferences.put(pref.getConfigCode(), pref);
            }
         }

         // The org's DYNAMICFILTER ref codes decide which preferences exist, keyed by value2. Map
         // entries with other keys are ignored. A listed code that is missing or blank in the map
         // has its stored row deleted.
         ArrayList<RefCodeUtilBean> preferenceCodes = OrgCache.getInstance().getOrgRefCodes(orgId, "DYNAMICFILTER");
         PersonConfigurationBean pref = null;
         for (RefCodeUtilBean refCode : preferenceCodes) {
            // get the existing entry if it exists
            pref = existingPreferences.get(refCode.getValue2());
            if (pref == null) {
               pref = new PersonConfigurationBean();
               pref.setIpPerson(ipPerson);
               pref.setConfigTypeCode("USERPREFERENCE");
               pref.setConfigCode(refCode.getValue2());
            }
            String value = preferenceMap.get(refCode.getValue2());
            // A new preference with no value is never inserted. An existing one loses its row.
            if (value == null || value.trim().length() == 0) {
               if (pref.getEBChangeStat() != EntityBean.EBC_INSERT) {
                  manager.deletePersonConfiguration(db, pref);
               }
               continue;
            }
            pref.setConfigData(value);
            // 1 = changed, 2 = new
            switch (pref.getEBChangeStat()) {
               case EntityBean.EBC_UPDATE:
                  manager.updatePersonConfiguration(db, pref);
                  break;
               case EntityBean.EBC_INSERT:
                  manager.insertPersonConfiguration(db, pref);
               default:
                  break;
            }
         }

         if (!isDBActionProvided) {
            db.commit();
         }
      }
      catch (Exception e) {
         log.error("Error: " + e, e);
         errors = new ActionErrors();
         errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
         return errors;
      } 
      finally {
         try {
            if (!isDBActionProvided && db != null) {
               db.disconnect();
            }
         } catch (Exception e) {
               log.error(e, e);
         }
      }
      log.debug("saveUserPreferences() completed successfully");
      return null;
   }
   

   /**
    * Retrieves a list of user groups based on the users membership criteria
    * The MIForm is loaded with a list of all the groups and then these groups are examined
    * to determine if they are open.
    * @param <code>MIForm</code>Contains data mapped to the form.
    * @param <code>Integer</code>Id whose groups are loaded.
    * @param <code>ArrayList<AccessGroupBean>></code>Receives the open groups.
    * @return <code>ActionErrors</code> on error, <code>null</code> if successful.
    */
   public static ActionErrors loadUserGroups(MIForm form, Integer itemId, ArrayList<AccessGroupBean> groups) {
      // The form's group ids are loaded for the given item id rather than for the form's person.
      MIReportProcess.loadUserGroups(null, itemId, form.getUserGroups());
      AccessGroupManager groupManager = new AccessGroupManager();
      AccessGroupBean group;
      DBAction db = null;
      try {
         db = new DBAction();
      } catch (Exception e) {
      }
      // The output list is cleared first, so it holds only this call's results.
      groups.clear();
      // Only groups whose status is OPEN are kept. Failures to connect or to read a group are
      // ignored, and null is always returned.
      for (Integer accessGroupId : form.getUserGroups()) {
         group = new AccessGroupBean();
         group.setAccessGroupId(accessGroupId);
         try {
            group = groupManager.selectAccessGroup(db, group);
         } catch (Exception e) {
         }
         if (group != null && "OPEN".equals(group.getStatusCode())) {
            groups.add(group);
         }
      }
      try {
         if (db != null) {
            db.disconnect();
         }
      } catch (Exception e) {
      }
      return null;
   }

   /**
    * Retrieves a list of user groups based on the users membership criteria
    * The MIForm is loaded with a list of all the groups and then these groups are examined
    * to determine if they are open.
    * @param <code>MIForm</code>Contains data mapped to the form.
    * @param <code>ArrayList<AccessGroupBean>></code>Receives the open groups.
    * @return <code>ActionErrors</code> on error, <code>null</code> if successful.
    */
   public static ActionErrors loadUserGroups(MIForm form, ArrayList<AccessGroupBean> groups) {
      MIReportProcess.loadUserGroups(null, form.getIpPerson(), form.getUserGroups());
      AccessGroupManager groupManager = new AccessGroupManager();
      AccessGroupBean group;
      DBAction db = null;
      try {
         db = new DBAction();
      } catch (Exception e) {
      }
      groups.clear();
      for (Integer accessGroupId : form.getUserGroups()) {
         group = new AccessGroupBean();
         group.setAccessGroupId(accessGroupId);
         try {
            group = groupManager.selectAccessGroup(db, group);
         } catch (Exception e) {
         }
         if (group != null && "OPEN".equals(group.getStatusCode())) {
            groups.add(group);
         }
      }
      try {
         if (db != null) {
            db.disconnect();
         }
      } catch (Exception e) {
      }
      return null;
   }

   
   /**
    * Loads in the user profile info
    * 
    * @param <code>MIForm</code>Contains data to form.
    * @return <code>ActionErrors</code>Data relating to error, or null of no error.
    */
   public static ActionErrors loadUserProfile(MIForm form) {
      ActionErrors errors = null;
      DBAction db = null;
      
      log.debug("Entering loadUserProfile()");
      try {
         db = new DBAction();
         PersonManager personManager = new PersonManager();
         IpContactManager contactManager = new IpContactManager();
         IpClassManager classManager = new IpClassManager();
         form.setPb(personManager.selectPerson(db, form.getIpPerson()));
         ArrayList<IpContactBean> contacts = contactManager.selectIpContacts(db, form.getIpPerson());
         // find the preferred email address
         String emailAddress = null;
         // The preferred EMAIL contact is taken first. If none is flagged, the first EMAIL contact
         // in list order is used.
         for (IpContactBean ipc : contacts) {
            if ("EMAIL".equals(ipc.getContactTypeCode()) && 
                  ipc.getPreferredContact() != null && ipc.getPreferredContact().equals(true)) {
               emailAddress = ipc.getEmailAddress();
               break;
            }
         }
         // Didn't find the *preferred*, so just get one.
         if (emailAddress == null) {
            for (IpContactBean ipc : contacts) {
               if ("EMAIL".equals(ipc.getContactTypeCode())) {
                  emailAddress = ipc.getEmailAddress();
                  break;
               }
            }
         }
         String userid = null;
         // When the org parameter USERID is not "YES", the login itself is an email address. In
         // that case the first current IpClass replaces the email shown to the user.
         boolean useUserid = "YES".equals(OrgCache.getInstance().getOrgParm(form.getIpPrimaryOrg(), "USERID"));
         IpClassBean ipc = new IpClassBean();
         ipc.setIpId(form.getIpPerson());
         ArrayList<IpClassBean> ipClasses = classManager.selectCurrentIpClasss(db, ipc);
         // With no current IpClass the userid stays null and the email comes from the contacts
         // alone.
         if (ipClasses.size() > 0) {
            ipc = ipClasses.get(0);
            userid = ipc.getEmailLeft();
            if (ipc.getEmailRight() != null) {
               userid += "@" + ipc.getEmailRight();
            }
            if (!useUserid) {
               // Don't need to display the email address separately
               emailAddress = userid;
            }
         }
         form.setEmail(emailAddress);
         form.setUserid(userid);
         
      } catch (Exception e) {
         log.error("Error: " + e);
         e.printStackTrace();
         errors = new ActionErrors();
         errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
         return errors;
      } finally {
         try {
            if(db != null) {
               db.disconnect();
            }
         }
         catch(Exception e) {
            log.error(e);
         }
      }
      log.debug("loadUserProfile() completed successfully");
      return null;
   }

   /**
    * Save a users profile info.
    * 
    * @param <code>MIForm</code>Contains data to form.
    * @return <code>ActionErrors</code>Data relating to error, or null of no error.
    */
   public static ActionErrors saveUserProfile(MIForm form) {
      ActionErrors errors = null;
      DBAction db = null;
      
      log.debug("Entering saveUserProfile()");
      try {
         db = new DBAction();
         PersonManager personManager = new PersonManager();
         IpContactManager contactManager = new IpContactManager();
         IpClassManager classManager = new IpClassManager();
         PersonBean pb = form.getPb();
         
         // Derive - search name
         String firstName = pb.getFirstName();
         if (pb.getMiddleInitial() != null && pb.getMiddleInitial().trim().length() > 0) {
            firstName += " " + pb.getMiddleInitial();
         }
         pb.setFullName(firstName + " " + pb.getLastName());
         pb.setPreferredName(pb.getFirstName());
         pb.setSoundex(UtilString.metaPhone(pb.getLastName()) + " " + UtilString.metaPhone(pb.getFirstName()));
         // 1 = changed
         if (pb.getEBChangeStat() == EntityBean.EBC_UPDATE) {
            personManager.updatePerson(db, pb);
            pb.resetEBChangeStat();
         }
         
         // Save email
         String userid;
         boolean useUserid = "YES".equals(OrgCache.getInstance().getOrgParm(form.getIpPrimaryOrg(), "USERID"));
         if (form.getEmail() != null && form.getEmail().trim().length() > 0) {
            // When the email doubles as the login, it must contain '@' and must not belong to an
            // IpClass of another person. Either failure returns before the commit.
            if (!useUserid) {
               if (form.getEmail().indexOf('@') < 0) {
                  errors = new ActionErrors();
                  errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.content.email.invalid", form.getEmail()));
                  return errors;
               }
               // Get the active classes for the email address
               IpClassBean ipClass = classManager.findIpClass(db, form.getEmail(), true);
               if (ipClass != null) {
                  // Check to see if the ipClass is attached to the user.
                  if (!ipClass.getIpId().equals(form.getIpPerson())) {
                     errors = new ActionErrors();
                     errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.emailaddress.already.used", form.getEmail()));
                     return errors;
                  }
               }
            }
            errors = updateUserEmailAddress(db, pb.getIpPerson(), form.getEmail());
            if (errors != null) {
               return errors;   
            }
         }
         
         // Save userid
         userid = null;
         // With USERID on, the typed userid is used; otherwise the email serves as the userid. A
         // blank value leaves the logons as they are.
         if (useUserid) {
            userid = form.getUserid();
         }
         else {
            userid = form.getEmail();
         }
         if (userid != null && userid.trim().length() > 0) {
            errors = updateUserId(db, form.getIpPrimaryOrg(), pb.getIpPerson(), userid);
            if (errors != null) {
               return errors;   
            }
         }
         
         // Person, email and userid changes share this one connection and are committed together
         // only here; every early return skips the commit. The person cache is cleared after the
         // commit so later reads load the saved names.
         db.commit();
         PersonCache.getInstance().removePerson(pb.getIpPerson());
         form.getResultMap().put("PROFILESAVED", "SUCCESS");
         
      } catch (Exception e) {
         log.error("Error: " + e);
         e.printStackTrace();
         errors = new ActionErrors();
         errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
         return errors;
      } finally {
         try {
            if(db != null) {
               db.disconnect();
            }
         }
         catch(Exception e) {
            log.error(e);
         }
      }
      log.debug("saveUserProfile() completed successfully");
      return null;
   }

   /**
    * Creates or adjust the primary ipcontact record associated with the email address associated with the user.
    * 
    * @param <code>DBAction</code>Contains connection to the database.
    * @param <code>Integer</code>User being updated
    * @param <code>String</code>Email address associated with the user
    * @return <code>ActionErrors</code>Data relating to error, or null of no error.
    */
   public static ActionErrors updateUserEmailAddress( DBAction db, Integer ipPerson, String emailAddress) {
      log.debug("Entering updateUserEmailAddress()");
      boolean isDBActionProvided = (db != null);
      ActionErrors errors = null;
      try {
         // A null address throws here and ends in the generic save error.
         emailAddress = emailAddress.trim();
         // Connect to the database
         if (!isDBActionProvided) {
            db = new DBAction();
        }
         IpContactManager manager = new IpContactManager();

         // Compare to existing email address
         ArrayList<IpContactBean> ipcls =  manager.selectIpContacts(db, ipPerson);
         boolean found = false;
         for (IpContactBean ipc : ipcls) {
            // The match ignores case. If any EMAIL contact already matches, nothing changes,
            // including its case and its preferred flag.
            if ("EMAIL".equals(ipc.getContactTypeCode()) && ipc.getEmailAddress().equalsIgnoreCase(emailAddress)) {
               found = true;
               break;
            }
         }
         
         // If changed, get rid of old email address and add new one
         if (!found) {
            for (IpContactBean ipc : ipcls) {
               if ("EMAIL".equals(ipc.getContactTypeCode())) {
                  manager.deleteIpContact(db, ipc);
               }
            }
            IpContactBean ipc = new IpContactBean();
            ipc.setIpId(ipPerson);
            ipc.setContactTypeCode("EMAIL");
            ipc.setContactFormatCode("TEXT");
            ipc.setContactCode("WORK");
            ipc.setPreferredContact(Boolean.TRUE);
            ipc.setEmailAddress(emailAddress);
            manager.insertIpContact(db, ipc);
         }
         
         if (!isDBActionProvided) {
            db.commit();
         }
      }
      catch (Exception e) {
         log.error("Error: " + e, e);
         errors = new ActionErrors();
         errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
         return errors;
      }
      
      finally {
         try {
            if (!isDBActionProvided && db != null) {
               db.disconnect();
            }
         } catch (Exception e) {
               log.error(e, e);
         }
      }
      log.debug("updateUserEmailAddress() completed successfully");
      return null;
   }

   
   /**
    * Creates or adjust the ipClass table based in the userid associated with the user.
    * 
    * @param <code>DBAction</code>Contains connection to the database.
    * @param <code>Integer</code>Primary org of the user
    * @param <code>Integer</code>User being updated
    * @param <code>String</code>Userid address associated with the user
    * @return <code>ActionErrors</code>Data relating to error, or null of no error.
    */
   public static ActionErrors updateUserId( DBAction db, Integer orgId, Integer ipPerson, String useridParam) {
      log.debug("Entering updateUserId()");
      boolean isDBActionProvided = (db != null);
      ActionErrors errors = null;
      try {
         // A null userid throws here. That ends in the generic save error, and nothing is written.
         String userid = useridParam.trim();
         // Connect to the database
         if (!isDBActionProvided) {
            db = new DBAction();
        }
         IpClassManager manager = new IpClassManager();
         Authentication auth = (Authentication)BOFinder.getInstance().find(Authentication.class);
         String emailLeft = null;
         ArrayList<IpClassBean> ipClasses = manager.selectIpClasss(db, ipPerson, false);
         boolean changeCase = false;
         IpClassBean currentUserid = null;
         IpClassBean expiredUserid = null;
         String nowClassUserid = null;
         java.sql.Date now = new java.sql.Date(System.currentTimeMillis());
         ArrayList<IpClassBean> modifyUserids = new ArrayList<IpClassBean>();   // Currently active Userids
         boolean useUserid = "YES".equals(OrgCache.getInstance().getOrgParm(orgId, "USERID"));
         
         // Analyse entire userid list
         for (IpClassBean bean : ipClasses) {
            emailLeft = bean.getEmailLeft();
            if (useUserid && bean.getEmailRight() == null) {
               nowClassUserid = emailLeft;
            }
            else {
               nowClassUserid = emailLeft + "@" + bean.getEmailRight();
            }
            if (userid.equalsIgnoreCase(nowClassUserid)) {
               // Found it!
               if (bean.getEndDate().after(now)) {    // Active one
                  currentUserid = bean;
                  changeCase = (0 != userid.compareTo(nowClassUserid)); // Change CASE?
               }
               else {   // Found old one
                  expiredUserid = bean;
               }
            }
            else if (bean.getEndDate().after(now)) {     // Find userid that doesn't match
               modifyUserids.add(bean);                  // Collect them so we can expire them later
            }
         }
         
         // Adjust if not found
         if (currentUserid == null) {
            if (expiredUserid == null) {
               auth.createLogon(db, userid, ipPerson);
            }
            else {
               // Reactivate the expired one
               expiredUserid.setEndDate(Const.HIGH_DATE);
               computeCrc(expiredUserid);
               manager.updateIpClass(db, expiredUserid);
            }
         }
         else if (changeCase) {
            // Update the ID in place
            setUserId(currentUserid, userid);
            computeCrc(currentUserid);
            manager.updateIpClass(db, currentUserid);
         }
         // Expire the other userids
         for (IpClassBean bean : modifyUserids) {
            bean.setEndDate(now);
            manager.updateIpClass(db, bean);
         }

         
         if (!isDBActionProvided) {
            db.commit();
         }
      }
      catch (Exception e) {
         log.error("Error: " + e, e);
         errors = new ActionErrors();
         errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
         return errors;
      }
      
      finally {
         try {
            if (!isDBActionProvided && db != null) {
               db.disconnect();
            }
         } catch (Exception e) {
               log.error(e, e);
         }
      }
      log.debug("updateUserId() completed successfully");
      return null;
   }

   
   public static void setUserId(IpClassBean ipClass, String userid) {
      userid = userid.trim();
      int offset = userid.indexOf('@');
      if (offset >= 0) {
         // Contains @
         ipClass.setEmailLeft(userid.substring(0, offset));
         ipClass.setEmailRight(userid.substring(offset + 1));
      }
      else {
         // Unqualified
         ipClass.setEmailLeft(userid);
         ipClass.setEmailRight(null);
      }
   }
   
   /**
    * The fields are joined with no separator and hashed as UTF-8. For example, id 42, "jo",
    * "x.com" and "p" hash the text "42jox.comp", and a null field contributes the text "null".
    * CRC32 yields an unsigned 32-bit value, so the stored string is a decimal from 0 to
    * 4294967295.
    */
   private static void computeCrc(IpClassBean ipClass) throws UnsupportedEncodingException {
      CRC32 crc = new CRC32();
      crc.update((ipClass.getIpId() + ipClass.getEmailLeft() + ipClass.getEmailRight() + ipClass.getPassword()).getBytes("UTF-8"));
      ipClass.setCRC(Long.toString(crc.getValue()));
   }

   /**
    * Updates the users password
    * 
    * @param <code>MIForm</code>Contains data to form.
    * @return <code>ActionErrors</code>Data relating to error.
    */
   public static ActionErrors updatePassword(MIForm form) {
      ActionErrors errors = null;
      DBAction db = null;
      
      // change the password
      try {
         db = new DBAction();
         // A blank password does nothing and returns null without setting PASSWORDUPDATED.
         if (form.getPassword().trim().length() > 0) {
            HashMap<String, Object> resultMap = new HashMap<String, Object>();
            IpClassBean ipc = new IpClassBean();
            ipc.setIpId(form.getIpPerson());
            // The first current IpClass gives the userid, in the same left@right form used at
            // login. With no current IpClass nothing is changed.
            ArrayList<IpClassBean> ipClasses = new IpClassManager().selectCurrentIpClasss(db, ipc);
            ipc = null;
            if (ipClasses.size() > 0) {
               ipc = ipClasses.get(0);
               String userid = ipc.getEmailLeft();
               if (ipc.getEmailRight() != null) {
                  userid += "@" + ipc.getEmailRight();
               }
            
               Authentication auth = (Authentication) BOFinder.getInstance().find(Authentication.class.getName());
               auth.updateKey(db, form.getIpPrimaryOrg(), userid, null, form.getPassword().trim(), resultMap, true, false);
               
               // NEXTACTION is only logged. Success or failure is decided by the MESSAGES entry
               // below.
               Integer nextAction = (Integer) resultMap.get("NEXTACTION");
               if (nextAction == null) {
                  log.debug("NEXTACTION is null");
               } else {
                  switch (nextAction) {
                     case 0:
                        log.debug("Password updated successfully");
                        break;
                     case 1:
                        log.debug("Password incorrect");
                        break;
                     case 2:
                        log.debug("System error");
                        break;
                     default:
                        log.debug("NEXTACTION is " + nextAction);
                        break;
                     }
               }
               // The commit is reached only when Authentication reported no messages.
               errors = (ActionErrors)resultMap.get("MESSAGES");
               if (errors != null) {
                  return errors;
               }
               form.setResultMap(null);
               form.getResultMap().put("PASSWORDUPDATED", "SUCCESS");
               db.commit();
            }
         }
         
      } catch (Exception e) {
         log.error("Error: " + e);
         e.printStackTrace();
         errors = new ActionErrors();
         errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
         return errors;
      } finally {
         try {
            if(db != null) {
               db.disconnect();
            }
         }
         catch(Exception e) {
            log.error(e);
         }
      }
      log.debug("updatePassword() completed successfully");
      return null;
   }

   /**
    * Save the profile image
    * 
    * @param <code>DBAction</code>Contains connection to the database.
    * @param <code>FormFile</code> the uploaded image
    * @param <code>Integer</code> person that owns the image
    * @return <code>ActionErrors</code> in the event of an error.
    */
   public static ActionErrors saveProfileImage(DBAction db, FormFile imageFile, Integer ipPerson) {
      ActionErrors errors = null;
      boolean isDBActionProvided = (db != null);
      
      try {
         if (!isDBActionProvided) {
            db = new DBAction();
        }
         
         // A blank file name means no file was chosen, so nothing is saved and null is returned.
         // The connection opened here is passed to the upload, and the commit happens in this
         // method.
         if(imageFile != null && imageFile.getFileName().trim().length()>0)
         {
            errors = uploadProfilePic(db, ipPerson, imageFile);
            if (errors != null) {
               return errors;
            }
         }
         if (!isDBActionProvided) {
            db.commit();
         }

      } catch (Exception e) {
         log.error("Error: " + e);
         e.printStackTrace();
         errors = new ActionErrors();
         errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
         return errors;
      } finally {
         if (!isDBActionProvided) {
            try {
               db.disconnect();
            } catch (Exception e) {
               e.printStackTrace();
            }
         }
      }
      return null;
   }
   
   /**
    * Checks if the user has permission to access MI ?
    * 
    * @param <code>DBAction</code>Contains connection to the database.  Will connect if null.
    * @param <code>Integer</code>Person to check
    * @param <code>Integer</code>primary org id
    * @return <code>List<Integer></code>list of orgs the person has access
    */
   public static ArrayList<Integer> getUserLoginAccess(DBAction db, Integer ipPerson, Integer primaryOrgId)
         throws ActionErrorsException {
      
      boolean isDBActionProvided = (db != null);
      try {
         if (!isDBActionProvided) {
            db = new DBAction();
        }
         IpRltshpManager irlman = new IpRltshpManager();
         StaffMemberRoleManager smrm = new StaffMemberRoleManager();
         // User is associated with primary org
         IpRltshpBean r = new IpRltshpBean();
         r.setIpParent(primaryOrgId);
         r.setIpChild(ipPerson);
         
         // Both an empty result and a missing relationship or role give an empty list, never null.
         r = irlman.selectCurrentIpRltshp(db, r);
         if (r == null) {
            log.info("No current relationship to the primary org");
            return new ArrayList<Integer>();
         }
         
         // get their roles - just get the primary org
         ArrayList<StaffMemberRoleBean> roles = smrm.selectCurrentRoles(db, primaryOrgId, primaryOrgId, ipPerson);
         if (roles.size() == 0) {
            log.info("No current roles");
            return new ArrayList<Integer>();
         }
         // get all the org they are staff members of
         ArrayList<IpRltshpBean> rels = irlman.selectCurrentOrgs(db, primaryOrgId, ipPerson, "STAFFMEMBER");
         // convert to a list of unique parent ipIds
         Map<Integer, Integer> orgs = new HashMap<Integer, Integer>();
         for (IpRltshpBean i : rels) {
            orgs.put(i.getIpParent(), i.getIpParent());
         }
         return new ArrayList<Integer>(orgs.keySet());

      }
      catch (Exception e) {
         log.error("Error checking user access: " + e, e);
         throw new ActionErrorsException(
               ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
      } finally {
         try {
            if (!isDBActionProvided && db != null) {
               db.disconnect();
            }
         }
         catch (Exception e) {
            log.error(e, e);
         }
      }
   }
   
   /**
    * Checks if the user has permission to access MI ?
    * 
    * @param <code>DBAction</code>Contains connection to the database.  Will connect if null.
    * @param <code>Integer</code>Person to check
    * @param <code>Integer</code>primary org id
    * @param <code>Integer</code>current org
    * @return <code>boolean</code> true if the user has access
    */
   public static boolean userHasLoginAccess(DBAction db, Integer ipPerson, Integer primaryOrgId, Integer currentOrgId)
         throws ActionErrorsException {
      
      boolean isDBActionProvided = (db != null);
      try {
         if (!isDBActionProvided) {
            db = new DBAction();
        }
         
         // If not a client organization the primary and current org Ids should be the same 
         String clientOrgs = OrgCache.getInstance().getOrgParm(primaryOrgId, "CLIENTORGS");
         if (!("YES".equals(clientOrgs) || primaryOrgId.equals(currentOrgId))) {
            return false;
         }
         
         IpClassManager ipClassMgr = new IpClassManager();
         ArrayList<IpClassBean> ipclasses = ipClassMgr.selectIpClasss(db, ipPerson, true); 
         
         if (ipclasses.size() == 0) {
            log.info("No current IpClass records exist");
            return false;
         }

         
         IpRltshpManager irlman = new IpRltshpManager();
         StaffMemberRoleManager smrm = new StaffMemberRoleManager();
         
         // User is associated with primary org
         IpRltshpBean r = new IpRltshpBean();
         r.setIpParent(primaryOrgId);
         r.setIpChild(ipPerson);
         
         r = irlman.selectCurrentIpRltshp(db, r);
         if (r == null) {
            log.info("No current relationship to the primary org");
            return false;
         }

         // Do not fail if user is associated with client org and that rltshp is STAFFMEMBER
         if (primaryOrgId.equals(currentOrgId)) {
            if (!"STAFFMEMBER".equals(r.getRltshpTypeCode())) {
               log.info("No current STAFFMEMBER relationship");
               return false;
            }
         }
         else {
            // Find the relationship with the current org
            r = new IpRltshpBean();
            r.setIpParent(currentOrgId);
            r.setIpChild(ipPerson);
            r = irlman.selectCurrentIpRltshp(db, r);
            if (r == null) {
               log.info("No current relationship to the client org");
               return false;
            }
            if (!"STAFFMEMBER".equals(r.getRltshpTypeCode())) {
               log.info("No current STAFFMEMBER relationship");
               return false;
            }
         }
         
         // get their roles - just get the primary org
         ArrayList<StaffMemberRoleBean> roles = smrm.selectCurrentRoles(db, primaryOrgId, primaryOrgId, ipPerson);
         if (roles.size() == 0) {
            log.info("No current roles");
            return false;
         }
         return true;
      }
      catch (Exception e) {
         log.error("Error checking user access: " + e, e);
         throw new ActionErrorsException(
               ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
      } finally {
         try {
            if (!isDBActionProvided && db != null) {
               db.disconnect();
            }
         }
         catch (Exception e) {
            log.error(e, e);
         }
      }
   }
   
   
   public static boolean userHasLoginAccess(DBAction db, Integer ipPerson, Integer primaryOrgId)  throws ActionErrorsException {
      
      boolean isDBActionProvided = (db != null);
      try {
         if (!isDBActionProvided) {
            db = new DBAction();
        }
         String clientOrgs = OrgCache.getInstance().getOrgParm(primaryOrgId, "CLIENTORGS");
         boolean useClientOrgs = ("YES".equals(clientOrgs));
         
         IpClassManager ipClassMgr = new IpClassManager();
         ArrayList<IpClassBean> ipclasses = ipClassMgr.selectIpClasss(db, ipPerson, true); 
         
         if (ipclasses.size() == 0) {
            log.info("No current IpClass records exist");
            return false;
         }

         
         IpRltshpManager irlman = new IpRltshpManager();
         StaffMemberRoleManager smrm = new StaffMemberRoleManager();
         
         // User is associated with primary org
         IpRltshpBean r = new IpRltshpBean();
         r.setIpParent(primaryOrgId);
         r.setIpChild(ipPerson);
         
         r = irlman.selectCurrentIpRltshp(db, r);
         if (r == null) {
            log.info("No current relationship to the primary org");
            return false;
         }

         // Do not fail if user is associated with client org and that rltshp is STAFFMEMBER
         boolean staffFound = false;
         // A STAFFMEMBER relationship to the primary org is enough. Otherwise, with CLIENTORGS on,
         // any login org for the user counts instead.
         if ("STAFFMEMBER".equals(r.getRltshpTypeCode())) {
            staffFound = true;
         }
         else {
            if (useClientOrgs) {
               // access is allowed if the user has any login orgs
               ArrayList<IpRltshpBean> rels = irlman.selectUserLoginOrgs(db,primaryOrgId,ipPerson);
               if (rels.size() > 0) {
                  staffFound = true;
               }
            }
         }
        
         if (!staffFound) {
               log.info("No current STAFFMEMBER relationship");
               return false;
         }
         
         
         // get their roles - just get the primary org
         ArrayList<StaffMemberRoleBean> roles = smrm.selectCurrentRoles(db, primaryOrgId, primaryOrgId, ipPerson);
         if (roles.size() == 0) {
            log.info("No current roles");
            return false;
         }
         return true;
      }
      catch (Exception e) {
         log.error("Error checking user access: " + e, e);
         throw new ActionErrorsException(
               ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
      } finally {
         try {
            if (!isDBActionProvided && db != null) {
               db.disconnect();
            }
         }
         catch (Exception e) {
            log.error(e, e);
         }
      }
   }
   
   

   public static StaffMemberRoleBean getUserRole(DBAction db, Integer ipPerson) {
      boolean isDBActionProvided = (db != null);
      StaffMemberRoleManager smrm = new StaffMemberRoleManager();
      StaffMemberRoleBean smrb = null;
      try {
         if (!isDBActionProvided) {
            db = new DBAction();
        }
         java.sql.Date today = new java.sql.Date(System.currentTimeMillis());
         // Both org arguments are Const.UNO, and only roles current today are read. The first row
         // returned is used. Errors are logged, and null is returned, which makes userHasCRUD and
         // userHasFunction answer false.
         ArrayList<StaffMemberRoleBean> smrms = smrm.selectStaffMemberRoles(db, Const.UNO, ipPerson, today, Const.UNO);
         if (!smrms.isEmpty()) {
            smrb = smrms.get(0);
         }
      } catch (Exception e) {
         log.error(e , e);
      } finally {
         try {
            if (!isDBActionProvided && db != null) {
               db.disconnect();
            }
         }
         catch (Exception e) {
            log.error(e , e);
         }
      }
      return smrb;
   }
   
   public static boolean userHasCRUD(Integer ipperson, String objectCode, String accessCode) {
      return userHasCRUD(null, ipperson, objectCode, accessCode);
   }
   
   /**
    * Determines if the logged in user has CRUD access to the module/submodule requested
    * @param <code>DBAction</code>Contains connection.  If null, a connection will be created.
    * @param <code>Integer</code> person whose role will be examined
    * @param <code>String></code>objectCode (see codes.xml table REFRTYPALLOWACCSS)
    * @param <code>String</code>accessCode (see codes.xml table REFRALLOWACCSSCD)
    * @return <code>boolean</code> true if permitted
    */
   public static boolean userHasCRUD(DBAction db, Integer ipPerson, String objectCode, String accessCode) {
      StaffMemberRoleBean smrb = getUserRole(db, ipPerson);
      // No role means no access.
      return (smrb != null && smrb.isCRUD(objectCode, accessCode));
   }
   
   /**
    * Determines if the logged in user has the requested function
    * @param <code>Integer</code> person whose role will be examined
    * @param <code>String></code>functionCode (see codes.xml table REFRFUNCCODE)
    * @return <code>boolean</code> true if permitted
    */
   public static boolean userHasFunction(Integer ipPerson, String functionCode) {
      return userHasFunction(null, ipPerson, functionCode);
   }
   
   /**
    * Determines if the logged in user has the requested function
    * @param <code>DBAction</code>Contains connection.  If null, a connection will be created.
    * @param <code>Integer</code> person whose role will be examined
    * @param <code>String></code>functionCode
    * @return <code>boolean</code> true if permitted
    */
   public static boolean userHasFunction(DBAction db, Integer ipPerson, String functionCode) {
      StaffMemberRoleBean smrb = getUserRole(db, ipPerson);
      return (smrb != null && smrb.hasFunction(functionCode));
   }
   

   /**
    * Gets the user's configuration for a particular user config code
    * 
    * @param <code>Integer</code> person
    * @param <code>String></code> the configuration code of the config they need
    */
   public static String getUserConfig(Integer ipPerson, String configCode) throws ActionErrorsException {
      log.debug("Entering getUserConfig()");

      DBAction db = null;
      String data = null;

      try {
         db = new DBAction();
         PersonConfigurationBean bean = 
            new PersonConfigurationBean(ipPerson, "USERCONFIG", configCode, null);
         PersonConfigurationManager pcm = new PersonConfigurationManager();
         try {
            bean = pcm.selectPersonConfiguration(db, bean);
            data = (bean == null ? null : bean.getConfigData());
         }
         catch (Exception e) {
            log.error("Error loading user config: " + e, e);
            // This is thrown inside the outer try, so the outer catch wraps it again with the same
            // message key.
            throw new ActionErrorsException(
                  ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
         }
         
      }
      catch (Exception e) {
         log.error("Error loading user config: " + e, e);
         throw new ActionErrorsException(
               ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
      } finally {
         try {
            if (db != null) {
               db.disconnect();
            }
         } catch (Exception e) {
               log.error(e);
         }
      }
      log.debug("getUserConfig() completed successfully");
      return data;
   }

   
   /**
    * Find the user name, and possibly other data associated with a particular user.
    * 
    * @param <code>DBAction</code>Contains connection to the database.
    * @param <code>Integer</code>userid. 
    * @return <code>HashMap<String, String>></code> map containing various info about the user. 
    * @exception Exception if error.
    */
   public static HashMap<String, String> findUserName (DBAction db, Integer ipPerson) 
      throws Exception {
      boolean isDBActionProvided = (db != null);
      HashMap<String, String> userMap = new HashMap<String, String>(); 
      String username = null;
      try {
         if (!isDBActionProvided) {
            db = new DBAction();
        }
         // A null person gives null rather than an empty map. The finally block still closes the
         // connection opened above.
         if (ipPerson == null) {
            return null;
         }

         IpClassBean usee = null;
         IpClassManager icman = new IpClassManager();
         PersonManager pman = new PersonManager();
         
         // See if we can find the username
         ArrayList<IpClassBean> ics = icman.selectIpClasss(db, ipPerson, true);
         if (ics != null && ics.size() > 0) {
            usee = ics.get(0);
         }
         if (usee != null) {
            if (usee.getEmailRight() != null) {
               String fullUserid = usee.getEmailLeft() + "@" + usee.getEmailRight();
            }
            // Only the left part of the first matching IpClass becomes the username, even when a
            // right part is stored. A person with no IpClass gets a null username.
            username = usee.getEmailLeft();
         }
         userMap.put("username", username);
         
         PersonBean p = pman.selectPerson(db, ipPerson);
         // Timezone and language are added only when the person row exists. Unlike most methods
         // here, exceptions reach the caller.
         if (p != null) {
            userMap.put("timezone", p.getLocalTimeZoneCode());
            userMap.put("language", p.getPreferredLanguageCode());
         }
         return userMap;
      }
      finally {
         try {
            if (!isDBActionProvided && db != null) {
               db.disconnect();
            }
         } catch (Exception e) {
            log.error(e, e);
         }
      }
   }
 
}
