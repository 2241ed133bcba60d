package com.brinorix.mi.process;
import com.brinorix.content.data.ContentManagementBean;
import com.brinorix.content.manager.ContentManagementManager;
import com.brinorix.data.EventBean;
import com.brinorix.data.PersonBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.interfaces.EventCreation;
import com.brinorix.interfaces.GroupFlatten;
import com.brinorix.ip.data.AccessGroupBean;
import com.brinorix.ip.data.AccessGroupMembersBean;
import com.brinorix.ip.manager.AccessGroupManager;
import com.brinorix.ip.manager.AccessGroupMembersManager;
import com.brinorix.manager.EventManager;
import com.brinorix.manager.ReferenceCodeManager;
import com.brinorix.manager.SeqManager;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.data.ReportGroupEntityBean;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.manager.ReportGroupEntityManager;
import com.brinorix.mi.manager.ReportGroupManager;
import com.brinorix.mi.util.ContentManagementCache;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.BOFinder;
import com.brinorix.util.CSVDecoder;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.LanguageInfo;
import com.brinorix.util.OrgCache;
import com.brinorix.util.RefCodeList;
import com.brinorix.util.UtilArray;
import com.brinorix.util.i4DateTime;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.UUID;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.upload.FormFile;

public class MIAdminProcess {

    private static final Logger logger = Logger.getLogger(MIAdminProcess.class.getName());
    private Map<Integer, StoryboardBean> storyboards = null;
    private Map<Integer, ContentManagementBean> contentManagements = null;

