/*
 * Static helpers that connect the web service's Administration transfer objects to the internal
 * beans, managers and process classes. They resolve client organisations, users and groups, list
 * and save roles, read and update client organisations, and add or end the relationship rows that
 * give a person access to a client. They also build or authenticate session beans and log out live
 * HTTP sessions. Most database helpers take an optional DBAction: when it is null they open their
 * own and disconnect it in their finally block, and a caller that passes one keeps control of it.
 * Constructors copy three mode flags from the WebServicesSessionManager singleton into static
 * fields, so every instance sees the values read by the most recent constructor.
 */
package com.brinorix.mi.web.service;

import com.brinorix.data.AccessClassListBean;
import com.brinorix.data.EntityBean;
import com.brinorix.data.IpClassBean;
import com.brinorix.data.IpRltshpBean;
import com.brinorix.data.OrgRoleBean;
import com.brinorix.data.OrganisationBean;
import com.brinorix.data.OrganisationDisplayBean;
import com.brinorix.data.PersonBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.data.StaffMemberRoleBean;
import com.brinorix.ip.data.AccessGroupBean;
import com.brinorix.ip.data.AccessGroupFlatBean;
import com.brinorix.ip.data.IpContactBean;
import com.brinorix.ip.manager.AccessGroupFlatManager;
import com.brinorix.ip.process.LogonProcess;
import com.brinorix.manager.AccessClassListManager;
import com.brinorix.manager.IpClassManager;
import com.brinorix.manager.IpRltshpManager;
import com.brinorix.manager.OrganisationManager;
import com.brinorix.manager.StaffMemberRoleManager;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.process.MIClientProcess;
import com.brinorix.mi.process.MIGroupProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.MIUserProcess;
import com.brinorix.mi.process.TranslationProcess;
import com.brinorix.mi.servlet.ClusterManagement;
import com.brinorix.mi.util.WebServicesSessionManager;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.process.PersonProcess;
import com.brinorix.servlet.SysSessionListener;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.LDAPUtil;
import com.brinorix.util.OrgCache;
import com.brinorix.util.RefCodeList;
import com.brinorix.util.i4RequestRegistry;

import java.sql.Date;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import org.apache.axis.MessageContext;
import org.apache.axis.transport.http.HTTPConstants;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * 
 * Common components shared by the Yellowfin web services
 */

public class YellowfinWebService {

    static Logger log = Logger.getLogger(YellowfinWebService.class);

    protected static final int WEBSERVICE_MAJORVERSION = 4; // Increment every time there is in incompatible release
    protected static final int WEBSERVICE_MINORVERSION = 1; // increment every time there is a compatible release

    /**
     * Static and rewritten by every constructor, so the value read by the most recently built
     * instance applies to all instances; the false default holds only until a constructor first
     * runs.
     */
    protected static boolean isUnSecureWebservice = false; // no security
    protected static boolean isClientOrgs = false; // false => all users are members of each organisation and are not child users
    protected static boolean isSimpleAuthentication = false; // Determines whether advanced authentication methods (eg OTA) are used or just simple user/password

    protected boolean isInternal = false; // indicates we are being called locally by a yellowfin process rather than via external web service
    protected SessionBean internalsessionbean = null; // stores the sessionbean being used by the internal process;

    /**
     * YellowfinWebService
     */
    YellowfinWebService() {
        // A failure from the session manager is only logged, so the static flags keep whatever
        // they held before (false on first use) and construction still completes.
        try {
            WebServicesSessionManager wssm = WebServicesSessionManager.getInstance();
            isUnSecureWebservice = wssm.isUnSecureWebservice();
            isClientOrgs = wssm.isClientOrgs();
            isSimpleAuthentication = wssm.isSimpleAuthentication();
        } catch (Exception e) {
            log.error("Error initialising YellowfinWebService: " + e, e);
        }
    }

    /**
     * YellowfinWebService
     * 
     * @param isInternal boolean
     */
    YellowfinWebService(boolean isInternal) {
        // Calling this() first re-reads the shared static flags, and only then records the
        // internal-call flag on this instance.
        this();
        this.isInternal = isInternal;
    }

    /**
     * YellowfinWebService
     * 
     * @param isInternal boolean
     * @param internalsessionbean SessionBean
     */
    YellowfinWebService(boolean isInternal, SessionBean internalsessionbean) {
        // Same order as the one-argument constructor, and additionally keeps the session bean the
        // internal process runs with.
        this();
        this.isInternal = isInternal;
        this.internalsessionbean = internalsessionbean;
    }

    /**
     * setSessionBean. NOT synchronised as management of YellowfinWebService object should ensure mulit-threading not used.
     * 
     * @param internalsessionbean SessionBean
     */
    protected void setSessionBean(SessionBean internalsessionbean) {
        this.internalsessionbean = internalsessionbean;
    }

    /**
     * findClientOrg converts a clientReferenceId to an internal organisation id
     * 
     * @param action DBAction
     * @param ipOrg Integer
     * @param clientReferenceId String
     * @return Integer
     * @throws Exception
     */
    protected static Integer findClientOrg(DBAction action, Integer ipOrg, String clientReferenceId)
            throws Exception {
        Integer result = null;
        // isLocal is true when the caller supplied a connection; only when it is false does this
        // method open its own DBAction and disconnect it in the finally block, leaving a caller's
        // connection open.
        boolean isLocal = (action != null);
        try {
            if (!isLocal) {
                action = new DBAction();
            }

            // Try linking by to the 'current' organisation
            if (ipOrg.equals(MIReportProcess.getIpOrgForClientReferenceId(action, ipOrg,
                    clientReferenceId))) {
                result = ipOrg;
            } else { // First try looking at linked organisation code of the current org
                // Otherwise look for a current CUSTOMER relationship whose parent is ipOrg and
                // whose internal reference id equals clientReferenceId, with a null id matched as
                // an empty string.
                IpRltshpManager irm = new IpRltshpManager();

                IpRltshpBean filter = new IpRltshpBean();
                filter.setIpParent(ipOrg);
                filter.setRltshpTypeCode("CUSTOMER");
                filter.setInternalReferenceId(
                        (null == clientReferenceId) ? "" : clientReferenceId);

                IpRltshpBean irb = irm.selectCurrentIpRltshp(action, filter);

                // If we didn't find it, then look for a hierarchical relationship if no
                // clientReferenceId specified
                if ((irb == null) && (null == clientReferenceId)) {
                    filter = new IpRltshpBean();
                    filter.setIpParent(ipOrg);
                    filter.setIpChild(ipOrg);
                    filter.setInternalReferenceId(clientReferenceId);
                    filter.setRltshpTypeCode("ORGHIRCHY");
                    irb = irm.selectCurrentIpRltshp(action, filter);
                    if (irb == null) {
                        return null;
                    }
                }
                // The child of the matched relationship is the client organisation, e.g. a
                // CUSTOMER row with parent 10 and child 42 gives 42.
                result = (null != irb) ? irb.getIpChild() : null;
            }
        } finally {
            try {
                if (!isLocal) {
                    if (action != null) {
                        action.disconnect();
                    }
                }
            } catch (Exception e2) {
                log.error(e2, e2);
            }
        }
        return result;
    }

