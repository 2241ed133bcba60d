package com.brinorix.mi.web.service;

import com.brinorix.content.data.ContentManagementBean;
import com.brinorix.data.IpClassBean;
import com.brinorix.data.PersonBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.ip.data.AccessGroupBean;
import com.brinorix.ip.data.AccessGroupMembersBean;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.data.ReportGroupEntityBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.manager.ReportViewSourceManager;
import com.brinorix.mi.process.ExportDependencyProcess;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.process.MIGroupProcess;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.OrgCache;
import com.brinorix.util.PasswordValidation;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;

/**
 * Implements the Administration Service.
 */
public class AdministrationService extends YellowfinWebService implements AdministrationServiceInterface {

    static Category log = Logger.getLogger(AdministrationService.class.getName());

   
    
    /**
     * Saves a new collection of members for a given group.
     * 
     * @param group
     *            The group to save the members of.
     * @param members
     *            The new collection of members
     * @param orgId
     *            The ID of the organisation making this request.
     * @param personId
     *            The ID of the person making this request.
     * @throws Exception
     */
    private void saveGroupMembers(AccessGroupBean group, Collection<Integer> members, Integer orgId, Integer personId)
            throws Exception {
        DBAction action = null;
        try {
            action = new DBAction();
            MIGroupProcess process = new MIGroupProcess();
            // Delete the existing members.
            process.deleteGroupMembers(action, group.getAccessGroupId());

            // Add the new members.
            AccessGroupMembersBean newMember = null;
            for (Integer newMemberId : members) {
                newMember = new AccessGroupMembersBean();
                newMember.setAccessGroupId(group.getAccessGroupId());
                // Every member is added as a PERSON subject and is never marked as excluded.
                newMember.setSubjectTypeCode("PERSON");
                newMember.setSubjectId(newMemberId);
                newMember.setExcludeFlag(false);
                process.saveMember(action, group, newMember, orgId, personId, false);
            }

            // Finished! Commit our changes.
            action.commit();
        } finally {
            try {
                if (action != null) {
                    action.disconnect();
                }
            } catch (Exception e) {
                // Disconnect errors are only logged, so they cannot hide an exception thrown in
                // the try block.
                log.error(e, e);
            }
        }
    }

    /**
     * Takes an Object array and converts each element of the array to a String.
     * 
     * @param objects
     *            Array of Objects.
     * @return Array of Strings.
     */
    private String[] objectsToStrings(Object[] objects) {
        // The result has the same length as the input. Null elements stay null rather than
        // becoming "null".
        String[] strings = new String[objects.length];
        for (int i = 0; i < objects.length; i++) {
            if (objects[i] != null) {
                strings[i] = objects[i].toString();
            }
        }
        return strings;
    }

    /**
     * Loads a report view source.
     * 
     * @param viewSourceCode
     *            The code corresponding to the report view source to load.
     * @return The selected report view source.
     * @throws Exception
     */
    private ReportViewSourceBean findSource(String viewSourceCode) throws Exception {
        DBAction action = null;
        try {
            action = new DBAction();
            ReportViewSourceManager manager = new ReportViewSourceManager();
            return manager.selectReportViewSource(action, viewSourceCode);
        } finally {
            try {
                if (action != null) {
                    action.disconnect();
                }
            } catch (Exception e) {
                log.error(e, e);
            }
        }
    }