    /**
     * Persists the account access group
     * @param form Struts action form holding the group, its members and its dashboard tabs
     * @param sessionBean the current session
     * @return errors, or null on success
     */
    public static ActionErrors saveGroup(MIForm form, SessionBean sessionBean) {
        Logger methodLogger = logger;
        DBAction db = null;
        methodLogger.debug("Entering saveGroup()");
        try {
            db = new DBAction();
            // Get managers and beans

            AccessGroupManager accessGroupManager = new AccessGroupManager();
            AccessGroupMembersManager accessGroupMembersManager = new AccessGroupMembersManager();
            ReportGroupManager reportGroupManager = new ReportGroupManager();
            ReportGroupEntityManager reportGroupEntManager = new ReportGroupEntityManager();
            AccessGroupBean accessGroupBean = form.getAgb();
            boolean refreshGroupLinks = false;
            String eventCode = null;

            // First process the group
            switch (accessGroupBean.getEBChangeStat()) {
            case 1:
                accessGroupManager.updateAccessGroup(db, accessGroupBean);
                refreshGroupLinks = true;
                eventCode = "UPDATEGROUP";
                break;
            case 2:
                // A new group gets its id here, before the member loop, because every member row
                // is stamped with the group id on line 102.
                accessGroupBean.setAccessGroupId(SeqManager.getSystemSequence(db));
                accessGroupManager.insertAccessGroup(db, accessGroupBean);
                refreshGroupLinks = true;
                eventCode = "CREATEGROUP";
                break;
            }
            // Clears the change flag so that a later save of the same form does not insert or
            // update the group again.
            accessGroupBean.resetEBChangeStat();

            // Now process the memberList
            AccessGroupMembersBean groupMemberBean = null;
            // Taken once, so that all members added in one save share the same start date. Their
            // end date is open-ended.
            Date effectiveDate = new Date(System.currentTimeMillis());
            for (int i = 0; i < form.getMemberList().size(); i++) {
                groupMemberBean = (AccessGroupMembersBean) form.getMemberList().get(i);
                groupMemberBean.setAccessGroupId(accessGroupBean.getAccessGroupId());
                // 1 updates, 2 inserts with an open-ended period, and 3 deletes the member. Any
                // other value leaves the member untouched.
                switch (groupMemberBean.getEBChangeStat()) {
                case 1:
                    // Update existing accessgroupmembers record
                    accessGroupMembersManager.updateAccessGroupMembers(db, groupMemberBean);
                    refreshGroupLinks = true;
                    break;
                case 2:
                    groupMemberBean.setStartDate(effectiveDate);
                    groupMemberBean.setEndDate(Const.HIGH_DATE);
                    // Insert new member
                    accessGroupMembersManager.insertAccessGroupMembers(db, groupMemberBean);
                    refreshGroupLinks = true;
                    break;
                case 3:
                    // Delete the member
                    accessGroupMembersManager.deleteAccessGroupMembers(db, groupMemberBean);
                    refreshGroupLinks = true;
                    break;
                }
            }

            // get group meta tab to be updated/created
            ReportGroupBean metaDashboard = form.getGroupMetaTab();
            // Tabs that will exist after the save. Tabs marked for deletion are left out.
            ArrayList<ReportGroupEntityBean> dashboardTabList = new ArrayList<ReportGroupEntityBean>();

            for (ReportGroupEntityBean groupTab : form.getGroupTabList()) {
                if (groupTab.getEBChangeStat() == 3) {
                    continue;
                }
                dashboardTabList.add(groupTab);
            }

            // assignTabToGroup deletes every tab link of the meta group and re-inserts this list,
            // so a tab is removed simply by leaving it out. Tabs marked 3 are dropped above for
            // that reason. An empty list leaves the group with no tabs.
            metaDashboard = MIAdminProcess.assignTabToGroup(db, accessGroupBean.getAccessGroupId(), sessionBean
                    .getPrsnBean().getIpPerson(), metaDashboard, dashboardTabList);

            form.setGroupMetaTab(metaDashboard);

            // Last thing we do before commiting is to create an event for this process
            if (eventCode != null) {
                EventCreation eventCreation = (EventCreation) BOFinder.getInstance().find(EventCreation.class.getName());
                EventBean eventBean = new EventBean();
                eventBean.setEventTypeCode("GROUP");
                eventBean.setEventCode(eventCode);
                eventBean.setIpSource(form.getIpPerson());
                StringBuffer eventData = new StringBuffer();
                eventData.append("Group=");
                eventData.append(accessGroupBean.getAccessGroupId());
                eventBean.setEventData(eventData.toString());
                eventBean.setReferenceId(accessGroupBean.getAccessGroupId());
                eventBean.setUnitId(form.getIpPrimaryOrg());
                eventBean.setSessionId(sessionBean.getRemoteHost());
                eventBean.setContentId(accessGroupBean.getAccessGroupId());
                eventCreation.createEvent(db, eventBean);
            }

            // We're done with the queries. Commit.
            db.commit();

            // The BO will take care of flatenning.
            if (refreshGroupLinks && "OPEN".equals(accessGroupBean.getStatusCode())) {
                GroupFlatten groupFlatten = (GroupFlatten) BOFinder.getInstance().find(GroupFlatten.class.getName());
                ActionErrors errors = groupFlatten.flatten(db, accessGroupBean.getAccessGroupId(), form
                        .getIpPrimaryOrg(), true);
                if (errors != null) {
                    return errors;
                }
            }
            // Commits whatever the flatten call wrote through the same connection.
            db.commit();
        } catch (Exception ex) {
            methodLogger.error("Error: " + ex);
            // Any failure returns a generic save error, and the connection is still closed in
            // finally.
            ex.printStackTrace();
            ActionErrors bfErrors = new ActionErrors();
            bfErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
            return bfErrors;
        } finally {
            try {
                if (db != null) {
                    db.disconnect();
                }
            } catch (Exception ex1) {
                methodLogger.error(ex1);
            }
        }
        methodLogger.debug("saveGroup() completed successfully");
        return null;
    }