    /**
     * findUser - finds user id based on supplied web service id.
     * 
     * @param action
     * @param userId
     * @param ipOrg
     * @return
     * @throws Exception
     */
    protected static Integer findUser(DBAction action, String userId, Integer ipOrg)
            throws Exception {
        Integer result = null;
        boolean isLocal = (action != null);
        try {
            if (!isLocal) {
                action = new DBAction();
            }
            // A null userId returns null, but only after the connection above was opened; the
            // finally block still disconnects it.
            if (userId == null) {
                return null;
            }

            IpClassBean ipcb = new IpClassBean();
            // The user id is placed on an empty IpClassBean through MIUserProcess, and that bean
            // is the filter for selectIpClass.
            MIUserProcess.setUserId(ipcb, userId);

            IpClassManager icm = new IpClassManager();
            IpClassBean lb = icm.selectIpClass(action, ipcb, true);
            // When no record matches and an org is given, the id is tried as an LDAP user name.
            // The email found in the directory is looked up recursively with a null action and
            // null org, so the inner call opens its own connection and cannot reach the LDAP
            // branch again.
            if (null == lb && null != ipOrg) {
                String email = LDAPUtil.findLDAPUserEmail(ipOrg, userId);
                if (null != email) {
                    return findUser(null, email, null); // external LDAP_USER
                }
            }
            if (lb == null) {
                return null;
            }
            // The result is the internal ip id of the matched record.
            result = lb.getIpId();
        } finally {
            try {
                if (!isLocal) {
                    if (action != null) {
                        action.disconnect();
                    }
                }
            } catch (Exception e2) {
                log.error(e2, e2);
            }
        }
        return result;
    }

    /**
     * findGroup finds the access group id matching either a short description or an access group id.
     * 
     * @param ipOrg Integer
     * @param shortDescription String
     * @param accessGroupId Integer
     * @return Integer
     * @throws Exception
     */
    protected static Integer findGroup(Integer ipOrg, String shortDescription, Integer accessGroupId)
            throws Exception {
        Integer result = null;
        // Returns null at once when neither criterion is given, without loading any groups.
        if (shortDescription == null && accessGroupId == null) {
            return null;
        }
        ArrayList<AccessGroupBean> accessGroups = new ArrayList<AccessGroupBean>();
        // Loads every access group of ipOrg through the MIGroupProcess overload that takes no
        // DBAction.
        MIGroupProcess.load(accessGroups, ipOrg);

        // For each group the id test runs before the name test, and the loop stops at the first
        // group matching either, so with both given the result is whichever matching group comes
        // first in load order. Only the stored name is trimmed, then compared case-insensitively:
        // stored ' Sales ' matches 'sales' but not ' sales'.
        for (AccessGroupBean maggb2 : accessGroups) {
            if (accessGroupId != null && maggb2.getAccessGroupId().equals(accessGroupId)) {
                result = maggb2.getAccessGroupId();
                break;
            }

            if (shortDescription != null
                    && maggb2.getShortDescription().trim().equalsIgnoreCase(shortDescription)) {
                result = maggb2.getAccessGroupId();
                break;
            }
        }
        return result;
    }

    /**
     * listGroups
     * 
     * @param action
     * @param ipOrg
     * @return
     * @throws Exception
     */
    protected static ArrayList<AdministrationGroup> listGroups(DBAction action, Integer ipOrg)
            throws Exception {
        ArrayList<AdministrationGroup> result = null;
        boolean isLocal = (action != null);
        try {
            if (!isLocal) {
                action = new DBAction();
            }
            ArrayList<AccessGroupBean> groups = new ArrayList<AccessGroupBean>();
            result = new ArrayList<AdministrationGroup>();

            // Groups are loaded on the same connection that the member queries below use.
            MIGroupProcess.load(action, groups, ipOrg);

            Iterator<AccessGroupBean> it = groups.iterator();
            AccessGroupBean maggb = null; // reusable to limit garbage creation
            AdministrationGroup group; // reusable to limit garbage creation
            ArrayList<AdministrationGroupMember> members = null; // reusable to limit garbage creation
            AdministrationGroupMember[] amv = null; // reusable to limit garbage creation
            // Each access group becomes one AdministrationGroup: the long description becomes its
            // description, the short description its name, and its members come from
            // getGroupMembers on the same connection, so N groups cost N member queries.
            while (it.hasNext()) {
                maggb = it.next();
                group = new AdministrationGroup();
                group.setGroupDescription(maggb.getLongDescription());
                group.setGroupName(maggb.getShortDescription());
                group.setGroupStatus(group.getGroupStatus());
                group.setGroupId(maggb.getAccessGroupId());
                group.setGroupInternalReference(maggb.getInternalReferenceId());
                members = getGroupMembers(action, maggb.getAccessGroupId(), ipOrg);
                if (members != null) {
                    // The member list is copied into an array of exactly its size.
                    amv = new AdministrationGroupMember[members.size()];
                    members.toArray(amv);
                }
                group.setGroupMembers(amv);
                result.add(group);
            }
        } finally {
            try {
                if (!isLocal) {
                    if (action != null) {
                        action.disconnect();
                    }
                }
            } catch (Exception e2) {
                log.error(e2, e2);
            }
        }
        return result;
    }

    /**
     * deleteRole
     * 
     * @param action DBAction
     * @param ipOrg Integer
     * @param role AdministrationRole
     * @param sb SessionBean
     * @throws Exception
     */
    protected static void deleteRole(DBAction action, Integer ipOrg, AdministrationRole role, SessionBean sb)
            throws Exception {
        ArrayList<OrgRoleBean> roles = new ArrayList<OrgRoleBean>();
        // The request role is converted first, so it is addressed by role code under Const.UNO
        // with ipOrg as owner, the same shape listRoles reads.
        roles.add(convertRole(role, ipOrg));

        // deleteRoles reports failure by returning a non-null value, which becomes
        // WebserviceException -2. The caller's action is passed straight through, with no
        // connection opened here.
        if (null != MIAdminProcess.deleteRoles(action, roles, sb)) {
            throw new WebserviceException(-2);
        }
    }

    /**
     * saveRole
     * 
     * @param action DBAction
     * @param ipOrg Integer
     * @param role AdministrationRole
     * @param sb SessionBean
     * @return String
     * @throws Exception
     */
    protected static String saveRole(DBAction action, Integer ipOrg, AdministrationRole role, SessionBean sb)
            throws Exception {
        String result = null;
        boolean isLocal = (action != null);
        try {
            if (!isLocal) {
                action = new DBAction();
            }

            ArrayList<AccessClassListBean> acls = new ArrayList<AccessClassListBean>();

            // Existing roles visible to ipOrg are loaded, on the same connection, so the request's
            // role code can be checked against them.
            ArrayList<AdministrationRole> roles = listRoles(action, ipOrg, true); // list existing roles
            OrgRoleBean orgRoleBean = convertRole(role, ipOrg);

            // A role whose code matches an existing one is marked EBC_UPDATE. Otherwise the bean
            // keeps whatever change status its constructor set, and a null code skips the search
            // entirely.
            if (role.getRoleCode() != null) {
                Iterator<AdministrationRole> it = roles.iterator();
                AdministrationRole thisOne = null;
                while (it.hasNext()) {
                    thisOne = it.next();
                    if (thisOne.getRoleCode().equals(role.getRoleCode())) {
                        orgRoleBean.setEBChangeStat(EntityBean.EBC_UPDATE); // existing role, mark for update
                        break;
                    }
                }
            }

            AccessClassListBean aclb;
            // Each requested function becomes an access class list entry filed under Const.UNO,
            // like the role itself in convertRole. getFunctions must not return null or this loop
            // throws.
            for (AdministrationFunction af : role.getFunctions()) {
                aclb = new AccessClassListBean();
                aclb.setFunctionName(af.getFunctionCode());
                aclb.setAccessLevelCode(af.getAccessLevelCode());
                aclb.setFunctionTypeCode(af.getFunctionTypeCode());
                aclb.setIpOrg(Const.UNO);
                acls.add(aclb);
            }

            // The role's own short and long descriptions are passed alongside the bean, with two
            // null arguments. A non-null return means the save failed and becomes
            // WebserviceException -2.
            if (null != MIAdminProcess.saveRole(orgRoleBean, orgRoleBean.getShortDescription(), orgRoleBean.getLongDescription(), acls, null,
                                                null, sb)) {
                throw new WebserviceException(-2);
            }

            // The code is read from the bean after the save call, not from the request.
            result = orgRoleBean.getRoleCode();
        } finally {
            try {
                if (!isLocal) {
                    if (action != null) {
                        action.disconnect();
                    }
                }
            } catch (Exception e2) {
                log.error(e2, e2);
            }
        }
        return result;
    }

