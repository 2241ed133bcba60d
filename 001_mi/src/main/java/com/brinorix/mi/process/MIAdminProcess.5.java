package com.brinorix.mi.process;
import com.brinorix.content.data.ContentManagementBean;
import com.brinorix.data.IpClassBean;
import com.brinorix.data.PersonBean;
import com.brinorix.data.SessionBean;
import com.brinorix.data.StaffMemberRoleBean;
import com.brinorix.interfaces.Authentication;
import com.brinorix.interfaces.GroupFlatten;
import com.brinorix.ip.data.AccessGroupMembersBean;
import com.brinorix.ip.data.IpContactBean;
import com.brinorix.ip.manager.AccessGroupMembersManager;
import com.brinorix.ip.manager.IpContactManager;
import com.brinorix.manager.IpClassManager;
import com.brinorix.manager.PersonManager;
import com.brinorix.manager.StaffMemberRoleManager;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.BOFinder;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.LicenceControl;
import com.brinorix.util.OrgCache;
import com.brinorix.util.PersonCache;
import com.brinorix.util.UtilString;
import java.io.UnsupportedEncodingException;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.zip.CRC32;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Static helpers behind the user registration screen. They load and save a person, the email
 * contact, the staff role and the logon (IpClass) records.
 */
public class MIAdminProcess {
    private static final Logger logger = Logger.getLogger(MIAdminProcess.class.getName());
    private Map<Integer, StoryboardBean> storyboards = null;
    private Map<Integer, ContentManagementBean> contentItems = null;

    /**
     * Selects a person and related details to display on the User Registration
     * screen that is passed in through MIForm.pb.
     * 
     * @param mi_form The form bean to load with the record.
     * @param org_id The unique identifier of the person to load.
     * 
     * @return ActionErrors Struts error messages to display if something fails.
     */
    public static ActionErrors loadUser(MIForm mi_form, Integer org_id, SessionBean sb) {
        ActionErrors errors = null;
        DBAction db = null;;
        PersonBean new_pb = null;
        IpContactBean icb = null;
        StaffMemberRoleBean smrb = null;
        
        logger.debug("Entering loadUser()");
        try {
            db = new DBAction();
            // get person details
            PersonManager pmgr = new PersonManager();
            IpContactManager icmgr = new IpContactManager();
            StaffMemberRoleManager smmgr = new StaffMemberRoleManager();
            new_pb = pmgr.selectPerson(db, org_id);

            // get contact details (could be multiple)
            ArrayList icb_list = icmgr.selectIpContacts(db, org_id);
            
            // Grab a primary contact.
            for (int i = 0; i < icb_list.size(); ++i) {
                icb = (IpContactBean) icb_list.get(i);
                // getPreferredContact returns a Boolean, so the null check has to come before the
                // unboxing test.
                if ("EMAIL".equals(icb.getContactTypeCode()) && icb.getPreferredContact() != null && icb.getPreferredContact()) {
                	break;
                }
                // Clearing on every miss means icb stays set only when the loop breaks on a match,
                // so a non-matching last entry is never kept.
                icb = null;
            }
            // If no primary, then grab the first email contact.
            if (icb == null) {
	            for (int i = 0; i < icb_list.size(); ++i) {
	                icb = (IpContactBean) icb_list.get(i);
	                if ("EMAIL".equals(icb.getContactTypeCode())) {
	                	break;
	                }
	                icb = null;
	            }
            }

            // get role details (could be multiple - grab first)
            ArrayList smgr_list = smmgr.selectStaffMemberRoles(db, sb.getOrgBean().getIpOrg(), org_id, sb.getOrgBean().getIpOrg());
            // Only the first role in the order the manager returns is shown on the form.
            if (smgr_list.size() > 0)
                smrb = (StaffMemberRoleBean) smgr_list.get(0);
            
            // This inner try lets a failure while building the user id be logged without failing
            // the whole load.
            try {
            	
            	// The user id is rebuilt only when the org parameter USERID is "YES". Otherwise
            	// the form's user id is left as it was.
            	if ("YES".equals(OrgCache.getInstance().getOrgParm(mi_form.getIpPrimaryOrg(), "USERID"))) {
	            	// Build the user id from the current IpClass record.
	            	IpClassManager mgr = new IpClassManager();
	            	IpClassBean filter = new IpClassBean();
	            	filter.setIpId(org_id);
            	
	            	ArrayList ipclass_list = mgr.selectIpClasss(db, filter);
	            	// The iterator is used so end-dated rows can be removed during the scan. A row
	            	// counts as active only when its end date is not before HIGH_DATE.
	            	for (Iterator it = ipclass_list.iterator();it.hasNext();) {
	            		if (((IpClassBean) it.next()).getEndDate().before(Const.HIGH_DATE)) {
	            			// Not an active classification...
	            			it.remove();
	            		}
	            	}
	            	// If no active row is left, get(0) throws. The inner catch logs it, and
	            	// loading carries on without setting the user id.
	            	IpClassBean ipb = (IpClassBean) ipclass_list.get(0);
	            	String userId = ipb.getEmailLeft();
	            	// A null right part gives the bare left part. Otherwise the id is
	            	// "left@right".
	            	if (ipb.getEmailRight() != null)
	            		userId = userId + "@" + ipb.getEmailRight();
	            	mi_form.setUserid(userId);
            	}
            } catch (Exception e) {
            	e.printStackTrace();
            	logger.error("Cannot create org cache..");
            }
            
            // set the values on the form
            mi_form.setPb(new_pb);
            if (icb == null)
                mi_form.setEmail(null);
            else
                mi_form.setEmail(icb.getEmailAddress());

            if (smrb == null)
                mi_form.setRoleCode(null);
            else
                mi_form.setRoleCode(smrb.getRoleCode());
            
            Integer ipClassAccessAttempts = new IpClassManager().selectIpClassAccessAttempts(db, org_id);
            // The login attempt count is set only when a value comes back, so a null leaves the
            // form's current value.
            if (ipClassAccessAttempts != null) {
                mi_form.setLoginAttempts(ipClassAccessAttempts);
            }
        } catch (Exception e) {
            logger.error("Error: " + e);
            e.printStackTrace();
            errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
            return errors;
        } finally {
            try {
                if (db != null)
                    db.disconnect();
            } catch (Exception e) {
            logger.error(e);
            }
        }
        logger.debug("loadUser() completed successfully");
        return errors;
    }
    
