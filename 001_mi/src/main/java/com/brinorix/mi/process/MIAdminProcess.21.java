package com.brinorix.mi.process;
import com.brinorix.content.data.ContentManagementBean;
import com.brinorix.data.AccessLevelBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.SessionBean;
import com.brinorix.data.TaskScheduleBean;
import com.brinorix.ip.data.AccessGroupFlatBean;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.ip.manager.PersonFavouriteManager;
import com.brinorix.manager.AccessLevelManager;
import com.brinorix.manager.PersonConfigurationManager;
import com.brinorix.manager.PersonManager;
import com.brinorix.manager.TaskScheduleManager;
import com.brinorix.mi.data.DashboardDefinitionBean;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.data.ReportGroupEntityBean;
import com.brinorix.mi.data.ReportGroupFormatBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.manager.ReportGroupEntityManager;
import com.brinorix.mi.manager.ReportGroupFormatManager;
import com.brinorix.mi.manager.ReportGroupManager;
import com.brinorix.mi.manager.ReportHeaderManager;
import com.brinorix.mi.models.DashboardAdminModel;
import com.brinorix.mi.util.DashboardDefinitionCache;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.process.PersonProcess;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.DBAction;
import com.brinorix.util.SublistIterator;
import com.brinorix.util.UtilComparator;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.jar.JarInputStream;
import java.util.jar.Manifest;
import javax.servlet.ServletContext;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Static helpers for the dashboard admin screens: loading dashboard entities, headers, subscribers
 * and access lists, and saving dashboard and task-schedule changes.
 */
public class MIAdminProcess {

    private static final Logger logger = Logger.getLogger(MIAdminProcess.class.getName());

    private Map<Integer, ContentManagementBean> contentManagementBeans = null;