    /**
     * convertRole
     * 
     * @param ar AdministrationRole
     * @param ipOrg Integer
     * @return OrgRoleBean
     */
    protected static OrgRoleBean convertRole(AdministrationRole ar, Integer ipOrg) {
        // Maps the role name to the short description and the role description to the long
        // description. The org is Const.UNO and the requesting org becomes the owner, which is the
        // field listRoles filters on.
        OrgRoleBean result = new OrgRoleBean();
        result.setDefaultFlag(false);
        result.setRoleCode(ar.getRoleCode());
        result.setLongDescription(ar.getRoleDescription());
        result.setShortDescription(ar.getRoleName());
        result.setIpOrg(Const.UNO); // roles belong to everybody
        result.setIpOwner(ipOrg);
        return result;
    }

    /**
     * listRoles
     * 
     * @param action DBAction
     * @param ipOrg Integer
     * @param includeRights boolean
     * @return ArrayList<AdministrationRole>
     * @throws Exception
     */
    protected static ArrayList<AdministrationRole> listRoles(DBAction action, Integer ipOrg,
            boolean includeRights) throws Exception {
        ArrayList<AdministrationRole> result = null;
        boolean isLocal = (action != null);
        try {
            if (!isLocal) {
                action = new DBAction();
            }
            result = new ArrayList<AdministrationRole>();

            AccessClassListManager aclm = new AccessClassListManager();

            ArrayList<String> filerList = new ArrayList<String>();
            filerList.add(ipOrg + "|" + "ROLE");

            ArrayList<OrgRoleBean> orgRoles = new ArrayList<OrgRoleBean>();
            // All roles are loaded whatever their org; the loop below keeps only those visible to
            // ipOrg.
            MIAdminProcess.loadAllRoles(action, orgRoles);

            AdministrationRole ar; // reusable to limit garbage creation
            AdministrationFunction af; // reusable to limit garbage creation
            ArrayList<AdministrationFunction> functions; // reusable to limit garbage creation
            AccessClassListBean filter;
            for (OrgRoleBean orgRoleBean : orgRoles) {
                // Ownership filter: a role with no owner is kept only when ipOrg equals Const.UNO,
                // and an owned role only when its owner equals ipOrg. With ipOrg 7, a role owned
                // by 7 is kept, while one owned by 8 or one with no owner is skipped.
                if (orgRoleBean.getIpOwner() == null && !(ipOrg.equals(Const.UNO)))
                    continue;
                if (orgRoleBean.getIpOwner() != null && !orgRoleBean.getIpOwner().equals(ipOrg))
                    continue;

                ar = new AdministrationRole();
                ar.setRoleCode(orgRoleBean.getRoleCode());
                ar.setRoleName(orgRoleBean.getShortDescription());
                ar.setRoleDescription(orgRoleBean.getLongDescription());
                // When rights are requested, each kept role costs one query for its access class
                // lists under Const.UNO and its role code. Otherwise the role's functions are
                // never set.
                if (includeRights) {
                    filter = new AccessClassListBean();
                    filter.setIpOrg(Const.UNO); // restrict to role/partner code combination
                    filter.setRoleCode(ar.getRoleCode());
                    ArrayList<AccessClassListBean> acls = aclm.selectAccessClassLists(action, filter);
                    functions = new ArrayList<AdministrationFunction>();
                    for (AccessClassListBean acl : acls) {
                        af = new AdministrationFunction();
                        af.setFunctionCode(acl.getFunctionName());
                        af.setAccessLevelCode(acl.getAccessLevelCode());
                        af.setFunctionTypeCode(acl.getFunctionTypeCode());
                        // The function description is taken from the entry's long description, and
                        // the function name from the entry's function description.
                        af.setFunctionDescription(acl.getLongDescription());
                        af.setFunctionName(acl.getFunctionDescription());
                        functions.add(af);
                    }
                    ar.setFunctions(functions.toArray(new AdministrationFunction[0]));
                }
                result.add(ar);
            }
        } finally {
            try {
                if (!isLocal) {
                    if (action != null) {
                        action.disconnect();
                    }
                }
            } catch (Exception e2) {
                log.error(e2, e2);
            }
        }
        return result;
    }

    /**
     * listClients
     * 
     * @param action DBAction
     * @param ipParent Integer
     * @return ArrayList<AdministrationClientOrg>
     * @throws Exception
     */
    protected static ArrayList<AdministrationClientOrg> listClients(DBAction action, Integer ipParent)
            throws Exception {
        ArrayList<AdministrationClientOrg> result = null;
        boolean isLocal = (action != null);
        try {
            if (!isLocal) {
                action = new DBAction();
            }

            IpRltshpManager irm = new IpRltshpManager();
            OrganisationManager om = new OrganisationManager();

            IpRltshpBean filter = new IpRltshpBean(); // used for filter
            filter.setIpParent(ipParent);
            filter.setRltshpTypeCode("CUSTOMER");
            // All current CUSTOMER relationships under ipParent.
            ArrayList<IpRltshpBean> irbs = irm.selectCurrentIpRltshps(action, filter, true);

            // childIdSet makes the child ids distinct. parentSet keeps one relationship per child,
            // and when a child appears more than once the last one in query order wins.
            Map<Integer, Integer> childIdSet = new HashMap<Integer, Integer>(); // Uses map to create distinct set.
            Map<Integer, IpRltshpBean> parentSet = new HashMap<Integer, IpRltshpBean>();
            for (int i = 0; i < irbs.size(); i++) {
                IpRltshpBean irb = irbs.get(i);
                childIdSet.put(irb.getIpChild(), irb.getIpChild());
                parentSet.put(irb.getIpChild(), irb);
            }
            ArrayList<Integer> ids = new ArrayList<Integer>(childIdSet.keySet());

            Map<Integer, OrganisationBean> selected;

            int max = 50; // maximum number of items to load at one time
            Map<Integer, OrganisationBean> organisations = new HashMap<Integer, OrganisationBean>();

            // Organisations are fetched in batches of at most max ids, e.g. 120 ids give three
            // calls covering 0-50, 50-100 and 100-120.
            for (int i = 0; i < ids.size(); i = i + max) {
                int begIndex = i;
                int endIndex = ((i + max) > ids.size()) ? ids.size() : (i + max);
                selected = om.selectOrganisations(action, ids.subList(begIndex, endIndex));
                organisations.putAll(selected);
            }

            result = new ArrayList<AdministrationClientOrg>();
            AdministrationClientOrg aco; // reusable to limit garbage creation
            IpRltshpBean irb; // reusable to limit garbage creation
            OrganisationBean ob;
            boolean hasDefaultOrg = false;
            // Output order follows HashMap iteration, not query order. A child whose organisation
            // was not returned is skipped.
            Iterator<IpRltshpBean> it = parentSet.values().iterator();
            while (it.hasNext()) {
                irb = it.next();
                ob = organisations.get(irb.getIpChild());
                if (ob == null) {
                    continue;
                }
                aco = new AdministrationClientOrg();
                aco.setClientName(ob.getOrgName());
                aco.setClientReferenceId(irb.getInternalReferenceId());
                aco.setTimeZoneCode(ob.getLocalTimeZoneCode());
                // A client counts as the default org only when its id equals ipParent.
                aco.setDefaultOrg(ob.getIpOrg().equals(ipParent));
                aco.setClientId(ob.getIpOrg());
                result.add(aco);
                if (aco.isDefaultOrg()) {
                    hasDefaultOrg = true;
                }
            }

            // Get Default Organisation
            if (!hasDefaultOrg) {
                filter = new IpRltshpBean();
                filter.setIpParent(ipParent);
                filter.setIpChild(ipParent);
                ArrayList<IpRltshpBean> drltshps = irm.selectCurrentIpRltshps(action, filter, true);
                if (drltshps.size() > 0) {
                    irb = drltshps.get(0);

                    ob = om.selectOrganisation(action, ipParent);
                    if (ob != null) {
                        aco = new AdministrationClientOrg();
                        aco.setClientName(ob.getOrgName());
                        aco.setClientReferenceId(irb.getInternalReferenceId());
                        aco.setTimeZoneCode(ob.getLocalTimeZoneCode());
                        aco.setDefaultOrg(true);
                        aco.setClientId(ob.getIpOrg());
                        result.add(0, aco);
                    }
                }
            }
        } finally {
            try {
                if (!isLocal) {
                    if (action != null) {
                        action.disconnect();
                    }
                }
            } catch (Exception e2) {
                log.error(e2, e2);
            }
        }
        return result;
    }