    /**
     * Saves the form on one DBAction and commits only at the end. An early return or an exception
     * skips the commit, and finally disconnects. Any exception comes back as error.process.save.
     */
    public static ActionErrors saveUser(MIForm mi_form, SessionBean sb) {
        ActionErrors errors = null;
        DBAction db = null;

        logger.debug("Entering saveUser()");
        try {
            db = new DBAction();
            PersonManager mgr = new PersonManager();
            IpContactManager cmgr = new IpContactManager();
            IpClassManager icmgr = new IpClassManager();

            PersonBean pb = mi_form.getPb();
            java.sql.Date dt = new Date(System.currentTimeMillis());
            ActionErrors errors1 = null;
            
            // The status check runs before the role change. A licence refusal on status then stops
            // the save before any role row is end-dated.
            errors1 = changeUserStatus(db, mi_form.getIpPrimaryOrg(), sb.getOrgBean().getIpOrg(), pb.getIpPerson(), mi_form.getRoleCode(), pb);
            if (errors1 != null) {
            	return errors1;
            }
            
            // The new status is passed along so the role licence check runs only for a null or
            // ACTIVE status.
            errors1 = changeUserRole(db, mi_form.getIpPrimaryOrg(), sb.getOrgBean().getIpOrg(), pb.getIpPerson(), mi_form.getRoleCode(), pb.getStatus());
            if (errors1 != null) {
            	return errors1;
            }
            
            // re-set the dependant variables of pb
            // full name
            String fullName = pb.getFirstName();
            // The middle initial is used only when it is not blank. Example: "First", "M", "Last"
            // gives "First M Last", and a blank initial gives "First Last".
            if (pb.getMiddleInitial() != null && pb.getMiddleInitial().trim().length() > 0)
                fullName = fullName + " " + pb.getMiddleInitial();
            fullName = fullName + " " + pb.getLastName();
            pb.setFullName(fullName);
            
            // preferred name
            pb.setPreferredName(pb.getFirstName());
            
            // recalculate the soundex
            String soundex = UtilString.metaPhone(pb.getLastName()) + " " + UtilString.metaPhone(pb.getFirstName());
            // The soundex is the metaPhone of the last name, a space, then the metaPhone of the
            // first name.
            pb.setSoundex(soundex);

            // only save the person when it is marked as changed
            if (pb.getEBChangeStat() == 1) {
                mgr.updatePerson(db, pb);
                // remove from person cache
                PersonCache pc = PersonCache.getInstance();
                pc.removePerson(pb.getIpPerson());
            }
            
            // modify email address
            // first check if it has been changed and currently exists
            ArrayList icb_list = cmgr.selectIpContacts(db, pb.getIpPerson());
            IpContactBean icb = null;
            
            boolean found = false;
            // check if already exists
            for (int i = 0; i < icb_list.size(); ++i) {
                icb = (IpContactBean) icb_list.get(i);
                if ("EMAIL".equals(icb.getContactTypeCode())
                        && icb.getEmailAddress() != null && icb.getEmailAddress() != null
                        && icb.getEmailAddress().equalsIgnoreCase(mi_form.getEmail())) {
                    found = true;
                    
                    if (!icb.getEmailAddress().equals(mi_form.getEmail())) {
                        // just changing the case, so update existing item
                        icb.setEmailAddress(mi_form.getEmail());
                        cmgr.updateIpContact(db, icb);
                    }
                    break;
                }
            }
            // With no match, every EMAIL contact is deleted and one preferred WORK contact is
            // inserted. This leaves at most one email address from this form.
            if (!found) {
                // remove all existing email addresses
                // this ensures there is only ever one from the main form
                for (int i = 0; i < icb_list.size(); ++i) {
                    IpContactBean icb2 = (IpContactBean) icb_list.get(i);
                    if ("EMAIL".equals(icb2.getContactTypeCode()))
                        cmgr.deleteIpContact(db, icb2);
                }
                // add the new email address
                icb = new IpContactBean();
                icb.setIpId(pb.getIpPerson());
                icb.setContactTypeCode("EMAIL");
                icb.setContactFormatCode("TEXT");
                icb.setContactCode("WORK");
                icb.setPreferredContact(Boolean.TRUE);
                icb.setEmailAddress(mi_form.getEmail());
                cmgr.insertIpContact(db, icb);
            }
            
            Authentication ipclass_bmp = (Authentication) BOFinder.getInstance().find(Authentication.class.getName());
            IpClassBean f_icb = new IpClassBean();
            f_icb.setIpId(pb.getIpPerson());

            // delete and re-insert any duplicate ipclass data
            reinsertDuplicateIpClasses(db, icmgr.selectIpClasss(db, f_icb));

            ArrayList ipclass_list = icmgr.selectIpClasss(db, f_icb);
            IpClassBean ib = null;
            boolean found_logon_flag = false;
            boolean end_dated_flag = true;
            "NO".equals(OrgCache.getInstance().getOrgParm(mi_form.getIpPrimaryOrg(), "USERID"));
            String email_left = null, email_right = null;
            boolean duplicateHandled = false;
            int foundIdx = -1;
            
            // A null user id throws here, and the whole save returns error.process.save.
            String userId = mi_form.getUserid().trim();
            
            int atIdx = userId.indexOf("@");
            if (atIdx > 0) {
            	email_left = userId.substring(0, atIdx);
            	email_right = userId.substring(atIdx + 1);
            } else {
            	email_left = userId;
            }
            
            logger.debug("******************************************************************************");
            logger.debug("Saving Username....");
            // see if already exists
            for (int i = 0; i < ipclass_list.size(); ++i) {
                ib = (IpClassBean) ipclass_list.get(i);
                if (matchesEmailIgnoreCase(ib, email_left, email_right)) {
                    found_logon_flag = true;
                    logger.debug("Found existing record...");
                    foundIdx = i;
                    // A record whose end date is in the future is the current one.
                    Date currentEndDate = ib.getEndDate();
                    // end_dated_flag starts true and is cleared only for a row that ends after
                    // today. A row ending today is treated as end-dated.
                    if (currentEndDate.after(dt)) {
                    	end_dated_flag = false;
                    	logger.debug("This is the current IpClass record...");
                    }
                    
                    // For the current row where only the case differs, the row and its CRC are
                    // rewritten in place. The delete and re-insert below are then skipped.
                    if (!matchesEmail(ib, email_left, email_right) && !end_dated_flag) {
            			duplicateHandled = true;
            			// Current record where only the case has changed...
                    	updateIpClassEmailCrc(db, icmgr, icb, ib, email_left, email_right);
            		}
                                    
                    // A matching row that is already end-dated is revived by moving its end date
                    // to HIGH_DATE.
                    if (end_dated_flag) {
                    	logger.debug("This is not the current IpClass record... updating");
                        ib.setEndDate(Const.HIGH_DATE);
                    	icmgr.updateIpClass(db, ib);
                    }
                    
                    break;
                }
            }
            
            if (!found_logon_flag) {
                // if we didn't find the record, then insert the record.
                logger.debug("Creating new ipclass record.");
                ipclass_bmp.createLogon(db, userId, pb.getIpPerson());
            }
            // make sure default logon record exists
            // or has correct email address
            // need to get actual record to get CRC

            if (!duplicateHandled) {
	            ib = new IpClassBean();
	            ib.setIpId(pb.getIpPerson());
	            ib.setEmailLeft(email_left);
	            ib.setEmailRight(email_right);
	            replaceCurrentIpClass(db, icmgr, dt, ipclass_list, (foundIdx != -1 ? (IpClassBean) ipclass_list.get(foundIdx) : icmgr.selectIpClass(db, ib, true)));
            }
            LicenceControl lc = LicenceControl.getInstance();
            // Licence details are reloaded after the logon changes, on the same connection, before
            // the commit.
            lc.reloadLicenceDetails(db);
            
            // add event for login registration actions
            Map<String, Object> params = new HashMap<String, Object>();
            params.put("IpPerson", pb.getIpPerson());
            params.put("PersonName", pb.getFormattedFullName());
            params.put("UserId", userId);
            params.put("RoleCode", mi_form.getRoleCode());
            MIReportProcess.createEvent(db, "REGISTRATION", "EDITUSER",
            		params,
									sb.getPrsnBean().getIpPerson(), pb.getIpPerson(), sb.getOrgBean().getIpOrg(), sb.getRemoteHost(), pb.getIpPerson());
            
            // This is the only commit for everything written by this save.
            db.commit();
        } catch (Exception e) {
            logger.error("Error: " + e);
            e.printStackTrace();
            errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
            return errors;
        } finally {
            try {
                if (db != null)
                    db.disconnect();
            } catch (Exception e) {
            logger.error(e);
            }
        }
        logger.debug("saveUser() completed successfully");
        return errors;
    }
    