    /**
     * Loads the header information for a Dashboard
     * @param action        the DBAction instance to pass to any calls that require one, or <code>null</code> if
     *                        a new instance should be created and limited to this method's scope
     * @param reportGroup   the dashboard to load
     * @param groupEntities <p>the cache for report group entities. If the dashboard uses subtabs, only contains mappings to
     *                        nested report group entities. Otherwise, just mappings groups of contained report header entities.</p>
     * @param reportHeaders the cache of report headers
     * @param subscribers   the cache of group id to sorted subscriber lists
     * @param privateUsers  the list of users to which the dashboard is private, sorted appropriately
     * @return null if successful, ActionErrors if failed
     */
    private static ActionErrors loadDashboardData(DBAction action, ReportGroupBean reportGroup,
            Map<Integer, List<ReportGroupEntityBean>> groupEntities, Map<Integer, ReportHeaderBean> reportHeaders,
            Map<Integer, List<PersonSearchBean>> subscribers, List<PersonSearchBean> privateUsers) {

        boolean wasSupplied = true;
        List<ReportGroupEntityBean> reportEntities = null;

        // Subscribers and private users are sorted by FullName, ignoring case.
        UtilComparator comparator = new UtilComparator(new String[]{"FullName"});
        comparator.setCaseSensitive(false);

        try {
            // When no DBAction is passed, one is created and disconnected in the finally block. A
            // supplied one is left open for the caller.
            if (action == null) {
                action = new DBAction();
                wasSupplied = false;
            }

            new ReportGroupManager();
            ReportGroupEntityManager reportGroupEntityManager = new ReportGroupEntityManager();
            ReportHeaderManager reportHeaderManager = new ReportHeaderManager();
            ReportGroupFormatManager reportGroupFormatManager = new ReportGroupFormatManager();

            //If the caller supplied ReportHeaders cache, but not a map, they're not looking for group entities
            if (reportHeaders != null && groupEntities == null) {
                groupEntities = new HashMap<>();
            }

            //Check if subtabs are configured. If so, load entities from each subtab group and add to the main list
            if (groupEntities != null || reportHeaders != null) {
                ReportGroupFormatBean subtabFormat = new ReportGroupFormatBean();
                subtabFormat.setGroupId(reportGroup.getGroupId());
                subtabFormat.setEntityTypeCode("REPORTGROUP");
                subtabFormat.setEntityId(reportGroup.getGroupId());
                subtabFormat.setFormatKey("SUBTABS");

                // A SUBTABS format row for the group itself is what marks the dashboard as using
                // subtabs. The value of that row is not inspected.
                boolean usesSubtabs = reportGroupFormatManager.selectReportGroupFormat(action, subtabFormat) != null;

                if (usesSubtabs) {
                    //load subtab child groups, extract contained report entities
                    List<ReportGroupEntityBean> subtabs = reportGroupEntityManager.selectReportGroupEntitys(action, reportGroup.getGroupId(), "SUBTAB");
                    reportEntities = new ArrayList<>();
                    for (ReportGroupEntityBean subtab : subtabs) {
                        reportEntities.addAll(reportGroupEntityManager.selectReportGroupEntitys(action, subtab.getEntityId()));
                    }
                } else {
                    reportEntities = reportGroupEntityManager.selectReportGroupEntitys(action, reportGroup.getGroupId());
                }

                // Entities from all subtabs are flattened under the top-level group id, not under
                // the subtab ids.
                groupEntities.put(reportGroup.getGroupId(), reportEntities);
            }

            if (reportHeaders != null) {
                List<Integer> reportIds = new ArrayList<>();
                // reportEntities is always set here. A non-null reportHeaders forces groupEntities
                // to a map, which makes the block above run.
                for (ReportGroupEntityBean groupEntity : reportEntities) {
                    if (!"REPORT".equals(groupEntity.getEntityTypeCode())) {
                        continue;
                    }

                    reportIds.add(groupEntity.getEntityId());
                }
                reportHeaders.putAll(reportHeaderManager.selectReportHeadersById(action, reportIds, true));
            }

            //"Draft" dashboards take their subscriber info from the dashboard they were drafted from, if it exists
            Integer subscriberSourceId = reportGroup.getGroupId();
            if ("DRAFT".equals(reportGroup.getStatusCode())) {
                DashboardDefinitionBean nonDraftDashboard = DashboardDefinitionCache.getInstance().getDashboardDefinition(reportGroup.getParentGroupId(), null);
                if (nonDraftDashboard != null) {
                    subscriberSourceId = nonDraftDashboard.getDashboardTab().getGroupId();
                }
            }

            if (subscribers != null) {
                loadDashboardSubscribers(action, reportGroup.getGroupId(), subscribers, comparator, subscriberSourceId);
            }

            // Private users are only loaded for dashboards whose access code is ACCESSLEVEL.
            // Otherwise the supplied list is left untouched.
            if (privateUsers != null && "ACCESSLEVEL".equals(reportGroup.getAccessCode())) {
                loadPrivateDashboardUsers(action, reportGroup.getGroupId(), privateUsers, comparator);
            }
        } catch (Exception e) {
            logger.error("Error: " + e);
            e.printStackTrace();
            ActionErrors errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
            return errors;
        } finally {
            try {
                if (action != null && !wasSupplied) {
                    action.disconnect();
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }
        return null;
    }

    /**
     * Loads the subscriber list for a Dashboard
     * @param action      the DBAction instance to use
     * @param groupId     the group ID of the dashboard to load
     * @param subscribers the cache of subscriber lists
     * @param comparator  the comparator to use to sort subscribers
     * @param actualParentId the parent id to actually retrieve the dashboard favourites for
     * @throws ActionErrorsException if loading the subscribers fails
     */
    public static void loadDashboardSubscribers(DBAction action, Integer groupId, Map<Integer, List<PersonSearchBean>> subscribers,
            UtilComparator comparator, Integer actualParentId)

            throws Exception, ActionErrorsException {

        PersonFavouriteManager personFavouriteManager = new PersonFavouriteManager();

        // Only favourites of type REPORTDASHBOARD on a REPORTGROUP count as subscriptions.
        ArrayList<PersonFavouriteBean> favourites = personFavouriteManager.selectPersonFavourites(action, "REPORTGROUP", actualParentId, "REPORTDASHBOARD", null, null);
        List<Integer> subscriberIds = new ArrayList<Integer>();
        for (PersonFavouriteBean favourite : favourites) {
            subscriberIds.add(favourite.getIpPerson());
        }

        Map<Integer, PersonSearchBean> dashSubscribers = PersonProcess.loadPersonSearchBeans(action, subscriberIds);
        ArrayList<PersonSearchBean> sortedSubscribers = new ArrayList<PersonSearchBean>(dashSubscribers.values());
        Collections.sort(sortedSubscribers, comparator);
        // Favourites are read for actualParentId but stored under groupId. A draft's cache entry
        // therefore holds the subscribers of the dashboard it was drafted from.
        subscribers.put(groupId, sortedSubscribers);
    }

    /**
     * Loads the list of users to which a dashboard is private
     * @param action            the DBAction instance to use
     * @param reportGroupId     the group ID of the dashboard
     * @param privateUsers      the list to which to write users
     * @param comparator        the comparator to use to sort users
     * @throws ActionErrorsException if loading the flattened access groups returns errors
     */
    public static void loadPrivateDashboardUsers(DBAction action, Integer reportGroupId, List<PersonSearchBean> privateUsers,
            UtilComparator comparator) throws Exception, ActionErrorsException {

        AccessLevelManager accessLevelManager = new AccessLevelManager();
        PersonManager personManager = new PersonManager();
        PersonConfigurationManager personConfigurationManager = new PersonConfigurationManager();

        // Cleared first so the caller's list ends up holding only this dashboard's users, sorted
        // by name.
        privateUsers.clear();
        // Keys are person ids for PERSON entries and access group ids for GROUP entries, all in
        // this one map.
        Map<Integer, PersonSearchBean> personMap = new HashMap<>();
        List<AccessLevelBean> accessLevels = accessLevelManager.selectAccessLevels(action, reportGroupId, "REPORTGROUP");
        for (AccessLevelBean accessLevel : accessLevels) {
            PersonSearchBean psb = new PersonSearchBean();
            psb.setIpPerson(accessLevel.getAccessGroupId());;
            psb.setAccessLevel(accessLevel.getAccessLevelCode());

            if ("PERSON".equals(accessLevel.getAccessSubjectCode())) {
                psb.setSubjectType("PERSON");
            } else if ("GROUP".equals(accessLevel.getAccessSubjectCode())) {
                psb.setFullName(MIGroupProcess.loadGroupName(action, accessLevel.getAccessGroupId()));
                psb.setSubjectType("GROUP");

                //populate subjects for flattened groups
                List<AccessGroupFlatBean> flatGroups = new ArrayList();
                ActionErrors results = MIReportProcess.loadAccessGroupFlat(action, psb.getIpPerson(), flatGroups);

                // Any error while flattening a group aborts the whole load rather than skipping
                // that group.
                if (results != null) {
                    throw new ActionErrorsException(results);
                }

                for (AccessGroupFlatBean flatMap : flatGroups) {
                    PersonSearchBean groupMember = new PersonSearchBean();
                    groupMember.setIpPerson(flatMap.getIpPerson());
                    groupMember.setSubjectType("PERSON");
                    groupMember.setAccessLevel(accessLevel.getAccessLevelCode());

                    //check if an existing value exists in the map for this user, and if it has "lower" rights than the current value
                    if (!personMap.containsKey(groupMember.getIpPerson()) ||
                            isAccessLevelSuperseded(groupMember.getAccessLevel(), personMap.get(groupMember.getIpPerson()).getAccessLevel(), true)) {
                        groupMember.setParentPsb(psb);
                        personMap.put(groupMember.getIpPerson(), groupMember);
                    }
                }
            }

            //check if an existing value exists in the map for this user/group, and if it has "lower" rights than the current value
            if (!personMap.containsKey(psb.getIpPerson()) ||
                    isAccessLevelSuperseded(psb.getAccessLevel(), personMap.get(psb.getIpPerson()).getAccessLevel(), false)) {
                personMap.put(psb.getIpPerson(), psb);
            }
        }

        //Load names and job titles, then sort the main PSB list
        personManager.loadNames(action, personMap.values());
        personConfigurationManager.loadJobTitles(action, personMap.values());
        List<PersonSearchBean> orderedPsbs = new ArrayList();
        orderedPsbs.addAll(personMap.values());
        Collections.sort(orderedPsbs, comparator);

        privateUsers.addAll(orderedPsbs);
    }

    /**
     * Loads the list of users to which a dashboard is private, and the name of any groups, but instead of flattening
     * them to users, just shows the groups themselves
     *
     * @param action        the DBAction instance to use
     * @param reportGroupId the group ID of the dashboard
     * @return An unordered map of ids to user/group data
     */
    public static Map<Integer, PersonSearchBean> loadPrivateDashUsersAndGroupsUnflattened(DBAction action, Integer reportGroupId) throws Exception, ActionErrorsException {

        AccessLevelManager accessLevelManager = new AccessLevelManager();
        PersonManager personManager = new PersonManager();
        new PersonConfigurationManager();

        Map<Integer, PersonSearchBean> personMap = new HashMap<>();
        List<AccessLevelBean> accessLevels = accessLevelManager.selectAccessLevels(action, reportGroupId, "REPORTGROUP");
        for (AccessLevelBean accessLevel : accessLevels) {
            PersonSearchBean psb = new PersonSearchBean();
            psb.setIpPerson(accessLevel.getAccessGroupId());;
            psb.setAccessLevel(accessLevel.getAccessLevelCode());

            if ("PERSON".equals(accessLevel.getAccessSubjectCode())) {
                psb.setSubjectType("PERSON");
            } else if ("GROUP".equals(accessLevel.getAccessSubjectCode())) {
                psb.setFullName(MIGroupProcess.loadGroupName(action, accessLevel.getAccessGroupId()));
                psb.setSubjectType("GROUP");
            }
            personMap.put(psb.getIpPerson(), psb);
        }


        //Load names for the main PSB list
        personManager.loadNames(action, personMap.values());

        return personMap;
    }

    /**
     * Determines whether one access level is 'superior' to another
     * @param proposed      the new access level
     * @param current       the current (to replace) access level
     * @param includeEqual  if <code>false</code>, considers the new access level 'superior' if they are the same
     * @return <code>true</code> if the proposed access level should replace the current one
     */
    private static boolean isAccessLevelSuperseded(String proposed, String current, boolean includeEqual) {
        // Ranking is DELETE over UPDATE over READ. For example, proposed UPDATE with current READ
        // gives true, and proposed READ with current UPDATE gives false. Codes outside these three
        // never supersede anything; they can only win on equality when includeEqual is false.
        if ("DELETE".equals(proposed) && ("UPDATE".equals(current) || "READ".equals(current))) {
            return true;
        }

        if ("UPDATE".equals(proposed) && "READ".equals(current)) {
            return true;
        }

        if (!includeEqual && proposed.equals(current)) {
            return true;
        }

        return false;
    }

    /**
     * Gets a map of IPPerson ids to full names.
     *
     * @param ids a collection of unique IPPerson ids to load names for
     * @return a map of IPPerson ids to full names
     */
    public static Map<Integer, String> loadNames(Collection<Integer> ids) throws ActionErrorsException {
        return loadNames(null, ids);
    }

    /**
     * Gets a map of IPPerson ids to full names, loading them in batches.
     *
     * @param dbAction the DBAction to use, or <code>null</code> to create one for this call
     * @param ids      the IPPerson ids to load names for
     * @return a map of IPPerson ids to full names
     */
    public static Map<Integer, String> loadNames(DBAction dbAction, Collection<Integer> ids) throws ActionErrorsException {
        // A connection is only disconnected here if this method created it. A supplied DBAction
        // stays open for the caller.
        boolean wasDBActionSupplied = dbAction != null;

        logger.debug("Entering loadNames()");

        try {
            if (!wasDBActionSupplied) {
                dbAction = new DBAction();
            }

            PersonManager personManager = new PersonManager();
            // Ids are queried in batches of up to 20. For example, 45 ids give three queries of
            // 20, 20 and 5, merged into one map.
            SublistIterator<Integer> sublistIterator = new SublistIterator<>(ids, 20);

            Map<Integer, String> result = new HashMap<>();
            while (sublistIterator.hasNext()) {
                Collection<Integer> subCollection = sublistIterator.next();
                Map<Integer, String> intermediate = personManager.selectFormattedFullNames(dbAction, subCollection);
                result.putAll(intermediate);
            }
            logger.debug("loadNames() completed successfully");
            return result;
        } catch (Exception e) {
            logger.error("Error: " + e);
            e.printStackTrace();
            throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
        } finally {
            try {
                if (!wasDBActionSupplied && dbAction != null) {
                    dbAction.disconnect();
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }
    }

    /**
     * Saves changes made to a Dashboard
     * @param model     The model of the controller handling the request
     * @param groupId   The group ID of the dashboard to save
     * @param form      The form associated with the request
     */
    public static void saveDashboard(DashboardAdminModel model, Integer groupId, SessionBean session, MIForm form, List<PersonSearchBean> privateUsers)
            throws ActionErrorsException {
        logger.debug("Entering saveDashboard()");

        ReportGroupBean reportGroup = DashboardProcess.loadReportGroup(groupId);

        reportGroup.setShortDescription(model.getDashboardName());
        reportGroup.setLongDescription(model.getDashboardDescription());
        reportGroup.setAudience(model.getDashboardAudience());
        reportGroup.setCategoryCode(model.getCategoryCode());
        reportGroup.setSubCategoryCode(model.getSubCategoryCode());
        reportGroup.setAccessCode(model.getSecurity());
        DashboardProcess.saveReportGroup(null, reportGroup, session);

        DashboardProcess.saveSubscriberList(reportGroup, model.getSubscribers(), session, form.getIpPrimaryOrg(), privateUsers, true);

        //Prepare a list of deleted report entities for saving
        List<ReportGroupEntityBean> entities = new ArrayList<>();
        // Only entries whose status is "deleted" are sent. Kept and reordered reports are not
        // written here.
        for (Map reportEntity : model.getDashboardReports()) {
            if ("deleted".equals(reportEntity.get("status"))) {
                ReportGroupEntityBean entry = new ReportGroupEntityBean();
                // Change status 3 marks the entity for deletion, matching case 3 in
                // saveTaskSchedule.
                entry.setEBChangeStat((byte)3);
                // Integer.parseInt throws NumberFormatException when subtabId or id is missing or
                // not numeric, which aborts the save after the group and subscribers are already
                // saved.
                entry.setGroupId(Integer.parseInt((String)reportEntity.get("subtabId")));
                entry.setEntityId(Integer.parseInt((String)reportEntity.get("id")));
                entry.setEntityTypeCode("REPORT");
                entities.add(entry);
            }
        }

        if (!entities.isEmpty()) {
            DashboardProcess.saveReportGroupEntities(null, entities);
        }

        // The cached definition is dropped after all writes so the next load rebuilds it from the
        // saved data.
        DashboardDefinitionCache.getInstance().removeDashboardDefinition(reportGroup.getGroupId(), true);
        form.setReloadDashboard(true);
    }

    /**
     * Saves changed task schedule
     *
     * @param taskSchedule the task schedule bean
     * @return null, or ActionErrors if an error occurs
     */
    public static ActionErrors saveTaskSchedule(TaskScheduleBean taskSchedule) {
        DBAction dbAction = null;

        logger.debug("Entering saveTaskSchedule()");
        try {
            dbAction = new DBAction();
            TaskScheduleManager taskScheduleManager = new TaskScheduleManager();
            // 1 updates, 2 inserts and 3 deletes. Any other value writes nothing but still resets
            // the flag and commits.
            switch (taskSchedule.getEBChangeStat()) {
                case 1:
                    taskScheduleManager.updateTaskSchedule(dbAction, taskSchedule);
                    break;
                case 2:
                    taskScheduleManager.insertTaskSchedule(dbAction, taskSchedule);
                    break;
                case 3:
                    taskScheduleManager.deleteTaskSchedule(dbAction, taskSchedule);
                    break;
            }

            // The flag is reset so the same bean is not applied again if it is saved a second
            // time.
            taskSchedule.resetEBChangeStat();
            dbAction.commit();
        } catch (Exception e) {
            logger.error("Error: " + e);
            e.printStackTrace();
            ActionErrors errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
            return errors;
        } finally {
            try {
                if (dbAction != null) {
                    dbAction.disconnect();
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }

        logger.debug("saveTaskSchedule() completed successfully");
        return null;
    }

    /**
     * Creates an <code>&lt;error></code> element containing the toString representation of the supplied exception.
     */
    private static Element createErrorElement(Document doc,  Throwable t) {
        return createTextElement(doc, "error", t.toString());
    }

    /**
     * Creates an element with the supplied tag name containing a single text node with the supplied text
     */
    private static Element createTextElement(Document doc, String tag, String text) {
        Element element = doc.createElement(tag);
        // A null text produces an empty element rather than a failure.
        if (text != null) {
            element.appendChild(doc.createTextNode(text));
        }
        return element;
    }

    /**
     * Reads the library version from the manifest of the JAR at the given path.
     */
    private static String getLibraryVersion(ServletContext context, String path) {

        JarInputStream jarInputStream;

        try {
            // getResourceAsStream returns null for a missing path; the resulting exception is
            // caught and turned into a null return.
            InputStream inputStream = context.getResourceAsStream(path);
            jarInputStream = new JarInputStream(inputStream);
            Manifest manifest = jarInputStream.getManifest();

            if (manifest == null){
                return null;
            } else{
                // Returns null when the manifest lacks this main attribute.
                String version = manifest.getMainAttributes().getValue("Yellowfin-Library-Version");
                jarInputStream.close();
                inputStream.close();
                return version;
            }
        } catch (Exception e) {
            return null;
        }
    }

    /**
     * Returns the code source location of the class, or null if it cannot be determined.
     */
    private static String getClassLocation(Class<?> clazz) {
        try {
            // getCodeSource can be null, for example for classes from the bootstrap loader.
            // Throwable is caught so any such case gives null.
            return clazz.getProtectionDomain().getCodeSource().getLocation().toString();
        } catch (Throwable t) {
            return null;
        }
    }
}