    /**
     * getClient
     * 
     * @param action DBAction
     * @param ipParent Integer
     * @param ipChild Integer
     * @return AdministrationClientOrg
     * @throws Exception
     */
    protected static AdministrationClientOrg getClient(DBAction action, Integer ipParent, Integer ipChild)
            throws Exception {
        AdministrationClientOrg result = null;
        boolean isLocal = (action != null);
        try {
            if (!isLocal) {
                action = new DBAction();
            }
            IpRltshpManager irm = new IpRltshpManager();
            OrganisationManager om = new OrganisationManager();

            IpRltshpBean filter = new IpRltshpBean(); // used for filter
            filter.setIpParent(ipParent);
            filter.setIpChild(ipChild);
            // A client other than the parent must be linked by a CUSTOMER row. Asking for the
            // parent itself drops the type filter, so any current self-relationship qualifies.
            if (!ipParent.equals(ipChild)) {
                filter.setRltshpTypeCode("CUSTOMER");
            }
            ArrayList<IpRltshpBean> irbs = irm.selectCurrentIpRltshps(action, filter, true);
            // No relationship returns null before the organisation is read; a missing organisation
            // also returns null.
            if (irbs.size() == 0) {
                return null;
            }
            // Only the first matching relationship supplies the reference id.
            IpRltshpBean currentRltshp = irbs.get(0);

            OrganisationBean client = om.selectOrganisation(action, ipChild);
            if (client == null) {
                return null;
            }

            AdministrationClientOrg aco = new AdministrationClientOrg();
            aco.setClientName(client.getOrgName());
            aco.setClientReferenceId(currentRltshp.getInternalReferenceId());
            aco.setTimeZoneCode(client.getLocalTimeZoneCode());
            aco.setDefaultOrg(ipParent.equals(ipChild));
            aco.setClientId(client.getIpOrg());

            result = aco;
        } finally {
            try {
                if (!isLocal) {
                    if (action != null) {
                        action.disconnect();
                    }
                }
            } catch (Exception e2) {
                log.error(e2, e2);
            }
        }
        return result;
    }

    /**
     * generateSession
     * 
     * @param action DBAction
     * @param ipOrg Integer
     * @param personSearchIpOrg Integer
     * @param ipPerson Integer
     * @param loginName String
     * @return SessionBean
     */
    public static SessionBean generateSession(DBAction action, Integer ipOrg, Integer personSearchIpOrg,
            Integer ipPerson, String loginName) {
        SessionBean sb = null;
        boolean isLocal = (action != null);
        try {
            if (!isLocal) {
                action = new DBAction();
            }
            // Builds a logged-on SessionBean for a known person id straight from the database:
            // person, org, current role, preferred languages, multi-language flag and access
            // rights are filled in, in that order.
            sb = new SessionBean();
            sb.setPrsnBean(new PersonBean());
            sb.getPrsnBean().setIpPerson(ipPerson);
            sb.setOrgBean(new OrganisationDisplayBean());
            // A null search org, or one equal to Const.ZERO, falls back to ipOrg; with ipOrg 5 and
            // no search org the session searches org 5.
            if ((personSearchIpOrg == null) || Const.ZERO.equals(personSearchIpOrg)) {
                personSearchIpOrg = ipOrg;
            }
            sb.setPersonSearchIpOrg(personSearchIpOrg);
            sb.setLoggedOn();

            OrgCache cache = OrgCache.getInstance();
            sb.getOrgBean().setIpOrg(ipOrg);
            // The org name comes from the OrgCache singleton rather than a database read.
            sb.getOrgBean().setOrgName(cache.getOrgName(ipOrg));

            PersonProcess.loadPerson(action, ipPerson, sb.getPrsnBean()); // load up the person details
            sb.setUserid(loginName);
            // get staff member roles
            StaffMemberRoleBean staffRole = null; // initialise
            log.debug("Obtaining Roles");
            StaffMemberRoleManager smrm = new StaffMemberRoleManager();
            // Staff roles of the person in ipOrg that are current on today's date.
            ArrayList<StaffMemberRoleBean> staffRoleList = smrm.selectStaffMemberRoles(action, ipOrg,
                    ipPerson, new Date(System.currentTimeMillis()), ipOrg);
            // Picks the first role whose description is not '(Unknown Role)'. staffRole is reset
            // to null after each rejected one, so when every role is unknown, or there are none,
            // the session gets a null current role.
            for (int i = 0; i < staffRoleList.size(); i++) {
                staffRole = staffRoleList.get(i);
                if (!staffRole.getRoleDescription().equals("(Unknown Role)"))
                    break;
                staffRole = null;
            }
            sb.setCurrRole(staffRole);

            // Load user preferred language(s)
            RefCodeList rcl = RefCodeList.getInstance();
            // Languages come from the ISOLANGUAGE parameter of the search org as a '|' separated
            // list; a missing or empty value leaves the default language.
            String langs = cache.getOrgParm(sb.getPersonSearchIpOrg(), "ISOLANGUAGE");
            if ((langs == null) || ("".equals(langs))) {
                sb.setPreferredLanguage(null); // no problem, default language
            } else {
                String[] languages = langs.split("\\|");
                Iterator<RefCodeUtilBean> it = rcl.getRefCodes("ISOLANGUAGE")
                        .iterator();
                RefCodeUtilBean rcub = null;
                ArrayList<RefCodeUtilBean> preferredLanguages = new ArrayList<RefCodeUtilBean>();

                // A known ISOLANGUAGE ref code is kept when its value2 matches any listed code,
                // ignoring case. The result follows ref code order, not parameter order: 'FR|EN'
                // with ref codes listed EN then FR gives EN, FR. Listed codes with no ref code are
                // dropped.
                while (it.hasNext()) {
                    rcub = it.next();
                    for (int i = 0; i < languages.length; i++) {
                        if (rcub.getValue2().equalsIgnoreCase(languages[i])) {
                            preferredLanguages.add(rcub);
                            break;
                        }
                    }
                }
                sb.setPreferredLanguage(null, preferredLanguages);
            }

            // Is system multi-language
            sb.setMultilanguage(TranslationProcess.getMultiLanguage(sb.getPersonSearchIpOrg()));
            // Access rights are refreshed last, once person, role and languages are in the bean.
            LogonProcess.refreshUserAccessYellowfin(action, sb);
        } catch (Exception e) {
            // Any failure is logged and printed, and null is returned instead of a partly built
            // session; the finally block still disconnects a connection opened here.
            log.error("Error: " + e, e);
            e.printStackTrace();
            return null;
        } finally {
            try {
                if (!isLocal) {
                    if (action != null) {
                        action.disconnect();
                    }
                }
            } catch (Exception e2) {
                log.error(e2, e2);
            }
        }
        return sb;
    }
    