    /**
     * Adds the specified users to the system.
     * 
     * @param request
     *            The administration service request
     * @param response
     *            The administration service response
     * @param messages
     *            Any error messages to return to the user
     * @param orgId
     *            The organization ID
     * @param sessionBean
     *            The user's session details
     * @throws Exception
     */
    private void addUsers(AdministrationServiceRequest request, AdministrationServiceResponse response,
            ArrayList<String> messages, Integer orgId, SessionBean sessionBean) throws Exception {
        DBAction action = null;
        boolean enablePasswordValidation = false;
        HashSet<String> affectedRoles = new HashSet<String>();
        // In this mode, users whose login or email already exist, or who fail password checks, are
        // skipped and returned in the response instead of failing the whole request.
        boolean allowDuplicateAddition = request.getFunction().equals("ADDUSERSIGNOREDUPLICATES");
        HashSet<String> skippedUsers = new HashSet<String>();
        try {
            // Validation runs on its own connection, which is closed before any user is created. A
            // failure in this phase therefore leaves nothing written.
            action = new DBAction("Bulk User Creation Pre-Check");
            log.debug("Creating New User via Webservices...");
            messages.add("Creating New User via Webservices...");
            // first check we have people to process
            if (request.getPeople() == null || request.getPeople().length == 0) {
                messages.add("No users sent through to webservice");
                response.setStatusCode("FAILURE");
                throw new WebserviceException(8);
            }
            int passwordSetting = 0;
            // Email checking is on by default. Only the org parameter below turns it off.
            int existingEmailSetting = 1;

            // check that for all of these users we have a role code supplied
            // correctly
            String dupeConf = OrgCache.getInstance().getOrgParm(Const.UNO, "SKIPEMAILDUPECHECK");
            // When SKIPEMAILDUPECHECK is "true" (any case) for the default org, email addresses
            // are not checked against existing users.
            if (dupeConf != null && Boolean.parseBoolean(dupeConf)) {
                existingEmailSetting = 0;
            }
            HashSet<String> roleCodes = new HashSet<String>();
            for (AdministrationPerson user : request.getPeople()) {
                if (user.getRoleCode() != null) {
                    roleCodes.add(user.getRoleCode());
                    // For now this collects every requested login so that findUsers can look them
                    // all up in one call.
                    skippedUsers.add(user.getUserId());
                    if (passwordSetting != 0) {
                        if (user.getPassword() == null) {
                            messages.add("Password not Supplied for ADDUESRS, for user: " + user.getUserId());
                            if (!allowDuplicateAddition) {
                                throw new WebserviceException(38);
                            }
                        } else {
                            PasswordValidation.PasswordStatus status = PasswordValidation.validatePassword(action,
                                    null, user.getPassword(), false)[0];
                            if (status != PasswordValidation.PasswordStatus.OK) {
                                if (!allowDuplicateAddition) {
                                    // if passwords were supplied - we should
                                    // fully enforce them.
                                    throw new WebserviceException(38);
                                }
                            }
                        }
                    }
                    if (existingEmailSetting != 0) {
                        // Check that email address is not in use
                        if (MIAdminProcess.checkExistingEmail(action, user.getEmailAddress()) != null) {
                            if (!allowDuplicateAddition) {
                                throw new WebserviceException(48);
                            }
                        }
                    }
                } else {
                    messages.add("Role not Supplied for ADDUESRS, for user: " + user.getUserId());
                    // A missing role code aborts the request even in ignore-duplicates mode.
                    throw new WebserviceException(27);
                }
            }
            // convert these role codes to role ids
            String roleId = null;
            for (String code : roleCodes) {
                if (affectedRoles.contains(code)) {
                    continue;
                }
                roleId = MIAdminProcess.findRole(request.getOrgId(), code);
                if (roleId == null) {
                    messages.add("Can't find role: " + code);
                    throw new WebserviceException(27);
                } else {
                    affectedRoles.add(roleId);
                }
            }

            ArrayList<IpClassBean> existingUsers = MIAdminProcess.findUsers(action, request.getOrgId(), skippedUsers);
            // In strict mode, one existing login rejects the whole batch before anything is
            // created.
            if (existingUsers.size() > 0 && !allowDuplicateAddition) {
                log.debug("LoginId already in use...");
                messages.add("LoginId already in use...");
                response.setStatusCode("FAILURE");
                throw new WebserviceException(6);
            } else {
                // From here on skippedUsers holds only the logins that already exist, not every
                // requested login. Phase two relies on this to decide whom to skip.
                skippedUsers.clear();
                String userLogin = null;
                for (IpClassBean existing : existingUsers) {
                    if (existing.getEmailRight() != null) {
                        // detect and properly handle case where login id has @
                        // symbol
                        userLogin = existing.getEmailLeft() + "@" + existing.getEmailRight();
                    } else {
                        userLogin = existing.getEmailLeft();
                    }
                    skippedUsers.add(userLogin);
                }
            }
        } catch (WebserviceException e) {
            e.printStackTrace();
            throw e;
        } catch (Exception e) {
            e.printStackTrace();
            throw new WebserviceException(-2);
        } finally {
            if (action != null) {
                action.disconnect();
            }
        }
        try {
            // All users are created and groups flattened on this one connection. Commit happens
            // only after the whole loop succeeds.
            action = new DBAction("Bulk User Creation");

            ArrayList<AdministrationPerson> alreadyExisting = new ArrayList<AdministrationPerson>();
            for (AdministrationPerson user : request.getPeople()) {
                if (allowDuplicateAddition && skippedUsers.contains(user.getUserId())) {
                    alreadyExisting.add(user);
                } else {
                    // now we're ready to make the user.
                    PersonBean tempperson = new PersonBean();
                    tempperson.setFirstName(user.getFirstName());
                    tempperson.setLastName(user.getLastName());
                    tempperson.setMiddleInitial(user.getInitial());
                    tempperson.setSalutationCode(user.getSalutationCode());
                    tempperson.setPreferredLanguageCode(user.getLanguageCode());
                    tempperson.setStatus("ACTIVE");
                    if (user.getTimeZoneCode() != null) {
                        tempperson.setLocalTimeZoneCode(user.getTimeZoneCode().toUpperCase());
                    }
                    String personRoleId = user.getRoleCode();
                    // A non-null result from createUser means this user was not created. In strict
                    // mode that aborts the request, but the catch below turns code 4 into -2. In
                    // ignore-duplicates mode the user is reported back instead.
                    if (MIAdminProcess.createUser(action, tempperson, user.getUserId(), user.getEmailAddress(),
                            user.getPassword(), personRoleId, request.getOrgId(), orgId, sessionBean,
                            enablePasswordValidation, false, false, false, true, affectedRoles) != null) {
                        if (!allowDuplicateAddition) {
                            response.setStatusCode("FAILURE");
                            throw new WebserviceException(4);
                        } else {
                            alreadyExisting.add(user);
                        }
                    }
                }
            }
            if (allowDuplicateAddition) {
                // Only set in ignore-duplicates mode. It lists users skipped up front and users
                // that createUser rejected.
                response.setPeople(alreadyExisting.toArray(new AdministrationPerson[0]));
            }
            // flatten the groups for the affected roles
            MIAdminProcess.flattenGroupsForRoles(action, request.getOrgId(), affectedRoles, false);
            // commit
            action.commit();

        } catch (Exception e) {
            e.printStackTrace();
            throw new WebserviceException(-2);
        } finally {
            if (action != null) {
                action.disconnect();
                action = null;
            }
        }
    }