    /**
     * Update the CRC for the IP Class bean (and actually save it off).
     */
	private static void updateIpClassEmailCrc(DBAction db, IpClassManager icmgr, IpContactBean icb, IpClassBean ib, String email_left, String email_right) throws UnsupportedEncodingException,
			Exception {
		ib.setEmailLeft(email_left);
		ib.setEmailRight(email_right);
		
		// Update CRC as well.
		String src = icb.getIpId() + ib.getEmailLeft() + ib.getEmailRight() + ib.getPassword();
		CRC32 crc2 = new CRC32();
		byte[] utf8Bytes = null;
		// UTF-8 is fixed so the CRC does not depend on the platform's default charset.
		utf8Bytes = src.getBytes("UTF-8");
		crc2.update(utf8Bytes);
		// CRC32.getValue is an unsigned 32-bit value from 0 to 4294967295, stored as decimal text.
		ib.setCRC(Long.toString(crc2.getValue()));
		icmgr.updateIpClass(db, ib);
	}
	
	/**
	 * This is an exact match. The right parts must both be null or be equal. A null left part on
	 * the bean throws.
	 */
	private static boolean matchesEmail(IpClassBean ib, String email_left, String email_right) {
		return ib.getEmailLeft().equals(email_left) && ((ib.getEmailRight() == null && email_right == null) || (ib.getEmailRight() != null && ib.getEmailRight().equals(email_right)));

	}