    /**
     * Creates the DEFAULTDASHBOARD meta group for the access group when none is passed, then
     * replaces its tab links with tabList. With a null db it opens, commits and disconnects its
     * own connection. Otherwise the caller owns commit and disconnect. Returns the meta group,
     * which is the new one when it was created here.
     */
    public static ReportGroupBean assignTabToGroup(DBAction db, Integer groupId, Integer lastModifiedBy,
            ReportGroupBean metaGroup, ArrayList<ReportGroupEntityBean> tabList) throws Exception {
        boolean useExistingdb = (db != null) ? true : false;
        try {
            // If an existing db query object was not passed in then create one and
            // commit at then at end, otherwise commit within the existing query.
            if (!useExistingdb) {
                db = new DBAction();
            }

            ReportGroupManager rgManager = new ReportGroupManager();
            ReportGroupEntityManager rgEntManager = new ReportGroupEntityManager();

            // no meta group. create new meta group
            if (metaGroup == null) {
                GregorianCalendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
                metaGroup = new ReportGroupBean();
                metaGroup.setGroupId(SeqManager.getNextObjectiveId(db));
                metaGroup.setPublishUUID(UUID.randomUUID().toString());
                metaGroup.setGroupTypeCode("DEFAULTDASHBOARD");
                metaGroup.setOwnerTypeCode("ACCESSGROUP");
                metaGroup.setIpOwner(groupId);
                metaGroup.setAccessCode("DEFAULT");
                metaGroup.setStartDate(new Date(System.currentTimeMillis()));
                metaGroup.setEndDate(Const.HIGH_DATE);
                metaGroup.setStatusCode("OPEN");
                metaGroup.setLanguageCode("EN");
                // Timestamp is taken in GMT, independent of the server's time zone.
                metaGroup.setLastModifiedGMTDateTime(i4DateTime.getAsYYMMDDhhmmss(cal));
                metaGroup.setIpLastModifier(lastModifiedBy);
                rgManager.insertReportGroup(db, metaGroup);
                metaGroup.resetEBChangeStat();
            }

            if (metaGroup != null) {
                // clean up existing tab associations to groups
                rgEntManager.deleteReportGroupEntities(db, metaGroup.getGroupId());

                // create tabs
                for (ReportGroupEntityBean tabEnt : tabList) {
                    tabEnt.setGroupId(metaGroup.getGroupId());
                    rgEntManager.insertReportGroupEntity(db, tabEnt);
                    // Marks each tab as stored so it is not saved again.
                    tabEnt.resetEBChangeStat();
                }
            }

            // Only commit if we were in charge of creating the db query connection object
            if (!useExistingdb) {
                db.commit();
            }
        } finally {
            // make sure we disconnect the db query - but only if we were in charge of creating it
            if (!useExistingdb && db != null) {
                db.disconnect();
            }
        }

        return metaGroup;
    }