    /**
     * createClient
     * 
     * @param action DBAction
     * @param ipOrg Integer
     * @param aco AdministrationClientOrg
     * @throws Exception
     */
    protected static void createClient(DBAction action, Integer ipOrg, AdministrationClientOrg aco) throws Exception {
        // Copies name, time zone and reference id into a new display bean and leaves creation to
        // MIClientProcess, passing the caller's action as given.
        OrganisationDisplayBean orgNew =  new OrganisationDisplayBean();
        orgNew.setOrgName(aco.getClientName());
        orgNew.setLocalTimeZoneCode(aco.getTimeZoneCode());
        orgNew.setInternalReferenceId(aco.getClientReferenceId());
        MIClientProcess.createClientOrg(action, ipOrg, orgNew);
    }

    /**
     * Assembles an AdministrationPerson from person details, email contact, default role and the
     * first login record, appending progress text to messages, which must be non-null. It returns
     * null at the first lookup that fails.
     */
    protected static AdministrationPerson getUser(DBAction action, Integer ipPerson, Integer ipOrg, ArrayList<String> messages) throws Exception {
        AdministrationPerson result = null;
        boolean isLocal =(action != null);
        try {
            if (!isLocal) {
                action = new DBAction();
            }
            log.debug("Getting user information...");
            messages.add("Getting user information...");

            PersonBean person =  new PersonBean();
            // loadPerson and loadEmailAddress signal failure by returning non-null. Either
            // failure, or a null default role, returns null with a message naming the step.
            if (null != PersonProcess.loadPerson(action, ipPerson, person)) {
                log.debug("Failure getting user information...");
                messages.add("Failure getting user information...");
                return null;
            }
            IpContactBean ipc = new IpContactBean();
            if (null != PersonProcess.loadEmailAddress(action, ipPerson, ipc)) {
                log.debug("Failure getting user email information...");
                messages.add("Failure getting user email information...");
                return null;
            }
            String roleCode = PersonProcess.loadDefaultRole(action, ipOrg, ipPerson);
            if (roleCode == null) {
                log.debug("Failure getting user role information...");
                messages.add("Failure getting user role information...");
                return null;
            }
            IpClassManager icm = new IpClassManager();

            // The login name is built from the first login record: left and right email parts
            // joined with '@', or whichever part is non-blank. Left 'a' with right 'b' gives
            // 'a@b', and a blank left gives 'b'. Blankness is tested after trimming, but the
            // untrimmed parts are used.
            ArrayList<IpClassBean> ipcbs = icm.selectIpClasss(action, ipPerson, true);
            String loginName = null;

            if (ipcbs.size() > 0) {
                IpClassBean icb = ipcbs.get(0);
                if (icb.getEmailLeft() != null && icb.getEmailLeft().trim().length() > 0) {
                    loginName = icb.getEmailLeft();
                }
                if (icb.getEmailRight() != null && icb.getEmailRight().trim().length() > 0) {
                    if (loginName == null) {
                        loginName = icb.getEmailRight();
                    } else {

                    loginName += "@" + icb.getEmailRight();
                    }
                }
            }
            result = new AdministrationPerson();
            result.setFirstName(person.getFirstName());
            result.setLastName(person.getLastName());
            result.setInitial(person.getMiddleInitial());
            result.setSalutationCode(person.getSalutationCode());
            result.setLanguageCode(person.getPreferredLanguageCode());
            result.setEmailAddress(ipc.getEmailAddress());
            result.setRoleCode(roleCode);
            result.setIpId(ipPerson);
            result.setStatus(person.getStatus());
            result.setTimeZoneCode(person.getLocalTimeZoneCode());
            // The user id is set only when a login name was found, so otherwise it keeps the
            // bean's default.
            if (loginName != null) {
                result.setUserId(loginName);
            }
            log.debug("Getting user information...");
            messages.add("Getting user information...");

        } finally {
            try {
                if (!isLocal) {
                    if (action != null) {
                        action.disconnect();
                    }
                }
            } catch (Exception e2) {
                log.error(e2, e2);
            }
        } // End of Finally

        return result;
    } // End of Method
    
    /**
     * getGroup
     * 
     * @param action DBAction
     * @param accessGroupId Integer
     * @return AccessGroupBean
     * @throws Exception
     */
    protected static AccessGroupBean getGroup(DBAction action, Integer accessGroupId) throws Exception {
        AccessGroupBean result = null;
        // A null id returns null without touching the database; otherwise loading is left to
        // MIGroupProcess with the caller's action.
        if (accessGroupId == null)
            return null;
        result = MIGroupProcess.loadGroup(action, accessGroupId);
        return result;
    }
    
    /**
     * getGroupMembers
     * 
     * @param action DBAction
     * @param accessGroupId Integer
     * @param ipOrg Integer
     * @return ArrayList<AdministrationGroupMember>
     * @throws Exception
     */
    protected static ArrayList<AdministrationGroupMember> getGroupMembers(DBAction action, Integer accessGroupId, Integer ipOrg) throws Exception {
        ArrayList<AdministrationGroupMember> result = null;
        boolean isLocal = (action != null);
        try {
            if (!isLocal) {
                action = new DBAction();
            }
            result = new ArrayList<AdministrationGroupMember>();

            // A null group id returns null rather than the empty list just created; the finally
            // block still disconnects a connection opened here.
            if (accessGroupId == null) {
                return null;
            }

            AccessGroupFlatManager agfm = new AccessGroupFlatManager();
            // Members are read from the flattened group view. The map's keys are not used, and
            // output order follows its value iteration.
            Map<Integer, AccessGroupFlatBean> groupMap = agfm.selectAccessGroupPeopleWithLogins(action, accessGroupId, true);

            AdministrationGroupMember agm = null; // reusable - limits object construction
            Iterator<AccessGroupFlatBean> it = groupMap.values().iterator();
            AccessGroupFlatBean agfb = null; // reusable - limits object construction
            while (it.hasNext()) {
                agfb = it.next();
                agm = new AdministrationGroupMember();
                // Each entry's person id becomes the member's internal id and its user name the
                // login id.
                agm.setInternalId(agfb.getIpPerson());
                agm.setLoginId(agfb.getUserName());
                result.add(agm);
            }
        } finally {
            try {
                if (!isLocal) {
                    if (action != null) {
                        action.disconnect();
                    }
                }
            } catch (Exception e2) {
                log.error(e2, e2);
            }
        }
        return result;
    }