	private static boolean matchesEmailIgnoreCase(IpClassBean ib, String email_left, String email_right) {
		return ib.getEmailLeft().equalsIgnoreCase(email_left) && ((ib.getEmailRight() == null && email_right == null) || (ib.getEmailRight() != null && ib.getEmailRight().equalsIgnoreCase(email_right)));
	}
    
    /**
     * End dates all non-matching classifications (endDate = dt),
     * then deletes and re-inserts the current classification.
     * @param current the classification to keep
     * @throws Exception
     */
	private static void replaceCurrentIpClass(DBAction db, IpClassManager icmgr, Date dt, ArrayList ipclass_list, IpClassBean current) throws Exception {
		logger.debug("Enddating ipclass records");
		for (int iCntr = 0; iCntr < ipclass_list.size(); ++iCntr) {
		    IpClassBean ib_obj = (IpClassBean) ipclass_list.get(iCntr);
		    
		    if (!ib_obj.equals(current)) {
		    	String ins;
			    ins = ib_obj.getEmailLeft();
			    if (ib_obj.getEmailRight() != null)
			        ins = ins + "@" + ib_obj.getEmailRight();

		    	logger.debug("Enddating record: " + ins);
		    	
		        ib_obj.setEndDate(dt);
		        icmgr.updateIpClass(db, ib_obj);	
		    }
		}	
		
        // Delete the record if it already exists, then re-insert it.
        icmgr.deleteIpClass(db, current);
        icmgr.insertIpClass(db, current);
    }
    