    /**
     * Deletes the content items corresponding to the specified content
     * resources.
     * 
     * @param request
     *            The administration service request
     * @param response
     *            The administration service response
     * @param messages
     *            Any error messages to return to the user
     * @param orgId
     *            The organization ID
     * @param sessionBean
     *            The user's session details
     * @throws Exception
     */
    private void deleteCategory(AdministrationServiceRequest request, AdministrationServiceResponse response,
            ArrayList<String> messages, Integer orgId, SessionBean sessionBean) throws Exception {
        ArrayList<ContentManagementBean> categories = new ArrayList<ContentManagementBean>();
        ContentResource[] resources = request.getContentResources();
        DBAction action = null;
        try {
            action = new DBAction("Delete Category Webservice");
            String primaryCode = null;
            String secondaryCode = null;
            ContentManagementBean matchingBean = null;
            // keep track of which codes we've prepared for deletion
            // avoid adding the same resource twice on request
            HashSet<String> contentCodes = new HashSet<String>();

            ArrayList<RefCodeUtilBean> orgRoles = null;
            // A null resources array fails here and is reported as code -2.
            for (ContentResource res : resources) {
                // Resources without a code are ignored.
                if (res.getResourceCode() != null) {
                    if ("RPTCATEGORY".equals(res.getResourceType())) {
                        // need to lookup and include subcategories
                        primaryCode = res.getResourceCode();
                        secondaryCode = "INDEX";
                        // look up the subcategories in the cache
                        orgRoles = (ArrayList) OrgCache.getInstance().getOrgRltshpList(orgId, "PRIMARY",
                                "RPTCATEGORY", primaryCode, "RPTSUBCATEGORY");
                        for (RefCodeUtilBean ref : orgRoles) {
                            matchingBean = MIAdminProcess.loadCategory(action, orgId, primaryCode, ref.getValue2());
                            // contentCodes stops the same content item being queued twice when a
                            // category and its subcategory are both requested.
                            if (matchingBean != null && !contentCodes.contains(matchingBean.getContentCode())) {
                                categories.add(matchingBean);
                                contentCodes.add(matchingBean.getContentCode());
                            }
                        }
                    } else if ("RPTSUBCATEGORY".equals(res.getResourceType())) {
                        // For a subcategory, the parent category code comes from the cache so the
                        // content item can be loaded by both codes.
                        primaryCode = OrgCache.getInstance().getParent(orgId, "PRIMARY", "RPTCATEGORY",
                                res.getResourceCode());
                        secondaryCode = res.getResourceCode();
                    }
                    matchingBean = MIAdminProcess.loadCategory(action, orgId, primaryCode, secondaryCode);
                    if (matchingBean != null) {
                        if (!contentCodes.contains(matchingBean.getContentCode())) {
                            categories.add(matchingBean);
                        }
                    }
                }
            }
            // delete all the resources
            MIAdminProcess.deleteCategories(action, categories, sessionBean, orgId, null);
            // commit the deletions
            action.commit();
        } catch (Exception e) {
            e.printStackTrace();
            throw new WebserviceException(-2);
        } finally {
            if (action != null) {
                action.disconnect();
                action = null;
            }
        }
    }