    /**
     * authenticate
     * 
     * @param action
     * @param userId
     * @param pword
     * @param ipOrg
     * @param clientReferenceId
     * @param isYellowfinOptionalParameterAccepted
     * @param useOneTimeAuthenticationCode
     * @param updateUsed - set when used in standard authentication call
     * @return
     * @throws WebserviceException
     */
    protected static SessionBean authenticate(DBAction action, String userId, String pword, Integer ipOrg, String clientReferenceId, boolean isYellowfinOptionalParameterAccepted, boolean useOneTimeAuthenticationCode, boolean updateUsed)
            throws WebserviceException {
        // The check is done by LogonProcess, which returns its outcome in a map under the keys
        // RESULT, SessionData and MESSAGES.
        Map<String, Object> xx = new LogonProcess().authenticateYellowfinUser(action, ipOrg, userId, pword, clientReferenceId, isYellowfinOptionalParameterAccepted, useOneTimeAuthenticationCode, updateUsed);
        // RESULT is unboxed directly, so the map must always hold it. 0 and 2 both count as
        // authenticated and return the session bean.
        int result = (Integer) xx.get("RESULT");

        // Return values from call back
        if (result == 0 || result == 2) { // 2 is password expired - but still authenticated
            return (SessionBean) xx.get("SessionData");
        }
        else if (result == 1) {
             // Only on result 1 is the first global message inspected, and the key
             // error.logon.maximum.attempts gives code 39. Any other key, a missing message list,
             // or any other result code falls through to code 25.
             ActionErrors messages = (ActionErrors) xx.get("MESSAGES");
             if (messages!= null && messages.get(ActionErrors.GLOBAL_MESSAGE).hasNext()) {
                 ActionError error = (ActionError) messages.get(ActionErrors.GLOBAL_MESSAGE).next();
                 if (error.getKey().equals("error.logon.maximum.attempts")) {
                     throw new WebserviceException(39); // maximum logon attempts reached
                 }
             }
        }

        throw new WebserviceException(25); // logon failed
    }

    /**
     * isPasswordExpired
     * 
     * @param action
     * @param userId
     * @param pword
     * @param ipOrg
     * @param clientReferenceId
     * @param isYellowfinOptionalParameterAccepted
     * @param useOneTimeAuthenticationCode
     * @return
     * @throws WebserviceException
     */
    protected static boolean isPasswordExpired(DBAction action, String userId, String pword, Integer ipOrg, String clientReferenceId, boolean isYellowfinOptionalParameterAccepted, boolean useOneTimeAuthenticationCode)
            throws WebserviceException {
        // Runs a full authentication with updateUsed false and reports true only for RESULT 2.
        // Both a normal success and a failed logon give false, so the two cannot be told apart
        // here.
        Map<String, Object> xx = new LogonProcess().authenticateYellowfinUser(action, ipOrg, userId, pword, clientReferenceId, isYellowfinOptionalParameterAccepted, useOneTimeAuthenticationCode, false);
        int result = (Integer) xx.get("RESULT");

        // Return values from call back - 2 is password expired - but still authenticated
        if (result == 2) {
            return true;
        }
        return false;
    }

    /**
     * getClientOrg
     * 
     * @param action DBAction
     * @param ipOrg Integer
     * @param clientIpOrg Integer
     * @return AdministrationClientOrg
     * @throws Exception
     */
    protected static AdministrationClientOrg getClientOrg(DBAction action, Integer ipOrg, Integer clientIpOrg) throws Exception{
        AdministrationClientOrg result= null;
        // Returns null when MIClientProcess finds no such client under ipOrg. The default flag is
        // set when the requested id equals ipOrg, and the client id comes from the loaded bean.
        OrganisationDisplayBean orgDisplay = MIClientProcess.loadClientOrg(action, ipOrg,clientIpOrg);
        if (orgDisplay == null ) {
            return null;
        }
        result = new AdministrationClientOrg();
        result.setClientName(orgDisplay.getOrgName());
        result.setClientReferenceId(orgDisplay.getInternalReferenceId());
        result.setTimeZoneCode(orgDisplay.getLocalTimeZoneCode());
        result.setDefaultOrg(ipOrg.equals(clientIpOrg));
        result.setClientId(orgDisplay.getIpOrg());
        return result;
    }

    /**
     * deleteClientOrg
     * 
     * @param action DBAction
     * @param ipOrg Integer
     * @param ipOwner Integer
     * @param clientIpOrg Integer
     * @param sessionBean SessionBean
     * @throws Exception
     */
    protected static void deleteClientOrg(DBAction action, Integer ipOrg, Integer ipOwner, Integer clientIpOrg,
            SessionBean sessionBean) throws Exception {
        Set<Integer> clientIpOrgs = new HashSet<Integer>();
        // The single id is wrapped in a set because deletion goes through the bulk method.
        clientIpOrgs.add(clientIpOrg);
        MIClientProcess.deleteClientOrgs(action, ipOrg,ipOwner, clientIpOrgs, sessionBean);
    }
    
    /**
     * updateClientOrg
     * 
     * @param action DBAction
     * @param ipOrg Integer
     * @param aco AdministrationClientOrg
     * @throws Exception
     */
    protected static void updateClientOrg(DBAction action, Integer ipOrg, AdministrationClientOrg aco) throws Exception {
        boolean isLocal = (action != null);
        try {
            if (!isLocal) {
                action = new DBAction();
            }

            Integer clientIpOrg;

            // For the default org the organisation is ipOrg itself, and its self-relationship's
            // reference id may be changed. For any other client the reference id selects the
            // organisation and cannot be changed here.
            if (aco.isDefaultOrg()) {
                clientIpOrg = ipOrg;

                IpRltshpManager rltshpManager = new IpRltshpManager();
                IpRltshpBean rltshpBean = new IpRltshpBean();
                rltshpBean.setIpParent(ipOrg);
                rltshpBean.setIpChild(ipOrg);// Update the Hierarchy If t has been updated

                ArrayList<IpRltshpBean> rltshps = rltshpManager.selectCurrentIpRltshps(action, rltshpBean, true) ;
                if (rltshps.size() > 0) {
                    IpRltshpBean currentRltshp = rltshps.get(0);
                    // The reference is rewritten only when old and new differ. Both null skips; a
                    // new null replacing an old value throws 21; a new id already resolving to
                    // another org throws 22. With old 'A' and new 'B', where 'B' resolves to no
                    // org, the row is updated to 'B'.
                    if (currentRltshp.getInternalReferenceId() != null || (aco.getClientReferenceId() != null)) {
                        if ((currentRltshp.getInternalReferenceId() == null || (!(currentRltshp.getInternalReferenceId().equals(aco.getClientReferenceId()))))) {
                            // Check to ensure the updated Org Reference is Valid
                            if (aco.getClientReferenceId() == null) {
                                throw new WebserviceException(21);
                            }
                            Integer checkIpOrg = findClientOrg(action, ipOrg, aco.getClientReferenceId());
                            if (checkIpOrg != null && (!(checkIpOrg.equals(ipOrg)))) {
                                throw new WebserviceException(22);
                            }
                            currentRltshp.setInternalReferenceId(aco.getClientReferenceId());
                            rltshpManager.updateIpRltshp(action, currentRltshp);
                        }
                    }
                }

            }
            else {
                // A non-default client is resolved by reference id on the same connection, and an
                // unknown id throws 21.
                clientIpOrg = findClientOrg(action, ipOrg,aco.getClientReferenceId());
                if (clientIpOrg == null) {
                    throw new WebserviceException(21);
                }
            }
            OrganisationManager om = new OrganisationManager();
            OrganisationBean ob = om.selectOrganisation(action, clientIpOrg);
            // Name and time zone are always copied from the request before the change status is
            // tested.
            ob.setOrgName(aco.getClientName());
            ob.setLocalTimeZoneCode(aco.getTimeZoneCode());
            
            // only write the organisation if the setters changed it
            if (ob.getEBChangeStat() == EntityBean.EBC_UPDATE) {
                om.updateOrganisation(action, ob);
            }
            // Commits only a connection opened here. With a caller's action, commit is left to the
            // caller, and that covers the relationship update above as well.
            if (!isLocal) {
                action.commit();
            }
        } finally {
            try {
                if (!isLocal && action !=  null) {
                    action.disconnect();
                }
            } catch (Exception e) {
                log.error(e, e);
            }

        }
    }