    /**
     * Run through all the ipclasses and, for any that occur more than once,
     * delete them and reinsert them.
     * @throws Exception
     */
	private static void reinsertDuplicateIpClasses(DBAction db, Collection<IpClassBean> ipclass_list) throws Exception {
		Set<IpClassBean> nonDups = new HashSet<IpClassBean>();
		Set<IpClassBean> duplicates = new HashSet<IpClassBean>();
        
        for (IpClassBean ipClass : ipclass_list) {
        	if (nonDups.contains(ipClass)) {
        		duplicates.add(ipClass);
        	} else {
        		nonDups.add(ipClass);
        	}
        }
        
        if (!duplicates.isEmpty()) {
        	IpClassManager im = new IpClassManager();
        	
        	for (IpClassBean duplicate : duplicates) {
        		im.deleteIpClass(db, duplicate);
        		im.insertIpClass(db, duplicate);
        	}
        }
	}
    
    
    public static ActionErrors changeUserRole(DBAction db, Integer primaryOrgId, Integer ipOrgId, Integer ipPrsnId, String role_code) {
    	return changeUserRole(db, primaryOrgId, ipOrgId, ipPrsnId, role_code, null);
    }
    
    /**
     * With a null db this opens, commits and disconnects its own connection. Otherwise the caller
     * owns the commit and the disconnect.
     */
    public static ActionErrors changeUserRole(DBAction db, Integer primaryOrgId, Integer ipOrgId, Integer ipPrsnId, String role_code, String status_code) {
        ActionErrors errors = null;
        Boolean use_passed_db = (db != null);
        StaffMemberRoleBean bean = null;
        
        logger.debug("Entering changeUserRole()");
        try {

            if (!use_passed_db) {
                db = new DBAction();
            }
            
            StaffMemberRoleManager mgr = new StaffMemberRoleManager();
            ArrayList bean_list = mgr.selectStaffMemberRoles(db, ipOrgId, ipPrsnId, ipOrgId);
            Date today = new java.sql.Date((new java.util.Date()).getTime());
            boolean isUpdate = false;
            // Current roleCode can be used to complete our check on the licence.
            String currentRoleCode = null;
            
            // The last role in list order that has not ended becomes currentRoleCode for the
            // licence check.
            for (Iterator it = bean_list.iterator();it.hasNext();) {
                bean = (StaffMemberRoleBean) it.next();
                    
                    // if already end-dated then we should skip processing the record
                    if (bean.getEndDate().before(today)) {
                        continue;
                    } else {
                    	currentRoleCode = bean.getRoleCode();
                    }
            }
            
            // The licence check applies only when the status is null or ACTIVE. A refusal returns
            // before any role is changed.
            if ((status_code == null || status_code.equals(PersonBean.USER_STATUS.ACTIVE.getKey())) && checkLicence(primaryOrgId, role_code, currentRoleCode)) {
           		ActionErrors a = new ActionErrors();
            	a.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.licence.user"));
            	return a;
            }
            
            Boolean foundRole = false;
            ArrayList existingRoles = new ArrayList();
            for (Iterator it = bean_list.iterator();it.hasNext();) {
                bean = (StaffMemberRoleBean) it.next();
                    
                    // if already end-dated then we should skip processing the record
                    if (bean.getEndDate().before(today)) {
                        continue;
                    } else {
                        // The matching current role is kept and every other current role is
                        // end-dated. existingRoles collects both the old and new codes so the
                        // groups of each are flattened again.
                        if (bean.getRoleCode() != null && bean.getRoleCode().equals(role_code)) {
                            foundRole = true;
                        } else {
                            // end date the role that is no longer required
                            mgr.endDateStaffMemberRole(db, bean);
                            isUpdate = true;
                            existingRoles.add(bean.getRoleCode());
                        }
                    }
            }
            
            if (!foundRole) {
                // need to add role to this user
                bean = new StaffMemberRoleBean();
                bean.setIpAccessOrg(ipOrgId);
                bean.setIpEmployer(ipOrgId);
                bean.setIpEmployee(ipPrsnId);
                bean.setRoleCode(role_code);
                bean.setStartDate(today);
                bean.setEndDate(Const.HIGH_DATE);
                mgr.insertStaffMemberRole(db, bean);
                isUpdate = true;
                existingRoles.add(role_code);
            }
            
            // On its own connection the role changes are committed before the groups are flattened
            // again.
            if (!use_passed_db) {
            	db.commit();
            }
            
            // Flattening and the licence reload run only when a role was end-dated or added.
            if (isUpdate) {
            	HashSet<Integer> flatten_list = getGroupsForRoles(db, existingRoles);

            	GroupFlatten flatten = (GroupFlatten) BOFinder.getInstance().find(GroupFlatten.class);
            	// re-flatten every group affected by the changed roles
            	Iterator it = flatten_list.iterator();
            	while (it.hasNext()) {
            		Integer id = (Integer) it.next();
            		flatten.flatten(db, id, primaryOrgId, true);
            	}
            	LicenceControl lc = LicenceControl.getInstance();
                lc.reloadLicenceDetails(db);
            }
            
        } catch (Exception e) {
            logger.error("Error: " + e);
            e.printStackTrace();
            errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
            return errors;
        } finally {
            try {
                if (!use_passed_db && db != null) {
                    db.disconnect();
                }
            } catch (Exception e) {
            logger.error(e);
            }
        }
        logger.debug("changeUserRole() completed successfully");
        return null;
    }
    