    /**
     * Assigns the default dashboard for a group.
     * 
     * @param request
     *            The administration service request
     * @param response
     *            The administration service response
     * @param messages
     *            Any error messages to return to the user
     * @param orgId
     *            The organization ID
     * @param sessionBean
     *            The user's session details
     * @throws Exception
     */
    private void assignDefaultDashboardToGroup(AdministrationServiceRequest request,
            AdministrationServiceResponse response, ArrayList<String> messages, Integer orgId, SessionBean sessionBean)
            throws Exception {
        ContentResource[] resources = request.getContentResources();
        AdministrationGroup searchGroup = request.getGroup();
        // Content is checked before the group, so a request missing both fails with 47.
        if (resources == null || resources.length == 0) {
            throw new WebserviceException(47);
        }
        if (searchGroup == null) {
            throw new WebserviceException(12);
        } else {
            Integer targetGroupId = findGroup(orgId, searchGroup.getGroupName(), searchGroup.getGroupId());
            if (targetGroupId == null) {
                throw new WebserviceException(12);
            }
            // search the content passed in - build up a set so we don't
            // actually get more than 1 of the same
            HashSet<Integer> reportIds = new HashSet<Integer>();
            for (ContentResource res : resources) {
                // Only resources of type GROUP are considered. A numeric ID takes precedence over
                // a UUID, and a UUID is resolved as a dashboard.
                if ("GROUP".equals(res.getResourceType())) {
                    if (res.getResourceId() != null) {
                        reportIds.add(res.getResourceId());
                    } else if (res.getResourceUUID() != null) {
                        reportIds.add(ExportDependencyProcess.findIDForUUID(res.getResourceUUID(), "DASHBOARD"));
                    }
                }
            }

            ArrayList<ReportGroupEntityBean> reportGroups = new ArrayList<ReportGroupEntityBean>();
            // Besides returning the current tab settings, this fills reportGroups with the group's
            // existing dashboard entries.
            ReportGroupBean originalTabSettings = MIAdminProcess.loadGroupMetaTabs(targetGroupId, reportGroups);

            // skip any dashboards already assigned to the group
            if (reportGroups.size() > 0) {
                for (ReportGroupEntityBean alreadyAdded : reportGroups) {
                    // Dashboards the group already has are dropped, so they keep their existing
                    // column and are not added again.
                    reportIds.remove(alreadyAdded.getEntityId());
                }
            }

            ReportGroupEntityBean newReportJoin = null;
            int selectedIndex = 0;
            for (Integer reportId : reportIds) {
                newReportJoin = new ReportGroupEntityBean();
                newReportJoin.setEntityId(reportId);
                // Column numbers carry on after the existing entries, and the list grows with each
                // add. With 3 existing entries, the new dashboards get columns 3, 4 and 5.
                newReportJoin.setColumnNumber(reportGroups.size() + selectedIndex);
                newReportJoin.setEntityTypeCode("REPORTGROUP");
                // The start date is the current day, as a java.sql.Date.
                newReportJoin.setStartDate(new Date(System.currentTimeMillis()));
                newReportJoin.setPortletStatusCode("DEFAULT");
                reportGroups.add(newReportJoin);
            }
            // so we can add these dashboards for the specific group
            MIAdminProcess.assignTabToGroup(null, targetGroupId, sessionBean.getPrsnBean().getIpPerson(),
                    originalTabSettings, reportGroups);
        }
    }

    /**
     * Returns true if the passed in option to a source is a sublevel option.
     * I.e. a filter or subquery.
     */
    private boolean isSubOption(String option) {
        if (option == null || option.length() == 0) {
            return false;
        } else {
            // The trailing '|' is part of each prefix. "FILTER|x" matches, but "FILTERx" does not.
            // Null or empty options are never sub-options.
            if (option.startsWith("ENTITY|") || option.startsWith("FILTER|")
                    || option.startsWith("SUBQUERY|")
                    || option.startsWith("IMAGE|")) {
                return true;
            } else {
                return false;
            }
        }
    }

    /**
     * The name comes from the caller, not from the bean. The other fields are copied from the
     * bean.
     */
    private AdministrationReportGroup getAdminReportGroupFromReportGroupBean(ReportGroupBean reportGroupBean,
            String reportGroupName) {
        AdministrationReportGroup adminReportGroup = new AdministrationReportGroup();
        adminReportGroup.setPublishUUID(reportGroupBean.getPublishUUID());
        adminReportGroup.setReportGroupName(reportGroupName);
        adminReportGroup.setReportGroupStatus(reportGroupBean.getStatusCode());
        adminReportGroup.setReportGroupId(reportGroupBean.getGroupId());
        adminReportGroup.setReportGroupType(reportGroupBean.getGroupTypeCode());
        return adminReportGroup;
    }

    private boolean allowDuplicateEmailAddresses(OrgCache cache) {
        String parmValue = cache.getOrgParm(Const.UNO, "SKIPEMAILDUPECHECK");
        // Returns true only when the parameter for the default org is "true" in any case. A
        // missing or other value gives false.
        if (parmValue != null) {
            return Boolean.parseBoolean(parmValue);
        } else {
            return false;
        }
    }

}