    /**
     * getUserClients
     * 
     * @param ipOrg Integer
     * @param ipPerson Integer
     * @return ArrayList<AdministrationClientOrg>
     * @throws Exception
     */
    protected static ArrayList<AdministrationClientOrg> getUserClients(Integer ipOrg, Integer ipPerson) throws Exception {

        DBAction action = null;

        try {
            // Always opens and closes its own connection, whatever the caller holds.
            action = new DBAction();
            IpRltshpManager rltshpManager = new IpRltshpManager();
            IpRltshpBean rltshpBean = new IpRltshpBean();
            rltshpBean.setIpChild(ipPerson);
            rltshpBean.setRltshpTypeCode("STAFFMEMBER");
            // All current STAFFMEMBER relationships of the person, under any parent. Each parent
            // is then loaded through getClientOrg under ipOrg, and dropped when that returns null.
            ArrayList<IpRltshpBean> rltshps = rltshpManager.selectCurrentIpRltshps(action, rltshpBean, true);
            ArrayList<AdministrationClientOrg> orgs = new ArrayList<AdministrationClientOrg>();
            AdministrationClientOrg org = null;
            for (int i = 0; i < rltshps.size(); i++) {
                org = getClientOrg(action, ipOrg, rltshps.get(i).getIpParent());
                if (org != null) {
                    orgs.add(org);
                }
            }
            return orgs;

        } finally {
            try {
                if (action !=  null) {
                    action.disconnect();
                }
            } catch (Exception e) {
                log.error(e, e);
            }

        }
    }

    /**
     * getClientUsers
     * 
     * @param ipOrg Integer
     * @param clientIpOrg Integer
     * @return ArrayList<AdministrationPerson>
     * @throws Exception
     */
    protected static ArrayList<AdministrationPerson> getClientUsers(Integer ipOrg, Integer clientIpOrg)
            throws Exception {
        // Passes a null action, so the client process and each getUser call manage their own
        // connections, one per user. Users whose details fail to load are skipped and their
        // messages discarded.
        ArrayList<PersonSearchBean> persons = MIClientProcess.loadUsersForClient(null, ipOrg, clientIpOrg);
        ArrayList<AdministrationPerson> users = new ArrayList<AdministrationPerson>();
        AdministrationPerson ap = null;
        for (PersonSearchBean psb : persons) {
            ap = getUser(null, psb.getIpPerson(), ipOrg, new ArrayList<String>());
            if (ap != null) {
                users.add(ap);
            }
        }
        return users;
    }

    /**
     * addUserClientAccess
     * 
     * @param ipOrg Integer
     * @param ipPerson Integer
     * @param clientIpOrg Integer
     * @throws Exception
     */
    protected static void addUserClientAccess(Integer ipOrg, Integer ipPerson, Integer clientIpOrg)
            throws Exception {

        DBAction action = null;

        try {
            // Opens its own connection so that every insert and update below commits together at
            // the end.
            action = new DBAction();
            IpRltshpManager rltshpManager = new IpRltshpManager();
            IpRltshpBean rltshpBean = new IpRltshpBean();
            rltshpBean.setIpParent(clientIpOrg);
            rltshpBean.setIpChild(ipPerson);
            rltshpBean.setRltshpTypeCode("STAFFMEMBER");

            ArrayList<IpRltshpBean> rltshps = rltshpManager.selectCurrentIpRltshps(action, rltshpBean, true);
            // One date serves as start and end date for every row written in this call.
            Date currentDate = new Date(System.currentTimeMillis());

            // Create Staff Member Relationship if Missing
            if (rltshps.size() == 0) {

                IpRltshpBean newRltshp = new IpRltshpBean();
                newRltshp.setIpParent(clientIpOrg);
                newRltshp.setIpChild(ipPerson);
                newRltshp.setRltshpTypeCode("STAFFMEMBER");
                newRltshp.setStartDate(currentDate);
                newRltshp.setEndDate(Const.HIGH_DATE);
                rltshpManager.insertIpRltshp(action, newRltshp);
            }

            // No type code is set, so every current relationship between ipOrg and the person is
            // fetched.
            IpRltshpBean memberBean = new IpRltshpBean();
            memberBean.setIpParent(ipOrg);
            memberBean.setIpChild(ipPerson);

            ArrayList<IpRltshpBean> memberRltshps = rltshpManager.selectCurrentIpRltshps(action, memberBean, true);

            // If Accessing the Home Org Then remove the member relationships
            if (ipOrg.equals(clientIpOrg)) {
                for (int i = 0; i < memberRltshps.size(); i++) {
                    IpRltshpBean irb = memberRltshps.get(i);
                    if ("MEMBER".equals(irb.getRltshpTypeCode())) {
                        irb.setEndDate(currentDate);
                        irb.setEndReasonCode("DELETED");
                        rltshpManager.updateIpRltshp(action, irb);
                    }
                }
            }
            else {
                // Add Member if none exists
                if (memberRltshps.size() == 0) {
                    IpRltshpBean memberRltShp = new IpRltshpBean();
                    memberRltShp.setIpParent(ipOrg);
                    memberRltShp.setIpChild(ipPerson);
                    memberRltShp.setRltshpTypeCode("MEMBER");
                    memberRltShp.setStartDate(currentDate);
                    memberRltShp.setEndDate(Const.HIGH_DATE);
                    rltshpManager.insertIpRltshp(action, memberRltShp);
                }
            }
            // An exception before this point skips the commit, and the finally block only
            // disconnects.
            action.commit();
        } finally {
            try {
                if (action !=  null) {
                    action.disconnect();
                }
            } catch (Exception e) {
                log.error(e, e);
            }

        }
    }

    /**
     * removeUserClientAccess
     * 
     * @param ipOrg Integer
     * @param ipPerson Integer
     * @param clientIpOrg Integer
     * @throws Exception
     */
    protected static void removeUserClientAccess(Integer ipOrg, Integer ipPerson, Integer clientIpOrg)
            throws Exception {

        DBAction action = null;

        try {
            action = new DBAction();
            IpRltshpManager rltshpManager = new IpRltshpManager();
            // End Staff Relationship
            IpRltshpBean rltshpBean = new IpRltshpBean();
            // Targets the STAFFMEMBER link from this client to the person, the row
            // addUserClientAccess creates.
            rltshpBean.setIpParent(clientIpOrg);
            rltshpBean.setIpChild(ipPerson);
            rltshpBean.setRltshpTypeCode("STAFFMEMBER");
            ArrayList<IpRltshpBean> rltshps = rltshpManager.selectCurrentIpRltshps(action, rltshpBean, true);
            Date currentDate = new Date(System.currentTimeMillis());
            // Loop round all retrieved relationships, should only ever be one though
            for (int i = 0; i < rltshps.size(); i++) {
                IpRltshpBean irb = rltshps.get(i);
                // Rows are ended with today's date and reason DELETED rather than removed.
                irb.setEndDate(currentDate);
                irb.setEndReasonCode("DELETED");
                rltshpManager.updateIpRltshp(action, irb);
            }

            // Check for presence of additional Member relationship

            IpRltshpBean memberBean = new IpRltshpBean();
            memberBean.setIpParent(ipOrg);
            memberBean.setIpChild(ipPerson);
            memberBean.setRltshpTypeCode("MEMBER");

            ArrayList<IpRltshpBean> memberRltshps = rltshpManager.selectCurrentIpRltshps(action, memberBean, true);

            // Mirrors addUserClientAccess, which ends MEMBER rows when the home org is granted:
            // removing the home org with no current MEMBER row inserts a new open-ended one.
            if (ipOrg.equals(clientIpOrg) && memberRltshps.size() == 0) {
                // Creater new member rltshp as it as accessing home org and exisitng member rltshp
                // has been terminated
                IpRltshpBean newMemberRltshp = new IpRltshpBean();
                newMemberRltshp.setIpParent(ipOrg);
                newMemberRltshp.setIpChild(ipPerson);
                newMemberRltshp.setRltshpTypeCode("MEMBER");
                newMemberRltshp.setStartDate(currentDate);
                newMemberRltshp.setEndDate(Const.HIGH_DATE);
                rltshpManager.insertIpRltshp(action, newMemberRltshp);
            }

            // The ended rows and any new MEMBER row commit together.
            action.commit();
        } finally {
            try {
                if (action !=  null) {
                    action.disconnect();
                }
            } catch (Exception e) {
                log.error(e, e);
            }

        }
    }
    /**
     * Overload that, once authenticated, refreshes access with LogonProcess.refreshUserAccess
     * rather than the variant used by generateSession, and stores the session on the form when one
     * is given. Any RESULT other than 0 or 2 becomes code 25, with no check for the
     * maximum-attempts message.
     */
    protected static SessionBean authenticate(DBAction action, String userId, String pword, Integer ipOrg,
            String clientReferenceId, MIForm form, boolean isYellowfinOptionalParameterAccepted, boolean useOneTimeAuthenticationCode,
            boolean updateUsed) throws WebserviceException {

        // mimicks logic of Logon Action to obtain details out of ActionForm
        Map<String, Object> xx = new LogonProcess().authenticateYellowfinUser(action, ipOrg, userId, pword, clientReferenceId, isYellowfinOptionalParameterAccepted, useOneTimeAuthenticationCode, updateUsed);
        int result = (Integer) xx.get("RESULT");
        // The session is read before the result is checked, but it is used only on success.
        SessionBean sb = (SessionBean) xx.get("SessionData");

        // Return values from call back - 2 is password expired - but still authenticated
        if (result != 0 && result != 2) {
            // didn't log on
            log.debug("Login not OK: " + result);
            throw new WebserviceException(25);
        }
        // Refresh user access
        LogonProcess.refreshUserAccess(action, sb);
        if (form != null) {
            form.setWebserviceSession(sb);
        }
        return sb;
    }