    /**
     * Only performs a licence check. It applies when the status actually changes to ACTIVE or
     * INACTIVEWITHEMAIL. A null new status throws and returns error.process.save.
     */
    public static ActionErrors changeUserStatus(DBAction db, Integer primaryOrgId, Integer ipOrgId, Integer ipPrsnId, String role_code, PersonBean newBean) {
        ActionErrors errors = null;
        Boolean use_passed_db = (db != null);
        
        logger.debug("Entering changeUserStatu()");
        try {
            if (!use_passed_db) {
                db = new DBAction();
            }

            StaffMemberRoleManager mgr = new StaffMemberRoleManager();
            ArrayList smrb_list = mgr.selectStaffMemberRoles(db, ipOrgId, ipPrsnId, ipOrgId);
            Date today = new java.sql.Date((new java.util.Date()).getTime());
            String currentRoleCode = null;
            PersonManager pmgr = new PersonManager();
            PersonBean bean = pmgr.selectPerson(db, ipPrsnId);
            
            for (Iterator it = smrb_list.iterator();it.hasNext();) {
                StaffMemberRoleBean bean_smrb = (StaffMemberRoleBean) it.next();
                    
                    // if already end-dated then we should skip processing the record
                    if (bean_smrb.getEndDate().before(today)) {
                        continue;
                    } else {
                    	currentRoleCode = bean_smrb.getRoleCode();
                    }
            }

            if (!newBean.getStatus().equals(bean.getStatus()) && (newBean.getStatus().equals(PersonBean.USER_STATUS.ACTIVE.getKey()) || newBean.getStatus().equals(PersonBean.USER_STATUS.INACTIVEWITHEMAIL.getKey())) && checkLicenceForStatus(primaryOrgId, newBean.getStatus(), bean.getStatus(), currentRoleCode)) {
				ActionErrors a = new ActionErrors();
                a.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.licence.user.status"));
                return a;
            }
            
            if (!use_passed_db) {
                db.commit();
            }
        } catch (Exception e) {
            logger.error("Error: " + e);
            e.printStackTrace();
            errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
            return errors;
        } finally {
            try {
                if (!use_passed_db && db != null) {
                    db.disconnect();
                }
            } catch (Exception e) {
            logger.error(e);
            }
        }
        logger.debug("changeUserStatus() completed successfully");
        return null;
    }
    