    public static ActionErrors importUsers(FormFile csvFile, SessionBean v, Map resultsMap) {
        DBAction db = null;
        ActionErrors bfErrors = null;
        try {
            db = new DBAction();
            CSVDecoder reader = new CSVDecoder(csvFile, false, true, true, false);

            // We'll return a list of user names who were successfully created.
            ArrayList<String> createdUsers = new ArrayList<String>();
            ArrayList<String> alreadyExists = new ArrayList<String>();
            ArrayList<String> licencesBreached = new ArrayList<String>();

            reader = new CSVDecoder(csvFile, false, true, true, false);
            PersonBean personBean = null;
            StringBuffer eventData = new StringBuffer();
            // Roles that may not be assigned when the user's roles are restricted
            List restrictedRoles = null;
            // Roles are restricted only for sessions with the RESTRICTROLES function. The org
            // parameter is pipe-separated, so "A|B" restricts roles A and B. If the parameter is
            // missing, nothing is restricted.
            if (v.hasFunction("RESTRICTROLES")) {
                ArrayList arrRestrictedRoles = new ArrayList();

                String restrictedRoleString = null;
                try {
                    restrictedRoleString = OrgCache.getInstance().getOrgParm(Const.UNO, "RESTRICTEDROLES");
                } catch (Exception e) {
                    ; // No parameter available, so no roles are restricted
                }

                if (restrictedRoleString != null) {
                    String[] splitRole = restrictedRoleString.split("\\|");
                    restrictedRoles = Arrays.asList(splitRole);
                }
            }

            while (((Iterator) reader).hasNext()) {
                String[] nextRow = (String[]) ((Iterator) reader).next();
                // If there's a blank line we'll skip it.
                if (nextRow == null) {
                    continue;
                }
                // A row must have 10 to 12 columns: name parts, salutation, language, time zone,
                // user id, login name, email and role, then an optional job title and an optional
                // status. One bad row stops the whole import before the commit.
                if (nextRow.length < 10 || nextRow.length > 12) {
                    bfErrors = new ActionErrors();
                    bfErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("mi.text.upload.users.msg"));
                    return bfErrors;
                }
                personBean = new PersonBean();
                personBean.setFirstName(nextRow[0].trim());
                personBean.setLastName(nextRow[1].trim());
                personBean.setMiddleInitial(nextRow[2].trim());
                personBean.setSalutationCode(nextRow[3].trim().toUpperCase());
                personBean.setPreferredLanguageCode(nextRow[4].trim().toUpperCase());
                personBean.setLocalTimeZoneCode(nextRow[5].trim().toUpperCase());

                String userId = nextRow[6].trim();
                String loginName = nextRow[7].trim();
                String email = nextRow[8].trim();
                String role = nextRow[9].trim();
                String strStatus = "ACTIVE";
                String jobTitle = "";

                // Column 11 is the job title. Column 12, when present, overrides the default
                // ACTIVE status.
                if (nextRow.length > 10) {
                    jobTitle = nextRow[10].trim();
                }

                if (nextRow.length == 12) {
                    strStatus = nextRow[11].trim();
                }
                personBean.setStatus(strStatus);

                boolean isUserRoleRestricted = false;

                // Exact, case-sensitive match against the trimmed role. Rows with a restricted
                // role are skipped silently and appear in none of the result lists.
                if (restrictedRoles != null) {
                    Iterator iterator = restrictedRoles.iterator();

                    while (iterator.hasNext()) {
                        String restrictedRole = (String) iterator.next();

                        if (restrictedRole.equals(role)) {
                            isUserRoleRestricted = true;
                            break;
                        }
                    }
                }

                if (!isUserRoleRestricted) {
                    // Now create the user
                    bfErrors = MIAdminProcess.createUser(db, personBean, loginName, userId, email, role, v
                            .getOrgBean().getIpOrg(),
                            v.getPersonSearchIpOrg(), v, false, false, false, true, false, null);

                    if (bfErrors == null) {
                        // The job title preference is saved only for users created without error.
                        // An absent column saves an empty title.
                        MIUserProcess.saveUserPreference(db, personBean.getIpPerson(), "JOBTITLE", jobTitle, v);
                    }

                    // Evaluate at the errors.
                    if (bfErrors != null) {
                        Iterator iterErrors = bfErrors.get(ActionErrors.GLOBAL_MESSAGE);
                        String errorKey = ((ActionError) iterErrors.next()).getKey();
                        if (errorKey.equals("error.email.alreadyexist") || errorKey.equals("error.userid.alreadyexist")) {
                            // Add user name to the list of existing users and clear the errors.
                            alreadyExists.add(personBean.getFirstName() + " " + personBean.getLastName());
                            bfErrors = null;
                        } else if (errorKey.equals("error.process.licence.user")) {
                            licencesBreached.add(personBean.getFirstName() + " " + personBean.getLastName());
                            bfErrors = null;
                        } else {
                            return bfErrors;
                        }
                    } else {
                        // Event data gathers the new person ids, for example "User=12,User=15",
                        // which is written as one IMPORTUSERS event.
                        createdUsers.add(personBean.getFirstName() + " " + personBean.getLastName());
                        if (eventData.length() > 0) {
                            eventData.append(",");
                        }
                        eventData.append("User=");
                        eventData.append(personBean.getIpPerson());
                    }
                }
            }

            // Keys the caller reads: LICENCESBREACHED, SUCCESSFULL and ALREADYEXISTS, each holding
            // "first last" names.
            if (resultsMap != null) {
                resultsMap.put("LICENCESBREACHED", licencesBreached);
                resultsMap.put("SUCCESSFULL", createdUsers);
                resultsMap.put("ALREADYEXISTS", alreadyExists);
            }

            if (eventData.length() > 0) {
                // create event for bulk load of users.
                EventManager.createEvent(db, "IMPORT", "IMPORTUSERS", eventData.toString(), v.getPrsnBean().getIpPerson(),
                        null, v.getOrgBean().getIpOrg(), v.getRemoteHost(), null);
            }

            db.commit();

        } catch (Exception e) {
            e.printStackTrace();
            ActionErrors actionErrors = new ActionErrors();
            actionErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
            return actionErrors;
        } finally {
            try {
                if (db != null) {
                    db.disconnect();
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }

        return bfErrors;
    }

    public static ActionErrors loadCategories(MIForm form, LanguageInfo languageInfo,
            SessionBean sessionBean) {
        Logger methodLogger = logger;
        DBAction db = null;
        methodLogger.debug("Entering loadCategories()");
        try {
            db = new DBAction();
            ContentManagementManager contentManagementManager = new ContentManagementManager();
            ReferenceCodeManager refCodeManager = new ReferenceCodeManager();
            List<ContentManagementBean> categories = contentManagementManager.selectContentManagements(db, form
                    .getIpOrg());

            //Check if the sessionBean has Content Enablement specified. If it does, filter out RPTCAT entries which aren't allowed for the current orgnisation.
            ArrayList<String> ceExclude = (ArrayList<String>) sessionBean.getContentCategoryOverrideAccess().get("EXCLUDE");
            ArrayList<String> ceInclude = (ArrayList<String>) sessionBean.getContentCategoryOverrideAccess().get("INCLUDE");

            //INDEX entries of the content types
            ArrayList<ContentManagementBean> contentCodeIndices = new ArrayList<ContentManagementBean>(); //We want to keep this separate from categories

            //Organize categories by Content Category Code as used by RPTCAT
            //This is used for displaying both directly accessible categories and line item
            Map<String, ArrayList<ContentManagementBean>> categoryContentCodeMap = new HashMap<String, ArrayList<ContentManagementBean>>();

            ContentManagementBean contentEntry = null;
            OrgCache cache = OrgCache.getInstance();

            //Filtering out inaccessible categories:
            //1. Skip entries that are not included or are excluded through Content Enablement (CE)
            //2. If Category is indicated as "INDEX", add it to the list of indices
            //3. Otherwise add it to the categories map, grouped by category type
            for (int i = categories.size() - 1; i >= 0; --i) {
                contentEntry = categories.get(i);
                // An entry matches a list by content code, UUID or content type code, so naming a
                // type covers all its entries.
                if (ceInclude != null && ceInclude.size() > 0 && !containsContentKey(ceInclude, contentEntry)) {
                    continue;
                }

                if (ceExclude != null && ceExclude.size() > 0 && containsContentKey(ceExclude, contentEntry)) {
                    continue;
                }

                if ("INDEX".equals(contentEntry.getContentCode())) {
                    contentCodeIndices.add(contentEntry);
                } else {
                    ArrayList<ContentManagementBean> bucket = categoryContentCodeMap.get(contentEntry.getContentTypeCode());
                    if (bucket == null) {
                        bucket = new ArrayList<ContentManagementBean>();
                        categoryContentCodeMap.put(contentEntry.getContentTypeCode(), bucket);

                    }
                    bucket.add(contentEntry);
                }
            }
            // Only applies when an include list is set. Allowing a type's INDEX entry brings in
            // every category of that type from the full list, even ones the include list did not
            // name.
            if (ceInclude != null && ceInclude.size() > 0) {
                ArrayList<String> skipList = new ArrayList<String>();
                for (ContentManagementBean index : contentCodeIndices) {
                    //Let's handle the trivial case of the explicitly allowed "INDEX"
                    if ("INDEX".equals(index.getContentCode())) {
                        for (ContentManagementBean cate : categories) {
                            if (index.getContentTypeCode().equals(cate.getContentTypeCode()) && !index.equals(cate)) {
                                ArrayList<ContentManagementBean> bucket = categoryContentCodeMap.get(index.getContentTypeCode());
                                if (bucket == null) {
                                    bucket = new ArrayList<ContentManagementBean>();
                                    bucket.add(cate);
                                    categoryContentCodeMap.put(index.getContentTypeCode(), bucket);

                                }
                                if (!bucket.contains(cate)) {
                                    bucket.add(cate);
                                }
                            }
                        }
                    }
                }

                // The reverse case: a type reached only through one of its categories gets its
                // INDEX entry added, so that the type has a header in the sorted output.
                for (String typeCode : categoryContentCodeMap.keySet()) {
                    for (int i = categories.size() - 1; i >= 0; --i) {
                        contentEntry = categories.get(i);
                        if (contentEntry.getContentTypeCode().equals(typeCode) && "INDEX".equals(contentEntry.getContentCode()) && !contentCodeIndices.contains(contentEntry)) {
                            contentCodeIndices.add(contentEntry);
                        }
                    }
                }
            }

            //Sort the indices by category, then add each type's categories sorted by subcategory
            Object[] toBeSorted = contentCodeIndices.toArray();

            // Orders entries by the sort order of their org reference code: RPTCATEGORY keyed by
            // content type code when byCategory is true, otherwise RPTSUBCATEGORY keyed by content
            // code.
            class _1CatComparator implements Comparator {

                private OrgCache orgCache = null;
                private boolean byCategory = true;

                public _1CatComparator(boolean byCategory) throws Exception {
                    orgCache = OrgCache.getInstance();
                    this.byCategory = byCategory;
                }

                @Override
                public int compare(Object _1, Object _2) {
                    ContentManagementBean lItem = (ContentManagementBean) _1;
                    ContentManagementBean rItem = (ContentManagementBean) _2;

                    RefCodeUtilBean lCatBean = null;
                    RefCodeUtilBean rCatBean = null;

                    if (byCategory) {
                        lCatBean = orgCache.getOrgRefCode(lItem.getIpOrg(), "RPTCATEGORY", lItem.getContentTypeCode());
                        rCatBean = orgCache.getOrgRefCode(rItem.getIpOrg(), "RPTCATEGORY", rItem.getContentTypeCode());
                    } else {
                        lCatBean = orgCache.getOrgRefCode(lItem.getIpOrg(), "RPTSUBCATEGORY", lItem.getContentCode());
                        rCatBean = orgCache.getOrgRefCode(rItem.getIpOrg(), "RPTSUBCATEGORY", rItem.getContentCode());

                    }

                    // Missing reference codes count as sort order 0
                    int delta = (lCatBean != null ? lCatBean.getSortOrder() : 0)
                            - (rCatBean != null ? rCatBean.getSortOrder() : 0);
                    // On equal sort orders, entries with reference codes on both sides are ordered
                    // by value3, ignoring case. Otherwise an entry without a reference code goes
                    // first. For example, sort orders 2 and 5 give -3, so the left entry comes
                    // first.
                    if (delta == 0 && lCatBean != null && rCatBean != null) {
                        String lContentDesc = lCatBean.getValue3();
                        String rContentDesc = rCatBean.getValue3();

                        delta = lContentDesc.compareToIgnoreCase(rContentDesc);
                    } else if (delta == 0 && lCatBean == null) {
                        delta = -1;
                    } else if (delta == 0 && rCatBean == null) {
                        delta = 1;
                    }

                    return delta;
                }
            }

            UtilArray.sortArray(toBeSorted, new _1CatComparator(true));

            ArrayList<ContentManagementBean> sorted = new ArrayList<ContentManagementBean>();
            Object[] toBeUnsorted = null;
            _1CatComparator catComparator = new _1CatComparator(false);
            // The result is each INDEX entry followed by its type's categories. A type whose INDEX
            // entry was filtered out contributes nothing, even if its bucket is filled.
            for (int i = 0; i < toBeSorted.length; ++i) {
                contentEntry = (ContentManagementBean) toBeSorted[i];
                sorted.add(contentEntry);
                ArrayList<ContentManagementBean> bucket = categoryContentCodeMap.get(contentEntry.getContentTypeCode());

                if (bucket != null) {
                    toBeUnsorted = bucket.toArray();
                    UtilArray.sortArray(toBeUnsorted, catComparator);
                    sorted.addAll(Arrays.asList(toBeUnsorted));
                }
            }

            form.setCategories(sorted);
            form.setAccessDescs(RefCodeList.getInstance(languageInfo).getLongDescriptions(db, "LOGINACCESS"));

        } catch (Exception ex) {
            methodLogger.error("Error: " + ex);
            ex.printStackTrace();
            ActionErrors bfErrors = new ActionErrors();
            bfErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
            return bfErrors;
        } finally {
            try {
                if (db != null) {
                    db.disconnect();
                }
            } catch (Exception ex1) {
                methodLogger.error(ex1);
            }
        }
        methodLogger.debug("loadCategories() completed successfully");
        return null;
    }

    /**
     * Returns false for a null list or bean, so a missing list never matches.
     */
    private static boolean containsContentKey(final List<String> list, final ContentManagementBean cmb) {
        if (list == null || cmb == null) {
            return false;
        }
        if (list.contains(cmb.getContentCode()) || list.contains(cmb.getContentUUID()) || list.contains(cmb.getContentTypeCode())) {
            return true;
        }
        return false;
    }

    public static ActionErrors loadAccessibleCategories(MIForm form, SessionBean sessionBean) {
        ActionErrors bfErrors = MIAdminProcess.loadCategories(form, sessionBean, sessionBean);
        if (bfErrors != null) {
            return bfErrors;
        }

        //Filter through the list and remove item for which the current user does not have sufficient previlege.
        Map<String, List<ContentManagementBean>> cmbs = new HashMap<String, List<ContentManagementBean>>();
        // A category is kept only with UPDATE access both on its type's INDEX entry and on the
        // entry itself. An INDEX entry passes both checks with the same arguments.
        for (ContentManagementBean cmb : form.getCategories()) {
            if (sessionBean.hasKBAccess(sessionBean.getPersonSearchIpOrg(), "REPORT", cmb.getContentTypeCode(), "INDEX", "UPDATE")
                    && sessionBean.hasKBAccess(sessionBean.getPersonSearchIpOrg(), "REPORT", cmb.getContentTypeCode(), cmb.getContentCode(), "UPDATE")) {
                if (!cmbs.containsKey(cmb.getContentTypeCode())) {
                    cmbs.put(cmb.getContentTypeCode(), new LinkedList<ContentManagementBean>());
                }
                cmbs.get(cmb.getContentTypeCode()).add(cmb);
            }
        }

        //Only keep types that have more than one accessible entry
        ArrayList<ContentManagementBean> list = new ArrayList<ContentManagementBean>();
        for (Map.Entry<String, List<ContentManagementBean>> entry : cmbs.entrySet()) {
            List<ContentManagementBean> value = entry.getValue();
            if (value.size() > 1) {
                list.addAll(value);
            }
        }

        form.setCategories(list);
        return null;
    }

    /**
     * Looks up one REPORT category through ContentManagementCache. Failures surface as an
     * ActionErrorsException with error.process.load. A connection is closed only when it was
     * opened here.
     */
    public static ContentManagementBean loadCategory(DBAction db,
            Integer ipOrg,
            String contentTypeCode,
            String contentCode) throws ActionErrorsException {
        Logger methodLogger = logger;
        boolean useExistingdb = (db != null) ? true : false;
        methodLogger.debug("Entering loadCategory()");

        ContentManagementBean cmb = null;
        try {
            if (!useExistingdb) {
                db = new DBAction();
            }

            ContentManagementCache cmCache = ContentManagementCache.getInstance();

            cmb = cmCache.getContentManagement(db, ipOrg, "REPORT", contentTypeCode, contentCode);

            methodLogger.debug("loadCategories() completed successfully");
        } catch (Exception ex) {
            methodLogger.error("Error: " + ex, ex);

            throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
        } finally {
            try {
                if (!useExistingdb && db != null) {
                    db.disconnect();
                }
            } catch (Exception ex1) {
                methodLogger.error(ex1, ex1);
            }
        }

        return cmb;
    }

    /**
     * Reads matching REPORT categories from the database rather than the cache, with the same
     * connection and error rules as loadCategory.
     */
    public static List<ContentManagementBean> loadCategories(DBAction db,
            Integer ipOrg,
            String contentTypeCode,
            String contentCode) throws ActionErrorsException {
        Logger methodLogger = logger;
        boolean useExistingdb = (db != null) ? true : false;
        methodLogger.debug("Entering loadCategories()");

        List<ContentManagementBean> cmbs = null;
        try {
            if (!useExistingdb) {
                db = new DBAction();
            }

            ContentManagementManager cmm = new ContentManagementManager();

            cmbs = cmm.selectContentManagements(db, ipOrg, "REPORT", contentTypeCode, contentCode);
        } catch (Exception ex) {
            methodLogger.error("Error: " + ex, ex);

            throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
        } finally {
            try {
                if (!useExistingdb && db != null) {
                    db.disconnect();
                }
            } catch (Exception ex1) {
                methodLogger.error(ex1, ex1);

            }
        }

        return cmbs;
    }
}
