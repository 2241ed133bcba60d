package com.brinorix.mi.process;
import com.brinorix.data.AccessClassListBean;
import com.brinorix.data.EventBean;
import com.brinorix.data.OrgReferenceCodeDescBean;
import com.brinorix.data.OrgRoleActionBean;
import com.brinorix.data.OrgRoleBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.data.StaffMemberRoleBean;
import com.brinorix.interfaces.EventCreation;
import com.brinorix.manager.AccessClassListManager;
import com.brinorix.manager.EventManager;
import com.brinorix.manager.OrgReferenceCodeDescManager;
import com.brinorix.manager.OrgRoleActionManager;
import com.brinorix.manager.OrgRoleManager;
import com.brinorix.manager.StaffMemberRoleManager;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.pool.DBUtil;
import com.brinorix.process.OrgRefCodeProcess;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.BOFinder;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.LicenceControl;
import com.brinorix.util.LicenseManager;
import com.brinorix.util.OrgCache;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class MIAdminProcess {

    /**
     * The logger.
     */
    private static final Logger logger = Logger.getLogger(MIAdminProcess.class.getName()) ;

    /**
     * Validate that the changes to the role don't breach the license
     * 
     * @param roleCode The current role to check
     * @param wChecked Has writers flag been ticked
     * @param cChecked Has consumers flag been ticked
     * @param dChecked Has dashboard flag been ticked
     * @param nChecked Has named user flag been ticked
     * 
     * @return The errors (null if no errors)
     */
    public static ActionErrors validateRole(String roleCode, boolean wChecked, boolean cChecked, boolean dChecked, boolean nChecked) {
        // Returns null when the change stays within the licence, an error list when it breaches
        // it, and a save error if any step throws.
        logger.debug("Validating Role (" + roleCode + ") doesn't breach licence.");

        ActionErrors errors = new ActionErrors();

        DBAction act = null;
        ArrayList roles = null;
        try {
            OrgCache oc = OrgCache.getInstance();
            act = new DBAction();
            LicenseManager lm = LicenseManager.getInstance(act);

            StaffMemberRoleManager sMgr = new StaffMemberRoleManager();
            EventManager eMgr = new EventManager();

            // Build up a list of WRITER roles across all the companies you can access
            logger.debug("Building roles tree.");
            ArrayList orgs = sMgr.selectLoginOrgs(act);
            Iterator orgIT = null;
            Integer orgId = null;
            Iterator roleIT = null;
            RefCodeUtilBean rcub = null;
            Iterator roleObsIT = null;
            int consumers = 0;
            int writers = 0;
            int dashboard = 0;
            int nameduser = 0;
            TreeMap roleWriters = new TreeMap();
            Integer userOrg = Const.UNO;
            orgIT = orgs.iterator();
            while (orgIT.hasNext()) {
                orgId = (Integer) orgIT.next();
                roles = (ArrayList) oc.getOrgRoles(orgId);
                roleIT = roles.iterator();
                while (roleIT.hasNext()) {
                    rcub = (RefCodeUtilBean) roleIT.next();
                    // The role being edited is left out of the current totals, because its users
                    // are added back below only for the flags now ticked. userOrg keeps Const.UNO
                    // if no login org has this role.
                    if (rcub.getValue2().equals(roleCode)) {
                        userOrg = orgId;
                        continue;
                    }
                    ArrayList roleData = (ArrayList) oc.getOrgRoleFunctions(orgId, rcub.getValue2());
                    if (roleData == null) {
                        roleData = new ArrayList();
                    }
                    roleObsIT = roleData.iterator();
                    while (roleObsIT.hasNext()) {
                        AccessClassListBean aclb = (AccessClassListBean) roleObsIT.next();
                        // MIREPORT with an access level containing C or U counts as WRITER; any
                        // other MIREPORT level counts as CONSUMER. put replaces, so when a role
                        // has several MIREPORT entries the last one decides.
                        if (aclb.getFunctionName().equals("MIREPORT") && (aclb.getAccessLevelCode().contains("C") || aclb.getAccessLevelCode().contains("U"))) {
                            roleWriters.put(orgId.toString() + "|" + rcub.getValue2(), "WRITER");
                        } else if (aclb.getFunctionName().equals("MIREPORT")) {
                            roleWriters.put(orgId.toString() + "|" + rcub.getValue2(), "CONSUMER");
                        }
                        if (aclb.getFunctionName().equals("REPORTDASHBOARD")) {
                            // The _DASH and _NAMEDUSER suffixes give each role its own keys, so
                            // one role can be counted as a writer or consumer and also as a
                            // dashboard or named user.
                            roleWriters.put(orgId.toString() + "|" + rcub.getValue2() + "_DASH", "DASHBOARD");
                        }
                        if (aclb.getFunctionName().equals("NAMEDUSER")) {
                            roleWriters.put(orgId.toString() + "|" + rcub.getValue2() + "_NAMEDUSER", "NAMEDUSER");
                        }
                    }
                }
            }

            // Iterate through the writer tree branches.
            String tree = null;
            String role = null;
            ArrayList users = null;
            Iterator wrIT = roleWriters.keySet().iterator();
            Iterator userIT = null;
            StaffMemberRoleBean smrb = null;
            String userEmail = null;
            String mode = null;
            users = new ArrayList();
            while (wrIT.hasNext()) {
                tree = (String) wrIT.next();
                // Keys have the form "org|role[suffix]". For example, "12|ADMIN_DASH" gives orgId
                // 12 and role "ADMIN_DASH", which the step below trims to "ADMIN".
                int pos = tree.indexOf("|");
                orgId = new Integer(tree.substring(0, pos));
                role = tree.substring(pos + 1);
                mode = (String) roleWriters.get(tree);

                logger.debug("Org: " + orgId + " Role: " + role);

                if (role.endsWith("_DASH")) {
                    // 5 is the length of "_DASH" and 10 is the length of "_NAMEDUSER". The bare
                    // role code is needed to look up its users.
                    role = role.substring(0, role.length() - 5);
                } else if (role.endsWith("_NAMEDUSER")) {
                    role = role.substring(0, role.length() - 10);
                }
                users = sMgr.selectActiveCurrentStaffMemberRoles(act, orgId, role);
                if (mode.equals("WRITER")) {
                    writers = writers + users.size();
                } else if (mode.equals("CONSUMER")) {
                    consumers = consumers + users.size();
                } else if (mode.equals("DASHBOARD")) {
                    dashboard = dashboard + users.size();
                } else if (mode.equals("NAMEDUSER")) {
                    nameduser = nameduser + users.size();
                }
                smrb = null;
            }

            // Work out if the new roles would breach the licence.
            users = sMgr.selectActiveCurrentStaffMemberRoles(act, userOrg, roleCode);
            boolean fail = false;
            logger.debug("Current: Writers: " + writers + " Consumers: " + consumers + " Dashboards: " + dashboard + " Named Users: " + nameduser);
            // Each total grows by the edited role's active users only where the matching flag is
            // ticked.
            writers = wChecked ? writers + users.size() : writers;
            consumers = cChecked ? consumers + users.size() : consumers;
            dashboard = dChecked ? dashboard + users.size() : dashboard;
            nameduser = nChecked ? nameduser + users.size() : nameduser;
            logger.debug("New:     Writers: " + writers + " Consumers: " + consumers + " Dashboards: " + dashboard + " Named Users: " + nameduser);
            if (wChecked) {
                // A feature value that is not numeric throws NumberFormatException, which lands in
                // the catch and returns error.process.save.
                if (writers > new Integer(LicenceControl.getInstance().getFeature("Writers")).intValue()) {
                    fail = true;
                }
            } else if (cChecked) {
                if (consumers > LicenceControl.getInstance().getLicenceConsumers()) {
                    fail = true;
                }
            }

            if (dChecked) {
                if (dashboard > new Integer(LicenceControl.getInstance().getFeature("Dashboard")).intValue()) {
                    fail = true;
                }
            }

            if (nChecked) {
                if (nameduser > new Integer(LicenceControl.getInstance().getFeature("NamedUsers")).intValue()) {
                    fail = true;
                }
            }

            if (!fail) {
                return null;
            } else {
                logger.debug("Modified Role breaches Licence...");
                errors = new ActionErrors();
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.licence.role"));
                return errors;
            }

        } catch (Exception ex1) {
            logger.error("Error: " + ex1);
            ex1.printStackTrace();

            errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
            return errors;
        } finally {
            try {
                if (act != null) {
                    act.disconnect();
                }
            } catch (Exception ex2) {
                logger.error(ex2);
            }
        }
    }

    /**
     * Save a role (in a transaction)
     * 
     * @param role The role to save
     * @param shortDesc The users description
     * @param longDesc The decision makers description
     * @param reports The security setting for this role
     * @param privRoles The Private Role properties for this role
     * @param roles The role list (to avoid reloading)
     * @param sb The session bean
     * 
     * @return Any errors
     */
    public static ActionErrors saveRole(OrgRoleBean role, String shortDesc, String longDesc, ArrayList<AccessClassListBean> reports, ArrayList<OrgRoleActionBean> privRoles,
            ArrayList<OrgRoleBean> roles, SessionBean sb) {

        ActionErrors errors = null;
        DBAction act = null;
        logger.debug("Entering saveRole()");

        try {
            act = new DBAction();
            OrgCache oc = OrgCache.getInstance();
            OrgRoleManager orMgr = new OrgRoleManager();
            OrgReferenceCodeDescManager ordcdMgr = new OrgReferenceCodeDescManager();
            AccessClassListManager aclMgr = new AccessClassListManager();
            OrgRoleActionManager oraMgr = new OrgRoleActionManager();

            // Save the role.
            AccessClassListBean aclb = null;
            OrgReferenceCodeDescBean ordcdb = null;
            String evencd = "UPDATEROLE";
            // 0 and 1 update an existing role, and 2 inserts a new one under a code generated from
            // the descriptions. Any other status saves nothing to the role itself but still
            // rewrites its security and properties.
            switch (role.getEBChangeStat()) {
                case 0 :
                case 1 :
                    ordcdb = new OrgReferenceCodeDescBean();
                    ordcdb.setIpOrg(role.getIpOrg());
                    ordcdb.setRefTypeCode("ROLE");
                    ordcdb.setRefCode(role.getRoleCode());
                    ordcdb.setLanguageCode("EN");
                    ordcdb = ordcdMgr.selectOrgReferenceCodeDesc(act, ordcdb);
                    ordcdb.setShortDescription(shortDesc);
                    ordcdb.setLongDescription(longDesc);
                    // The description row is written only when the bean reports status 1.
                    if (ordcdb.getEBChangeStat() == 1) {
                        ordcdMgr.updateOrgReferenceCodeDesc(act, ordcdb);
                    }
                    orMgr.updateOrgRole(act, role);
                    break;
                case 2 :
                    role.setRoleCode(OrgRefCodeProcess.createOrgRefCode(act, role.getIpOrg(), null, "ROLE", shortDesc, longDesc));
                    orMgr.insertOrgRole(act, role);
                    evencd = "CREATEROLE";
                    break;
            }
            role.resetEBChangeStat();

            // Save the security.
            aclb = new AccessClassListBean();
            aclb.setIpOrg(role.getIpOrg());
            aclb.setRoleCode(role.getRoleCode());
            // Security is replaced wholesale. All entries for the role are deleted first, then the
            // given list is inserted with sequence numbers 1..n. An empty list leaves the role
            // with no entries, and a null list throws and returns a save error.
            aclMgr.deleteAccessClassLists(act, aclb);

            for (int x = 0; x < reports.size(); x++) {
                aclb = (AccessClassListBean) reports.get(x);
                aclb.setIpOrg(role.getIpOrg());
                aclb.setRoleCode(role.getRoleCode());
                aclb.setACLSeqNbr(new Integer(x + 1));
                aclb.setSortOrder(Const.ZERO);
                aclMgr.insertAccessClassList(act, aclb);
            }

            // Create Auditing
            EventCreation evec = (EventCreation) BOFinder.getInstance().find(EventCreation.class.getName());
            EventBean eb = new EventBean();
            eb.setEventTypeCode("ROLEADMIN");
            eb.setEventCode(evencd);
            eb.setIpSource(sb.getPrsnBean().getIpPerson());
            eb.setEventData("Role=" + role.getRoleCode());
            eb.setUnitId(role.getIpOrg());
            eb.setSessionId(sb.getRemoteHost());
            evec.createEvent(act, eb);

            // Ensure there is only ONE default role in the context of a company...
            ArrayList corpRoles = new ArrayList();
            boolean corpDefaultFound = false;

            // A role list passed by the caller is used as is. Only a null or empty list causes a
            // reload.
            if (roles == null || roles.size() == 0) {
                loadAllRoles(act, corpRoles);
            } else {
                corpRoles = roles;
            }

            // The rule kept here is that a company has exactly one default role. If this role is
            // not the default and no other role is, this role is made the default.
            if (role.getDefaultFlag() == null || role.getDefaultFlag() == false) {
                // Check if there is another role that is default
                OrgRoleBean rb;
                for (int x = 0; x < corpRoles.size(); x++) {
                    rb = (OrgRoleBean) corpRoles.get(x);
                    if (!rb.getRoleCode().equals(role.getRoleCode())) {
                        if (rb.getDefaultFlag() != null && rb.getDefaultFlag()) {
                            corpDefaultFound = true;
                            break;
                        }
                    }
                }
                if (!corpDefaultFound) { // No Default Found
                    role.setDefaultFlag(Boolean.TRUE);
                    orMgr.updateOrgRole(act, role);
                    role.resetEBChangeStat();
                }

            } else { // Turn off Default flag on other roles
                OrgRoleBean rb;
                for (int x = 0; x < corpRoles.size(); x++) {
                    rb = (OrgRoleBean) corpRoles.get(x);
                    if (!rb.getRoleCode().equals(role.getRoleCode())) {
                        // Only roles with no owner, or with the same owner as this role, lose
                        // their default flag. Roles owned by someone else keep theirs.
                        if (!((rb.getIpOwner() != null) && (!rb.getIpOwner().equals(role.getIpOwner())))) {
                            rb.setDefaultFlag(Boolean.FALSE);
                            if (rb.getEBChangeStat() == 1) {
                                orMgr.updateOrgRole(act, rb);
                                rb.resetEBChangeStat();
                            }
                        }
                    }
                }
            }

            // The guest flag is exclusive across the whole list, regardless of owner.
            if (role.getGuestFlag() != null && role.getGuestFlag()) {
                OrgRoleBean rb;
                for (int x = 0; x < corpRoles.size(); x++) {
                    rb = (OrgRoleBean) corpRoles.get(x);
                    if (!rb.getRoleCode().equals(role.getRoleCode())) {
                        rb.setGuestFlag(Boolean.FALSE);
                        if (rb.getEBChangeStat() == 1) {
                            orMgr.updateOrgRole(act, rb);
                            rb.resetEBChangeStat();
                        }
                    }
                }
            }

            // Save properties
            oraMgr.deleteOrgRoleActions(act, role.getIpOrg(), role.getRoleCode(), "RPTLISTCOLUMN");
            oraMgr.deleteOrgRoleActions(act, role.getIpOrg(), role.getRoleCode(), "HELP");
            if (privRoles != null) {
                for (Iterator it = privRoles.iterator(); it.hasNext();) {
                    OrgRoleActionBean orab = (OrgRoleActionBean) it.next();
                    oraMgr.insertOrgRoleAction(act, orab);
                }
            }

            act.commit();
            act.disconnect();
            // act is set to null so the finally block does not disconnect it a second time.
            act = null;

            // Now update the cache
            ArrayList cacheTypes = new ArrayList();
            cacheTypes.add(OrgCache.CacheType.REFCODE);
            cacheTypes.add(OrgCache.CacheType.ROLEFN);
            // The cache is refreshed only after commit. If the refresh throws, the method returns
            // a save error even though the data is already committed.
            OrgCache.getInstance().refreshCaches(cacheTypes);

        } catch (Exception ex1) {
            logger.error("Error: " + ex1);
            ex1.printStackTrace();
            errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
            return errors;
        } finally {
            try {
                if (act != null) {
                    act.disconnect();
                }
            } catch (Exception ex2) {
                logger.error(ex2);
            }

        }

        logger.debug("saveRole() completed successfully");
        return null;
    }

    /**
     * Pre-delete check on roles before deleting (in a transaction)
     * 
     * @param form The MI Admin form
     * 
     * @return Any errors
     */
    public static ActionErrors preDeleteRoles(MIForm form) {
        ActionErrors errors = null;
        DBAction act = null;
        logger.debug("Entering preDeleteRoles()");

        try {
            act = new DBAction();
            StaffMemberRoleManager smrMgr = new StaffMemberRoleManager();
            Map map = smrMgr.selectCurrentRoleCount(act, form.getIpPrimaryOrg());
            // getDefaultRole opens its own connection and returns null on failure, so
            // "defaultRole" may be null.
            map.put("defaultRole", getDefaultRole(form.getIpPrimaryOrg()));
            form.setResultMap(map);
        } catch (Exception ex) {
            logger.error("Error: " + ex);
            ex.printStackTrace();
            errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
            return errors;
        } finally {
            try {
                if (act != null) {
                    act.disconnect();
                }
            } catch (Exception ex) {
                logger.error(ex);
            }
        }
        logger.debug("preDeleteRoles() completed successfully");
        return null;

    }

    /**
     * Deletes roles (in a transaction)
     * 
     * @param act The DBAction
     * @param roles The roles to delete
     * @param sb The session bean
     * 
     * @return Any errors
     */
    public static ActionErrors deleteRoles(DBAction act, ArrayList<OrgRoleBean> roles, SessionBean sb) {
        ActionErrors errors = null;
        // A DBAction passed in by the caller means the caller owns the transaction. In that case
        // this method neither commits nor disconnects, and on error the work is left for the
        // caller to handle.
        boolean big = act != null;
        logger.debug("Entering deleteRoles()");

        try {
            if (!big) {
                act = new DBAction();
            }
            EventCreation evec = (EventCreation) BOFinder.getInstance().find(EventCreation.class.getName());
            StaffMemberRoleManager  smrMgr = new StaffMemberRoleManager();
            AccessClassListManager  aclMgr = new AccessClassListManager();
            OrgRoleManager          orMgr  = new OrgRoleManager();

            StaffMemberRoleBean     smrb   = null;
            OrgRoleBean             role   = null;
            Iterator                it     = null;
            ArrayList               users  = null;
            List                    rCodes = new ArrayList();
            EventBean               eb     = null;
            String                  rCode  = null;

            // All codes being deleted are gathered first so a replacement default is never one of
            // the roles in this same batch.
            for (Iterator pit = roles.iterator(); pit.hasNext(); ) {
                rCodes.add(((OrgRoleBean) pit.next()).getRoleCode());
            }

            for (Iterator pit = roles.iterator(); pit.hasNext(); ) {
                role = (OrgRoleBean)pit.next();

                // The owner-specific default is tried first. If it is also being deleted, or there
                // is none, the org-wide default (null owner) is used instead.
                rCode = getDefaultRole(role.getIpOrg(), role.getIpOwner());
                if (rCodes.contains(rCode)) {
                    rCode = null;
                }
                if(rCode == null){
                    rCode = getDefaultRole(role.getIpOrg());
                }

                // 1. Change the users role.
                StaffMemberRoleBean sfrl = new StaffMemberRoleBean();
                sfrl.setRoleCode(role.getRoleCode());
                users = (ArrayList) smrMgr.selectStaffMemberRoles(act, sfrl);
                it = users.iterator();
                while (it.hasNext()) {
                    smrb = (StaffMemberRoleBean) it.next();
                    changeUserRole(act, sb.getOrgBean().getIpOrg(), role.getIpOrg(), smrb.getIpEmployee(), rCode);
                }

                // 2. Delete Security
                AccessClassListBean aclb = new AccessClassListBean();
                aclb.setIpOrg(role.getIpOrg());
                aclb.setRoleCode(role.getRoleCode());
                aclMgr.deleteAccessClassLists(act, aclb);

                // 3. Delete Role Code
                OrgRefCodeProcess.deleteOrgRefCode(act, role.getIpOrg(), "ROLE", role.getRoleCode());

                // 4. Delete role
                orMgr.deleteOrgRole(act, role);

                eb = new EventBean();
                eb.setEventTypeCode("ROLEADMIN");
                eb.setEventCode("DELETEROLE");
                eb.setIpSource(sb.getPrsnBean().getIpPerson());
                eb.setEventData("Role=" + role.getRoleCode());
                eb.setUnitId(role.getIpOrg());
                eb.setSessionId(sb.getRemoteHost());
                evec.createEvent(act, eb);
            }

            // Now update the cache
            ArrayList cacheTypes = new ArrayList();
            cacheTypes.add(OrgCache.CacheType.REFCODE);
            cacheTypes.add(OrgCache.CacheType.ROLEFN);
            // The cache is refreshed through the same act. In standalone mode this happens before
            // the commit.
            OrgCache.getInstance().refreshCaches(act, cacheTypes);

            if (!big) {
                act.commit();
            }

        } catch (Exception ex1) {
            logger.error("Error: " + ex1);
            ex1.printStackTrace();
            errors = new ActionErrors();

            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
            return errors;
        } finally {
            try {
                if (!big && act != null){
                    act.disconnect();
                }
            } catch (Exception ex2) {
                logger.error(ex2);
            }
        }
        logger.debug("deleteRoles() completed successfully");
        return null;
    }


    /**
     * Get The default role for an company.
     * 
     * @param ipOrg The ipOrg to run the query for
     *
     * @return The default role for the current org
     */
    public static String getDefaultRole(Integer ipOrg) {
        // A null owner asks for the company-wide default.
        return getDefaultRole(ipOrg, null);
    }

    /**
     * Get The default role for an company.
     * 
     * @param ipOrg The ipOrg to run the query for
     * @param ipOwner The ipOwner to run the query for
     *
     * @return The default role for the current org
     */
    public static String getDefaultRole(Integer ipOrg, Integer ipOwner) {
        DBAction act = null;
        logger.debug("Entering loadDefaultRole()");
        String role = null;

        try {
            act = new DBAction();
            OrgRoleManager orMgr = new OrgRoleManager();
            // This runs on its own DBAction, apart from any transaction the caller holds.
            role = orMgr.selectDefaultOrgRole(act, ipOrg, ipOwner);
        } catch (Exception ex) {
            logger.error("Error: " + ex);
            ex.printStackTrace();
            // null is returned both when no default exists and when the lookup fails.
            return null;
        } finally {
            try {
                if (act != null) {
                    act.disconnect();
                }
            } catch (Exception ex2) {
                logger.error(ex2);
            }

        }
        logger.debug("loadDefaultRole() completed successfully");
        return role;
    }

    /**
     * This method tests the source connection when editing the source
     * 
     * @param srcId The source to test
     * 
     * @return Any errors
     */
    public static ActionErrors testSourceConnection(Integer srcId) {
        ActionErrors errors = null;
        DBAction act = null;
        logger.debug("Entering testSourceConnection()");

        try {
            // The DBAction is opened against the source given by srcId, so connecting to it is
            // part of the test.
            act = new DBAction(null, srcId, "Testing Source Connection", false);
            // Listing the tables of type "TABLE" acts only as a probe, and the result is
            // discarded.
            DBUtil.getTables(act, null, null, null, new String[]{"TABLE"}, null);
        } catch(ActionErrorsException ex) {
            // Errors already prepared by the connection layer are passed through unchanged. Any
            // other exception is reported as a failed connection.
            return ex.getErrors();
        
        } catch (Exception ex1) {
            logger.error("Error: " + ex1);
            ex1.printStackTrace();
            errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.connection.failed"));
            return errors;
        } finally {
            try {
                if (act != null) {
                    act.disconnect();
                }
            } catch (Exception ex2) {
                logger.error(ex2);
            }
        }
        logger.debug("testSourceConnection() completed successfully");
        return null;
    }

}