    /**
     * Authenticates the report user named in the request, with useOneTimeAuthenticationCode and
     * updateUsed both true and isYellowFinClient as the optional-parameter flag. The session is
     * read back from a fresh MIForm, where the form-taking authenticate stored it.
     */
    protected static SessionBean authenticateReportUser(DBAction action, ReportServiceRequest request, boolean isYellowFinClient)
            throws WebserviceException {
        log.debug("Authenticating User: " + request.getReportUserId());
        MIForm form = new MIForm();

        authenticate(action, request.getReportUserId(), request.getReportUserPassword(), request.getOrgId(), request
                .getReportClientReferenceId(), form, isYellowFinClient,true, true);

        return form.getWebserviceSession();
    }
    
    

    /**
     * getServletRequest gets the servlet request from the message context, or from the request registry when there
     * is no message context. It does not set the message context back to null.
     */
    protected HttpServletRequest getServletRequest() {
        HttpServletRequest request = null;
        MessageContext msgContext = MessageContext.getCurrentContext();
        if (msgContext == null) {
            request = i4RequestRegistry.getInstance().getCurrentRequest();
        } else {
            request = (HttpServletRequest) msgContext.getProperty(HTTPConstants.MC_HTTP_SERVLETREQUEST);
        }

        return request;
    }

    /**
     * registerRequest
     * 
     * @param sb SessionBean
     */
    protected static void registerRequest(SessionBean sb) {
        HttpServletRequest request = null;
        // Finds the current request the same way as getServletRequest and registers it against the
        // session bean. Without a message context, this re-registers the registry's own current
        // request.
        MessageContext msgContext = MessageContext.getCurrentContext();
        if (msgContext == null) {
            request = i4RequestRegistry.getInstance().getCurrentRequest();
        } else {
            request = (HttpServletRequest) msgContext.getProperty(HTTPConstants.MC_HTTP_SERVLETREQUEST);
        }
        i4RequestRegistry.getInstance().registerRequest(request, sb);
    }

    /**
     * unregisterRequest
     */
    protected static void unregisterRequest() {
        // Only requests that came through an Axis message context are unregistered. Without one
        // the method does nothing, so a registration made through the registry path stays in
        // place.
        MessageContext msgContext = MessageContext.getCurrentContext();
        if (msgContext == null) {
            return;
        }
        HttpServletRequest request = (HttpServletRequest) msgContext.getProperty(HTTPConstants.MC_HTTP_SERVLETREQUEST);
        i4RequestRegistry.getInstance().unregisterRequest(request);
    }

    /**
     * logoutUser will try to log the user associated with the web service id out of the system.
     * 
     * @param userId - user to logout, can be null
     * @param webServiceId - if null and userId not null, it will try to logout based on userId only.
     * @param sessionId - sessions whose id contains this value are left logged in, can be null
     * @return boolean true if logged out, false if not
     */
    protected boolean logoutUser(String userId, String webServiceId, String sessionId) {
      boolean result = false;
      ArrayList<HttpSession> sessionList = SysSessionListener.getCurrentSessionList();
      String id = null;
      HttpSession thisSession = null;
      SessionBean sb = null;
      // Scans every live session known to SysSessionListener and invalidates each match, not just
      // the first, so one user with several sessions is logged out of all of them.
      for (int i=0;i<sessionList.size();i++) {
          thisSession = sessionList.get(i);
          // The test is a substring match, so a sessionId of 'AB' also spares a session with id
          // 'XABY'.
          if (sessionId != null && thisSession.getId().contains(sessionId)) {
              log.info("Not Removing session Id " + sessionId);
              continue;
          }          
          id = (String) thisSession.getAttribute("WebServiceId");
          // A matching WebServiceId attribute decides first; the user id in SessionData is
          // compared only when that fails and a userId was given.
          boolean logout = ((webServiceId != null) && (webServiceId.equals(id)));
          if (!logout && userId != null) {
              sb = (SessionBean) thisSession.getAttribute("SessionData");
              if (sb != null && (userId.equals(sb.getUserid()))) {
                  logout = true;
              }
          }
          if (logout) {
              result = true;
              thisSession.invalidate();
          }
      }
      return result;
    }

    /**
     * logoutUser will try to log out a session belonging to the given person.
     * 
     * @param ipPerson Integer
     * @param sessionId
     * @return boolean true if logged out, false if not
     */
    protected boolean logoutUser(Integer ipPerson, String sessionId) {
      // A null person returns false at once, before any session is looked at.
      if (ipPerson == null) {return false;}
      boolean result = false;
      ArrayList<HttpSession> sessionList = SysSessionListener.getCurrentSessionList();
      HttpSession thisSession = null;
      SessionBean sb = null;
      for (int i=0;i<sessionList.size();i++) {
          thisSession = sessionList.get(i);
          // A session whose id contains sessionId is kept when session replication is on.
          // Otherwise it is invalidated and the loop ends, whether or not it belongs to ipPerson.
          if (sessionId != null && thisSession.getId().contains(sessionId)) {
              // If the session id is passed in we need to check whether it has been initialised in Hazelcast
              // If it has been initialised it needs skipping over to avoid it being logged out
              // It will be logged in again shortly and if sessions are not being replicated it will prevent the session being removed
              if (ClusterManagement.isSessionReplication()) {
                  log.info("Not Removing session Id " + sessionId);
                  continue;
              } else {
                  thisSession.invalidate();
                  result = true;
                  break ;
              }
          }          
          sb = (SessionBean) thisSession.getAttribute("SessionData");
          // Only the first session of the person is invalidated before the loop stops, so later
          // sessions of the same person stay logged in.
          if (sb != null && sb.getPrsnBean() != null && (ipPerson.equals(sb.getPrsnBean().getIpPerson()))) {
              result = true;
              thisSession.invalidate();
              break;
          }
      }
      return result;
    }

}