    public static HashSet<Integer> getGroupsForRole(DBAction db, String role_code) throws Exception {
    	ArrayList<String> roles = new ArrayList<String>();
    	roles.add(role_code);
		return getGroupsForRoles(db, roles);
    }
    
    /**
     * A set is used so a group shared by several roles is returned once. An empty role list gives
     * an empty set.
     */
    public static HashSet<Integer> getGroupsForRoles(DBAction db, ArrayList<String> roles) throws Exception {
        AccessGroupMembersManager agm = new AccessGroupMembersManager();
        AccessGroupMembersBean agmb = null;
        ArrayList agmb_list = null;
        AccessGroupMembersBean fagmb = null;
        
        HashSet<Integer> flatten_list = new HashSet<Integer>();
        for (String role : roles) {
            fagmb = new AccessGroupMembersBean();
            fagmb.setSubjectTypeCode("ROLE");
            fagmb.setSubjectCode(role);
            agmb_list = agm.selectCurrentAccessGroupMemberss(db, fagmb);
            for (Iterator ait = agmb_list.iterator();ait.hasNext();) {
                agmb = (AccessGroupMembersBean) ait.next();
                flatten_list.add(agmb.getAccessGroupId());
            }
        }
        agmb_list = null; agmb = null; fagmb = null;
        
        return flatten_list;
    }
    
    public static HashSet<Integer> getGroupsWithLDAPMembers(DBAction db) throws Exception {
        AccessGroupMembersManager agm = new AccessGroupMembersManager();
        AccessGroupMembersBean agmb = null;
        ArrayList agmb_list = null;
        AccessGroupMembersBean fagmb = null;
        
        HashSet<Integer> flatten_list = new HashSet<Integer>();
        fagmb = new AccessGroupMembersBean();
        fagmb.setSubjectTypeCode("LDAP");
        // Collects every group that has a current member of subject type LDAP.
        agmb_list = agm.selectCurrentAccessGroupMemberss(db, fagmb);
        for (Iterator ait = agmb_list.iterator();ait.hasNext();) {
            agmb = (AccessGroupMembersBean) ait.next();
            flatten_list.add(agmb.getAccessGroupId());
        }
        agmb_list = null; agmb = null; fagmb = null;
        
        return flatten_list;
    }
    
    /**
     * Returns the first current role whose description is not "(Unknown Role)", or null.
     * Exceptions are printed and not passed on.
     */
    public static StaffMemberRoleBean getUserRole(DBAction db, Integer ip_org_id, Integer ip_prsn_id) {
        Boolean use_passed_db = (db != null);
        StaffMemberRoleBean smrb = null;
        
        try {
            if (!use_passed_db) {
                db = new DBAction();
            }
            StaffMemberRoleManager smmgr = new StaffMemberRoleManager();
            ArrayList smmgr_list = smmgr.selectStaffMemberRoles(db, ip_org_id, ip_prsn_id, new Date(System.currentTimeMillis()), ip_org_id);
            // take the first role that is not the unknown placeholder
            for (int y = 0; y < smmgr_list.size(); ++y) {
            	smrb = (StaffMemberRoleBean) smmgr_list.get(y);
            	if (!smrb.getRoleDescription().equals("(Unknown Role)")) {
                    break;
            	}
            	smrb = null;
            }
        } catch (Exception e) {
        	e.printStackTrace();
        } finally {
        	try {
	            if (!use_passed_db && db != null) {
	                db.disconnect();
	                db = null;
	            }
	        } catch (Exception e) {
	        	e.printStackTrace();
	        }
        }
        return smrb;
    }
    
    /**
     * Delegates to the six-argument overload, passing true as the last argument.
     */
    public static ActionErrors updateUserPassword(Integer primaryOrgId, Integer ip_org_id, Integer ip_prsn_id, String new_password, boolean change_at_login) {
    	return updateUserPassword(primaryOrgId, ip_org_id, ip_prsn_id, new_password, change_at_login, true);
    }

}
