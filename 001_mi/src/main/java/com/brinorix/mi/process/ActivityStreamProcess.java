package com.brinorix.mi.process;

import com.brinorix.data.EventBean;
import com.brinorix.data.SessionBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.manager.TextEntityManager;
import com.brinorix.mi.data.ReportBroadcastResultBean;
import com.brinorix.mi.data.ReportDefinitionBean;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.data.ReportGroupEntityBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportInstanceBean;
import com.brinorix.mi.data.SlideBean;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.manager.ReportBroadcastResultManager;
import com.brinorix.mi.manager.ReportGroupEntityManager;
import com.brinorix.mi.manager.ReportGroupManager;
import com.brinorix.mi.manager.ReportHeaderManager;
import com.brinorix.mi.manager.ReportInstanceManager;
import com.brinorix.mi.manager.SlideManager;
import com.brinorix.mi.manager.StoryboardManager;
import com.brinorix.mi.models.activityStream.ActivityCommentModel;
import com.brinorix.mi.models.activityStream.ActivitySingleModel;
import com.brinorix.mi.models.activityStream.ActivitySingleModelImpl;
import com.brinorix.mi.models.activityStream.ActivityStreamModelImpl;
import com.brinorix.mi.util.ReportDefinitionCache;
import com.brinorix.process.TextProcess;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.EventCache;
import com.brinorix.util.PersonCache;
import com.brinorix.util.StandardEventFilter;
import com.brinorix.util.UtilString;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import com.brinorix.data.AccessLevelBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.ip.manager.AccessGroupManager;
import com.brinorix.manager.AccessLevelManager;
import com.brinorix.manager.PersonManager;
import com.brinorix.mi.data.DashboardDefinitionBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.data.TextEntityParameterBean;
import com.brinorix.mi.manager.DecisionResponseManager;
import com.brinorix.mi.manager.TextEntityParameterManager;
import com.brinorix.mi.models.activityStream.ActivityCommentModelImpl;
import com.brinorix.mi.timeline.content.discussion.DiscussionGroup;
import com.brinorix.mi.timeline.process.DiscussionGroupProcess;
import com.brinorix.mi.util.DashboardDefinitionCache;
import com.brinorix.mi.util.SlideObject;
import com.brinorix.mi.util.StoryboardObject;
import com.brinorix.mi.web.form.DashboardTabForm;
import com.brinorix.mi.web.form.MIForm;
import java.util.HashSet;
import java.util.Set;
import com.brinorix.content.data.DocumentItemBean;
import com.brinorix.content.data.DocumentRevisionBean;
import com.brinorix.manager.EventManager;
import com.brinorix.mi.data.ReportImageItemBean;
import com.brinorix.mi.manager.DiscussionGroupManager;
import com.brinorix.mi.models.activityStream.TaskModel;
import com.brinorix.mi.models.report.RecipientModel;
import com.brinorix.mi.util.background.ExecutionQueue;
import com.brinorix.mi.util.background.NotificationQueueItem;
import com.brinorix.util.OrgCache;
import com.brinorix.util.i4DateTime;
import org.apache.struts.upload.FormFile;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Tag;
import org.jsoup.select.Elements;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.ip.manager.PersonFavouriteManager;
import com.brinorix.mi.charting.ChartSummaryGenerator;
import com.brinorix.util.KeyValuePair;
import java.util.Iterator;
import org.jsoup.internal.StringUtil;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;
import org.jsoup.safety.Whitelist;
import com.brinorix.interfaces.FileUpload;
import com.brinorix.ip.manager.IpContactManager;
import com.brinorix.manager.SeqManager;
import com.brinorix.mi.models.activityStream.TaskModelImpl;
import com.brinorix.mi.models.report.RecipientModelImpl;
import com.brinorix.util.BOFinder;
import com.brinorix.util.DateStr;
import java.sql.Date;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import com.brinorix.mi.data.DecisionResponseBean;
import com.brinorix.mi.models.activityStream.DiscussionResolutionModel;
import com.brinorix.mi.models.activityStream.DiscussionResolutionModel.DiscussionResolutionType;
import com.brinorix.mi.models.activityStream.TaskModel.TaskStatus;
import com.brinorix.mi.models.activityStream.TaskModel.TaskType;
import com.brinorix.mi.timeline.process.TimelineSaveProcess;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Timestamp;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.URL;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;
import com.brinorix.ip.data.AccessGroupBean;
import com.brinorix.mi.data.DiscussionListBean;
import com.brinorix.mi.manager.DiscussionListManager;
import com.brinorix.mi.models.activityStream.DiscussionStreamModel;
import com.brinorix.mi.models.activityStream.DiscussionStreamModelImpl;
import com.brinorix.mi.models.activityStream.TaskManagementIndividualModelImpl;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.mi.models.activityStream.ActivityStreamModel;
import com.brinorix.mi.models.activityStream.CommunityMemberModel;
import com.brinorix.mi.models.activityStream.CommunityModel;
import com.brinorix.mi.timeline.TimelineUtil;
import com.brinorix.mi.timeline.process.DiscussionSaveProcess;
import com.brinorix.report.ReportContext;
import com.brinorix.report.ReportContextSessionImpl;
import com.brinorix.util.i4RequestRegistry;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONArray;
import com.brinorix.mi.data.DiscussionGroupBean;
import com.brinorix.mi.util.CommentsObject;
import com.brinorix.util.UtilArray;
import com.brinorix.util.UtilComparator;
import java.util.LinkedList;


// Builds the activity stream models for reports, storyboards, dashboards and discussion groups.
public class ActivityStreamProcess {

    public static final int DEFAULT_NOTIFICATION_LENGTH = 100;

    private static final Logger logger = Logger.getLogger(ActivityStreamProcess.class.getName());

    /**
     * Names the page an activity stream or comment is rendered on; the value is handed on to the
     * comment models, and getTaskTypes uses it to offer change requests only on REPORT, DASHBOARD
     * and STORYBOARD pages. loadDiscussionRootComments2 and notifyCommentReply pass BROWSE.
     */
    public static enum ActivityStreamPage {
    	REPORT,
    	STORYBOARD,
    	DASHBOARD,
    	BROWSE,
    	TIMELINE,
    	TASKMANAGEMENT,
    	DISCUSSION;
	}

    /**
     * Builds one content item's stream for the window from start to end: each content type pairs
     * an event loader with a comment loader and merges both lists. sourceId is the report, slide
     * or discussion group id; storyboardId carries the storyboard for slides and the dashboard for
     * dashboards. An unknown code makes ContentType.valueOf throw before any loading, and a known
     * type without a branch yields an empty list. The merged list is sorted newest first.
     */
    public static List<ActivitySingleModel> getActivityModels(Integer sourceId, Integer storyboardId, SessionBean session, BigDecimal start, BigDecimal end, String sourceTypeCode) throws ActionErrorsException {
        List<ActivitySingleModel> activityModels = null;

        if (ActivityStreamModelImpl.ContentType.REPORT == ActivityStreamModelImpl.ContentType.valueOf(sourceTypeCode)) {
            activityModels = loadReportEvents2(sourceId, session, start, end);
            activityModels.addAll(loadReportRootComments2(sourceId, session, start, end));
        }
        else if(ActivityStreamModelImpl.ContentType.STORYBOARD == ActivityStreamModelImpl.ContentType.valueOf(sourceTypeCode)) {
            activityModels = loadStoryboardEvents2(storyboardId, sourceId, session, start, end);
            activityModels.addAll(loadStoryboardComments2(storyboardId, session, start, end));
        }
        else if(ActivityStreamModelImpl.ContentType.DASHBOARD == ActivityStreamModelImpl.ContentType.valueOf(sourceTypeCode)) {
            activityModels = loadDashboardActivities2(storyboardId, session, start, end);
            activityModels.addAll(loadDashboardRootComments2(storyboardId, session, start, end));
        }
        else if(ActivityStreamModelImpl.ContentType.DISCUSSIONGROUP == ActivityStreamModelImpl.ContentType.valueOf(sourceTypeCode)) {
            activityModels = loadDiscussionRootComments2(sourceId, session, start, end);
            activityModels.addAll(loadGroupEvents(sourceId, session, start, end));
        }

        // Reached only when the code matched none of the four branches, so callers get an empty
        // list rather than null.
        if (activityModels == null) {
            activityModels = new ArrayList<ActivitySingleModel>();
        }
        sortActivityModels(activityModels);

        return activityModels;
    }

    /**
     * Collects the events of every version of a report: the ids of all headers sharing the
     * report's organisation and publish UUID form the id filter, so activity on other versions
     * appears in one stream. Grouped distribution events, broadcast and e-mail results, and the
     * plain events of the listed types are combined; a plain event whose model renders no activity
     * text is left out. The connection is opened here and closed in finally, and nothing is
     * committed.
     */
    private static List<ActivitySingleModel> loadReportEvents2(Integer reportId, SessionBean session, BigDecimal start, BigDecimal end) throws ActionErrorsException {
        logger.debug("Entering loadReportEvents()");

        DBAction action = null;
        TextEntityManager textManager = null;
        List<ActivitySingleModel> activities = new ArrayList<>();

        try {
            action = new DBAction();

            ReportInstanceManager riMgr = new ReportInstanceManager();
            ReportHeaderManager rhMgr = new ReportHeaderManager();
            List<Integer> reportIdList = new ArrayList();

            // The cached definition supplies the organisation and publish UUID used to find the
            // sibling headers.
            ReportDefinitionBean rptDef = ReportDefinitionCache.getInstance().getReportDefinition(action, reportId);
            List<ReportHeaderBean> headerList = rhMgr.selectReportHeaders(action, rptDef.getReportHeader().getIpOrg(), rptDef.getReportHeader().getPublishUUID());
            for (ReportHeaderBean hdr : headerList) {
                reportIdList.add(hdr.getReportId());
            }

            List<String> eventTypeList = new ArrayList<String>();
            eventTypeList.add("RPTRUN");
            eventTypeList.add("COMMENT");
            eventTypeList.add("DASHRUN");
            eventTypeList.add("EXPORTREPORT");
            eventTypeList.add("DISTRIBUTEREPORT");
            eventTypeList.add("RPTBROADCAST");
            eventTypeList.add("RPTBROADCASTSENT");
            eventTypeList.add("DELETESCHEDULE");
            eventTypeList.add("XMLTOOBIG");
            eventTypeList.add("FAVEDELETE");
            eventTypeList.add("RPTSUBSCRIBE");
            eventTypeList.add("EMAIL");
            eventTypeList.add("REPORTEMAILED");

            EventCache eventCache = EventCache.getInstance();
            // This general query is issued before the bookmark instance ids are appended below;
            // only the admin, broadcast and e-mail queries are built after the append.
            List<EventBean> eventList = eventCache.getEvents(start, end, new StandardEventFilter(null, null, null, reportIdList, eventTypeList));

            // Report instances created as DISTRIBUTEBOOKMARK are appended to the id list, so the
            // queries that follow also match events whose id is one of those instances.
            List<ReportInstanceBean> instanceList = riMgr.selectReportInstances(action, reportIdList, "DISTRIBUTEBOOKMARK", 0);
            for (ReportInstanceBean ri : instanceList) {
                reportIdList.add(ri.getReportInstanceId());
            }
            // Distribution admin events are grouped so that events sharing a reference id become
            // one model listing every recipient; addGroupedEventModels reads element 0, so the
            // empty check is required.
            List<EventBean> adminEventList = eventCache.getEvents(start, end, new StandardEventFilter("REPORTADMIN", "DISTRIBUTEREPORT", null, reportIdList, null));
            if (adminEventList != null && !adminEventList.isEmpty()) {
                addGroupedEventModels(adminEventList, activities, session);
            }

            // Broadcast and e-mailed report events each become one model whose names map lists the
            // recipients stored in the broadcast results named by the event data.
            List<EventBean> broadcastResultEventList = eventCache.getEvents(start, end, new StandardEventFilter("REPORT", "RPTBROADCAST", null, reportIdList, null));
            addBroadcastResultModels(action, activities, session, broadcastResultEventList);
            List<EventBean> emailResultEventsList = eventCache.getEvents(start, end, new StandardEventFilter("REPORT", "REPORTEMAILED", null, reportIdList, null));
            addBroadcastResultModels(action, activities, session, emailResultEventsList);

            // An event whose model yields empty activity text is dropped rather than shown as a
            // blank row.
            for (EventBean eb : eventList) {
                ActivitySingleModel activityModel = new ActivitySingleModelImpl(eb, resolveFullName(eb.getIpSource()), null, session);
                if (!UtilString.isNullOrEmpty(activityModel.getActivityText())) {
                    activities.add(activityModel);
                }
            }
        }
        catch (ActionErrorsException aee) {
            logger.error("Error: " + aee.getErrorText(), aee);
            throw aee;
        }
        catch (Exception e) {
            logger.error("Error: " + e, e);
            e.printStackTrace();
            ActionErrors errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
            throw new ActionErrorsException(errors);
        }
        finally {
            // Disconnect failures are only logged, so they cannot replace the result or an
            // exception already in flight.
            try { if (action != null) {action.disconnect();}} catch (Exception ignore) {logger.error(ignore, ignore);}
        }
        logger.debug("loadReportEvents() completed successfully");
        return activities;
    }

    /**
     * Turns a person id into a display name: id zero stands for the system and gets the localized
     * system label; any exception from the cache lookup, including the NullPointerException if the
     * cache returns null, gives the localized unknown label instead of failing the stream.
     */
    private static String resolveFullName(Integer personId) {

        if (Const.ZERO.equals(personId)) {
            return UtilString.getResourceString("mi.text.system");
        }

        try {
            PersonCache personCache = PersonCache.getInstance();
            return personCache.getPerson(personId).getFullName();
        }
        catch (Exception e) {
            // do nothing
        }
        return UtilString.getResourceString("mi.text.unknown");
    }

    /**
     * Sorts in place, latest last-activity date first; the date is dereferenced for every
     * comparison, so each model passed in must carry one.
     */
    public static void sortActivityModels (List<ActivitySingleModel> activities) {
        Collections.sort(activities, new Comparator<ActivitySingleModel>() {
            public int compare(ActivitySingleModel m1, ActivitySingleModel m2) {
                return m2.getLastActivityDate().compareTo(m1.getLastActivityDate());
            }
        });
    }

    /**
     * Emits one model per distinct reference id, with a names map of every unit id in that group.
     * The list is first sorted by reference id so equal ids sit together; a run closes when a
     * different id appears, and the final run after the loop. Example: reference ids 7, 5, 5 sort
     * to 5, 5, 7 and give two models, one naming both units of reference 5 and one naming the unit
     * of 7. Each model is built from the last event of its run; the list must not be empty and is
     * reordered for the caller.
     */
    private static void addGroupedEventModels(List<EventBean> eventList, List<ActivitySingleModel> outputModelList, SessionBean session) {
        Collections.sort(eventList, new Comparator<EventBean>() {
            public int compare(EventBean e1, EventBean e2) {
                return e1.getReferenceId().compareTo(e2.getReferenceId());
            }
        });

        Map<Integer, String> names = new HashMap<>();
        // Seeding with the first event makes the first iteration match, so the first run starts
        // without emitting an empty group.
        EventBean lastEvent = eventList.get(0);

        PersonCache personCache = PersonCache.getInstance();
        for (EventBean eb : eventList) {
            if (lastEvent.getReferenceId().equals(eb.getReferenceId())) {
                names.put(eb.getUnitId(), resolveFullName(eb.getUnitId()));
                lastEvent = eb;
            }
            else {
                outputModelList.add(new ActivitySingleModelImpl(lastEvent, resolveFullName(lastEvent.getIpSource()), names, session));
                names = new HashMap<>();
                names.put(eb.getUnitId(), resolveFullName(eb.getUnitId()));
                lastEvent = eb;
            }
        }
        // Closes the final run, which the loop cannot emit because no later id differs from it.
        outputModelList.add(new ActivitySingleModelImpl(lastEvent, resolveFullName(lastEvent.getIpSource()), names, session));

    }

    /**
     * For each broadcast or e-mailed report event, loads the broadcast results identified by the
     * event's data string and maps each recipient id to a display name, so the model can list who
     * received it; repeated recipients collapse to one map entry. Manager failures propagate to
     * the caller's catch.
     */
    private static void addBroadcastResultModels(DBAction action, List<ActivitySingleModel> activities, SessionBean session, List<EventBean> broadcastResultEventList) throws Exception {
        PersonCache personCache = PersonCache.getInstance();
        ReportBroadcastResultManager brMgr = new ReportBroadcastResultManager();

        for (EventBean eb : broadcastResultEventList) {
            List<Integer> userIds = new ArrayList<>();
            userIds.add(eb.getContentId());
            List<ReportBroadcastResultBean> brList = brMgr.selectReportBroadcastResults(action, eb.getEventData());
            Map<Integer, String> names = new HashMap<>();
            for (ReportBroadcastResultBean br : brList) {
                names.put(br.getRecipientId(), resolveFullName(br.getRecipientId()));
            }
            activities.add(new ActivitySingleModelImpl(eb, resolveFullName(eb.getIpSource()), names, session));
        }
    }

    /**
     * Loads run and import events for a storyboard and, when a slide is given, that slide's own
     * events. Storyboard-level and distribution events are attached only to the slide whose order
     * is 1, so paging through the slides shows them once. Example: a slide with order 3 gets only
     * its SLIDE events; a null slideId gets the storyboard events and no slide events. Events with
     * empty activity text are skipped.
     */
    private static List<ActivitySingleModel> loadStoryboardEvents2(Integer storyboardId, Integer slideId, SessionBean session, BigDecimal start, BigDecimal end) throws ActionErrorsException {
        logger.debug("Entering loadStoryboardEvents()");
        DBAction action = null;
        TextEntityManager textManager = null;
        List<ActivitySingleModel> activities = new ArrayList<>();

        try {
            action = new DBAction();

            StoryboardManager sbMgr = new StoryboardManager();
            SlideManager slMgr = new SlideManager();
            // The version lookup yields the storyboard id used as the parent id filter for
            // storyboard events; slide events are filtered by slide id instead.
            StoryboardBean sb = sbMgr.selectStoryboardVersionInternal(action, null, storyboardId, null);
            SlideBean sl = null;
            boolean addStoryboardEvents = true;
            if (slideId != null) {
                sl = slMgr.selectSlide(action, slideId, null, storyboardId);
                if (sl.getSlideOrder() != 1) {
                    addStoryboardEvents = false;
                }
            }

            List<String> eventTypeList = new ArrayList<String>();
            eventTypeList.add("RUNSTORYBOARD");
            eventTypeList.add("EMAIL");

            List<Integer> parentidList = new ArrayList<Integer>();
            parentidList.add(sb.getStoryboardId());

            EventCache eventCache = EventCache.getInstance();

            List<EventBean> eventList = new ArrayList<>();
            List<EventBean> adminEventList = null;

            if (addStoryboardEvents) {
                eventList.addAll(eventCache.getEvents(start, end, new StandardEventFilter("STORYBOARD", null, null, parentidList, eventTypeList)));
                // Import events are recorded under the IMPORT source with the storyboard import
                // code, so a second query over the same ids is merged in.
                eventList.addAll(eventCache.getEvents(start, end, new StandardEventFilter("IMPORT", "IMPORTSTORYBOARD", null, parentidList, eventTypeList)));

                // Distribution admin events are grouped per reference id into one model listing
                // all recipients.
                adminEventList = eventCache.getEvents(start, end, new StandardEventFilter("REPORTADMIN", "DISTRIBUTESTORYBOARD", null, parentidList, null));
                if (adminEventList != null && !adminEventList.isEmpty()) {
                    addGroupedEventModels(adminEventList, activities, session);
                }
            }

            List<Integer> slideIdList = new ArrayList<Integer>();
            if (sl != null) {
                slideIdList.add(sl.getSlideId());
                eventList.addAll(eventCache.getEvents(start, end, new StandardEventFilter("SLIDE", null, null, slideIdList,  null)));
            }

            for (EventBean eb : eventList) {
                ActivitySingleModel activityModel = new ActivitySingleModelImpl(eb, resolveFullName(eb.getIpSource()), null, session);
                if (!UtilString.isNullOrEmpty(activityModel.getActivityText())) {
                    activities.add(activityModel);
                }
            }
        }
        catch (ActionErrorsException aee) {
            logger.error("Error: " + aee.getErrorText(), aee);
            throw aee;
        }
        catch (Exception e) {
            logger.error("Error: " + e, e);
            e.printStackTrace();
            ActionErrors errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
            throw new ActionErrorsException(errors);
        }
        finally {
            try { if (action != null) {action.disconnect();}} catch (Exception ignore) {logger.error(ignore, ignore);}
        }
        logger.debug("loadStoryboardEvents() completed successfully");
        return activities;
    }

    /**
     * Gathers the group ids whose events belong to a dashboard: the dashboard itself, its versions
     * sharing the publish UUID, and for each subtab entity of the dashboard the subtab with all
     * its versions. Dashboard, import and distribution events over that id list are then turned
     * into models, grouped distribution events first.
     */
    private static List<ActivitySingleModel> loadDashboardActivities2(Integer dashboardId, SessionBean session,
            BigDecimal start, BigDecimal end) throws ActionErrorsException {
        logger.debug("Entering loadDashboardActivities()");

        DBAction action = null;
        List<ActivitySingleModel> activities = new ArrayList<>();

        try {
            action = new DBAction();

            ReportGroupManager mgr = new ReportGroupManager();
            ReportGroupEntityManager entityManager = new ReportGroupEntityManager();

            List<Integer> groupIdList = new ArrayList<>();
            groupIdList.add(dashboardId);

            ReportGroupBean rb = mgr.selectReportGroup(action, dashboardId);
            ReportGroupBean tempTab = null;
            List<ReportGroupBean> tabList = null;
            ReportGroupBean filterBean = new ReportGroupBean();
            filterBean.setPublishUUID(rb.getPublishUUID());
            tabList = mgr.selectReportGroups(action, filterBean, false);
            // Sorting by group id and reversing visits the highest ids first, so the break at the
            // first DELETED version keeps only ids above the highest deleted one. Example: ids 10,
            // 12 and 15 with 12 deleted add 15 and stop; 10 is not added.
            Collections.sort(tabList, new Comparator<ReportGroupBean>() {
                public int compare(ReportGroupBean o1, ReportGroupBean o2) {
                    return (o1.getGroupId().compareTo(o2.getGroupId()));
                }
            });
            Collections.reverse(tabList);
            for (ReportGroupBean tab : tabList) {
                if ("DELETED".equals(tab.getStatusCode())) {
                    break;
                }
                groupIdList.add(tab.getGroupId());
            }
            // Subtabs are SUBTAB entities of the requested group; an entity is followed only when
            // its group id is already listed, and each followed subtab adds its own id plus every
            // group sharing its publish UUID that is not yet present.
            List<ReportGroupEntityBean> tabEntityList = entityManager.selectReportGroupEntitys(action, rb.getGroupId(), "SUBTAB");
            for (ReportGroupEntityBean tabEntity : tabEntityList) {
                if (groupIdList.contains(tabEntity.getGroupId())) {
                    tempTab = mgr.selectReportGroup(action, tabEntity.getEntityId());
                    groupIdList.add(tempTab.getGroupId());
                    // filterBean is reused from the version query above, so only its publish UUID
                    // changes between lookups.
                    filterBean.setPublishUUID(tempTab.getPublishUUID());
                    tabList = mgr.selectReportGroups(action, filterBean, false);
                    for (ReportGroupBean tab : tabList) {
                        if (!groupIdList.contains(tab.getGroupId())) {
                            groupIdList.add(tab.getGroupId());
                        }
                    }
                }
            }

            EventCache eventCache = EventCache.getInstance();
            List<String> eventTypeList = new ArrayList<String>();
            eventTypeList.add("DASHBOARD");
            eventTypeList.add("DASHADD");
            eventTypeList.add("DASHDELETE");
            eventTypeList.add("DASHREMOVED");
            // REPORT events of the dashboard types and IMPORT events with the dashboard import
            // code are both queried over the whole id list and merged.
            List<EventBean> eventList = eventCache.getEvents(start, end, new StandardEventFilter("REPORT", null, null, groupIdList, eventTypeList));
            eventList.addAll(eventCache.getEvents(start, end, new StandardEventFilter("IMPORT", "IMPORTDASHBOARD", null, groupIdList, eventTypeList)));
            List<EventBean> adminEventList = eventCache.getEvents(start, end, new StandardEventFilter("REPORTADMIN", "DISTRIBUTEDASH", null, groupIdList, null));
            if (adminEventList != null && !adminEventList.isEmpty()) {
                addGroupedEventModels(adminEventList, activities, session);
            }

            for (EventBean eb : eventList) {
                ActivitySingleModel activityModel = new ActivitySingleModelImpl(eb, resolveFullName(eb.getIpSource()), null, session);
                if (!UtilString.isNullOrEmpty(activityModel.getActivityText())) {
                    activities.add(activityModel);
                }
            }
        }
        catch (ActionErrorsException aee) {
            logger.error("Error: " + aee.getErrorText(), aee);
            throw aee;
        }
        catch (Exception e) {
            logger.error("Error: " + e, e);
            e.printStackTrace();
            ActionErrors errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
            throw new ActionErrorsException(errors);
        }
        finally {
            try { if (action != null) {action.disconnect();}} catch (Exception ignore) {logger.error(ignore, ignore);}
        }
        logger.debug("loadDashboardActivities() completed successfully");
        return activities;
    }

    /**
     * Loads view, publish and activate events whose id matches the discussion group, with no
     * source or event code constraint, and keeps those with activity text. The connection opened
     * here is not passed to the event cache.
     */
    private static List<ActivitySingleModel> loadGroupEvents(Integer discussionGroupId, SessionBean session, BigDecimal start, BigDecimal end) throws ActionErrorsException {
        logger.debug("Entering loadReportEvents()");

        DBAction action = null;
        TextEntityManager textManager = null;
        List<ActivitySingleModel> activities = new ArrayList<>();

        try {
            action = new DBAction();

            EventCache eventCache = EventCache.getInstance();

            List<String> eventTypeList = new ArrayList<String>();
            eventTypeList.add("GROUPVIEW");
            eventTypeList.add("GROUPPUBLISH");
            eventTypeList.add("GROUPACTIVATE");

            List<Integer> groupIdList = new ArrayList<Integer>();
            groupIdList.add(discussionGroupId);

            List<EventBean> eventList = eventCache.getEvents(start, end, new StandardEventFilter(null, null, null, groupIdList, eventTypeList));

            for (EventBean eb : eventList) {
                ActivitySingleModel activityModel = new ActivitySingleModelImpl(eb, resolveFullName(eb.getIpSource()), null, session);
                if (!UtilString.isNullOrEmpty(activityModel.getActivityText())) {
                    activities.add(activityModel);
                }
            }
        }
        catch (ActionErrorsException aee) {
            logger.error("Error: " + aee.getErrorText(), aee);
            throw aee;
        }
        catch (Exception e) {
            logger.error("Error: " + e, e);
            e.printStackTrace();
            ActionErrors errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
            throw new ActionErrorsException(errors);
        }
        finally {
            try { if (action != null) {action.disconnect();}} catch (Exception ignore) {logger.error(ignore, ignore);}
        }
        logger.debug("loadReportEvents() completed successfully");
        return activities;
    }

    /**
     * Turns the text entities of one source in the window into top-level comment models. A root is
     * loaded together with the grouped replies, so loadComment can gather participant ids without
     * more queries. A stream pointer stands for a root posted on other content and shared into
     * this stream; its parent is loaded and rendered as the root, with the storyboard or dashboard
     * id resolved from that root's own source. Plain replies yield nothing here because they
     * appear inside their root, and a null from loadComment (restricted and not readable) is
     * skipped.
     */
    private static List<ActivitySingleModel> loadComments2(DBAction action, BigDecimal start, BigDecimal end, Integer sourceId,
            String sourceTypeCode, SessionBean session, Integer storyboardId, ActivityStreamPage activityStreamPage) throws Exception {
        TextEntityManager textManager = new TextEntityManager();
        List<ActivitySingleModel> activities = new ArrayList<>();
        // Read once, so the per-entity filter below does not ask the session again.
        boolean userHasFunctionTasks = session.hasFunction("TASKS");

        // The session's person-search organisation is passed as the organisation filter.
        List<TextEntityBean> textList = textManager.selectTextEntitiesBetweenDates(action, start, end, sourceId, sourceTypeCode, session.getPersonSearchIpOrg());
        // Built from the same window's entities, so replies outside the window are missing from
        // the map and their authors are not counted as participants.
        Map<Integer, List<TextEntityBean>> commentMap = groupCommentsByParent(textList);
        for (TextEntityBean text : textList) {
            // Deleted entities are skipped, and without the TASKS function tasks and task
            // resolutions are hidden from the stream entirely.
            if ("DELETED".equals(text.getStatusCode()) || (!userHasFunctionTasks && (ActivityCommentModel.TextType.TASK.toString().equals(text.getTextTypeCode()) || ActivityCommentModel.TextType.TASKRESOLUTION.toString().equals(text.getTextTypeCode())))) {
                continue;
            }
            // A parent id of null or 0 marks a root comment.
            if (text.getParentTextId() == null || text.getParentTextId() == 0) {
                ActivityCommentModel rootNode = loadComment(action, text, session, storyboardId, text, commentMap, activityStreamPage);
                if (rootNode != null) {
                    activities.add(rootNode);
                }
            }
            else if (ActivityCommentModel.TextType.STREAMPOINTER.toString().equals(text.getTextTypeCode())) {
                // The pointer's parent is the original root; its source decides which container id
                // the model needs: the storyboard for a slide, the dashboard holding a subtab, and
                // none otherwise.
                TextEntityBean rootComment = TextProcess.loadText(action, text.getParentTextId());
                Integer storyboardIdLocal = null;
                if (ActivityCommentModel.SourceTypeCode.DISCUSSION_SLIDE.toString().equals(rootComment.getSourceTypeCode())) {
                    SlideBean slideBean = new SlideManager().selectSlide(action, rootComment.getSourceId(), false);
                    if (slideBean != null) {
                        storyboardIdLocal = slideBean.getStoryboardId();
                    }
                }
                else if (ActivityCommentModel.SourceTypeCode.DISCUSSION_DASHBOARD.toString().equals(rootComment.getSourceTypeCode())) {
                    storyboardIdLocal = new ReportGroupEntityManager().selectReportGroupIdByEntityId(action, "SUBTAB", rootComment.getSourceId());
                }
                ActivityCommentModel rootNode = loadComment(action, rootComment, session, storyboardIdLocal, rootComment, commentMap, activityStreamPage);
                if (rootNode != null) {
                    activities.add(rootNode);
                }
            }
        }
        return activities;
    }

    /**
     * Concatenates the comments of every slide of the storyboard, each slide loaded as a
     * DISCUSSION_SLIDE source with the storyboard id so the models can link back to it. A session
     * with HIDERPTMENUCOMMENTS gets an empty list without a database call. The list is not sorted
     * here; getActivityModels sorts the merged result.
     */
    private static List<ActivitySingleModel> loadStoryboardComments2(Integer storyboardId, SessionBean session, BigDecimal start, BigDecimal end) throws ActionErrorsException {
        logger.debug("Entering loadStoryboardComments()");
        DBAction action = null;
        TextEntityManager textManager = null;
        List<ActivitySingleModel> activities = new ArrayList<>();

        if (session.hasFunction("HIDERPTMENUCOMMENTS")) {
            return activities;
        }

        try {
            action = new DBAction();
            SlideManager sManager = new SlideManager();
            List<SlideBean> slideList = sManager.selectSlides(action, storyboardId);
            for (SlideBean slideBean : slideList) {
                activities.addAll(loadComments2(action, start, end, slideBean.getSlideId(), ActivityCommentModel.SourceTypeCode.DISCUSSION_SLIDE.toString(), session, storyboardId, ActivityStreamPage.STORYBOARD));
            }
        }
        catch (ActionErrorsException aee) {
            logger.error("Error: " + aee.getErrorText(), aee);
            throw aee;
        }
        catch (Exception e) {
            logger.error("Error: " + e, e);
            e.printStackTrace();
            ActionErrors errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
            throw new ActionErrorsException(errors);
        }
        finally {
            try { if (action != null) {action.disconnect();}} catch (Exception ignore) {logger.error(ignore, ignore);}
        }
        logger.debug("loadStoryboardComments() completed successfully");
        return activities;
    }

/**
 * Indexes replies by their parent text id, keeping input order inside each list; roots (parent
 * null or 0) are left out. Example: texts 1 (root), 2 (parent 1), 3 (parent 2) and 4 (parent 1)
 * give {1: [2, 4], 2: [3]}. loadComment walks this map two levels deep from a root.
 */
private static Map<Integer, List<TextEntityBean>> groupCommentsByParent(List<TextEntityBean> textList) {
        Map<Integer, List<TextEntityBean>> commentHash = new HashMap<>();
        for (TextEntityBean text : textList) {
            if (text.getParentTextId() != null && text.getParentTextId() != 0) {
                if(commentHash.get(text.getParentTextId()) == null) {
                    commentHash.put(text.getParentTextId(), new ArrayList<>());
                }
                commentHash.get(text.getParentTextId()).add(text);
            }
        }
        return commentHash;
    };

	/**
	 * Loads the DISCUSSION_REPORT comments of one report over the window given by the two
	 * BigDecimal bounds, which are passed through as start and end. Reports need no container id,
	 * so null is passed. A session with HIDERPTMENUCOMMENTS gets an empty list.
	 */
	private static List<ActivitySingleModel> loadReportRootComments2(Integer reportId, SessionBean sessionBean, BigDecimal personRecord, BigDecimal contentRecord)
			throws ActionErrorsException {
		logger.debug("Entering loadReportRootComments()");
		DBAction action = null;
		String functionCode = null;
		List<ActivitySingleModel> commentsFull = new ArrayList<ActivitySingleModel>();
		if (sessionBean.hasFunction("HIDERPTMENUCOMMENTS"))
			return commentsFull;
		try {
			action = new DBAction();
			List<ActivitySingleModel> reportComments = loadComments2(action, personRecord, contentRecord, reportId, ActivityCommentModel.SourceTypeCode.DISCUSSION_REPORT.toString(), sessionBean, null,
					ActivityStreamPage.REPORT);
			commentsFull.addAll(reportComments);
		} catch (ActionErrorsException e) {
			logger.error("Error: " + e.getErrorText(), e);
			throw e;
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
			throw new ActionErrorsException(errors);
		} finally {
			try {
				if (action != null) {
					action.disconnect();
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
		logger.debug("loadReportRootComments() completed successfully");
		return commentsFull;
	}

	/**
	 * Dashboard comments are stored per subtab: every subtab id of the cached dashboard definition
	 * is loaded as a DISCUSSION_DASHBOARD source with the dashboard id as container, and the lists
	 * are concatenated. HIDERPTMENUCOMMENTS returns an empty list first.
	 */
	private static List<ActivitySingleModel> loadDashboardRootComments2(Integer dashboardId, SessionBean sessionBean, BigDecimal personRecord, BigDecimal contentRecord) throws ActionErrorsException {
		logger.debug("Entering loadDashboardRootComments()");
		DBAction action = null;
		String functionCode = null;
		List<ActivitySingleModel> commentsFull = new ArrayList<ActivitySingleModel>();
		if (sessionBean.hasFunction("HIDERPTMENUCOMMENTS"))
			return commentsFull;
		try {
			action = new DBAction();
			DashboardDefinitionBean dashboardDefinition = DashboardDefinitionCache.getInstance().getDashboardDefinition(action, dashboardId, null);
			for (Integer subtabId : dashboardDefinition.getSubtabs().keySet()) {
				List<ActivitySingleModel> subtabComments = loadComments2(action, personRecord, contentRecord, subtabId, ActivityCommentModel.SourceTypeCode.DISCUSSION_DASHBOARD.toString(), sessionBean, dashboardId,
						ActivityStreamPage.DASHBOARD);
				commentsFull.addAll(subtabComments);
			}
		} catch (ActionErrorsException e) {
			logger.error("Error: " + e.getErrorText(), e);
			throw e;
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
			throw new ActionErrorsException(errors);
		} finally {
			try {
				if (action != null) {
					action.disconnect();
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
		logger.debug("loadDashboardRootComments() completed successfully");
		return commentsFull;
	}

	/**
	 * The ipOrg argument is passed to loadComments2 as the source id of a DISCUSSIONGROUP source,
	 * so stream pointers shared into that group are returned too and expanded to their roots.
	 * Unlike the report and dashboard loaders there is no HIDERPTMENUCOMMENTS check.
	 */
	private static List<ActivitySingleModel> loadDiscussionRootComments2(Integer ipOrg, SessionBean sessionBean, BigDecimal personRecord, BigDecimal contentRecord) throws ActionErrorsException {
		logger.debug("Entering loadDiscussionRootComments()");
		DBAction action = null;
		String functionCode = null;
		List<ActivitySingleModel> commentsFull = new ArrayList<ActivitySingleModel>();
		try {
			action = new DBAction();
			List<ActivitySingleModel> reportComments = loadComments2(action, personRecord, contentRecord, ipOrg, ActivityCommentModel.SourceTypeCode.DISCUSSIONGROUP.toString(), sessionBean, null, ActivityStreamPage.BROWSE);
			commentsFull.addAll(reportComments);
		} catch (ActionErrorsException e) {
			logger.error("Error: " + e.getErrorText(), e);
			throw e;
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
			throw new ActionErrorsException(errors);
		} finally {
			try {
				if (action != null) {
					action.disconnect();
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
		logger.debug("loadDiscussionRootComments() completed successfully");
		return commentsFull;
	}

	/**
	 * Lists who may read a restricted comment: each COMMENT access level on the text becomes a
	 * PersonSearchBean keyed by its access group id, carrying the level code as role, the subject
	 * type, and a display name taken from the group's short description or the person's formatted
	 * name. Group entries carry the literal Group in the e-mail field. A comment whose access code
	 * is not RESTRICTED returns an empty map without loading any access levels.
	 */
	public static Map<Integer, PersonSearchBean> generatePrivateCommentPeople(DBAction action, Integer textId) throws Exception {
		Map<Integer, PersonSearchBean> berpList = new HashMap<Integer, PersonSearchBean>();
		AccessLevelManager accessLevelManager = new AccessLevelManager();
		PersonManager personManager = new PersonManager();
		AccessGroupManager accessGroupManager = new AccessGroupManager();
		TextEntityBean textEntityBean = TextProcess.loadText(action, textId);
		String accessCode = textEntityBean.getAccessCode();
		if (!"RESTRICTED".equals(accessCode))
			return berpList; // Bail out if we have nothing to identify
		List<AccessLevelBean> accessList = (List<AccessLevelBean>) (List) accessLevelManager.selectAccessLevels(action, textId, "COMMENT");
		for (AccessLevelBean accessLevelBean : accessList) {
			PersonSearchBean userAccessLevel = new PersonSearchBean();
			userAccessLevel.setRoleCode(accessLevelBean.getAccessLevelCode());
			userAccessLevel.setSubjectType(accessLevelBean.getAccessSubjectCode());
			userAccessLevel.setIpPerson(accessLevelBean.getAccessGroupId());
			if (accessLevelBean.getAccessSubjectCode().equals("GROUP")) {
				userAccessLevel.setFullName(accessGroupManager.selectAccessGroup(action, accessLevelBean.getAccessGroupId()).getShortDescription());
				userAccessLevel.setEmailAddress("Group");
			}
			else {
				userAccessLevel.setFullName(personManager.selectPerson(action, accessLevelBean.getAccessGroupId()).getFormattedFullName());
			}
			berpList.put(accessLevelBean.getAccessGroupId(), userAccessLevel);
		}
		return berpList;
	}

	@SuppressWarnings("unused")
	private static Set<Integer> collectThreadPersonIds(DBAction action, TextEntityBean commentBean, Map<Integer, List<TextEntityBean>> masterReplies) throws Exception {
		Set<Integer> ipPersonList = new HashSet<Integer>();
		ipPersonList.add(commentBean.getIpPerson());
	 	if (masterReplies.get(commentBean.getTextId()) != null) {
	 		for (TextEntityBean reply : masterReplies.get(commentBean.getTextId())) {
	 			ipPersonList.add(reply.getIpPerson());
	 			if (masterReplies.get(reply.getTextId()) != null) {
	 				for (TextEntityBean reply1 : masterReplies.get(reply.getTextId())) {
	 					ipPersonList.add(reply1.getIpPerson());
	 				}
	 			}
	 		}
	 	}
		return ipPersonList;
	}

	/**
	 * Loads a thread as a flat list of models, the root first when showHidden is set, followed by
	 * its direct replies, and gives the root model the union of associated people from every model
	 * and their replies. A null sourceId is resolved to the dashboard or storyboard holding the
	 * root's subtab or slide. A caller's connection is used and left open; otherwise one is opened
	 * and closed here.
	 */
	public static List<ActivityCommentModel> loadCommentThread(TextEntityBean commentBean, SessionBean sessionBean, boolean showHidden, Integer sourceId, DBAction action, ActivityStreamPage activityPage)
			throws ActionErrorsException {
		logger.debug("Entering loadCommentThread()");
		// Stays true for a caller's connection and is cleared when one is opened here; finally
		// disconnects only when it is false.
		boolean isNewDBAction = true;
		ActivityCommentModel comment = null;
		List<ActivityCommentModel> replies = new ArrayList<>();
		try {
			if (action == null) {
				action = new DBAction();
				isNewDBAction = false; // Created here, so it is disconnected at the end
			}
			TextEntityManager textEntityManager = new TextEntityManager();
			ReportGroupEntityManager reportGroupEntityManager = new ReportGroupEntityManager();
			SlideManager slideManager = new SlideManager();

			if (sourceId == null && ActivityCommentModel.SourceTypeCode.DISCUSSION_DASHBOARD == ActivityCommentModel.SourceTypeCode.valueOf(commentBean.getSourceTypeCode())) {
				sourceId = reportGroupEntityManager.selectReportGroupIdByEntityId(action, "SUBTAB", commentBean.getSourceId());
			} else if (sourceId == null && ActivityCommentModel.SourceTypeCode.DISCUSSION_SLIDE == ActivityCommentModel.SourceTypeCode.valueOf(commentBean.getSourceTypeCode())) {
				SlideBean slideBean = slideManager.selectSlide(action, commentBean.getSourceId(), true);
				if (slideBean != null)
					sourceId = slideBean.getStoryboardId();
			}

			// Load the parent plus replies
			List<TextEntityBean> rootComments = new ArrayList<>();
			// With showHidden false only the replies are loaded, so the root-match check below
			// finds no root model and an empty list is returned.
			if (showHidden)
				rootComments.add(commentBean);
			// Get the direct replies that have this as a parent
			List<TextEntityBean> textEntityBeanReplies = (List<TextEntityBean>) (List) textEntityManager.selectTextEntities(action, null, null, commentBean.getIpOrg(), null, commentBean.getTextId(), null, null);
			rootComments.addAll(textEntityBeanReplies);
			List<TextEntityBean> textEntityBeansList = rootComments;
			for (TextEntityBean textEntityBean : textEntityBeansList) {
				if (ActivityCommentModel.TextType.STREAMPOINTER == ActivityCommentModel.TextType.valueOf(textEntityBean.getTextTypeCode()))
					continue; // Skip the pointer

				// Each entity is loaded with the thread root as commentBean and no reply map:
				// replies fetch their own sub-replies from the database, and the root itself goes
				// through loadComment's restricted-access check.
				ActivityCommentModel activityCommentModelDB = loadComment(action, textEntityBean, sessionBean, sourceId, commentBean, null, activityPage);
				replies.add(activityCommentModelDB);
				if (commentBean.getTextId().equals(textEntityBean.getTextId())) {
					comment = activityCommentModelDB; // Assign the model to our specific comment so we can assign the
					                                  // common list of users
				}
			}

			// An empty list also covers a root that loadComment hid from this user, because its
			// model is null.
			if (rootComments.size() == 0 || comment == null) {
				return new ArrayList<>();
			}
			// Need to print out all the users that could be involved in this hierarchy
			Map<Integer, PersonSearchBean> personMap = new HashMap<Integer, PersonSearchBean>();
			for (ActivityCommentModel commentMod : replies) {
				personMap.putAll(commentMod.getAssociatedIpPeople()); // Add the subthread tags
				for (ActivityCommentModel replyMod : commentMod.getCommentReplies()) {
					personMap.putAll(replyMod.getAssociatedIpPeople()); // Add the subthread tags
				}
			}
			comment.setAssociatedIpPeople(personMap);
		} catch (ActionErrorsException e) {
			logger.error("Error: " + e.getErrorText(), e);
			throw e;
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
			throw new ActionErrorsException(errors);
		} finally {
			try {
				if (isNewDBAction == false && action != null) { // If we originated this request we need to disconnect
					action.disconnect();
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
		logger.debug("loadCommentThread() completed successfully");
		return replies;
	}

	/**
	 * Builds one comment model from the entity's text data, decision responses, task and stream
	 * parameters, the participant ids used for name tagging, and either its replies or, for a
	 * root, the people allowed to read it. Returns null when the root is RESTRICTED and the user
	 * is neither a DISCUSSIONADMIN, an administrator of the comment's discussion group, a listed
	 * person, nor a member of a listed group. commentBean is the thread root and, when null, is
	 * found by walking up at most two parents. masterReplies may be null; it only feeds
	 * participant ids for roots.
	 */
	public static ActivityCommentModel loadComment(DBAction action, TextEntityBean textEntityBean, SessionBean sessionBean, Integer sourceId, TextEntityBean commentBean,
			Map<Integer, List<TextEntityBean>> masterReplies, ActivityStreamPage activityPage)
			throws ActionErrorsException {
		logger.debug("Entering loadComment()");
		ActivityCommentModel comment = null;
		boolean isNewDBAction = true;
		try {
			if (action == null) {
				action = new DBAction();
				isNewDBAction = false;
			}
			TextEntityManager textEntityManager = new TextEntityManager();
			TextEntityParameterManager textEntityParameterManager = new TextEntityParameterManager();

			// An unknown related content code is cleared on the bean in memory, so the model is
			// built without an attachment instead of failing on the enum lookup.
			if (textEntityBean.getRelatedContentTypeCode() != null) {
				try {
					ActivityCommentModel.RelatedContentType.valueOf(textEntityBean.getRelatedContentTypeCode()); // Throws on an unknown type
				} catch (Exception e) {
					logger.error("Unable to load comment due related content: " + textEntityBean.getTextId());
					textEntityBean.setRelatedContentTypeCode(null);
				}
			}

			Map<Integer, PersonSearchBean> associatedIpPeople = null;
			if (commentBean == null) {
				// If this is a reply, walk up to the root so it can be loaded
				// for private posts
				commentBean = textEntityBean;
				// At most two loads: the reply's parent, then that parent's parent when it has
				// one; the bean reached is treated as the root.
				if (textEntityBean.getParentTextId() != null && textEntityBean.getParentTextId() != 0) {
					commentBean = TextProcess.loadText(action, textEntityBean.getParentTextId());
					if (commentBean.getParentTextId() != null && commentBean.getParentTextId() != 0) {
						commentBean = TextProcess.loadText(action, commentBean.getParentTextId());
					}
				}
			}

			DiscussionGroup discussionGroup = null;
			// Only a root in a discussion group loads the group, whose user access level grants
			// the administrator exemption below; the group id is taken from the entity being
			// loaded.
			if ("DISCUSSIONGROUP".equals(commentBean.getSourceTypeCode()))
				discussionGroup = DiscussionGroupProcess.loadDiscussionGroup(action, textEntityBean.getSourceId(), sessionBean);

			TextProcess.loadTextData(action, textEntityBean);

			// Gather list of potential full names for tagging
			Set<Integer> ipPersonList = new HashSet<Integer>();
			ipPersonList.add(textEntityBean.getIpPerson());

			List<ActivityCommentModel> discussionReplies = new ArrayList<ActivityCommentModel>();
			// The text type decides how replies are handled: non-root types, and tasks that have a
			// parent, fetch their direct replies from the database here; ROOT_COMMENT and
			// parentless tasks take the else branch. Example: a TASK with parent 42 fetches its
			// replies, a TASK with parent 0 does not.
			ActivityCommentModel.TextType textType = ActivityCommentModel.TextType.valueOf(textEntityBean.getTextTypeCode());
			if (ActivityCommentModel.TextType.ROOT_COMMENT != textType
					&& (ActivityCommentModel.TextType.TASK != textType || (textEntityBean.getParentTextId() != null && !Const.ZERO.equals(textEntityBean.getParentTextId())))) {
				// Get the direct replies that have this as a parent
				List<TextEntityBean> textEntityBeanReplies = (List<TextEntityBean>) (List) textEntityManager.selectTextEntities(action, null, null, textEntityBean.getIpOrg(), null, textEntityBean.getTextId(), null, null);
				for (TextEntityBean replyBean : textEntityBeanReplies) {
					if (ActivityCommentModel.TextType.STREAMPOINTER == ActivityCommentModel.TextType.valueOf(replyBean.getTextTypeCode()))
						continue; // Skip the pointer

					if (replyBean.getRelatedContentTypeCode() != null) {
						try {
							ActivityCommentModel.RelatedContentType.valueOf(replyBean.getRelatedContentTypeCode()); // Throws on an unknown type
						} catch (Exception e) {
							logger.error("Unable to load reply comment related content: " + replyBean.getTextId());
							replyBean.setRelatedContentTypeCode(null);
						}
					}
					// Each reply's text data is loaded before its model is built, and its author
					// joins both the reply's own participant set and the parent's.
					TextProcess.loadTextData(action, replyBean);
					Set<Integer> replyIPList = new HashSet<Integer>();
					replyIPList.add(replyBean.getIpPerson());
					ipPersonList.add(replyBean.getIpPerson());

					// Get the decision responses for this comment
					ArrayList decisionResponses = DecisionResponseManager.selectDecisionResponses(action, replyBean.getTextId(), "TEXTENTITY",
							null, null, null, null);

					// Replies are built without sub-replies or an access level list
					ActivityCommentModel replyComment = new ActivityCommentModelImpl(action, replyBean, sessionBean, replyIPList, null, sourceId, decisionResponses, null, commentBean, null, activityPage, null);
					discussionReplies.add(replyComment);
				}
			} else {
				// Root comments and top-level tasks: replies are not loaded here
				if (masterReplies != null && masterReplies.get(textEntityBean.getTextId()) != null) {
					// Participant ids come from the grouped reply map two levels deep, so roots
					// cost no extra reply queries.
					for (TextEntityBean reply : masterReplies.get(textEntityBean.getTextId())) {
						ipPersonList.add(reply.getIpPerson());
						if (masterReplies.get(reply.getTextId()) != null) {
							for (TextEntityBean reply1 : masterReplies.get(reply.getTextId())) {
								ipPersonList.add(reply1.getIpPerson());
							}
						}
					}
				}

				// The restriction is read from commentBean's access code and access list.
				if ("RESTRICTED".equals(commentBean.getAccessCode())) {
					// Generate the list of people associated with this private post
					associatedIpPeople = generatePrivateCommentPeople(action, commentBean.getTextId());

					boolean inPeopleList = false;
					if (sessionBean.hasFunction("DISCUSSIONADMIN")) { // First check if site discussion admin
						inPeopleList = true;
					} else if (discussionGroup != null && discussionGroup.getUserAccessLevel() == DiscussionGroup.DiscussionAccess.ADMINISTRATOR) { // OR check if group administrator
						inPeopleList = true;
					} else {
						// Person entries must match the session person's id; group entries ask
						// MIAdminProcess whether the person belongs to that group; the first match
						// grants access.
						for (PersonSearchBean person : associatedIpPeople.values()) {
							if ("PERSON".equals(person.getSubjectType())) {
								if (sessionBean.getPrsnBean().getIpPerson().equals(person.getIpPerson())) {
									inPeopleList = true;
									break;
								}
							} else {
								if (MIAdminProcess.isUserMemberOfGroup(action, sessionBean.getPrsnBean().getIpPerson(), person.getIpPerson())) {
									inPeopleList = true;
									break;
								}
							}
						}
					}

					if (!inPeopleList)
						return null; // If they aren't on the list, we aren't showing them the post
				}
			}

			// Get the decision responses for this comment
			ArrayList decisionResponses = DecisionResponseManager.selectDecisionResponses(action, textEntityBean.getTextId(),
					"TEXTENTITY", null, null, null, null);

			Map<TextEntityParameterBean.Property, TextEntityParameterBean> taskParams = null;
			// Get the parameters if this is a task
			if (ActivityCommentModel.TextType.TASK.equals(ActivityCommentModel.TextType.valueOf(textEntityBean.getTextTypeCode()))) {
				taskParams = textEntityParameterManager.selectTextEntityProperties(action, textEntityBean.getTextId(), TextEntityParameterBean.Type.TASK);
			}

			Integer textId = textEntityBean.getTextId();
			// For roots on reports, dashboards, slides and timelines, the STREAM parameters are
			// read from the stream pointer that shares the root into a discussion group, so its
			// text id replaces the comment's; without a pointer the comment's own id is used.
			if (ActivityCommentModel.SourceTypeCode.DISCUSSION_REPORT == ActivityCommentModel.SourceTypeCode.valueOf(commentBean.getSourceTypeCode()) ||
					ActivityCommentModel.SourceTypeCode.DISCUSSION_DASHBOARD == ActivityCommentModel.SourceTypeCode.valueOf(commentBean.getSourceTypeCode()) ||
					ActivityCommentModel.SourceTypeCode.DISCUSSION_SLIDE == ActivityCommentModel.SourceTypeCode.valueOf(commentBean.getSourceTypeCode()) ||
					ActivityCommentModel.SourceTypeCode.PERSON == ActivityCommentModel.SourceTypeCode.valueOf(commentBean.getSourceTypeCode())
			) {
				TextEntityBean streamPointer = textEntityManager.selectTextEntity(action, commentBean.getIpOrg(), null, null, ActivityCommentModel.TextType.STREAMPOINTER.toString(), null, commentBean.getTextId());
				if (streamPointer != null) {
					textId = streamPointer.getTextId();
				}
			}
			Map<TextEntityParameterBean.Property, TextEntityParameterBean> streamParams = textEntityParameterManager.selectTextEntityProperties(action, textId, TextEntityParameterBean.Type.STREAM);
			comment = new ActivityCommentModelImpl(action, textEntityBean, sessionBean, ipPersonList, associatedIpPeople, sourceId, decisionResponses, discussionReplies, commentBean, taskParams, activityPage, streamParams);
		} catch (ActionErrorsException e) {
			logger.error("Error: " + e.getErrorText(), e);
			throw e;
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
			throw new ActionErrorsException(errors);
		} finally {
			try {
				if (action != null && isNewDBAction == false) {
					action.disconnect();
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
		logger.debug("loadComment() completed successfully");
		return comment;
	}

	/**
	 * Saves a timeline comment or reply: the model's source becomes the current person, and the
	 * save goes through saveComment with the form's pending document, revision, upload and image
	 * but no report, storyboard or dashboard context, so the notification link comes from the
	 * source-type cases of buildExternalUrl.
	 */
	public static TextEntityBean saveCommentResponseUserMessage(ActivityCommentModel activityCommentModel, SessionBean sessionBean, MIForm mif) throws ActionErrorsException {
		activityCommentModel.setSourceId(sessionBean.getPrsnBean().getIpPerson());
		return saveComment(activityCommentModel, null, null, sessionBean, null, null, mif.getTempDocumentItem(), mif.getTempDocumentRevision(), mif.getUpload(), mif.getTempImageItem());
	}

	/**
	 * Saves a discussion group reply; with no context object, buildExternalUrl links to the group
	 * page using the model's source id.
	 */
	public static TextEntityBean saveCommentResponseDiscussionGroup(ActivityCommentModel activityCommentModel, SessionBean sessionBean, MIForm mif) throws ActionErrorsException {
		return saveComment(activityCommentModel, null, null, sessionBean, null, null, mif.getTempDocumentItem(), mif.getTempDocumentRevision(), mif.getUpload(), mif.getTempImageItem());
	}

	/**
	 * The form's report wrapper is reused only when it wraps the report the comment is on;
	 * otherwise a wrapper is built from the cached definition, so links, snapshots and bookmarks
	 * refer to the right report.
	 */
	public static TextEntityBean saveCommentResponseReport(ActivityCommentModel activityCommentModel, SessionBean sessionBean, MIForm mif) throws ActionErrorsException {
		ReportWrapperBean rwb = mif.getRwb();
		if (rwb == null || !activityCommentModel.getSourceId().equals(rwb.getReportId())) {
			rwb = new ReportWrapperBean(ReportDefinitionCache.getInstance().getReportDefinition(activityCommentModel.getSourceId())); // Instantiate the page definition for the report from the cache
		}
		return saveComment(activityCommentModel, rwb, null, sessionBean, null, null, mif.getTempDocumentItem(), mif.getTempDocumentRevision(), mif.getUpload(), mif.getTempImageItem());
	}

	/**
	 * The dashboard is found by the model's parent content id; when the cache has no definition no
	 * tab form is passed, and buildExternalUrl falls back to the source-type cases.
	 */
	public static TextEntityBean saveCommentResponseDashboard(ActivityCommentModel activityCommentModel, SessionBean sessionBean, MIForm mif) throws ActionErrorsException {
		DashboardDefinitionBean dashboardDefinition = DashboardDefinitionCache.getInstance().getDashboardDefinition(activityCommentModel.getParentContentId(), null);
		DashboardTabForm dtb = null;
		if (dashboardDefinition != null) {
			dtb = new DashboardTabForm(dashboardDefinition.getDashboardTab());
		}

		return saveComment(activityCommentModel, null, null, sessionBean, null, dtb, mif.getTempDocumentItem(), mif.getTempDocumentRevision(), mif.getUpload(), mif.getTempImageItem());
	}

	/**
	 * Loads the storyboard by parent content id and the slide by source id on a short-lived
	 * connection that is closed before saving; saveComment then opens its own. Lookup failures
	 * surface as the generic save error.
	 */
	public static TextEntityBean saveCommentResponseStoryboard(ActivityCommentModel activityCommentModel, SessionBean sessionBean, MIForm mif) throws ActionErrorsException {
		DBAction action = null;
		SlideBean slideBean = null;
		StoryboardBean storyboardBean = null;
		SlideObject so = null;
		StoryboardObject sbo = null;
		try {
			action = new DBAction();
			StoryboardManager sbManager = new StoryboardManager();
			SlideManager slideManager = new SlideManager();
			storyboardBean = sbManager.selectStoryboardVersionInternal(action, null, activityCommentModel.getParentContentId(), null);
			slideBean = slideManager.selectSlide(action, activityCommentModel.getSourceId(), null, activityCommentModel.getParentContentId());
			so = new SlideObject();
			so.setSlideBean(slideBean);
			sbo = new StoryboardObject();
			sbo.setStoryboardBean(storyboardBean);
		} catch (ActionErrorsException e) {
			logger.error("Error: " + e.getErrorText(), e);
			throw e;
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			ActionErrors errors = new ActionErrors();
			errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
			throw new ActionErrorsException(errors);
		} finally {
			try {
				if (action != null) {
					action.disconnect();
				}
			} catch (Exception e) {
				logger.error(e, e);
			}
		}
		return saveComment(activityCommentModel, null, so, sessionBean, sbo, null, mif.getTempDocumentItem(), mif.getTempDocumentRevision(), mif.getUpload(), mif.getTempImageItem());
	}

    /**
     * Saves a new comment or an edit of an existing comment and notifies the participants
     *
     * @param commentData A ActivityCommentModel object containing the data describing the comment
     * @param sessionBean SessionBean
     * @return The persisted comment, or null when there is no session
     * @throws ActionErrorsException
     */
    private static TextEntityBean saveComment(ActivityCommentModel commentData, ReportWrapperBean rwb, SlideObject sb, SessionBean sessionBean,  StoryboardObject sbo, DashboardTabForm form, DocumentItemBean tempDocument, DocumentRevisionBean tempRevision, FormFile uploadFile, ReportImageItemBean imageItem) throws ActionErrorsException {
    	// Order matters here: the reassignment check reads the stored assignee before the save
    	// overwrites the task parameters, and the root is touched before notifying because
    	// notifyParticipants uses that returned root as the parent comment. All writes share one
    	// connection, committed once after the notifications have been queued.
    	DBAction action = null;
    	logger.debug("Entering saveCommentResponse()");

    	// Without a session nothing is saved and null is returned, before any connection is
    	// opened.
    	if(sessionBean == null) return null;
    	TextEntityBean te;
    	try {
    		action = new DBAction();
    		OrgCache orgCache = OrgCache.getInstance();

        	// editing an existing comment requires access to its source
        	if (commentData.getCommentId() != null && commentData.getCommentId() != Const.ZERO) {
        		checkSourceAccess(action, sessionBean, commentData.getSourceTypeCode(), commentData.getSourceId(), commentData.getIpPerson());
        	}

        	boolean isTaskReassigned = isTaskReassigned(commentData, action);

        	List<PersonSearchBean> mentionedPeople = new ArrayList<PersonSearchBean>();
    		// Fills mentionedPeople from the mention inputs in the submitted HTML and returns the
    		// cleaned markup that is stored.
    		String sanitizedHTML = sanitizeCommentHtml(mentionedPeople, commentData);

    		te = saveComment(commentData, sessionBean, rwb, action, tempDocument, tempRevision,
    				uploadFile, imageItem, sanitizedHTML, sessionBean.getPersonSearchIpOrg());

    		// Returns the topmost ancestor, at most two levels up, after stamping its last
    		// activity time; notifyParticipants reads its author and access list.
    		TextEntityBean parentComment = touchTextEntity(action, te.getTextId());

    		notifyParticipants(action, rwb, sbo, sb, form, te, sessionBean, commentData, parentComment, mentionedPeople, isTaskReassigned, summarizeHtml(sanitizedHTML));

    		// One MENTIONED event per mention links the comment author, the mentioned person and
    		// the new text id; a person mentioned twice gets two events.
    		for(PersonSearchBean p : mentionedPeople){
    			// add a mention event for mentioned persons
    			EventManager.createEvent(action, "COMMENT", "MENTIONED", null, te.getIpPerson(), p.getIpPerson(), null, null, te.getTextId() );
    		}

            action.commit();

            // check if orgParm SMTP configuration data has been provided. If not, emails cannot be sent.
            String orgParm = orgCache.getOrgParm(sessionBean.getOrgBean().getIpOrg(), "SMTP");
            // A missing SMTP setting does not fail the save; it is only logged, after the commit.
            if (orgParm == null || orgParm.trim().length() == 0) {
                logger.error("Error: No SMTP configuration data provided. Email notifications for comment have not been sent");
            }

		} catch (ActionErrorsException e) {
			logger.error("Error: " + e.getErrorText(), e);
			throw e;
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
            ActionErrors errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
            throw new ActionErrorsException(errors);
		} finally {
			try {
				if (action != null) action.disconnect();
				action = null;
			} catch (Exception e) {
			    logger.error(e);
			}
		}
		logger.debug("saveCommentResponse() completed successfully");
		return te;

    }

    private static TextEntityBean touchTextEntity(DBAction action, Integer textId) throws Exception{
    	// walk up at most two parent levels and set last activity date time to now on the topmost comment reached

		TextEntityBean thisTE = TextProcess.loadText(action, textId);

		// The counter allows two parent loads: for reply, reply, root the loop loads the parent
		// and then the root and stops; a deeper chain stops at the second ancestor even though it
		// still has a parent.
		int i = 0;
		while(thisTE.getParentTextId() != null && !Const.ZERO.equals(thisTE.getParentTextId())) {
			if(i++ >= 2) break;
			thisTE = TextProcess.loadText(action, thisTE.getParentTextId());
		}

		// Stamped with the current GMT time and written back through TextProcess.updateTextEntity.
		thisTE.setLastActivityGMTDateTime(new i4DateTime("GMT").getCalDateTime());
		TextProcess.updateTextEntity(action, thisTE);
		return thisTE;
    }

    /**
     * Produces the plain-text excerpt used in notification e-mails: mention inputs become spans of
     * their displayed value so names survive text extraction, then the body text is taken and cut
     * to 100 characters plus an ellipsis. Example: a 150-character text yields its first 100
     * characters followed by three dots; 100 characters or fewer are returned whole.
     */
    private static String summarizeHtml (String html) {
		Document doc = Jsoup.parse(html);
		Element description = doc.body();

    	// replace mention inputs with their displayed value
    	Elements mentions = description.select("input");
    	for (Element e : mentions) {
    		String title = e.attr("value");
    		Element o = new Element(Tag.valueOf("span"), "");
    		o.appendText(title);
    		e.replaceWith(o);
    	}

    	html = description.text();
	    	if(!UtilString.isNullOrEmpty(html) && html.length() > 100) {
	    	html = html.substring(0, 100) + "...";
	    }
    	return html;
    }

    /**
     * Queues the e-mails for a saved response: task assignment for new or reassigned tasks, a
     * reply notice to the root's author for new replies, and mention notices. notifiedPeople
     * starts with the commenter and grows with every recipient, so each person gets at most one of
     * these messages and never one for their own comment. For a restricted root, task and mention
     * mails go only to people on its access list, groups expanded.
     */
    private static void notifyParticipants(DBAction action, ReportWrapperBean rwb, StoryboardObject sbo, SlideObject sb, DashboardTabForm form, TextEntityBean te, SessionBean sessionBean, ActivityCommentModel commentData, TextEntityBean parentComment,  List<PersonSearchBean> mentionedPeople, boolean isTaskReassigned, String commentText) throws Exception{

    	AccessLevelManager alm = new AccessLevelManager();
    	boolean isEdited = commentData.getEdited() != null && commentData.getEdited() ? true : false;

    	String fullName = PersonCache.getFullName(action, sessionBean.getPrsnBean().getIpPerson());
    	if(fullName == null) fullName = UtilString.getResourceString("mi.text.system");

    	// PRE-LOAD ACCESS GROUP PEOPLE
    	Set<Integer> commentAccessGroupPersons = new HashSet<Integer>();
    	// The access list is read from the root (parentComment), and group rows are expanded to
    	// their members.
    	if("RESTRICTED".equals(parentComment.getAccessCode())){
	    	List<AccessLevelBean> commentAccessList = alm.selectAccessLevels(action, parentComment.getTextId(), "COMMENT");

	    	for(AccessLevelBean al : commentAccessList ){
	    		if("PERSON".equals(al.getAccessSubjectCode())){
	    			commentAccessGroupPersons.add(al.getAccessGroupId());
	    		}
	    		else if("GROUP".equals(al.getAccessSubjectCode())){

	    			List<Integer> groupPeople = MIGroupProcess.getAccessGroupPeople(action, al.getAccessGroupId());
	    			if(groupPeople != null) commentAccessGroupPersons.addAll(groupPeople);
	    		}
	    	}
    	}

    	Set<Integer> recipients = new HashSet<Integer>();
    	Set<Integer> notifiedPeople = new HashSet<Integer>();

    	// the commenter is never notified of their own comment
    	recipients.add(sessionBean.getPrsnBean().getIpPerson());
    	notifiedPeople.add(sessionBean.getPrsnBean().getIpPerson());

    	// NOTIFY TASK ASSIGNED
    	ActivityCommentModel.SourceTypeCode sourceTypeCode = ActivityCommentModel.SourceTypeCode.valueOf(commentData.getSourceTypeCode());
    	// The link is built once from the session's organisation and person-search organisation
    	// and reused by each notification kind.
    	String url = buildExternalUrl(form, sbo, rwb, commentData, sourceTypeCode, sessionBean.getOrgBean().getIpOrg(), sessionBean.getPersonSearchIpOrg());

    	// Notify assigned people on a new comment, or on an edit that reassigns the task
    	if(!isEdited || isTaskReassigned){
    		if(commentData.getTask() != null ){
    			notifyTaskAssigned(url, te, commentData, notifiedPeople, action, commentAccessGroupPersons, fullName, sessionBean.getOrgBean().getIpOrg(), sessionBean.getPersonSearchIpOrg(), commentText);
    		}
    	}

    	// NOTIFY COMMENT REPLY
    	if((!notifiedPeople.contains(parentComment.getIpPerson()) && !isEdited) ){
        	String type = "COMMENTREPLY";
        	if(ActivityCommentModel.SourceTypeCode.PERSON == sourceTypeCode){
        		type = "TIMELINEREPLY"; // timeline item
        	}
        	else if(ActivityCommentModel.SourceTypeCode.DISCUSSIONGROUP == sourceTypeCode){
        		type = "DISCUSSIONREPLY"; // discussion group item
        	}

    		Map<String, String> listData = new HashMap<String, String>();
    		listData.put("FROMNAME",fullName);
    		listData.put("TYPE", type);
    		listData.put("EXTERNALURL", url);

		   	Set<Integer> commentReplyRecipients = new HashSet<Integer>();
		   	commentReplyRecipients.add(parentComment.getIpPerson());
		   	notifiedPeople.add(parentComment.getIpPerson());

			NotificationQueueItem q = new NotificationQueueItem(commentReplyRecipients, UtilString.getResourceString("mi.text.comment.notification.email"), listData, sessionBean.getOrgBean().getIpOrg(), sessionBean.getPersonSearchIpOrg(), fullName, commentText );
			ExecutionQueue eq = ExecutionQueue.getInstance();
			eq.enqueueItem(q);
    	}

    	// NOTIFY MENTIONED PERSONS
    	sendMentionNotifications(action, mentionedPeople,notifiedPeople, te, commentData, commentAccessGroupPersons, parentComment, commentText, sessionBean.getPrsnBean().getIpPerson(), sessionBean.getPersonSearchIpOrg());
	}

    /**
     * Generates and returns the external URL from the provided parameters
     *
     * @param form Form bean if available
     * @param sbo Storyboard if available
     * @param rwb Report if available
     * @param commentData The comment
     * @param sourceTypeCode The comment's source type
     * @param ipOrg Organisation id
     * @param ipOrgSearch Person search organisation id
     * @return External URL String
     * @throws Exception
     */
	private static String buildExternalUrl(DashboardTabForm form, StoryboardObject sbo, ReportWrapperBean rwb, ActivityCommentModel commentData, ActivityCommentModel.SourceTypeCode sourceTypeCode, Integer ipOrg, Integer ipOrgSearch) throws Exception {
		String url = null;
    	// Context objects win over the source type, in the order dashboard tab form, storyboard,
    	// report; only without any of them do PERSON and SYSTEM sources link to the organisation's
    	// external URL and discussion groups to the group page. Example: a discussion-group
    	// comment with source id 27 and no context gets the external URL followed by
    	// /MIPreDiscussionGroup.i4?id=27. Other combinations return null.
    	if(form != null){
    		url = form.getExternalRunURL(ipOrg, ipOrgSearch, true, false);
    	}
    	else if(sbo != null){
    		url = (new StoryboardProcess()).getExternalRunURL(sbo.getStoryboardUUID(), ipOrg, ipOrgSearch);
    	}
    	else if(rwb != null){
    		url = rwb.getExternalRunURL(ipOrg, ipOrgSearch, true, true, null);
    	}
    	else if(ActivityCommentModel.SourceTypeCode.PERSON == sourceTypeCode || ActivityCommentModel.SourceTypeCode.SYSTEM == sourceTypeCode){
    		url = OrgCache.getInstance().getExternalURL(ipOrg);
    	}
    	else if(ActivityCommentModel.SourceTypeCode.DISCUSSIONGROUP == ActivityCommentModel.SourceTypeCode.valueOf(commentData.getSourceTypeCode())){
    		url = OrgCache.getInstance().getExternalURL(ipOrg) + "/MIPreDiscussionGroup.i4?id=" + commentData.getSourceId();
    	}
		return url;
	}

	/**
	 * Picks the content name placed in notification e-mails, with the same precedence as
	 * buildExternalUrl: tab description, storyboard title, report name, then a localized label for
	 * timelines and system items or the group name for discussion groups; null when nothing
	 * matches.
	 */
	private static String getSourceName(DashboardTabForm form, StoryboardObject sbo, ReportWrapperBean rwb, ActivityCommentModel commentData, ActivityCommentModel.SourceTypeCode sourceTypeCode, DBAction action) throws Exception {
		String sourceName = null;
    	if(form != null){
    		sourceName = form.getRgb().getShortDescription();
    	}
    	else if(sbo != null){
    		sourceName = sbo.getStoryboardBean().getTitle();
    	}
    	else if(rwb != null){
    		sourceName = rwb.getReportHeader().getReportName();
    	}
    	else if(ActivityCommentModel.SourceTypeCode.PERSON == sourceTypeCode){
    		sourceName = UtilString.getResourceString("mi.text.timeline");
    	}
    	else if(ActivityCommentModel.SourceTypeCode.DISCUSSIONGROUP == sourceTypeCode){
    		DiscussionGroupManager dgm = new DiscussionGroupManager();
    		sourceName = dgm.selectDiscussionGroup(action, commentData.getSourceId()).getGroupName();
    	}
    	else if(ActivityCommentModel.SourceTypeCode.SYSTEM == sourceTypeCode){
    		sourceName = UtilString.getResourceString("mi.text.system");
    	}
		return sourceName ;
	}

	/**
	 * Sends the task-assigned mail after a task changes assignee outside the save path. It
	 * rebuilds the context the save path would have had from the entity's source type: the
	 * storyboard for a slide, the tab form of the dashboard holding a subtab, or a report wrapper
	 * for a report. The comment model is reloaded, delivery is limited to its private people with
	 * groups expanded, and the current user is seeded as already notified. The parent is loaded
	 * one level up only.
	 */
	private static void notifyCommentReply(DBAction action, SessionBean sessionBean, Integer ipText, Integer sourceId, Map<TextEntityParameterBean.Property, TextEntityParameterBean> textParams, String commentText) throws Exception{

		TextEntityBean te =  TextProcess.loadText(action, ipText);
		TextEntityBean parentComment = te;

		if(te.getParentTextId() != null && !Const.ZERO.equals(te.getParentTextId()) ){
			parentComment = TextProcess.loadText(action, te.getParentTextId());
		}

		DashboardTabForm form = null;
		ReportWrapperBean rwb = null;
		StoryboardObject sbo = null;

		ActivityCommentModel.SourceTypeCode sourceTypeCode  = ActivityCommentModel.SourceTypeCode.valueOf(te.getSourceTypeCode());
		Integer subTabId = null;

		if(ActivityCommentModel.SourceTypeCode.DISCUSSION_SLIDE == sourceTypeCode){
			SlideManager sm = new SlideManager();
			StoryboardManager sbm = new StoryboardManager();
			SlideBean slide = sm.selectSlide(action, te.getSourceId(), false);
			if(slide != null){
				subTabId = slide.getStoryboardId();
				StoryboardBean sb = sbm.selectStoryboardVersionInternal(action, null, subTabId, null);
				sbo = new StoryboardObject();
				sbo.setStoryboardBean(sb);
			}
		}
		else if(ActivityCommentModel.SourceTypeCode.DISCUSSION_DASHBOARD == sourceTypeCode){
			ReportGroupEntityManager rgem = new ReportGroupEntityManager();
			subTabId = rgem.selectReportGroupIdByEntityId(action, "SUBTAB", te.getSourceId());
			DashboardDefinitionBean ddb = DashboardDefinitionCache.getInstance().getDashboardDefinition(action, subTabId, null);
			form = new DashboardTabForm(ddb.getDashboardTab());
		}
		else if(ActivityCommentModel.SourceTypeCode.DISCUSSION_REPORT == sourceTypeCode){
			ReportDefinitionCache rdc = ReportDefinitionCache.getInstance();
			rwb = new ReportWrapperBean (rdc.getReportDefinition(te.getSourceId()));
		}

		ActivityCommentModel model  = loadComment ( action, te, sessionBean , subTabId, parentComment, null, ActivityStreamPage.BROWSE );
    	// The link is built for organisation Const.UNO with the session's person-search
    	// organisation.
    	String url = buildExternalUrl(form, sbo, rwb, model, ActivityCommentModel.SourceTypeCode.valueOf(model.getSourceTypeCode()), Const.UNO, sessionBean.getPersonSearchIpOrg());

    	Set<Integer> commenters = new HashSet<Integer>();
    	commenters.add(sessionBean.getPrsnBean().getIpPerson());

    	Set<Integer> recipients = new HashSet<Integer>();
    	// These recipients feed the restricted filter in notifyTaskAssigned; for a GLOBAL comment
    	// that filter does not consult them.
    	for(RecipientModel privateRecipient : model.getPrivateCommentPeople() ) {
    		if(privateRecipient.getSubjectType().equals("GROUP")) {
    			recipients.addAll(MIGroupProcess.getAccessGroupPeople(action, privateRecipient.getRecipientId()));
    		}else {
    			recipients.add(privateRecipient.getRecipientId());
    		}
    	}

    	notifyTaskAssigned(url, te, model, commenters, action, recipients, sessionBean.getPrsnBean().getFormattedFullName(), Const.UNO, sessionBean.getPersonSearchIpOrg(), commentText);
	}

	/**
	 * This method sends task assigned notifications to appropriate recipients
	 *
	 * @param url The hyperlink that is included in the notification email with parameters for viewing the content that the comment is attached to
	 * @param te The comment
	 * @param commentData The comment data holding the task
	 * @param notifiedPeople People who have already been notified; notified assignees are added to it
	 * @param recipients People who have access to a restricted comment
	 * @param fullName The person authoring the comment
	 * @throws ActionErrorsException
	 */
	private static void notifyTaskAssigned(String url, TextEntityBean te, ActivityCommentModel commentData,
		Set<Integer> notifiedPeople, DBAction action, Set<Integer> recipients, String fullName, Integer ipOrg, Integer ipOrgSearch, String commentText) throws ActionErrorsException {
		if(commentData.getTask() != null
		    	&& commentData.getTask().getTaskAssignedRecipient() != null ){

			// Report approval tasks get no task-assigned mail from here.
			if(TaskModel.TaskType.REPORTAPPROVAL.toString().equals(commentData.getTask().getTaskType())) return;

        	Map<String, String> listData = new HashMap<String, String>();
        	listData.put("FROMNAME",fullName);
        	listData.put("TYPE", "TASKASSIGNED");
        	listData.put("EXTERNALURL", url);

		   	Set<Integer> taskRecipients = new HashSet<Integer>();

	    	// notify assigned person only if it wasn't notified earlier, and the assigned person has access to content
		   	Integer taskAssignedRecipient = commentData.getTask().getTaskAssignedRecipient().getRecipientId();

		   	// A person assignee is mailed unless already notified or, on a RESTRICTED comment,
		   	// absent from recipients. A group assignee is expanded to members with the same two
		   	// filters on each. Example: a restricted task assigned to a group of four, where one
		   	// member was already notified and one lacks access, mails the other two.
		   	if("PERSON".equals(commentData.getTask().getTaskAssignedRecipient().getSubjectType())){
		   		if(!notifiedPeople.contains(taskAssignedRecipient)
			    	&& (!"RESTRICTED".equals(te.getAccessCode()) || recipients.contains(taskAssignedRecipient)) ){
		   			taskRecipients.add(taskAssignedRecipient);
		   			notifiedPeople.add(taskAssignedRecipient);
		   		}
		   	}
		   	else{
		   		// assigned person is a group, notify all people in the group that are not notified yet
		   		List<Integer> accessGroupPeople = MIGroupProcess.getAccessGroupPeople(null, taskAssignedRecipient);

		   		for(Integer ip: accessGroupPeople){
	    			if(!notifiedPeople.contains(ip) && ( !"RESTRICTED".equals(te.getAccessCode()) || recipients.contains(ip)) ){
	    				taskRecipients.add(ip);
	    				notifiedPeople.add(ip);
	    			}
	    		}
		   	}

		   	NotificationQueueItem q = new NotificationQueueItem(taskRecipients, UtilString.getResourceString("mi.text.task.notification.email"), listData, ipOrg, ipOrgSearch, fullName, commentText );
			ExecutionQueue eq = ExecutionQueue.getInstance();
			eq.enqueueItem(q);
		}
	}

    /**
     * Saves a comment on a report
     *
     * @param action A DBAction instance, may be null
     * @param commentData The comment data
     * @param sessionBean SessionBean
     * @throws ActionErrorsException
     */
    public static TextEntityBean saveCommentReport(DBAction action, ActivityCommentModel commentData, SessionBean sessionBean, MIForm form, ReportWrapperBean rwb, Integer personSearchOrgId) throws ActionErrorsException {
    	// When no wrapper is passed, the form's wrapper is reused if it is for the same report,
    	// else one is built from the cached definition; form must then be non-null.
    	if(rwb == null) {
    		rwb = form.getRwb();
        	if(rwb == null || !commentData.getSourceId().equals(rwb.getReportId()) ){
        		rwb = new ReportWrapperBean(ReportDefinitionCache.getInstance().getReportDefinition(commentData.getSourceId()));
        	}
    	}

    	// Attachments, upload and image come from the form when there is one; callers without a
    	// form, such as createNewTaskForReport, save text only.
    	if(form != null)
    		return saveRootComment2(commentData, rwb, null, null, null, sessionBean, form.getTempDocumentItem(), form.getTempDocumentRevision(), form.getUpload(), form.getTempImageItem(), action, personSearchOrgId);
    	return saveRootComment2(commentData, rwb, null, null, null, sessionBean, null, null, null, null, action,personSearchOrgId);
    }

    /*
     * Saves a comment on a dashboard
     */
    public static TextEntityBean saveCommentDashboard(DBAction action, ActivityCommentModel commentData, SessionBean sessionBean, MIForm form, Integer personSearchOrgId) throws ActionErrorsException {

    	// The dashboard is looked up by parent content id; the tab form built from it supplies the
    	// link and name for notifications and the dashboard group id for the COMMENT event.
    	DashboardDefinitionBean db = DashboardDefinitionCache.getInstance().getDashboardDefinition(commentData.getParentContentId(), null);
    	DashboardTabForm dtf = new DashboardTabForm(db.getDashboardTab());

		// Without a subtab, the comment is attached to the subtab entity whose sequence number is
		// 1; if none has it, the source id stays null.
		if(commentData.getSourceId() == null){

			// set default to first subtab
			for(ReportGroupEntityBean rgeb : db.getSubtabEntityBeans().values() ){
				if(Const.UNO.equals(rgeb.getSequenceNumber()) ){
					commentData.setSourceId(rgeb.getEntityId());
					break;
				}
			}
		}

		if(form != null)
			return saveRootComment2(commentData,null, null, null, dtf, sessionBean, form.getTempDocumentItem(), form.getTempDocumentRevision(), form.getUpload(), form.getTempImageItem(), action, personSearchOrgId);
		return saveRootComment2(commentData,null, null, null, dtf, sessionBean, null, null, null, null, action, personSearchOrgId);
    }

    /*
     * Saves a comment on a storyboard slide
     */
    public static TextEntityBean saveCommentStoryboard(DBAction action, ActivityCommentModel commentData, SessionBean sessionBean, MIForm form, Integer personSearchOrgId) throws ActionErrorsException {

    	// Uses the caller's connection when one is given (sharedAction) and then neither commits
    	// nor disconnects; otherwise opens one, commits after the save, and disconnects in
    	// finally.
    	DBAction localAction = null;
    	StoryboardManager sm = null;
    	SlideManager slm = null;
		StoryboardBean sb  = null;
		SlideBean slide  = null;
		SlideObject sob  = null;
		StoryboardObject sbo  = null;
		TextEntityBean te = null;
    	boolean sharedAction  = false;

    	try{
			if(action == null ){
				localAction = new DBAction();
				sharedAction = false;
			}
			else{
				localAction = action;
				sharedAction = true;
			}

			sm = new StoryboardManager();
			slm = new SlideManager();
			sb = sm.selectStoryboardVersionInternal(localAction, null, commentData.getParentContentId(), null);

			// Without a slide id the comment goes on the slide whose order is 1, and that slide id
			// is written back into the model.
			if(commentData.getSourceId() == null){
				List<SlideBean> slideList = slm.selectSlides(localAction, commentData.getParentContentId());

				for(SlideBean s : slideList){
					if(Const.UNO.equals(s.getSlideOrder()) ){
						slide = s;
						break;
					}
				}
				commentData.setSourceId(slide.getSlideId());
			}
			else{
				slide = slm.selectSlide(localAction, commentData.getSourceId(), null, commentData.getParentContentId());
			}

			sob = new SlideObject();
			sob.setSlideBean(slide);
			sbo = new StoryboardObject();
			sbo.setStoryboardBean(sb);

			if(form != null)
				te = saveRootComment2(commentData,null, sbo, sob, null, sessionBean, form.getTempDocumentItem(), form.getTempDocumentRevision(), form.getUpload(), form.getTempImageItem(), localAction, personSearchOrgId);
			else
				te = saveRootComment2(commentData,null, sbo, sob, null, sessionBean, null, null, null, null, localAction, personSearchOrgId);

			if(!sharedAction) {
				localAction.commit();
			}
    	}catch(ActionErrorsException e){
    		logger.error("Error: " + e.getErrorText(), e);
    		throw e;
    	}catch(Exception e){
    		logger.error("Error: " + e, e);
    		ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			throw new ActionErrorsException(errors);
    	}
    	finally{
    		try{
    			if(localAction != null && !sharedAction){
    				localAction.disconnect();
    				localAction = null;
    			}
    		}catch(Exception e){

    		    logger.error(e, e);
    		}
    	}
    	return te;
    }

    /**
     * Saves a root comment with no report, storyboard or dashboard context; links and names then
     * come from the source type, as for timeline and system items.
     */
    public static TextEntityBean saveCommentMinimal(DBAction action, ActivityCommentModel commentData, SessionBean sessionBean, MIForm form, Integer personSearchOrgId) throws ActionErrorsException {
    	if(form != null)
    		return saveRootComment2(commentData,null, null, null, null, sessionBean, form.getTempDocumentItem(), form.getTempDocumentRevision(), form.getUpload(), form.getTempImageItem(), action, personSearchOrgId);
    	return saveRootComment2(commentData,null, null, null, null, sessionBean, null, null, null, null, action, personSearchOrgId);
    }

    /**
     * Same path as saveCommentMinimal; a discussion group needs no context object because
     * buildExternalUrl and getSourceName work from its source id.
     */
    public static TextEntityBean saveCommentDiscussionGroup(DBAction action, ActivityCommentModel commentData, SessionBean sessionBean, MIForm form, Integer personSearchOrgId) throws ActionErrorsException {
    	if(form != null)
    		return saveRootComment2(commentData,null, null, null, null, sessionBean, form.getTempDocumentItem(), form.getTempDocumentRevision(), form.getUpload(), form.getTempImageItem(), action, personSearchOrgId);
    	return saveRootComment2(commentData,null, null, null, null, sessionBean, null, null, null, null, action, personSearchOrgId);
    }
	/**
	 * CSS class that marks mention inputs in comment HTML; sanitizeCommentHtml extracts only
	 * inputs carrying it and puts it back on the rebuilt input, so the stored markup still renders
	 * as a mention.
	 */
	private static final String MENTIONCLASSTEXT = "commentNameHightlight";

	/**
	 * Saves a root comment, its access levels and events, and sends the
	 * related notifications
	 * 
	 * @throws ActionErrorsException
	 */
	private static TextEntityBean saveRootComment2(ActivityCommentModel model, ReportWrapperBean report,
			StoryboardObject storyboard, SlideObject slide, DashboardTabForm dashboardForm, SessionBean session,
			DocumentItemBean documentItem, DocumentRevisionBean documentRevision, FormFile file,
			ReportImageItemBean reportImage, DBAction action, Integer contextId) throws ActionErrorsException {

		TextEntityBean mainComment = null;
		// True when the caller supplied the connection; this method then neither commits nor
		// disconnects it.
		boolean isSave = true;
		logger.debug("Entering saveRootComment()");
		List<PersonSearchBean> mentions = null;

		// Only edits of an existing comment check ownership or admin rights, and only with a
		// session; sessionless saves such as system tasks pass. The check runs before a connection
		// is opened here, so a null action is handed to it as is.
		if (session != null && model.getCommentId() != null && model.getCommentId() != Const.ZERO) {
			checkSourceAccess(action, session, model.getSourceTypeCode(), model.getSourceId(), model.getIpPerson());
		}

		AccessLevelManager accLvlMgr = new AccessLevelManager();

		try {
			if (action == null) {
				action = new DBAction();
				isSave = false;
			}

			// Read before the save rewrites the task parameters, so the stored assignee is still
			// the old one.
			boolean reassigned = isTaskReassigned(model, action);
			mentions = new ArrayList<>();
			String bodyHtml = sanitizeCommentHtml(mentions, model);
			mainComment = saveComment(model, session, report, action, documentItem, documentRevision, file,
					reportImage, bodyHtml, contextId);
			String plainTxtBody = summarizeHtml(bodyHtml);
			HashSet<Integer> notifyPersons = new HashSet<>();
			// The acting person is the session user, or the model's person for sessionless saves;
			// a null id later stops all notifications.
			Integer personId = null;
			if (session != null) {
				personId = session.getPrsnBean().getIpPerson();
			} else {
				personId = model.getIpPerson();
			}
			if (model.getPrivateCommentPeople() != null && !model.getPrivateCommentPeople().isEmpty()) {
				// The task assignee joins the private list, so a restricted task stays readable by
				// the person or group it is assigned to.
				if (model.getTask() != null) {
					model.getPrivateCommentPeople().add(model.getTask().getTaskAssignedRecipient());
				}
				// On an edit only recipients newly added to the list are collected for
				// notification; on a new comment all of them are, with groups expanded to members.
				saveCommentAccessLevels(model.getPrivateCommentPeople(), mainComment, action, notifyPersons,
						model.getEdited(), personId);
			} else if (model.getEdited() != null && model.getEdited()) {
				accLvlMgr.deleteAccessLevels(action, mainComment.getTextId(), "COMMENT");
			}

			sendCommentNotifications(dashboardForm, report, storyboard, slide, notifyPersons, mentions, model, action,
					mainComment, contextId, reassigned, plainTxtBody, personId);

			for (PersonSearchBean mention : mentions) {
				EventManager.createEvent(action, "COMMENT", "MENTIONED", (Map) null, mainComment.getIpPerson(),
						mention.getIpPerson(), null, null, mainComment.getTextId());
			}

			// The COMMENT event is written after the mention events, with the acting person and
			// contextId as the organisation.
			addCommentEvent(action, report, storyboard, dashboardForm, model, session, contextId, mainComment,
					personId);
			if (!isSave)
				action.commit();

			// The SMTP check uses organisation Const.UNO and only logs; it does not affect the
			// save.
			String smtp = OrgCache.getInstance().getOrgParm(Const.UNO, "SMTP");
			if (smtp == null || smtp.trim().length() == 0) {
				logger.error("Error: No SMTP configuration data provided. Email notifications for comment"
						+ " have not been sent");
			}
		} catch (ActionErrorsException ae) {
			// Errors that already carry messages are rethrown here without logging.
			throw ae;
		} catch (Exception ex) {
			logger.error("Error: " + ex, ex);
			ActionErrors actionErrors = new ActionErrors();
			ActionError actionError = new ActionError("error.process.save");
			actionErrors.add(ActionErrors.GLOBAL_MESSAGE, actionError);
			throw new ActionErrorsException(actionErrors);
		} finally {
			try {
				if (action != null && !isSave)
					action.disconnect();
			} catch (Exception ex) {
				logger.error(ex, ex);
			}
		}
		logger.debug("saveRootComment() completed successfully");
		return mainComment;
	}

	/**
	 * Writes one COMMENT event against the content the comment is on: the report header id, the
	 * storyboard version id, the dashboard group id, or the model's source id for discussion
	 * groups and timelines. For report comments it also tries to save a summary preview and a
	 * simple chart image and records their ids as event details; a failure in either is logged as
	 * a warning and the save goes on. Other source types, and contents whose context object is
	 * null, get no event.
	 */
	private static void addCommentEvent(DBAction action, ReportWrapperBean report, StoryboardObject storyboard,
			DashboardTabForm dashboardForm, ActivityCommentModel model, SessionBean session, Integer contextId,
			TextEntityBean mainComment, Integer personId) {
		String source = null;
		String eventName = "COMMENT";
		Integer sourceId = null;
		List<KeyValuePair> detailsList = new ArrayList<KeyValuePair>();
		if (ActivityCommentModel.SourceTypeCode.DISCUSSION_REPORT.toString().equals(model.getSourceTypeCode())
				&& report != null) {
			source = "REPORT";
			sourceId = report.getReportHeader().getReportId();
			Integer rptSummaryId = null;
			try {
				rptSummaryId = MIReportSummaryProcess.saveRptSummaryPreview(action, report, contextId, session);
				if (rptSummaryId != null) {
					detailsList.add(new KeyValuePair("ReportSummaryImageId", rptSummaryId));
				}
			} catch (Exception e) {
				logger.warn("Error creating report summary image", e);
			}
			try {
				Integer imageId = ChartSummaryGenerator.saveSimpleChart(action, report, contextId);
				if (imageId != null)
					detailsList.add(new KeyValuePair("ReportSimpleChartImageId", imageId));
			} catch (Exception e) {
				logger.warn("Error creating simple chart image", e);
			}

		} else if (ActivityCommentModel.SourceTypeCode.DISCUSSION_SLIDE.toString().equals(model.getSourceTypeCode())
				&& storyboard != null) {
			source = "STORYBOARD";
			sourceId = storyboard.getStoryboardBean().getVersionId();
		} else if (ActivityCommentModel.SourceTypeCode.DISCUSSION_DASHBOARD.toString().equals(model.getSourceTypeCode())
				&& dashboardForm != null) {
			source = "DASHBOARD";
			sourceId = dashboardForm.getRgb().getGroupId();
		} else if (ActivityCommentModel.SourceTypeCode.DISCUSSIONGROUP.toString().equals(model.getSourceTypeCode())) {
			source = "DISCUSSIONGROUP";
			sourceId = model.getSourceId();
		} else if (ActivityCommentModel.SourceTypeCode.PERSON.toString().equals(model.getSourceTypeCode())) {
			source = "TIMELINE";
			sourceId = model.getSourceId();
		}
		if (source != null)
			EventManager.createEvent(action, source, eventName, detailsList, personId, mainComment.getTextId(),
					contextId, session != null ? session.getRemoteHost() : "", sourceId);
	}

	/**
	 * True only for an edited task with an assignee whose stored TASKIPASSIGNED value differs.
	 * Example: stored 15 and new recipient 22 give true; stored 22 gives false; no stored value
	 * gives false. A stored value that is not a number makes parseInt throw, which callers turn
	 * into the generic save error.
	 */
	private static boolean isTaskReassigned(ActivityCommentModel model, DBAction action) throws Exception {
		boolean reassigned = false;
		// check if the task is reassigned
		if (model.getTask() != null && model.getTask().getTaskAssignedRecipient() != null && model.getEdited() != null
				&& model.getEdited()) {
			TextEntityParameterManager paramMgr = new TextEntityParameterManager();
			Map<?, ?> hm = paramMgr.selectTextEntityProperties(action, model.getCommentId(),
					TextEntityParameterBean.Type.TASK);
			TextEntityParameterBean tparam = (TextEntityParameterBean) hm
					.get(TextEntityParameterBean.Property.TASKIPASSIGNED);
			if (tparam != null) {
				Integer assignedPerson = Integer.parseInt(tparam.getValue());
				if (!model.getTask().getTaskAssignedRecipient().getRecipientId().equals(assignedPerson)) {
					reassigned = true;
				}
			}
		}
		return reassigned;
	}

	/**
	 * Queues the e-mails for a saved root comment in a fixed order: task assignee, timeline owner,
	 * discussion group members, invited private recipients, mentions, then people who favourited
	 * the content. sentNotifyPersons starts with the sender and collects every recipient, so the
	 * first matching kind wins and nobody gets two mails. Example: a person both mentioned and
	 * holding a favourite gets only the mention mail. Edits notify only a reassigned task's
	 * assignee and the mentioned people.
	 */
	private static void sendCommentNotifications(DashboardTabForm dashboardForm, ReportWrapperBean report,
			StoryboardObject storyboard, SlideObject slide, Set<Integer> notifyPersons,
			List<PersonSearchBean> mentions, ActivityCommentModel model, DBAction action, TextEntityBean mainComment,
			Integer contextId, boolean reassigned, String plainTxtBody, Integer personId) throws Exception {
		if (personId == null) {
			// No sender: skip the notifications
			return;
		}

		// don't send notification of a update unless a task is re-assigned
		boolean update = model.getEdited() != null && model.getEdited();
		Set<Integer> ignoreSubscribers = new HashSet<Integer>();
		Set<Integer> sentNotifyPersons = new HashSet<Integer>();

		// Don't send notification to self
		ignoreSubscribers.add(personId);
		sentNotifyPersons.add(personId);

		String name = PersonCache.getFullName(action, personId);
		if (name == null) {
			name = UtilString.getResourceString("mi.text.system");
		}

		ActivityCommentModel.SourceTypeCode codeEnum = ActivityCommentModel.SourceTypeCode
				.valueOf(model.getSourceTypeCode());

		// The link uses organisation Const.UNO with contextId as the person-search organisation.
		String source = buildExternalUrl(dashboardForm, storyboard, report, model, codeEnum, Const.UNO, contextId);

		if (!update || reassigned) {
			notifyTaskAssigned(source, mainComment, model, sentNotifyPersons, action, notifyPersons, name, Const.UNO,
					contextId, plainTxtBody);
		}

		if (ActivityCommentModel.SourceTypeCode.PERSON == codeEnum && !update) {
			// Timeline. Notify profile owner unless already notified.
			if (!sentNotifyPersons.contains(mainComment.getSourceId())) {
				Map<String, String> attrib = new HashMap<String, String>();
				attrib.put("FROMNAME", name);
				attrib.put("TYPE", "USERTHREAD");
				attrib.put("EXTERNALURL", source);
				Set<Integer> toUsers = new HashSet<Integer>();
				toUsers.add(mainComment.getSourceId());
				sentNotifyPersons.add(mainComment.getSourceId());
				NotificationQueueItem nqi = new NotificationQueueItem(toUsers,
						UtilString.getResourceString("mi.text.task.notification.email"), attrib, Const.UNO, contextId,
						name, plainTxtBody);
				ExecutionQueue.getInstance().enqueueItem(nqi);
			}
		}

		// Members are people with a DISCUSSIONMEMBER favourite on the group; on a RESTRICTED
		// comment only those in the invited set are mailed.
		if (ActivityCommentModel.SourceTypeCode.DISCUSSIONGROUP == codeEnum && !update) {
			// Notify the discussion group members of the comment
			List<PersonFavouriteBean> notifyMembers = new PersonFavouriteManager().selectPersonFavourites(action,
					"DISCUSSIONGROUP", model.getSourceId(), "DISCUSSIONMEMBER", null, null, null);
			String discussion = getSourceName(dashboardForm, storyboard, report, model, codeEnum, action);
			Map<String, String> attrib = new HashMap<String, String>();
			attrib.put("FROMNAME", name);
			attrib.put("TYPE", "DISCUSSIONPOST");
			attrib.put("DISCUSSIONNAME", discussion);
			attrib.put("EXTERNALURL", source);

			Set<Integer> toUsers = new HashSet<Integer>();
			for (PersonFavouriteBean pfb : notifyMembers) {
				if (!sentNotifyPersons.contains(pfb.getIpPerson())
						&& (!"RESTRICTED".equals(mainComment.getAccessCode())
								|| notifyPersons.contains(pfb.getIpPerson()))) {
					toUsers.add(pfb.getIpPerson());
					sentNotifyPersons.add(pfb.getIpPerson());
				}
			}
			if (toUsers.size() > 0) {
				NotificationQueueItem nqi = new NotificationQueueItem(toUsers,
						UtilString.getResourceString("mi.text.comment.notification.email"), attrib, plainTxtBody);
				ExecutionQueue.getInstance().enqueueItem(nqi);
			}
		}

		// Notify the persons invited to the comment
		if (notifyPersons != null && notifyPersons.size() > 0 && !update) {
			Map<String, String> attrib = new HashMap<String, String>();
			attrib.put("FROMNAME", name);
			attrib.put("TYPE", "COMMENTINVITE");
			attrib.put("CONTENTNAME", getSourceName(dashboardForm, storyboard, report, model, codeEnum, action));
			attrib.put("EXTERNALURL", source);
			Set<Integer> subscribers = new HashSet<Integer>();
			for (Integer person : notifyPersons) {
				if (!sentNotifyPersons.contains(person)) {
					subscribers.add(person);
					sentNotifyPersons.add(person);
				}
			}
			if (subscribers.size() > 0) {
				NotificationQueueItem nqi = new NotificationQueueItem(subscribers,
						UtilString.getResourceString("mi.text.comment.notification.email"), attrib, plainTxtBody);
				ExecutionQueue.getInstance().enqueueItem(nqi);
			}
		}

		// mainComment is passed as the access-check comment, so the restriction is read from the
		// saved comment itself.
		sendMentionNotifications(action, mentions, sentNotifyPersons, mainComment, model, notifyPersons, mainComment,
				plainTxtBody, personId, contextId);

		if (!update && // don't send out to favourites unless creating the original comment
				(ActivityCommentModel.SourceTypeCode.DISCUSSION_DASHBOARD == codeEnum
						|| ActivityCommentModel.SourceTypeCode.DISCUSSION_REPORT == codeEnum
						|| ActivityCommentModel.SourceTypeCode.DISCUSSION_SLIDE == codeEnum)) {
			// Get a list of all favourites and notify
			PersonFavouriteManager favMgr = new PersonFavouriteManager();
			// Dashboard favourites are REPORTDASHBOARD entries on the parent content id; report
			// and slide favourites are FAVOURITE entries on the report id or, for a slide, on the
			// storyboard id resolved from the parent content, keeping the slide id when no
			// storyboard loads.
			List<PersonFavouriteBean> notifyMembers = null;
			if (ActivityCommentModel.SourceTypeCode.DISCUSSION_DASHBOARD == codeEnum) {
				notifyMembers = favMgr.selectPersonFavourites(action, "REPORTGROUP", model.getParentContentId(),
						"REPORTDASHBOARD", null, null);
			} else {
				Integer ipFav = model.getSourceId();
				if (ActivityCommentModel.SourceTypeCode.DISCUSSION_SLIDE == codeEnum) {
					// Look up the storyboard id from the parent content
					StoryboardProcess p = new StoryboardProcess();
					StoryboardBean bstr = p.loadStoryboardBean(action, null, model.getParentContentId(), null, null,
							null);
					if (bstr != null) {
						ipFav = bstr.getStoryboardId();
					}
				}
				notifyMembers = favMgr.selectPersonFavourites(action, null, ipFav, "FAVOURITE", null, null);
			}
			Map<String, String> attrib = new HashMap<String, String>();
			attrib.put("FROMNAME", name);
			attrib.put("TYPE", "FAVOURITECOMMENT");
			attrib.put("CONTENTNAME", getSourceName(dashboardForm, storyboard, report, model, codeEnum, action));
			attrib.put("EXTERNALURL", source);
			Set<Integer> toUsers = new HashSet<Integer>();
			for (PersonFavouriteBean pfb : notifyMembers) {
				if (!sentNotifyPersons.contains(pfb.getIpPerson())
						&& (!"RESTRICTED".equals(mainComment.getAccessCode())
								|| notifyPersons.contains(pfb.getIpPerson()))) {
					toUsers.add(pfb.getIpPerson());
					sentNotifyPersons.add(pfb.getIpPerson());
				}
			}
			if (toUsers.size() > 0) {
				NotificationQueueItem nqi = new NotificationQueueItem(toUsers,
						UtilString.getResourceString("mi.text.comment.notification.email"), attrib, Const.UNO, contextId,
						name, plainTxtBody);
				ExecutionQueue.getInstance().enqueueItem(nqi);
			}
		}
	}

	/**
	 * Mails mentioned people not yet notified; on a RESTRICTED taskComment only those in
	 * notifyPersons. The URL attribute points at the discussion group page with the model's source
	 * id whatever the source type. A null or empty mention list returns before the sender's name
	 * is looked up.
	 */
	private static void sendMentionNotifications(DBAction action, List<PersonSearchBean> mentions,
			Set<Integer> sentNotifyPersons, TextEntityBean mainComment, ActivityCommentModel model,
			Set<Integer> notifyPersons, TextEntityBean taskComment, String plainTxtBody, Integer personId,
			Integer contextId) {
		if (mentions == null || mentions.isEmpty()) {
			return;
		}
		Map<String, String> attrib = new HashMap<String, String>();
		attrib.put("FROMNAME", PersonCache.getFullName(action, personId));
		attrib.put("TYPE", "MENTIONPOST");
		attrib.put("URL", "MIPreDiscussionGroup.i4?id=" + model.getSourceId());
		Set<Integer> toUsers = new HashSet<Integer>();
		for (PersonSearchBean mention : mentions) {
			if (!sentNotifyPersons.contains(mention.getIpPerson())
					&& (!"RESTRICTED".equals(taskComment.getAccessCode())
							|| notifyPersons.contains(mention.getIpPerson()))) {
				toUsers.add(mention.getIpPerson());
				sentNotifyPersons.add(mention.getIpPerson());
			}
		}
		if (toUsers.size() > 0) {
			NotificationQueueItem nqi = new NotificationQueueItem(toUsers,
					UtilString.getResourceString("mi.text.comment.notification.email"), attrib, plainTxtBody);
			ExecutionQueue.getInstance().enqueueItem(nqi);
		}
	}

	private static String sanitizeCommentHtml(List<PersonSearchBean> mentions, ActivityCommentModel model) {
		// Collect the mentioned persons and replace each mention input with a
		// plain button input that keeps only the displayed value, then clean
		// the html down to the allowed tags and attributes
		if (model.getActivityText() == null) {
			return "";
		}
		Element body = Jsoup.parse(model.getActivityText()).body();

		Elements inputs = body.select("input");
		for (Iterator<Element> it = inputs.iterator(); it.hasNext();) {
			Element node = it.next();
			// Only inputs with the mention class and a data-entity id count, and data-entity must
			// parse as an integer or the save fails. The replacement keeps only the displayed
			// value, so the data attributes are not stored, and tabindex -1 keeps the button out
			// of keyboard focus.
			if (node.hasClass(MENTIONCLASSTEXT) && node.hasAttr("data-entity")) {
				PersonSearchBean mention = new PersonSearchBean();
				mention.setFullName(node.attr("data-displayname"));
				mention.setSubjectType(node.attr("data-displaytype"));
				mention.setIpPerson(Integer.parseInt(node.attr("data-entity")));
				mentions.add(mention);
				String mentionText = node.attr("value");
				Element newNode = new Element(Tag.valueOf("input"), "");
				newNode.attr("type", "button");
				newNode.attr("value", mentionText);
				newNode.attr("tabindex", "-1");
				newNode.addClass(MENTIONCLASSTEXT);
				node.replaceWith(newNode);
			}
		}

		// wrap the body's own text in "span" tags so it is kept in the
		// children's html used below
		List<TextNode> textNodes = body.textNodes();
		// Example: for the body hello <p>world</p>, children().outerHtml() would drop the bare
		// hello; wrapped, it is kept as a span.
		if (textNodes != null && textNodes.size() > 0) {
			for (Iterator<TextNode> it = textNodes.iterator(); it.hasNext();) {
				Node node = it.next();
				Element newNode = new Element(Tag.valueOf("span"), "");
				newNode.text(((TextNode) node).getWholeText());
				node.replaceWith(newNode);
			}
		}

		// Trailing empty paragraphs and line breaks are trimmed before serialising, so blank lines
		// typed at the end are not stored.
		removeTrailingEmptyElements(body);

		String ohtm = body.children().outerHtml();

		// Whitelist.none() allows no tags; only div, span, input, p and br are added, with class,
		// type, value and tabindex on inputs. Jsoup.clean strips any other tag or attribute, and
		// newlines are removed from its output so the stored HTML is one line.
		Whitelist whitelist = Whitelist.none();
		// Add additional valid tags not already included in Whitelist.none()
		whitelist.addTags(new String[] { "div" });
		whitelist.addTags(new String[] { "span" });
		whitelist.addTags(new String[] { "input" });
		whitelist.addTags(new String[] { "p" });
		whitelist.addTags(new String[] { "br" });

		// input elements and associated attributes shouldn't be removed
		whitelist.addAttributes("input", new String[] { "class" });
		whitelist.addAttributes("input", new String[] { "type" });
		whitelist.addAttributes("input", new String[] { "value" });
		whitelist.addAttributes("input", new String[] { "tabindex" });

		return Jsoup.clean(ohtm, whitelist).replaceAll("\n", "");
	}

	/**
	 * Walks down through the last children of the element passed and removes
	 * trailing elements that hold no text and no mention input
	 */
	private static void removeTrailingEmptyElements(Element parent) {
		if (parent != null) {
			Elements children = parent.children();
			while (children != null && children.size() > 0) {
				Element lastChild = children.last();
				// A trailing input is a mention, which counts as content although it has no text.
				if (lastChild.tag().equals(Tag.valueOf("input"))) {
					// stop removing trailing children if the last child is a
					// mention tag.
					break;
				}

				// Determine if the last child contains any mention
				Elements mentionedChildren = lastChild.select("input");
				// Non-breaking spaces count as blank. For "<p>hi</p><p>&nbsp;</p><p><br></p>",
				// both trailing paragraphs are removed, and the walk then descends into the "hi"
				// paragraph, which has no children, and stops.
				if (StringUtil.isBlank(lastChild.text().replaceAll("\u00a0", ""))
						&& (mentionedChildren == null || mentionedChildren.size() == 0)) {
					// A blank last element is removed only when no non-blank node, such as loose
					// text, follows it; otherwise the walk stops.
					boolean hasContent = false;
					Node sib = lastChild.nextSibling();
					while (sib != null) {
						if (sib.toString().trim().length() > 0) {
							hasContent = true;
							break;
						}
						sib = sib.nextSibling();
					}
					if (!hasContent) {
						// Both the local list entry and the DOM node are removed, so the next pass
						// sees the new last element.
						children.remove(children.size() - 1);
						lastChild.remove();
					} else {
						break;
					}
				} else {
					// A last element holding text or a mention is kept, and the walk moves inside
					// it to trim its own trailing empties.
					children = lastChild.children();
				}
			}
		}
	}
	
	//Saves a comment (and any related content, task details and stream pointer) and returns the saved text entity
	private static TextEntityBean saveComment(ActivityCommentModel requestedModel, SessionBean sessionBean, ReportWrapperBean reportBean, DBAction con, DocumentItemBean itemBean, DocumentRevisionBean revisionBean, FormFile uploadedFile, ReportImageItemBean imageBean, String commentText, Integer ipOrg) throws Exception {

		TextProcess textProcess = new TextProcess();
		TextEntityManager manager = new TextEntityManager();
		new PersonFavouriteManager();
		new PersonManager();
		new IpContactManager();
		StoryboardManager storyboardManager = new StoryboardManager();
		
		// The related content may be replaced below: a requested snapshot or bookmark of a report
		// becomes a concrete report instance id, and a storyboard version id becomes its
		// storyboard id.
		Integer relatedContentId = requestedModel.getRelatedContentId();
		String relatedContentType = requestedModel.getRelatedContentType();
		
		// A snapshot needs a session and a report. The last run instance is reused when its status
		// is SNAPSHOT, otherwise a COMMENTSNAPSHOT snapshot is created for the session's person
		// and organisation; if no id results, the related type is cleared.
		if (sessionBean != null && relatedContentType != null && ActivityCommentModel.RelatedContentType.SNAPSHOT == ActivityCommentModel.RelatedContentType.valueOf(relatedContentType) && reportBean != null) {
			
			//Reuse the last run snapshot where there is one, otherwise create a new one
			boolean hasSnapshot = reportBean.getLastRunInstance() != null && "SNAPSHOT".equals(reportBean.getLastRunInstance().getReportStatusCode());
			ReportInstanceBean lastRunInstance;
			if (hasSnapshot) {
				lastRunInstance = reportBean.getLastRunInstance();
			} else {
				lastRunInstance = BookmarkProcess.createSnapshot(con, reportBean, reportBean.getReportHeader().getReportName(), null, true, null, sessionBean.getPersonSearchIpOrg(), sessionBean.getPrsnBean().getIpPerson(), null, "COMMENTSNAPSHOT");
			}
			if (lastRunInstance != null) {
				relatedContentId = lastRunInstance.getReportInstanceId();
			}
			if (relatedContentId == null) {
				relatedContentType = null;
			}
			
		} else if (sessionBean != null && relatedContentType != null && ActivityCommentModel.RelatedContentType.BOOKMARK == ActivityCommentModel.RelatedContentType.valueOf(relatedContentType) && reportBean != null) {
			
			//Reuse the last run bookmark where there is one, otherwise create a new one
			if (reportBean.getLastRunBookmarkId() != null && !Const.ZERO.equals(reportBean.getLastRunBookmarkId())) {
				relatedContentId = reportBean.getLastRunBookmarkId();
			} else {
				// A new COMMENTBOOKMARK bookmark is created only when the report has no last run
				// bookmark id (null or zero).
				ReportInstanceBean bookmarkBean = BookmarkProcess.createBookmark(con, reportBean, reportBean.getReportHeader().getReportName(), null, true, null, sessionBean.getPersonSearchIpOrg(), sessionBean.getPrsnBean().getIpPerson(), "COMMENTBOOKMARK", true);
				if (bookmarkBean != null) {
					relatedContentType = ActivityCommentModel.RelatedContentType.BOOKMARK.toString();
					relatedContentId = bookmarkBean.getReportInstanceId();
				}
			}
			// Without an id the attachment type is dropped, so the comment is stored as plain
			// text.
			if (relatedContentId == null) {
				relatedContentType = null;
			}
		}
		
		TextEntityBean textEntityBean = new TextEntityBean();
		textEntityBean.setSourceTypeCode(requestedModel.getSourceTypeCode());
		textEntityBean.setSourceId(requestedModel.getSourceId());
		
		//Comments on a draft of an open report go against the parent report
		if (reportBean != null && reportBean.isDraftStatus() && reportBean.getReportHeader().getParentReportId() != null && !Const.ZERO.equals(reportBean.getReportHeader().getParentReportId())) {
			ReportDefinitionBean reportDefinition = ReportDefinitionCache.getInstance().getReportDefinition(reportBean.getReportHeader().getParentReportId());
			if (reportDefinition != null && "OPEN".equals(reportDefinition.getReportHeader().getReportStatusCode())) {
				textEntityBean.setSourceId(reportDefinition.getReportHeader().getReportId());
			}
		}
		
		// The condition groups as (id non-null and non-zero) or no session: a given non-zero id is
		// kept, sessionless saves keep the model's id whatever it is, and a session save with a
		// null or zero id uses the session person. Example: id 0 with a session becomes the
		// session user; id 0 without one stays 0.
		textEntityBean.setIpPerson(requestedModel.getIpPerson() != null && requestedModel.getIpPerson().intValue() != 0 || sessionBean == null ? requestedModel.getIpPerson() : sessionBean.getPrsnBean().getIpPerson());
		textEntityBean.setIpOrg(ipOrg);
		
		// Replies carry the model's decision type; roots carry the discussion type as step code
		// and, when a decision is needed, DECISIONREQUIRED with an optional parsed due date.
		if (requestedModel.getCommentParentId() != null && requestedModel.getCommentParentId().intValue() != 0) {
			textEntityBean.setDecisionType(requestedModel.getDecisionType());
		} else {
			textEntityBean.setStepCode(requestedModel.getDiscussionType());
			if (requestedModel.getDecisionNeeded()) {
				textEntityBean.setDecisionType(ActivityCommentModel.DecisionType.DECISIONREQUIRED.toString());
				if (!UtilString.isNullOrEmpty(requestedModel.getDecisionDueDate())) {
					textEntityBean.setDecisionDueDate(DateStr.parseDate(requestedModel.getDecisionDueDate()).getDate());
				}
			}
		}
		
		// Every task gets a due date: the explicit date string, else the task model's due date,
		// else one week from now in GMT.
		if (requestedModel.getTextTypeCode() != null && ActivityCommentModel.TextType.TASK.equals(ActivityCommentModel.TextType.valueOf(requestedModel.getTextTypeCode()))) {
			if (!UtilString.isNullOrEmpty(requestedModel.getDecisionDueDate())) {
				textEntityBean.setDecisionDueDate(DateStr.parseDate(requestedModel.getDecisionDueDate()).getDate());
			} else if (requestedModel.getTask() != null && requestedModel.getTask() instanceof TaskModelImpl && ((TaskModelImpl) requestedModel.getTask()).getTaskDueDate() != null) {
				textEntityBean.setDecisionDueDate(((TaskModelImpl) requestedModel.getTask()).getTaskDueDate());
			}
			//Tasks without a due date are due in a week
			if (textEntityBean.getDecisionDueDate() == null) {
				Calendar calendar = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
				calendar.add(Calendar.DATE, 7);
				textEntityBean.setDecisionDueDate(new Date(calendar.getTime().getTime()));
			}
		}
		
		textEntityBean.setTextTypeCode(requestedModel.getTextTypeCode());
		if (UtilString.isNullOrEmpty(textEntityBean.getTextTypeCode())) {
			textEntityBean.setTextTypeCode(ActivityCommentModel.TextType.REPLY.toString());
		}
		
		// Any private recipient makes the whole comment RESTRICTED; the access rows themselves are
		// written later by saveCommentAccessLevels.
		if (requestedModel.getPrivateCommentPeople() != null && !requestedModel.getPrivateCommentPeople().isEmpty()) {
			textEntityBean.setAccessCode("RESTRICTED");
		} else {
			textEntityBean.setAccessCode("GLOBAL");
		}
		
		//Storyboard comments point to the storyboard rather than the version
		if ("STORYBOARD".equals(relatedContentType)) {
			StoryboardBean storyboardBean = storyboardManager.selectStoryboardVersionInternal(con, null, relatedContentId, null);
			if (storyboardBean != null) {
				relatedContentId = storyboardBean.getStoryboardId();
			}
		}
		
		textEntityBean.setRelatedContentTypeCode(relatedContentType);
		textEntityBean.setRelatedContentId(relatedContentId);
		textEntityBean.setParentTextId(requestedModel.getCommentParentId());
		
		String relatedURL = requestedModel.getRelatedURL();
		if (!UtilString.isNullOrEmpty(relatedURL) && !relatedURL.toLowerCase().startsWith("http")) {
			relatedURL = "http://" + relatedURL;
		}
		
		// VIDEO and HYPERLINK need a URL or they lose their type. A video first tries YouTube and
		// then Vimeo oEmbed data; if neither applies, or for a hyperlink, the page title is
		// fetched with a three-second timeout, but only for http or https hosts resolving to no
		// wildcard, loopback, link-local, site-local or multicast address. Fetch failures are
		// logged and the comment is saved without a title.
		if ("VIDEO".equals(textEntityBean.getRelatedContentTypeCode()) || "HYPERLINK".equals(textEntityBean.getRelatedContentTypeCode())) {
			if (UtilString.isNullOrEmpty(relatedURL)) {
				textEntityBean.setRelatedContentTypeCode(null);
			} else {
				boolean videoApplied = false;
				if ("VIDEO".equals(textEntityBean.getRelatedContentTypeCode())) {
					videoApplied = isEmbeddableUrl(relatedURL, textEntityBean);
				}
				//Otherwise use the page title of the link
				if (!videoApplied) {
					try {
						if (isPublicHttpUrl(relatedURL)) {
							textEntityBean.setRelatedURLTitle(Jsoup.connect(relatedURL).timeout(3000).get().title());
						}
					} catch (Exception e) {
						logger.warn("Unable to retrieve page title when saving a comment for the url: " + relatedURL);
						e.printStackTrace();
					}
				}
			}
		}
		
		boolean existingImage = false;
		// An already stored image is referenced as IMAGE, and existingImage keeps the new-image
		// branch below from saving it again.
		if (relatedContentType != null && ActivityCommentModel.RelatedContentType.EXISTINGIMAGE == ActivityCommentModel.RelatedContentType.valueOf(relatedContentType)) {
			textEntityBean.setRelatedContentTypeCode("IMAGE");
			existingImage = true;
		}
		
		textEntityBean.setRelatedURL(relatedURL);
		textEntityBean.setCommenterRoleCode(null);
		textEntityBean.setChannelCode("NONE");
		
		boolean isNew = true;
		// Edits are stored with status EDITED and saved as an update of the requested comment id;
		// new comments are OPEN.
		if (requestedModel.getEdited() != null && requestedModel.getEdited()) {
			textEntityBean.setStatusCode("EDITED");
			isNew = false;
		} else {
			textEntityBean.setStatusCode("OPEN");
		}
		
		// Task parameters, the stream pointer and attachments below all use the bean's text id
		// after this save.
		ActionErrors errors = textProcess.saveText(con, requestedModel.getCommentId(), commentText, textEntityBean, isNew);
		if (errors != null) {
			throw new ActionErrorsException(errors);
		}
		
		if (requestedModel.getTextTypeCode() != null && ActivityCommentModel.TextType.TASK.equals(ActivityCommentModel.TextType.valueOf(requestedModel.getTextTypeCode()))) {
			saveTaskParameters(con, textEntityBean, requestedModel, sessionBean);
		}
		
		// A null stream is passed as ZERO, which makes saveStreamPointer remove any pointer
		// sharing this comment into a group.
		saveStreamPointer(con, requestedModel.getStream() != null ? requestedModel.getStream() : Const.ZERO, textEntityBean, ipOrg);
		
		//Upload attached document
		if (itemBean != null && revisionBean != null && "DOCUMENT".equals(textEntityBean.getRelatedContentTypeCode())) {
			itemBean.setSubjectId(textEntityBean.getTextId());
			itemBean.setSubjectTypeCode(textEntityBean.getSourceTypeCode());
			((FileUpload) BOFinder.getInstance().find(FileUpload.class.getName())).uploadDocument(con, itemBean, revisionBean, uploadedFile);
			textEntityBean.setRelatedContentId(itemBean.getDocumentId());
			manager.updateTextEntity(con, textEntityBean);
		}
		
		//Save attached new image
		if (imageBean != null && !existingImage && "IMAGE".equals(textEntityBean.getRelatedContentTypeCode())) {
			// A new image gets an id from the object sequence, is saved with its data, gets
			// thumbnails only when ACTIVE, and becomes the comment's related content.
			imageBean.setImageId(SeqManager.getNextObjectiveId(con));
			MIImageProcess.saveItemAndData(con, imageBean);
			if ("ACTIVE".equals(imageBean.getImageStatusCode())) {
				MIImageProcess.generateThumbnails(imageBean, true);
			}
			textEntityBean.setRelatedContentId(imageBean.getImageId());
			manager.updateTextEntity(con, textEntityBean);
		}
		
		return textEntityBean;
		
	}
	
	//Saves the task parameters of a task comment and raises the task events
	private static void saveTaskParameters(DBAction con, TextEntityBean textEntityBean, ActivityCommentModel requestedModel, SessionBean sessionBean) throws Exception {
		
		// Rewrites every TASK parameter of the comment: type (GENERAL when empty), optional
		// content type, assignee, priority (LOW when null) and status, then logs TASKEDITED plus
		// an assignment event on edits, or TASKCREATE plus TASKASSIGNED for person assignees on
		// new tasks. The model's task must have an assigned recipient.
		TaskModel.TaskType taskType;
		if (UtilString.isNullOrEmpty(requestedModel.getTask().getTaskType())) {
			taskType = TaskModel.TaskType.GENERAL;
		} else {
			taskType = TaskModel.TaskType.valueOf(requestedModel.getTask().getTaskType());
		}
		
		TaskModel.TaskContentType taskContentType = null;
		if (!UtilString.isNullOrEmpty(requestedModel.getTask().getTaskContentType())) {
			taskContentType = TaskModel.TaskContentType.valueOf(requestedModel.getTask().getTaskContentType());
		}
		
		// Group assignees skip the rights check; a person is checked against the task type before
		// anything is written. The check uses the requested assignee, before the TASKPUBLIC
		// override below.
		if (!"GROUP".equals(requestedModel.getTask().getTaskAssignedRecipient().getSubjectType())) {
			validateTaskAssignee(con, taskType, taskContentType, requestedModel.getTask().getTaskAssignedRecipient().getRecipientId());
		}
		
		TextEntityParameterManager manager = new TextEntityParameterManager();
		// The old parameters are read before the delete so createTaskAssignmentEvent can compare
		// against the previous assignee.
		Map existingProperties = manager.selectTextEntityProperties(con, textEntityBean.getTextId(), TextEntityParameterBean.Type.TASK);
		manager.deleteTextEntityParameters(con, textEntityBean.getTextId(), TextEntityParameterBean.Type.TASK, null);
		manager.insertTextEntityParameter(con, textEntityBean.getTextId(), TextEntityParameterBean.Type.TASK, TextEntityParameterBean.Property.TASKTYPE, taskType.toString());
		if (taskContentType != null) {
			manager.insertTextEntityParameter(con, textEntityBean.getTextId(), TextEntityParameterBean.Type.TASK, TextEntityParameterBean.Property.TASKCONTENTTYPE, taskContentType.toString());
		}
		
		//Without the public task function, tasks are assigned to the current user
		Integer assignedId = Const.ZERO;
		// Example: without TASKPUBLIC, a task requested for person 22 by user 9 is stored as
		// assigned to 9.
		if (sessionBean != null && !sessionBean.hasFunction("TASKPUBLIC")) {
			requestedModel.getTask().setTaskAssignedRecipient(new RecipientModelImpl(sessionBean.getPrsnBean().getIpPerson(), "PERSON", sessionBean.getPrsnBean().getFormattedFullName()));
		}
		if (requestedModel.getTask().getTaskAssignedRecipient() != null) {
			assignedId = requestedModel.getTask().getTaskAssignedRecipient().getRecipientId();
		}
		manager.insertTextEntityParameter(con, textEntityBean.getTextId(), TextEntityParameterBean.Type.TASK, TextEntityParameterBean.Property.TASKIPASSIGNED, assignedId.toString());
		
		String taskPriority = requestedModel.getTask().getTaskPriority();
		if (taskPriority == null) {
			taskPriority = TaskModel.TaskPriority.LOW.toString();
		}
		manager.insertTextEntityParameter(con, textEntityBean.getTextId(), TextEntityParameterBean.Type.TASK, TextEntityParameterBean.Property.TASKPRIORITY, taskPriority);
		
		//Tasks assigned to a group stay unassigned until a person picks them up
		String taskStatus = requestedModel.getTask().getTaskStatus();
		// With no explicit status, an assignee that loadGroup finds as a group gives UNASSIGNED
		// and any other assignee ASSIGNED.
		if (taskStatus == null) {
			if (requestedModel.getTask().getTaskAssignedRecipient() != null) {
				if (MIGroupProcess.loadGroup(con, assignedId) == null) {
					taskStatus = TaskModel.TaskStatus.ASSIGNED.toString();
				} else {
					taskStatus = TaskModel.TaskStatus.UNASSIGNED.toString();
				}
			} else if (requestedModel.getTask().getTaskAssignedRecipient() == null) {
				taskStatus = TaskModel.TaskStatus.UNASSIGNED.toString();
			}
		}
		manager.insertTextEntityParameter(con, textEntityBean.getTextId(), TextEntityParameterBean.Type.TASK, TextEntityParameterBean.Property.TASKSTATUS, taskStatus);
		
		if (requestedModel.getEdited() != null && requestedModel.getEdited()) {
			EventManager.createEvent(con, "TASK", "TASKEDITED", (Map) null, textEntityBean.getTextId(), null, null, null, null);
			createTaskAssignmentEvent(existingProperties, con, textEntityBean.getTextId(), assignedId);
		} else {
			EventManager.createEvent(con, "TASK", "TASKCREATE", (Map) null, textEntityBean.getTextId(), null, null, null, null);
			if ("PERSON".equals(requestedModel.getTask().getTaskAssignedRecipient().getSubjectType())) {
				EventManager.createEvent(con, "TASK", "TASKASSIGNED", (Map) null, textEntityBean.getTextId(), null, null, null, null);
			}
		}
		
	}
	
	//Checks that the assignee has the rights needed to complete a task of the given type
	private static void validateTaskAssignee(DBAction con, TaskModel.TaskType taskType, TaskModel.TaskContentType taskContentType, Integer assigneeId) throws ActionErrorsException {
		
		// Only NEWUSER and NEWCONTENT tasks are checked; other types, and NEWCONTENT without a
		// listed content type, pass. NEWUSER needs the USERS function and create rights on USERS;
		// data sources need create rights on DATASOURCE or DATASOURCEADMIN, dashboards on
		// DASHPUBLIC, reports on REPORTCORPORATE, views on DATAVIEW, and storyboards create rights
		// on STORYBOARD or the STORYBOARDADMIN function. The first failing check throws with a
		// message naming the content kind.
		ActionErrors errors = new ActionErrors();
		
		if (TaskModel.TaskType.NEWUSER == taskType) {
			if (!MIUserProcess.userHasFunction(con, assigneeId, "USERS")) {
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("mi.text.task.unable.assign.user"));
				throw new ActionErrorsException(errors);
			}
			if (!MIUserProcess.userHasCRUD(con, assigneeId, "USERS", "C")) {
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("mi.text.task.unable.assign.user"));
				throw new ActionErrorsException(errors);
			}
		} else if (TaskModel.TaskType.NEWCONTENT == taskType) {
			if (TaskModel.TaskContentType.DATASOURCE == taskContentType) {
				if (!MIUserProcess.userHasCRUD(con, assigneeId, "DATASOURCE", "C") && !MIUserProcess.userHasCRUD(con, assigneeId, "DATASOURCEADMIN", "C")) {
					errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("mi.text.task.unable.assign.datasource"));
					throw new ActionErrorsException(errors);
				}
			} else if (TaskModel.TaskContentType.DASHBOARD == taskContentType) {
				if (!MIUserProcess.userHasCRUD(con, assigneeId, "DASHPUBLIC", "C")) {
					errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("mi.text.task.unable.assign.dashboard"));
					throw new ActionErrorsException(errors);
				}
			} else if (TaskModel.TaskContentType.REPORT == taskContentType) {
				if (!MIUserProcess.userHasCRUD(con, assigneeId, "REPORTCORPORATE", "C")) {
					errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("mi.text.task.unable.assign.report"));
					throw new ActionErrorsException(errors);
				}
			} else if (TaskModel.TaskContentType.STORYBOARD == taskContentType) {
				if (!MIUserProcess.userHasCRUD(con, assigneeId, "STORYBOARD", "C") && !MIUserProcess.userHasFunction(con, assigneeId, "STORYBOARDADMIN")) {
					errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("mi.text.task.unable.assign.storyboard"));
					throw new ActionErrorsException(errors);
				}
			} else if (TaskModel.TaskContentType.VIEW == taskContentType && !MIUserProcess.userHasCRUD(con, assigneeId, "DATAVIEW", "C")) {
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("mi.text.task.unable.assign.view"));
				throw new ActionErrorsException(errors);
			}
		}
		
	}
	
	//Raises a reassigned or assigned event when the assignee of an edited task changed; returns true if reassigned
	private static boolean createTaskAssignmentEvent(Map<TextEntityParameterBean.Property, TextEntityParameterBean> previousProperties, DBAction con, Integer textId, Integer assignedId) throws ActionErrorsException {
		
		// Example: previous 15, new 22, and 15 resolves to a person: TASKREASSIGNED and true.
		// Previous 15 not found by the cache: TASKASSIGNED and false. Same id, or no stored
		// assignee: no event and false. updateTaskStatusAndAssigned notifies only on true.
		TextEntityParameterBean previousAssigned = previousProperties.get(TextEntityParameterBean.Property.TASKIPASSIGNED);
		if (previousAssigned != null) {
			Integer previousAssignedId = Integer.parseInt(previousAssigned.getValue());
			PersonSearchBean previousPerson = PersonCache.getInstance().getPerson(con, previousAssignedId);
			if (!assignedId.equals(previousAssignedId) && previousPerson != null) {
				EventManager.createEvent(con, "TASK", "TASKREASSIGNED", (Map) null, textId, assignedId, null, null, null);
				return true;
			}
			if (!assignedId.equals(previousAssignedId)) {
				EventManager.createEvent(con, "TASK", "TASKASSIGNED", (Map) null, textId, assignedId, null, null, null);
			}
		}
		return false;
		
	}
	
	//Replaces the read access of a comment with the given recipients and collects the people to notify
	private static void saveCommentAccessLevels(Collection<RecipientModel> recipients, TextEntityBean textEntityBean, DBAction con, Set<Integer> peopleToNotify, Boolean onlyNewRecipients, Integer ownerId) throws Exception {
		
		new PersonFavouriteManager();
		AccessLevelManager manager = new AccessLevelManager();
		
		// A null flag is treated like a new comment, so every recipient is notified.
		if (onlyNewRecipients == null) {
			onlyNewRecipients = false;
		}
		
		//Find the recipients that had no access before
		Set<Integer> newRecipients = null;
		// Existing rows are read before they are deleted, so on an edit only recipients absent
		// from the old list are notified. Example: old {5, 9} and new list {5, 12} leave rows 5,
		// 12 and the owner, and notify only 12.
		if (onlyNewRecipients) {
			newRecipients = new HashSet<>();
			List<AccessLevelBean> existingLevels = manager.selectAccessLevels(con, textEntityBean.getTextId(), "COMMENT");
			Set<Integer> existingIds = new HashSet<>();
			for (AccessLevelBean accessLevel : existingLevels) {
				existingIds.add(accessLevel.getAccessGroupId());
			}
			for (RecipientModel recipient : recipients) {
				if (!existingIds.contains(recipient.getRecipientId())) {
					newRecipients.add(recipient.getRecipientId());
				}
			}
		}
		
		manager.deleteAccessLevels(con, textEntityBean.getTextId(), "COMMENT");
		
		Set<Integer> addedIds = new HashSet<>();
		// A recipient listed twice is written once; no existing-row check is needed because the
		// rows were just deleted.
		for (RecipientModel recipient : recipients) {
			if (addedIds.contains(recipient.getRecipientId())) {
				continue;
			}
			addedIds.add(recipient.getRecipientId());
			addAccessLevelPerson(con, recipient.getSubjectType(), recipient.getRecipientId(), textEntityBean.getTextId(), false);
			if (onlyNewRecipients && !newRecipients.contains(recipient.getRecipientId())) {
				continue;
			}
			if (recipient.getSubjectType().equals("GROUP")) {
				peopleToNotify.addAll(MIGroupProcess.getAccessGroupPeople(con, recipient.getRecipientId()));
				continue;
			}
			peopleToNotify.add(recipient.getRecipientId());
		}
		
		// The author gets a READ row of their own, so a restricted comment stays visible to them
		// even when they did not list themselves; skipped for a null or zero owner.
		if (ownerId != null && !Const.ZERO.equals(ownerId)) {
			AccessLevelBean ownerAccess = new AccessLevelBean();
			ownerAccess.setEntityId(textEntityBean.getTextId());
			ownerAccess.setEntityTypeCode("COMMENT");
			ownerAccess.setAccessLevelCode("READ");
			ownerAccess.setAccessSubjectCode("PERSON");
			ownerAccess.setAccessGroupId(ownerId);
			manager.insertAccessLevel(con, ownerAccess);
		}
		
	}
	
	/**
	 * Grants READ on a comment to a person or group. With checkExisting, an identical row already
	 * present means nothing is inserted. A null connection is replaced by one opened, committed
	 * and closed here; a caller's connection is left uncommitted.
	 */
	public static void addAccessLevelPerson(DBAction con, String accessSubjectCode, Integer accessGroupId, Integer textId, boolean checkExisting) throws ActionErrorsException {
		
		boolean externalConnection = true;
		AccessLevelManager manager = new AccessLevelManager();
		
		//Connect if no connection was given
		if (con == null) {
			con = new DBAction();
			externalConnection = false;
		}
		
		try {
			
			AccessLevelBean accessLevel = new AccessLevelBean();
			accessLevel.setEntityId(textId);
			accessLevel.setEntityTypeCode("COMMENT");
			accessLevel.setAccessLevelCode("READ");
			accessLevel.setAccessSubjectCode(accessSubjectCode);
			accessLevel.setAccessGroupId(accessGroupId);
			
			boolean insert = true;
			if (checkExisting && manager.selectAccessLevels(con, accessLevel).size() != 0) {
				insert = false;
			}
			if (insert) {
				manager.insertAccessLevel(con, accessLevel);
			}
			
			if (!externalConnection) {
				con.commit();
			}
			
		} catch(ActionErrorsException e) {
			logger.error("Error: " + e.getErrorText(), e);
			throw e;
			
		} catch(Exception e) {
			//Log error
			logger.error("Error: " + e);
			e.printStackTrace();
			
			//Return error
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			throw new ActionErrorsException(errors);
			
		} finally {
			 try { if(con != null && !externalConnection) { con.disconnect(); } } catch(Exception e) { logger.error(e); }
		}
		
	}

	/**
	 * Marks a comment, its stream pointer and its replies deleted, recursing so the whole reply
	 * tree is covered. Recursive calls share the connection and skip the access check, so only the
	 * top call checks rights and, when it opened the connection, commits once. A non-null comments
	 * list replaces the reply lookup for the top level only.
	 */
	public static void markRootCommentDeleted(DBAction action, List<TextEntityBean> comments, Integer textId, SessionBean session, boolean checkAccess) throws ActionErrorsException {
		boolean actionPassedIn = action != null;
		try {
			if (!actionPassedIn) {
				action = new DBAction();
			}
			TextProcess textProcess = new TextProcess ();
			TextEntityManager textManager = new TextEntityManager();
			TextEntityParameterManager paramsManager = new TextEntityParameterManager();
			DecisionResponseManager decisionManager = new DecisionResponseManager();
			
			// Mark the root record of the comment deleted
			TextEntityBean rootText = textProcess.loadText(action, textId);
			
			if (checkAccess) {
				checkSourceAccess(action, session, rootText.getSourceTypeCode(), rootText.getSourceId(), rootText.getIpPerson());
			}
			
			ActionErrors errors = markCommentDeleted(action, textId, rootText);
			if (errors != null) {
				throw new ActionErrorsException(errors);
			}
			
			// Deleting a task also logs TASKDELETED with its text id.
			if ("TASK".equals(rootText.getTextTypeCode())) {
				EventManager.createEvent(action, "TASK", "TASKDELETED",
						(Map) null, textId, null, null, null, null);
			}
			
			// Mark the stream pointer deleted if one exists for this record
			TextEntityBean streamPointer = textManager.selectTextEntity(action, rootText.getIpOrg(), null,
					"DISCUSSIONGROUP", 
					ActivityCommentModel.TextType.STREAMPOINTER.toString(), null, rootText.getTextId());
			// A stream pointer sharing this comment into a discussion group is marked deleted with
			// it.
			if (streamPointer != null) {
				errors = markCommentDeleted(action, streamPointer.getTextId(), null);
				if (errors != null) {
					throw new ActionErrorsException(errors);
				}
			}
			
			if (comments == null) {
				comments = new ArrayList<TextEntityBean> ();
				comments.addAll(textManager.selectTextEntities(
						action, null, null, rootText.getIpOrg(), null, rootText.getTextId(), null, null));
			}
			
			// Mark all of the replies deleted
			for(TextEntityBean reply : comments) {
				// Each reply is recursed with a null list, so every level loads its own children.
				markRootCommentDeleted(action, null, reply.getTextId(), session, false);
			}
			
			if (!actionPassedIn) {
				action.commit();
			}
		} catch (ActionErrorsException ae) {
			logger.error("Error: " + ae.getErrorText(), ae);
			throw ae;
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			throw new ActionErrorsException (errors);
		} finally {
			try {
				if (!actionPassedIn && (action != null)) {
					action.disconnect();
				}
			} catch (Exception ignore) {
				logger.error(ignore);
			}
		}
	}

	/**
	 * Marks one comment deleted, leaving its replies and stream pointer as they are, after an
	 * ownership check that always runs. It commits whether or not the caller supplied the
	 * connection, and disconnects only one opened here.
	 */
	public static void markReplyCommentDeleted(DBAction action, Integer textId, SessionBean session) throws ActionErrorsException {
		boolean actionPassedIn = true;
		try {
			if (action == null) {
				action = new DBAction();
				actionPassedIn = false;
			}
			TextProcess textProcess = new TextProcess ();
			
			// Mark the root record of the comment deleted
			TextEntityBean rootText = textProcess.loadText(action, textId);
			
			checkSourceAccess(action, session, rootText.getSourceTypeCode(), rootText.getSourceId(), rootText.getIpPerson());
			
			ActionErrors errors = markCommentDeleted(action, textId, rootText);
			if (errors != null) {
				throw new ActionErrorsException(errors);
			}
			
			if ("TASK".equals(rootText.getTextTypeCode())) {
				EventManager.createEvent(action, "TASK", "TASKDELETED",
						(Map) null, textId, null, null, null, null);
			}
			
			action.commit();
		} catch (ActionErrorsException ae) {
			logger.error("Error: " + ae.getErrorText(), ae);
			throw ae;
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			throw new ActionErrorsException (errors);
		} finally {
			try {
				if (!actionPassedIn && (action != null)) {
					action.disconnect();
				}
			} catch (Exception ignore) {
				logger.error(ignore);
			}
		}
	}

	/**
	 * Saves a proposed resolution as a reply to a task or comment and applies its effect. For a
	 * task the text type becomes TASKRESOLUTION, resolveTaskStatus works out and stores the next
	 * status, and a CLOSED or REJECTED outcome accepts or rejects at once; for a plain comment the
	 * parent's author is mailed about the proposal. Resolution response records, mention events
	 * and a status event follow, and everything commits together. form must not be null.
	 */
	public static TextEntityBean saveResolution(ActivityCommentModel resolution, SessionBean session, MIForm form) throws ActionErrorsException {
		DBAction action = null;
		String text = null;
		TextEntityBean retval = null;
		try {
			TextProcess textProcess = new TextProcess ();
			action = new DBAction();
			
			Integer originalOwnerIpPerson = null;
			// On an edit the stored author is read so checkSourceAccess can require ownership or
			// admin rights; a new resolution passes a null author and faces only the
			// discussion-group posting check.
			if ((session != null) && (resolution.getCommentId() != null) && (resolution.getCommentId() != Const.ZERO)) {
				TextEntityBean existingResolution = textProcess.loadText(action, resolution.getCommentId());
				if (existingResolution != null) {
					originalOwnerIpPerson = existingResolution.getIpPerson();
				}
			}
			
			checkSourceAccess(action, session, resolution.getSourceTypeCode(), resolution.getSourceId(), originalOwnerIpPerson);
			
			// Load the parent record of the resolution
			TextEntityBean task = touchTextEntity(action, resolution.getCommentParentId());
			boolean isTask = ((task.getTextTypeCode() != null) && ActivityCommentModel.TextType.TASK.equals(ActivityCommentModel.TextType.valueOf(task.getTextTypeCode())));
			ActivityCommentModel.TextType resolutionTextType = ActivityCommentModel.TextType.RESOLUTION;
			TaskModel taskObj = null;
			if (isTask) {
				resolutionTextType = ActivityCommentModel.TextType.TASKRESOLUTION;
				// Note: load parent attrubutes before setting the resolution's ipPerson to the current user.
				TextEntityParameterManager tpm = new TextEntityParameterManager();
				Map attrs = tpm.selectTextEntityProperties(action, resolution.getCommentParentId(), TextEntityParameterBean.Type.TASK);
				taskObj = new TaskModelImpl (attrs, session, task, action);
			}
			
			// The resolution takes the parent's source so it lands in the same stream, and is
			// authored by the current user.
			resolution.setIpPerson(session.getPrsnBean().getIpPerson());
			resolution.setSourceId(task.getSourceId());
			resolution.setSourceTypeCode(task.getSourceTypeCode());
			resolution.setDecisionType(ActivityCommentModel.DecisionType.PROPOSEDRESOLUTION);
			resolution.setTextTypeCode(resolutionTextType);
			
			List<PersonSearchBean> mentions = new ArrayList<PersonSearchBean> ();
			text = sanitizeCommentHtml(mentions, resolution);
	
			retval = saveComment(resolution, session, form.getRwb(), action, form.getTempDocumentItem(), form.getTempDocumentRevision(),
					form.getUpload(), form.getTempImageItem(), text, session.getPersonSearchIpOrg());
			
			String plainText = summarizeHtml(text);
			
			// REVIEW stays the value for plain comments; resolveTaskStatus replaces it for tasks.
			TaskStatus nextStatus = TaskStatus.REVIEW;
			if (isTask) {
				nextStatus = resolveTaskStatus(action, task, session, resolution);
			}
			
			saveDiscussionResolution(resolution, retval, session, action);
			
			// If we're accepting or rejecting the resolution, update the task status accordingly.
			if(isTask &&
					((TaskStatus.CLOSED == nextStatus) || (TaskStatus.REJECTED == nextStatus))) {
				// taskObj was built before the status update, so it holds the status from before
				// this resolution: a task that was ASSIGNED is left as is, any other goes back to
				// INPROGRESS. A rejected report approval also rejects the report.
				if(TaskStatus.REJECTED == nextStatus) {
					rejectResolution(task, retval, session, action, false, null);
					if(!TaskStatus.ASSIGNED.toString().equals(taskObj.getTaskStatus())) {
						updateTaskStatusAndAssigned(task.getTextId(), session, TaskStatus.INPROGRESS, null, action);
					}
					if(TaskModel.TaskType.REPORTAPPROVAL.toString().equals(taskObj.getTaskType())) {
						// Reject the report that was up for approval
						ReportDefinitionBean report = ReportDefinitionCache.getInstance().getReportDefinition(action, retval.getSourceId());
						if(report != null) {
							MIReportProcess.rejectReport(new ReportWrapperBean(report), session, false);
						}
					}
				}else {
					// closeTask is false because resolveTaskStatus already stored CLOSED;
					// acceptResolution still sends its mail and logs the closing.
					acceptResolution(task.getTextId(), retval.getTextId(), session, action, false, true);
				}
			}else if(!isTask){
				// Enqueue notification message e-mail
				Map<String, String> placeholderReplacements = new HashMap<String, String> ();
				placeholderReplacements.put("FROMNAME", session.getPrsnBean().getFormattedFullName());
				placeholderReplacements.put("TYPE", "RESOLUTIONPROPOSED");
				placeholderReplacements.put("EXTERNALURL", OrgCache.getInstance().getExternalURL(session.getOrgBean().getIpOrg()));
				
				Set<Integer> recipients = new HashSet<Integer> ();
				recipients.add(task.getIpPerson());
				
				NotificationQueueItem notification = new NotificationQueueItem (recipients, 
						UtilString.getResourceString("mi.text.comment.notification.email"), placeholderReplacements, plainText);
				ExecutionQueue.getInstance().enqueueItem(notification);
			}
			
			for(PersonSearchBean mention : mentions) {
				EventManager.createEvent(
						action, "COMMENT", "MENTIONED", (Map) null, retval.getIpPerson(),
						mention.getIpPerson(), null, null, retval.getTextId());
			}
			
			// One event per outcome: REVIEW logs TASKRESOLVED, REJECTED logs TASKREJECTED, and a
			// closed task or a plain comment logs a DECISION PROPOSEDRESOLUTION event.
			if(isTask && TaskStatus.REVIEW == nextStatus) {
				EventManager.createEvent(
						action, "TASK", "TASKRESOLVED", (Map) null, task.getTextId(),
						null, null, null, null);
			}else if(isTask) {
				if (TaskStatus.REJECTED == nextStatus) {
					EventManager.createEvent(
							action, "TASK", "TASKREJECTED", (Map) null, task.getTextId(),
							null, null, null, null);
				}else {
					EventManager.createEvent(
							action, "DECISION", "PROPOSEDRESOLUTION", (Collection) null, session.getPrsnBean().getIpPerson(),
							resolution.getCommentParentId(), session.getPersonSearchIpOrg(), session.getRemoteHost(), retval.getTextId());
				}
			}else {
				EventManager.createEvent(
						action, "DECISION", "PROPOSEDRESOLUTION", (Collection) null, session.getPrsnBean().getIpPerson(),
						resolution.getCommentParentId(), session.getPersonSearchIpOrg(), session.getRemoteHost(), retval.getTextId());
			}

			action.commit();
		} catch (ActionErrorsException ae) {
			logger.error("Error: " + ae.getErrorText(), ae);
			throw ae;
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			throw new ActionErrorsException (errors);
		} finally {
			try {
				if (action != null) {
					action.disconnect();
				}
			} catch (Exception ignore) {
				logger.error(ignore);
			}
		}
		return retval;
	}

	/**
	 * Decides and stores the status a resolution leads to. A requested REJECTED wins. Otherwise
	 * the task closes at once when its creator is its assignee, when the creator is the one
	 * resolving it, or for DATAQUALITY, DELETECONTENT and NEWUSER tasks; every other case goes to
	 * REVIEW and mails the creator. Example: creator 7 assigns a GENERAL task to 9 and 9 resolves
	 * it: REVIEW, mail to 7; if 7 resolves it: CLOSED.
	 */
	private static TaskStatus resolveTaskStatus(DBAction action, TextEntityBean task, SessionBean session, ActivityCommentModel resolution) throws Exception {
		TextEntityParameterManager tpm = new TextEntityParameterManager();
		TaskStatus nextStatus = TaskStatus.REVIEW;		
		
		Map attrs = tpm.selectTextEntityProperties(action, task.getTextId(), TextEntityParameterBean.Type.TASK);
		TaskModel taskObj = new TaskModelImpl (attrs, session, task, action);
		if ((resolution.getTask() != null) && (resolution.getTask().getTaskStatus() != null) &&
				TaskStatus.REJECTED == TaskStatus.valueOf(resolution.getTask().getTaskStatus())) {
			nextStatus = TaskStatus.REJECTED;
		}else {
			TaskType taskType = TaskType.valueOf(taskObj.getTaskType());
			if (	(task.getIpPerson().equals(taskObj.getTaskAssignedRecipient().getRecipientId())) ||
					(task.getIpPerson().equals(session.getPrsnBean().getIpPerson())) ||
					(TaskType.DATAQUALITY == taskType) ||
					(TaskType.DELETECONTENT == taskType) ||
					(TaskType.NEWUSER == taskType)) {
				nextStatus = TaskStatus.CLOSED;		// Close the task if its creator is the assignee or the current user, or for these task types
			}
		}
				
		// The status is written to the resolution's direct parent id.
		tpm.updateTextEntityParameter(action, resolution.getCommentParentId(), TextEntityParameterBean.Type.TASK,
				TextEntityParameterBean.Property.TASKSTATUS, nextStatus.toString());
		if (TaskStatus.REVIEW == nextStatus) {
			// Enqueue notification message e-mail
			Map<String, String> placeholderReplacements = new HashMap<String, String> ();
			placeholderReplacements.put("FROMNAME", session.getPrsnBean().getFormattedFullName());
			placeholderReplacements.put("TYPE", "TASKREVIEW");
			placeholderReplacements.put("EXTERNALURL", OrgCache.getInstance().getExternalURL(session.getOrgBean().getIpOrg()));
			
			Set<Integer> recipients = new HashSet<Integer> ();
			recipients.add(task.getIpPerson());
			
			NotificationQueueItem notification = new NotificationQueueItem (recipients, 
					UtilString.getResourceString("mi.text.task.notification.email"), placeholderReplacements, null);
			ExecutionQueue.getInstance().enqueueItem(notification);
		}
		
		return nextStatus;
	}

	/**
	 * Stores the resolution's structure as decision responses on the resolution text: a RESOLUTION
	 * record with the type code (THUMB when none is given), a QUESTION record when there is poll
	 * text, and for LIST type one OPTION record per option number. On an edit each kind's PROPOSED
	 * records are deleted before new ones are inserted, so repeated edits do not add duplicates.
	 * getDiscussionResolution must not be null.
	 */
	private static void saveDiscussionResolution(ActivityCommentModel resolution, TextEntityBean resolutionTextEntity, SessionBean session, DBAction action) throws Exception {
		// The resolution structure to save: response of type "RESOLUTION" with question text and multiple responses (if multiple choice)
		DiscussionResolutionType type = DiscussionResolutionType.THUMB;
		if (!UtilString.isNullOrEmpty(resolution.getDiscussionResolution().getDiscussionResolutionType())) {
			type = DiscussionResolutionType.valueOf(resolution.getDiscussionResolution().getDiscussionResolutionType());
		}
		
		boolean isEdited = (resolution.getEdited() != null) && resolution.getEdited().booleanValue();
		if (isEdited) {
			// If editing an existing resolution, delete and re-add the resolution response objects
			DecisionResponseBean responseRec = new DecisionResponseBean ();
			responseRec.setEntityTypeCode("TEXTENTITY");
			responseRec.setEntityId(resolutionTextEntity.getTextId());
			responseRec.setResponseType("RESOLUTION");
			responseRec.setStatusCode("PROPOSED");
			DecisionResponseManager.deleteDecisionResponse(action, responseRec);
			responseRec.resetEBChangeStat();
		}
		
		// Resolution response record
		DecisionResponseBean responseRec = new DecisionResponseBean ();
		responseRec.setEntityTypeCode("TEXTENTITY");
		responseRec.setEntityId(resolutionTextEntity.getTextId());
		responseRec.setResponseType("RESOLUTION");
		responseRec.setIpResponder(session.getPrsnBean().getIpPerson());
		responseRec.setStatusCode("PROPOSED");
		responseRec.setResponseCode(type.toString());
		responseRec.setResponseDate(new Timestamp(System.currentTimeMillis()));
		DecisionResponseManager.insertDecisionResponse(action, responseRec);
		responseRec.resetEBChangeStat();
		
		// Poll question response record
		if (!UtilString.isNullOrEmpty(resolution.getDiscussionResolution().getPollQuestion())) {
			if (isEdited) {
				// If editing an existing resolution, delete and re-add the resolution response objects
				DecisionResponseBean questionRec = new DecisionResponseBean ();
				questionRec.setEntityTypeCode("TEXTENTITY");
				questionRec.setEntityId(resolutionTextEntity.getTextId());
				questionRec.setResponseType("QUESTION");
				questionRec.setStatusCode("PROPOSED");
				DecisionResponseManager.deleteDecisionResponse(action, questionRec);
				questionRec.resetEBChangeStat();
			}
			
			DecisionResponseBean questionRec = new DecisionResponseBean ();
			questionRec.setEntityTypeCode("TEXTENTITY");
			questionRec.setEntityId(resolutionTextEntity.getTextId());
			questionRec.setResponseType("QUESTION");
			questionRec.setIpResponder(session.getPrsnBean().getIpPerson());
			questionRec.setStatusCode("PROPOSED");
			questionRec.setResponseDate(new Timestamp(System.currentTimeMillis()));
			questionRec.setResponseText(resolution.getDiscussionResolution().getPollQuestion());
			DecisionResponseManager.insertDecisionResponse(action, questionRec);
			questionRec.resetEBChangeStat();
		}
		
		// Multiple choice option response records
		if (isEdited) {
			// If editing an existing resolution, delete and re-add the resolution response objects
			DecisionResponseBean optionRec = new DecisionResponseBean ();
			optionRec.setEntityTypeCode("TEXTENTITY");
			optionRec.setEntityId(resolutionTextEntity.getTextId());
			optionRec.setResponseType("OPTION");
			optionRec.setStatusCode("PROPOSED");
			DecisionResponseManager.deleteDecisionResponse(action, optionRec);
			optionRec.resetEBChangeStat();
		}
		
		if(DiscussionResolutionModel.DiscussionResolutionType.LIST == type) {
			for(Integer optionNbr : resolution.getDiscussionResolution().getPollOptions().keySet()) {
				DecisionResponseBean optionRec = new DecisionResponseBean ();
				optionRec.setEntityTypeCode("TEXTENTITY");
				optionRec.setEntityId(resolutionTextEntity.getTextId());
				optionRec.setResponseType("OPTION");
				optionRec.setIpResponder(session.getPrsnBean().getIpPerson());
				optionRec.setStatusCode("PROPOSED");
				optionRec.setResponseNbr(optionNbr);
				optionRec.setResponseText(resolution.getDiscussionResolution().getPollOptions().get(optionNbr));
				optionRec.setResponseDate(new Timestamp(System.currentTimeMillis()));
				DecisionResponseManager.insertDecisionResponse(action, optionRec);
				optionRec.resetEBChangeStat();
			}
		}
	}

	/**
	 * Records a vote on a proposed resolution. Access is checked on the parent's source and the
	 * thread is touched; then the RESOLUTION responses decide: none means nothing to vote on, and
	 * an ACCEPTED or REJECTED one means the vote is not stored. For THUMB resolutions the raw
	 * response is mapped, 0 to FOR and anything else to AGAINST, before TimelineSaveProcess stores
	 * it and the connection commits.
	 */
	public static void castDecisionVote(Integer textId, SessionBean session, String response) throws ActionErrorsException {
		DBAction action = null;
		
		logger.debug("Entering castDecisionVote()");
		
		try {
			action = new DBAction ();
			
			TextEntityBean text = TextProcess.loadText(action, textId);
			TextEntityBean parent = TextProcess.loadText(action, text.getParentTextId());
			checkDiscussionAccess(action, session, parent.getSourceTypeCode(), parent.getSourceId());
			
			// Touch the resolution record
			touchTextEntity(action, text.getTextId());
			
			// Load the resolution structure for the topic
			List<DecisionResponseBean> responses = DecisionResponseManager.selectDecisionResponses(action, textId,
					"TEXTENTITY", "RESOLUTION",
					null, null, null);
			if (responses.isEmpty()) {
				return;		// No Resolution proposed
			}
			
			DecisionResponseBean resolution = null;
			for(DecisionResponseBean response1 : responses) {
				if (("PROPOSED".equals(response1.getStatusCode()) &&
					("RESOLUTION".equals(response1.getResponseType())))) {
					resolution = response1;
				}else if (
						("ACCEPTED".equals(response1.getStatusCode()) ||
						"REJECTED".equals(response1.getStatusCode())) &&
						("RESOLUTION".equals(response1.getResponseType()))) {
					return;		// Resolution already finalized
				}
			}
		
			// Convert the thumbs up/down to FOR/AGAINST
			DiscussionResolutionType type = DiscussionResolutionType.valueOf(resolution.getResponseCode());
			if (DiscussionResolutionType.THUMB == type) {
				response = "0".equals(response) ? "FOR" : "AGAINST";
			}
			
			// Cast the vote
			TimelineSaveProcess.castDecisionVote(textId, session, response, action);
			
			action.commit();
		} catch (ActionErrorsException ae) {
			logger.error("Error: " + ae.getErrorText(), ae);
			throw ae;
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			throw new ActionErrorsException (errors);
		} finally {
			try {
				if (action != null) {
					action.disconnect();
				}
			} catch (Exception ignore) {
				logger.error(ignore, ignore);
			}
		}
		logger.debug("castDecisionVote() completed successfully");
	}
	
	/**
	 * Loads the comment on the given connection and applies the discussion-group posting check for
	 * its source; ownership is not checked, and a comment that does not load passes.
	 */
	public static void checkModificationAccess(DBAction conn, SessionBean session, Integer textId) throws ActionErrorsException {
		TextProcess textProcess = new TextProcess ();
		TextEntityBean text = textProcess.loadText(conn, textId);
		if (text != null) {
			checkDiscussionAccess(null, session, text.getSourceTypeCode(), text.getSourceId());
		}
	}
	
	/**
	 * Passes a null person, so only the discussion-group posting rule of checkSourceAccess
	 * applies.
	 */
	private static void checkDiscussionAccess(DBAction conn, SessionBean session, String sourceTypeCode, Integer sourceId) throws ActionErrorsException {
		checkSourceAccess(conn, session, sourceTypeCode, sourceId, null);
	}
	
	/**
	 * Rules for changing a comment. With no session everything passes. For a DISCUSSIONGROUP
	 * source the user must be allowed to post in the group, when it loads. When an author id is
	 * given the user must be that author, a DISCUSSIONADMIN, or for SYSTEM items a
	 * SYSTEMTASKADMIN; anyone else gets the no-access error. Example: user 9 editing a report
	 * comment by 7 fails unless 9 has DISCUSSIONADMIN.
	 */
	private static void checkSourceAccess(DBAction conn, SessionBean session, String sourceTypeCode, Integer sourceId, Integer ipPerson) throws ActionErrorsException {
		if (session == null) {
			return;		// No session, nothing to check
		}
		if (ActivityCommentModel.SourceTypeCode.DISCUSSIONGROUP.toString().equals(sourceTypeCode)) {
			DiscussionGroup discussion = DiscussionGroupProcess.loadDiscussionGroup(conn, sourceId, session);
			if ((discussion != null) && !discussion.userCanPost(session)) {
				ActionErrors errors = new ActionErrors ();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.discussion.read.noaccess.join"));
				throw new ActionErrorsException (errors);
			}
		}
		if ((ipPerson != null) && (session != null) &&
				(session.getPrsnBean().getIpPerson().equals(ipPerson) || 
				session.hasFunction("DISCUSSIONADMIN") ||
				((ActivityCommentModel.SourceTypeCode.SYSTEM.toString().equals(sourceTypeCode)) &&
				 session.hasFunction("SYSTEMTASKADMIN")))) {
			return;
		}
		if (ipPerson != null) {
			ActionErrors errors = new ActionErrors ();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.contentmanagement.read.noaccess"));
			throw new ActionErrorsException (errors);
		}
	}
	
	/**
	 * Decides whether a link may be fetched for its page title: the scheme must be http or https,
	 * and every address the host resolves to must lie outside the wildcard, loopback, link-local,
	 * site-local and multicast ranges. Any parse or lookup failure returns false, so unresolvable
	 * hosts get no title fetch.
	 */
	static boolean isPublicHttpUrl(String url) {
		try {
			URL target = new URL(url);
			if (!"http".equalsIgnoreCase(target.getProtocol()) && !"https".equalsIgnoreCase(target.getProtocol())) {
				return false;
			}
			for (InetAddress address : InetAddress.getAllByName(target.getHost())) {
				if (address.isAnyLocalAddress() || address.isLoopbackAddress() || address.isLinkLocalAddress()
						|| address.isSiteLocalAddress() || address.isMulticastAddress()) {
					return false;
				}
			}
			return true;
		} catch (Exception e) {
			return false;
		}
	}

	/**
	 * Tries YouTube oEmbed first and Vimeo only when YouTube yields nothing; the first that
	 * answers fills the title and thumbnail fields of the bean.
	 */
	private static boolean isEmbeddableUrl(String url, TextEntityBean embed) {
		return (isYoutubeEmbedUrl(url, embed) || fetchVimeoEmbed(url, embed));
    }

	/**
	 * Asks the YouTube oEmbed endpoint for JSON about the link; the multi-argument URI constructor
	 * quotes characters that are illegal in the query. A URI or URL construction failure returns
	 * false.
	 */
	private static boolean isYoutubeEmbedUrl(String url, TextEntityBean embed) {
		String oEmbedFormat = "format=json";
		String oEmbedProviderUrl = "www.youtube.com";
        String oembedPath = "/oembed/";
		try {
			return applyOEmbedData(new URI("http", oEmbedProviderUrl, oembedPath, oEmbedFormat + "&url=" + url, "").toURL(), embed);
		} catch (URISyntaxException e) {
			return false;
		} catch (MalformedURLException e) {
			return false;
		}
	}
			
	/**
	 * Same request against the Vimeo oEmbed JSON endpoint, with the link as the url parameter.
	 */
	private static boolean fetchVimeoEmbed(String myuseurl, TextEntityBean tx){
		String oembedServerName = "vimeo.com";
		String oembedPath = "/api/oembed.json";
		try {
			StringBuilder oembedQuery = new StringBuilder("url=");
	        oembedQuery.append(myuseurl);
	        URI oembedURI = new URI("http", oembedServerName, oembedPath, oembedQuery.toString(), "");
			
	        return applyOEmbedData(oembedURI.toURL(), tx);        		

		}catch(URISyntaxException urise){
			//malformed link: no embed data
		}catch(MalformedURLException mue){
			//malformed link: no embed data
		}
		return false;
	}
	
	
	/**
	 * Fetches oEmbed JSON and copies it onto the bean. Only a 200 response is parsed. title is
	 * required: a missing one throws JSONException, which is logged, and false is returned. The
	 * thumbnail URL, width and height are read only when a thumbnail URL exists, and then width
	 * and height must be present too; otherwise they are set to null. Returns true once the bean
	 * is filled; stream and connection are closed in finally.
	 */
	private static boolean applyOEmbedData(URL oembedURL, TextEntityBean tx) {
		String TITLE=  "title";
		String THUMBNAIL_URL = "thumbnail_url";
		String THUMBNAIL_WIDTH = "thumbnail_width";
		String THUMBNAIL_HEIGHT = "thumbnail_height";
		String title = null;
		String thumbnail_url = null;
		Integer thumbnail_width = null;
		Integer thumbnail_height = null;
		boolean found=false;
		HttpURLConnection con = null;
		InputStream is = null;
    	try {
    		con = (HttpURLConnection) oembedURL
                     .openConnection();

    		if (con.getResponseCode() == 200){
    			is = con.getInputStream();
        		JSONTokener tokenizer = new JSONTokener(is);
        		JSONObject oembedData = new JSONObject(tokenizer);
        		is.close();

        		title = oembedData.getString(TITLE);
        		if (oembedData.has(THUMBNAIL_URL)){
        			thumbnail_url = oembedData.getString(THUMBNAIL_URL);
        			thumbnail_width = oembedData.getInt(THUMBNAIL_WIDTH);
        			thumbnail_height = oembedData.getInt(THUMBNAIL_HEIGHT);
        		}
       		
        	 tx.setRelatedURLTitle(title);           	 
        	 tx.setRelatedURLThumbnailURL(thumbnail_url);
        	 tx.setRelatedURLThumbnailWidth(thumbnail_width);
        	 tx.setRelatedURLThumbnailHeight(thumbnail_height);  	 
        	 found=true;		
    		}
		} catch (IOException e) {
			logger.error("Error while retrieving oEmbed data: " + e, e);
		} catch (JSONException e) {
			logger.error("Error while processing oEmbed data: " + e, e);
    	} finally {
    		if (is != null) {
    			try {
    				is.close();
    			} catch (IOException e) {
    				logger.error("Error while closing oEmbed data: " + e, e);
    			}
    		}
    		if (con != null) {
    			con.disconnect();
    		}
    	}
		return found;
	}
	
    /**
     * Reposts a reply as a root comment: access is checked on the model's source, the type becomes
     * ROOT_COMMENT with no parent, and the text is saved without report context, attachments or
     * notifications; mentions are extracted but not used. Commits on its own connection.
     */
    public static TextEntityBean turnCommentIntoOwnPost(ActivityCommentModel model, SessionBean sb) throws ActionErrorsException{
    	DBAction action= null;
    	TextEntityBean tx= null;
    	try{
    		action= new DBAction();
    		checkDiscussionAccess(action, sb, model.getSourceTypeCode(), model.getSourceId());
    		//switch text_type_code to ROOT_COMMENT and set parent_text_id to null
    		model.setTextTypeCode(ActivityCommentModel.TextType.ROOT_COMMENT);
    		model.setCommentParentId(null);
    		
    		//save the new comment
    		tx= saveComment(model, sb, null, action, null, null, null, null, sanitizeCommentHtml(new ArrayList<PersonSearchBean>(), model), sb.getPersonSearchIpOrg());
    		action.commit();
    	} catch (ActionErrorsException aee) {
			logger.error("Error: " + aee.getErrorText(), aee);
			throw aee;
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			throw new ActionErrorsException(errors);
		} finally {
			try {
				if (action != null) {
					action.disconnect();
				}
			} catch (Exception se) {
				logger.error(se, se);
			}
		}
    	return tx;
    }
    	
    /**
     * Accepts a reply as the resolution of its thread. The thread owner is the parent's author, or
     * the grandparent's when the parent is itself a reply; anyone else returns silently with
     * nothing saved. The accept is delegated to TimelineSaveProcess and committed.
     */
    public static void turnReplyIntoAcceptedResolution(ActivityCommentModel model, SessionBean sb) throws ActionErrorsException{
    	DBAction action= null;
    	try{
    		action=new DBAction();
    		TextEntityBean comment= TextProcess.loadText(action, model.getCommentId());
    		TextEntityBean parent= TextProcess.loadText(action, model.getCommentParentId());
    		if (parent.getParentTextId() != null && parent.getParentTextId() != 0)
    		{
    			parent = TextProcess.loadText(action, parent.getParentTextId());
    		}
    		if(!sb.getPrsnBean().getIpPerson().equals(parent.getIpPerson()))
    		{
    			//only the owner of the parent item may accept a resolution
    			return;
    		}
    		TimelineSaveProcess.acceptDecisionResolution(parent, comment, sb, action, false, true);

    		action.commit();
    	}catch (ActionErrorsException aee) {
			logger.error("Error: " + aee.getErrorText(), aee);
			throw aee;
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			throw new ActionErrorsException(errors);
		} finally {
			try {
				if (action != null) {
					action.disconnect();
				}
			} catch (Exception se) {
				logger.error(se, se);
			}
		}
    }	
    
    /**
     * Accepts a resolution on a discussion item.
     * @param sourceId - the text id of the discussion item
     * @param assignedId - the text id of the comment that is being accepted
     * @param action - nullable; when null a connection is opened and committed here
     * @param closeTask - when the item is a task, set its status to closed
     * @param createEvent - passed on when saving the accepted resolution
     * @return the task, when the discussion item is a task; otherwise null
     * @throws ActionErrorsException 
     */
    public static TaskModel acceptResolution(Integer sourceId, Integer assignedId, SessionBean sb, DBAction action, boolean closeTask, boolean createEvent) throws ActionErrorsException {
        TaskModel task = null;
        boolean isMethodAction = true;
        try {
        	 if(action==null){
        		 action= new DBAction();
        		 isMethodAction= false;
        	 }
        	 
        	 TextEntityBean assignedComment= TextProcess.loadText(action, assignedId);
        	 TextEntityBean decision= TextProcess.loadText(action, sourceId);
        	 checkDiscussionAccess(action, sb, decision.getSourceTypeCode(), decision.getSourceId());
        	 // For tasks the last argument to TimelineSaveProcess is false and closeTask below
        	 // handles status and mail; for other items it is true and the author of the accepted
        	 // comment is mailed here.
        	 boolean isTask = decision.getTextTypeCode()==null? false: ActivityCommentModel.TextType.TASK.equals(ActivityCommentModel.TextType.valueOf(decision.getTextTypeCode()));  
        	 TimelineSaveProcess.acceptDecisionResolution(decision, assignedComment, sb, action, createEvent, isTask?false:true);
        	 
        	 if(isTask){//this is a task thus we need to update the task status to closed
        		 task= closeTask(action, sourceId, decision, sb, closeTask);
        	 }else{
        		 //we need to send an e-mail alerting the resolution has been accepted
        		 Map vals = new HashMap();
        		 vals.put("FROMNAME", sb.getPrsnBean().getFormattedFullName());
        		 vals.put("TYPE", "RESOLUTIONACCEPTED");
        		 vals.put("EXTERNALURL", OrgCache.getInstance().getExternalURL(sb.getOrgBean().getIpOrg()));

        		 Set recipients= new HashSet();
        		 recipients.add(assignedComment.getIpPerson());
        		 
        		 NotificationQueueItem i =  new NotificationQueueItem(recipients, UtilString.getResourceString("mi.text.task.notification.email"), vals, null);
    			 ExecutionQueue.getInstance().enqueueItem(i);
        	 }
        	 if(!isMethodAction){
				 action.commit();
			 }
        } catch (ActionErrorsException aee) {
            logger.error("Error: " + aee.getErrorText(), aee);
            throw aee;
        } catch (Exception e) {
            logger.error("Error: " + e, e);
            ActionErrors errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
            throw new ActionErrorsException(errors);
        } finally {
            try {
                if (action != null && !isMethodAction) {
                    action.disconnect();
                }
            } catch (Exception se) {
                logger.error(se, se);
            }
        }
        return task;
    }
    
    /**
     * Finishes a task whose resolution was accepted: optionally stores CLOSED, rebuilds the task
     * model, mails the assignee unless the current user created the task, logs TASKCLOSED and
     * inserts the closing time in GMT. saveResolution reaches it with closeTask false because the
     * status is already CLOSED.
     */
    private static TaskModel closeTask(DBAction action, Integer textId, TextEntityBean decision, SessionBean sb, boolean closeTask) throws Exception{
    	TextEntityParameterManager tepm = new TextEntityParameterManager();    		      
    	if(closeTask){
    		tepm.updateTextEntityParameter(action, textId, TextEntityParameterBean.Type.TASK, TextEntityParameterBean.Property.TASKSTATUS, TaskModel.TaskStatus.CLOSED.toString());
    	}
    	Map paramMap= tepm.selectTextEntityProperties(action, decision.getTextId(), TextEntityParameterBean.Type.TASK);
    	TaskModel model= new TaskModelImpl(paramMap, sb, decision, action);
    	if(!sb.getPrsnBean().getIpPerson().equals(model.getTaskCreator().getRecipientId())){    		
			Map vals = new HashMap();
			vals.put("FROMNAME", sb.getPrsnBean().getFormattedFullName());
			vals.put("TYPE", "TASKACCEPT");
			vals.put("EXTERNALURL", OrgCache.getInstance().getExternalURL(sb.getOrgBean().getIpOrg()));
			Set t= new HashSet();
			t.add(model.getTaskAssignedRecipient().getRecipientId());
			NotificationQueueItem i =  new NotificationQueueItem(t, UtilString.getResourceString("mi.text.task.notification.email"), vals, null);
			ExecutionQueue.getInstance().enqueueItem(i);		
    	}
		/*****log to event table*****/ 
     	EventManager.createEvent(action, "TASK", "TASKCLOSED", (Map)null, textId, null, null, null, null);
    	/******finally add closing date*********/
	     i4DateTime dt= new i4DateTime("GMT");
	     tepm.insertTextEntityParameter(action, textId, TextEntityParameterBean.Type.TASK, 
					TextEntityParameterBean.Property.TASKCLOSEGMTDATETIME, dt.toString());
		return model;
    }
    
    /**
     * Rejects a resolution on a discussion item. When the item is a task and closeTask is set,
     * the task is set back to in progress; when it is not a task, the owner of the parent is notified.
     * @param comment - the discussion item whose resolution is rejected
     * @param parent - the item whose owner is notified of the rejection
     * @param action - nullable; when null a connection is opened and committed here
     * @param pendingTextId - the text id of the pending resolution comment
     * @return task - nullable
     * @throws ActionErrorsException 
     */
    public static TaskModel rejectResolution(TextEntityBean comment, TextEntityBean parent, SessionBean sb, DBAction action, boolean closeTask, Integer pendingTextId) throws ActionErrorsException{
    	boolean isMethodAction = true;
    	TaskModel task= null;
    	try{
    		if(action==null){
    			action=new DBAction();
    			isMethodAction= false;
    		}
    		
    		checkDiscussionAccess(action, sb, comment.getSourceTypeCode(), comment.getSourceId());    		
    		// For non-tasks TimelineSaveProcess gets true as its last argument and the parent's
    		// author is mailed; for tasks only closeTask true resets the task through
    		// rejectTaskResolution. saveResolution passes false and sets the status itself.
    		boolean isTask = comment.getTextTypeCode()==null? false: ActivityCommentModel.TextType.TASK.equals(ActivityCommentModel.TextType.valueOf(comment.getTextTypeCode()));    		
    		TimelineSaveProcess.rejectDecisionResolution(comment, parent, sb, action, pendingTextId, isTask?false:true);
    		
			if(isTask && closeTask){
				task= rejectTaskResolution(action, comment, sb, task);
			}else if(!isTask){
				//we need to send an e-mail alerting parent has rejected resolution
	       		 Map vals = new HashMap();
	    		 vals.put("FROMNAME", sb.getPrsnBean().getFormattedFullName());
	    		 vals.put("TYPE", "RESOLUTIONREJECTED");
	    		 vals.put("EXTERNALURL", OrgCache.getInstance().getExternalURL(sb.getOrgBean().getIpOrg()));
	
	    		 Set recipients= new HashSet();
	    		 recipients.add(parent.getIpPerson());
	    		 
					NotificationQueueItem i =  new NotificationQueueItem(recipients, UtilString.getResourceString("mi.text.comment.notification.email"), vals, null);
					ExecutionQueue.getInstance().enqueueItem(i);

			}
			if(!isMethodAction){ 
				  
	   			 action.commit();
			}
    	}catch (ActionErrorsException aee) {
			logger.error("Error: " + aee.getErrorText(), aee);
			throw aee;
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			throw new ActionErrorsException(errors);
		} finally {
			try {
				if (action != null && !isMethodAction) {										
					action.disconnect();
				}
			} catch (Exception se) {
				logger.error(se, se);
			}
		}
		return task;
    }
    
    /**
     * Sets the task back to INPROGRESS, reloads it, mails the assignee except for report
     * approvals, and logs TASKRESOLUTIONREJECTED. The task argument is replaced by the reloaded
     * model.
     */
    private static TaskModel rejectTaskResolution(DBAction action, TextEntityBean tx , SessionBean sb, TaskModel task) throws Exception{
    	TextEntityParameterManager tpmm = new TextEntityParameterManager();  		      
    	tpmm.updateTextEntityParameter(action, tx.getTextId(), TextEntityParameterBean.Type.TASK, TextEntityParameterBean.Property.TASKSTATUS, TaskModel.TaskStatus.INPROGRESS.toString());
		/*******prepare for a task update****/
		Map paramMap= tpmm.selectTextEntityProperties(action, tx.getTextId(), TextEntityParameterBean.Type.TASK);
		task= new TaskModelImpl(paramMap, sb, tx, action);

		if(task!=null && !(TaskModel.TaskType.REPORTAPPROVAL.toString().equals(task.getTaskType()))){
			Map vals = new HashMap();			
    		vals.put("FROMNAME", sb.getPrsnBean().getFormattedFullName());
    		vals.put("TYPE", "TASKREJECT");
    		vals.put("EXTERNALURL", OrgCache.getInstance().getExternalURL(sb.getOrgBean().getIpOrg()));

    		Set recipients= new HashSet();
    		recipients.add(task.getTaskAssignedRecipient().getRecipientId());
    		 
			NotificationQueueItem i =  new NotificationQueueItem(recipients, UtilString.getResourceString("mi.text.task.notification.email"), vals, null);
			ExecutionQueue.getInstance().enqueueItem(i);
		}
		/*****log to event table*****/	
    	EventManager.createEvent(action, "TASK", "TASKRESOLUTIONREJECTED", (Map)null, tx.getTextId(), null, null, null, null);
    	return task;
    }
    
    
   /**
    * Changes the assigned person and/or the status of a task. When a new assignee is given (and the user
    * may manage public tasks), the assignee is validated, given read access to a restricted item if needed,
    * and notified. When a status is given, it is stored and, if it changed, an event is logged.
    * @param textId -this is the source of the discussion
    * @param status - nullable - if used can only be key value that is defined in the TaskModel class
    * @param personSearchId - nullable - if used set the assigned recipient of the task in the text entity parameter table
    * @param action - nullable; when null a connection is opened and committed here
    * @return the updated task
    * @throws ActionErrorsException 
    */
		public static TaskModel updateTaskStatusAndAssigned(Integer textId, SessionBean sb, TaskModel.TaskStatus status, Integer personSearchId, DBAction action) throws ActionErrorsException {
		    Map paramMap;
		    boolean isMethodAction = true;
		    TaskModel task= null;
		    try {
				TextEntityParameterManager tpmm = new TextEntityParameterManager();
			    TextEntityManager tmm = new TextEntityManager();
			    AccessLevelManager accessman= new AccessLevelManager();
			    new TextProcess();
		    	 if(action==null){
		    		 action= new DBAction();
		    		 isMethodAction= false;
		    	 }
		    	 
		    	 TextEntityBean tx= tmm.selectTextEntityById(action, textId);
				 checkDiscussionAccess(action, sb, tx.getSourceTypeCode(), tx.getSourceId());
				 TextEntityParameterBean param= null;
				 /*****starting with the personSearchId -if not null, that means an update to the assigned personSearchId is to occur****/
				 paramMap= tpmm.selectTextEntityProperties(action, textId, TextEntityParameterBean.Type.TASK);
				 // Reassignment needs the TASKPUBLIC function; without it personSearchId is
				 // ignored and only the status may change. The new person is first validated
				 // against the stored task type and content type.
				 if(personSearchId!=null && sb.hasFunction("TASKPUBLIC")){
					 TaskModel.TaskType type = TaskModel.TaskType.valueOf(((TextEntityParameterBean)paramMap.get(TextEntityParameterBean.Property.TASKTYPE)).getValue());
					 TaskModel.TaskContentType contentType = null;
					 param= (TextEntityParameterBean)paramMap.get(TextEntityParameterBean.Property.TASKCONTENTTYPE);
					 if(param!=null && !(UtilString.isNullOrEmpty(param.getValue())))
					 {
						 contentType = TaskModel.TaskContentType.valueOf(param.getValue());
					 }
					 validateTaskAssignee(action, type, contentType, personSearchId);
					 tpmm.updateTextEntityParameter(action, textId, TextEntityParameterBean.Type.TASK, TextEntityParameterBean.Property.TASKIPASSIGNED, personSearchId.toString());
					 touchTextEntity(action, tx.getTextId());
					 //we need to add user to entity if not appropriate permissions 
					 if("RESTRICTED".equals(tx.getAccessCode()) && !generatePrivateCommentPeople(action, textId).containsKey(personSearchId)){
					      AccessLevelBean alb= new AccessLevelBean();
					      alb.setEntityId(textId);
						  alb.setEntityTypeCode("COMMENT");
						  alb.setAccessLevelCode("READ");
						  alb.setAccessSubjectCode("PERSON");
						  alb.setAccessGroupId(personSearchId);
						  accessman.insertAccessLevel(action, alb);
					}
					 boolean newRecipient = ActivityStreamProcess.createTaskAssignmentEvent(paramMap, action, textId, personSearchId);
					 // Only a true result, a change away from a known person, mails the new
					 // assignee through notifyCommentReply.
					 if(newRecipient){
						 notifyCommentReply(action, sb, textId, personSearchId, paramMap, null);
					 }
			    }		    
				/***Now its time to update the status; if any ****/
	
				 if(status!=null){
					 // The status is always written, but the event, close date and touch follow
					 // only when a previous status exists and differs. Example: stored REVIEW with
					 // requested CLOSED logs TASKCLOSED and adds the close time; requesting REVIEW
					 // again changes nothing else. ASSIGNED and UNASSIGNED map to no event.
					 tpmm.updateTextEntityParameter(action, textId, TextEntityParameterBean.Type.TASK, TextEntityParameterBean.Property.TASKSTATUS, status.toString());
					 
					 param= (TextEntityParameterBean)paramMap.get(TextEntityParameterBean.Property.TASKSTATUS);
					 if(param !=null && !status.toString().equals(param.getValue())){
						   String event=null;
					    	if(TaskModel.TaskStatus.INPROGRESS==status){			    		
					    		event = "TASKINPROGRESS";				    		
						    }else if(TaskModel.TaskStatus.REVIEW==status){						    	
						    	event = "TASKRESOLVED";
						    }else if(TaskModel.TaskStatus.REJECTED==status){
						    	event = "TASKREJECTED";
						    	
						    }else if(TaskModel.TaskStatus.CLOSED==status||TaskModel.TaskStatus.APPROVED==status){
						    	event = "TASKCLOSED";
						    	
						    }
						   if(event!=null){
						     /*****log to event table*****/ 
						     EventManager.createEvent(action, "TASK", event, (Map)null, textId, null, null, null, null);	
						   }
						   
						  if(TaskModel.TaskStatus.CLOSED==status||TaskModel.TaskStatus.APPROVED==status){
							 /******finally add closing date*********/
						     i4DateTime dt= new i4DateTime("GMT");
						     tpmm.insertTextEntityParameter(action, textId, TextEntityParameterBean.Type.TASK, TextEntityParameterBean.Property.TASKCLOSEGMTDATETIME, dt.toString());
						  }
						  touchTextEntity(action, tx.getTextId());
					  }
				}			
				 /*******prepare for a task update****/	
	    		tx= TextProcess.loadText(action, textId);
				paramMap= tpmm.selectTextEntityProperties(action, tx.getTextId(), TextEntityParameterBean.Type.TASK);
				task= new TaskModelImpl(paramMap, sb, tx, action);
				
				
				 if(!isMethodAction){  
					 action.commit();
				 }
		    } catch (ActionErrorsException aee) {
		        logger.error("Error: " + aee.getErrorText(), aee);
		        throw aee;
		    } catch (Exception e) {
		        logger.error("Error: " + e, e);
		        ActionErrors errors = new ActionErrors();
		        errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
		        throw new ActionErrorsException(errors);
		    } finally {
		        try {
		            if (action != null && !isMethodAction) {										
		                action.disconnect();
		            }
		        } catch (Exception se) {
		            logger.error(se, se);
		        }
		    }
			return task;
		}
		/**
		 * Builds the task type choices for the task form as maps with value and description, in a
		 * fixed order: general, new content (with an options list of report, dashboard,
		 * storyboard, view and data source), change request on report, dashboard and storyboard
		 * pages only, delete content, new user, data quality. Example: REPORT gives 6 entries,
		 * BROWSE 5.
		 */
		public static List<Map<String,Object>> getTaskTypes(ActivityStreamPage page){
			List<Map<String,Object>> taskTypes = new ArrayList<Map<String,Object>>();
			Map<String,Object> general = new HashMap<String, Object>();
				general.put("value", TaskModel.TaskType.GENERAL.toString());
				general.put("description", UtilString.getResourceString("mi.text.task.general"));
				taskTypes.add(general);
			//now set up the new content request with sub options
			
			//the content types that can be requested, as key and value
			Map<String, Object> newContentType = new HashMap<String, Object>();
			newContentType.put("value", TaskModel.TaskType.NEWCONTENT.toString());
			newContentType.put("description", UtilString.getResourceString("mi.text.task.new.content.request"));
			List<KeyValuePair> contentOptions = new ArrayList<KeyValuePair>();
			contentOptions.add(new KeyValuePair(TaskModel.TaskContentType.REPORT.toString(),UtilString.getResourceString("mi.text.report")));
			contentOptions.add(new KeyValuePair(TaskModel.TaskContentType.DASHBOARD.toString(),UtilString.getResourceString("mi.text.dashboard")));
			contentOptions.add(new KeyValuePair(TaskModel.TaskContentType.STORYBOARD.toString(),UtilString.getResourceString("mi.text.storyboard")));
			contentOptions.add(new KeyValuePair(TaskModel.TaskContentType.VIEW.toString(),UtilString.getResourceString("mi.text.view")));
			contentOptions.add(new KeyValuePair(TaskModel.TaskContentType.DATASOURCE.toString(),UtilString.getResourceString("mi.text.datasource")));			
			newContentType.put("options", contentOptions);
			taskTypes.add(newContentType);
			/*********change requests only on report, dashboard and storyboard pages****************/
			if(ActivityStreamPage.REPORT == page || ActivityStreamPage.DASHBOARD==page|| ActivityStreamPage.STORYBOARD ==page){
				Map<String,Object> change = new HashMap<String, Object>();
				change.put("value", TaskModel.TaskType.CHANGEREQUEST.toString());
				change.put("description", UtilString.getResourceString("mi.text.task.change.request"));
				taskTypes.add(change);
			}
			Map<String,Object> delete = new HashMap<String, Object>();
			delete.put("value", TaskModel.TaskType.DELETECONTENT.toString());
			delete.put("description", UtilString.getResourceString("mi.text.task.delete.content"));
			taskTypes.add(delete);
			
			Map<String,Object> newUser = new HashMap<String, Object>();
			newUser.put("value", TaskModel.TaskType.NEWUSER.toString());
			newUser.put("description", UtilString.getResourceString("mi.text.task.new.user"));
			taskTypes.add(newUser);
			
			Map<String,Object> dq = new HashMap<String, Object>();
			dq.put("value", TaskModel.TaskType.DATAQUALITY.toString());
			dq.put("description", UtilString.getResourceString("mi.text.task.data.quality"));
			taskTypes.add(dq);
			return taskTypes;
		}
		
		/**
		 * Lists the discussion groups a comment can be shared into as value and description maps
		 * sorted case-insensitively by group name, with a value 0 prompt first; 0 is the stream
		 * value that makes saveStreamPointer remove a share. Users without DISCUSSIONGROUPS get an
		 * empty list, without the prompt.
		 */
		public static List<Map<String, Object>> getStreamOptionsList(Map<Integer, DiscussionGroup> stream, SessionBean sb){
			List<Map<String, Object>> streamOptions = new ArrayList<Map<String,Object>>();
			if(!sb.hasFunction("DISCUSSIONGROUPS"))
			{
				return streamOptions;
			}
			for(DiscussionGroup dgb: stream.values()){
				Map<String, Object> option = new HashMap<String, Object>();
				option.put("value", dgb.getGroupId());
				option.put("description", dgb.getDgb().getGroupName());
				streamOptions.add(option);
			}
			Collections.sort(streamOptions, new Comparator<Map<String, Object>>() {
				@Override
				public int compare(Map<String, Object> left, Map<String, Object> right) {
					String desA = left.get("description")!=null? (String)left.get("description"): "";
					String desB = right.get("description")!=null? (String)right.get("description"): "";
					return desA.toLowerCase().compareTo(desB.toLowerCase());
				}
			});
			Map<String, Object> no = new HashMap<String, Object>();
			no.put("value", 0);
			no.put("description", UtilString.getResourceString("mi.text.activity.stream.select"));
			streamOptions.add(0,no);
			return streamOptions;
		}
	
	/**
	 * Closes the report's open approval task (INPROGRESS or REVIEW), if any, through
	 * updateTaskStatusAndAssigned on its own connection.
	 */
	public static void closeApprovalTask(ReportWrapperBean wrapper, SessionBean session) throws ActionErrorsException {
		TextEntityBean approvalTask = findApprovalTask(null, wrapper, session);
		if (approvalTask != null) {
			updateTaskStatusAndAssigned(approvalTask.getTextId(), session, TaskModel.TaskStatus.CLOSED, null, null);
		}
	}
	
	/**
	 * Requests approval of a report from person prsnId: an open approval task is put back to
	 * REVIEW; otherwise a new REPORTAPPROVAL task at MEDIUM priority with REVIEW status is
	 * created, authored by the session user and described with the localized request text naming
	 * the requester and the translated report name.
	 */
	public static void createApprovalTask(DBAction action, ReportWrapperBean wrapper, Integer prsnId, SessionBean session) throws Exception {
		TextEntityBean approvalTask = findApprovalTask(action, wrapper, session);
		if (approvalTask != null) {
			updateTaskStatusAndAssigned(approvalTask.getTextId(), session, TaskModel.TaskStatus.REVIEW, null, action);
		} else {
			String description = UtilString.getResourceString("mi.text.inbox.approvalrequest", new Object[]{session.getPrsnBean().getFormattedFullName(),
					TranslationCache.getInstance(session).getReportName(wrapper.getReportHeader().getPublishUUID(), wrapper.getReportHeader().getReportName())});
			description += " " + UtilString.getResourceString("mi.text.inbox.approvalrequest.secondline");
			createNewTaskForReport(action, session, TaskModel.TaskType.REPORTAPPROVAL, TaskModel.TaskPriority.MEDIUM, 
					description, session.getPrsnBean().getIpPerson(), prsnId, "PERSON", wrapper, session.getPersonSearchIpOrg(), TaskModel.TaskStatus.REVIEW);
		}
	}
	
	/**
	 * Creates a SYSTEM task with author id 0, which saveComment replaces by the session user when
	 * there is a session; no parent content is set.
	 */
	public static TextEntityBean createNewTaskForSystem(DBAction action, SessionBean session, TaskModel.TaskType type, 
			TaskModel.TaskPriority priority, String description, Integer ipOrg, TaskModel.TaskStatus status, String recipiantType, Integer recipiantId, Integer sourceId) 
			throws ActionErrorsException {
		return saveCommentMinimal(action, createTaskComment(type, priority, description, ActivityCommentModel.SourceTypeCode.SYSTEM, null, 
				sourceId, 0, recipiantId, recipiantType, status), session, null, ipOrg);
	}
	
	/**
	 * These factory methods build the task with createTaskComment and save it through the
	 * content's root-comment saver without a form, so no attachment is stored.
	 */
	public static TextEntityBean createNewTaskForReport(DBAction action, SessionBean session, TaskModel.TaskType type, 
			TaskModel.TaskPriority priority, String description, Integer ipPerson, Integer prsnId, String recipiantType, ReportWrapperBean wrapper, Integer ipOrg, TaskModel.TaskStatus status) 
			throws ActionErrorsException {
		return saveCommentReport(action, createTaskComment(type, priority, description, ActivityCommentModel.SourceTypeCode.DISCUSSION_REPORT, null, 
				wrapper.getReportId(), ipPerson, prsnId, recipiantType, status), session, null, wrapper, ipOrg);
	}
	
	/**
	 * The slide's storyboard becomes the parent content and the slide the source.
	 */
	public static TextEntityBean createNewTaskForSlide(DBAction action, SessionBean session, TaskModel.TaskType type, 
			TaskModel.TaskPriority priority, String description, Integer ipPerson, Integer prsnId, String recipiantType, SlideBean slide, Integer ipOrg, TaskModel.TaskStatus status) 
			throws ActionErrorsException {
		return saveCommentStoryboard(action, createTaskComment(type, priority, description,ActivityCommentModel.SourceTypeCode.DISCUSSION_SLIDE, slide.getStoryboardId(), 
				slide.getSlideId(), ipPerson, prsnId, recipiantType, status), session, null, ipOrg);
	}
	
	/**
	 * dashboardId is the parent content and dashboardTabId the subtab the task is attached to; a
	 * null tab falls back to the subtab with sequence number 1.
	 */
	public static TextEntityBean createNewTaskForDashboard(DBAction action, SessionBean session, TaskModel.TaskType type, 
			TaskModel.TaskPriority priority, String description, Integer ipPerson, Integer prsnId, String recipiantType, Integer dashboardId, Integer dashboardTabId, Integer ipOrg, TaskModel.TaskStatus status) 
			throws ActionErrorsException {
		return saveCommentDashboard(action, createTaskComment(type, priority, description,ActivityCommentModel.SourceTypeCode.DISCUSSION_DASHBOARD, dashboardId, 
				dashboardTabId, ipPerson, prsnId, recipiantType, status), session, null, ipOrg);
	}
	
	/**
	 * The timeline owner's person id is the source of a PERSON task.
	 */
	public static TextEntityBean createNewTaskForTimeline(DBAction action, SessionBean session, TaskModel.TaskType type, 
			TaskModel.TaskPriority priority, String description, Integer ipPerson, Integer prsnId, String recipiantType, Integer timelinePersonId, Integer ipOrg, TaskModel.TaskStatus status) 
			throws ActionErrorsException {
		return saveCommentMinimal(action, createTaskComment(type, priority, description, ActivityCommentModel.SourceTypeCode.PERSON, null, 
				timelinePersonId, ipPerson, prsnId, recipiantType, status), session, null, ipOrg);
	}
	
	public static TextEntityBean createNewTaskForDiscussion(DBAction action, SessionBean session, TaskModel.TaskType type, 
			TaskModel.TaskPriority priority, String description, Integer ipPerson, Integer prsnId, String recipiantType, Integer groupId, Integer ipOrg, 
			TaskModel.TaskStatus status) throws ActionErrorsException {
		return saveCommentDiscussionGroup(action, createTaskComment(type, priority, description,
				ActivityCommentModel.SourceTypeCode.DISCUSSIONGROUP, null, groupId, ipPerson, prsnId, recipiantType, status), session, null, ipOrg);
	}
	
	/**
	 * Builds an unsaved root TASK comment with decision needed, the given recipient with an empty
	 * display name, priority and status, and a due date seven days from now in GMT.
	 */
	private static ActivityCommentModel createTaskComment(TaskModel.TaskType type, TaskModel.TaskPriority priority, String description, 
			ActivityCommentModel.SourceTypeCode sourceType, Integer parentContentId, Integer sourceId, Integer ipPerson, Integer prsnId, String recipiantType, 
			TaskModel.TaskStatus status) throws ActionErrorsException {
		if("GROUP".equals(recipiantType) && TaskModel.TaskStatus.ASSIGNED == status) { // tasks assigned to a group start as unassigned
			status = TaskModel.TaskStatus.UNASSIGNED;
		}
		ActivityCommentModelImpl commentModel = new ActivityCommentModelImpl();
		commentModel.setSourceTypeCode(sourceType);
		commentModel.setParentContentId(parentContentId);
		commentModel.setSourceId(sourceId);
		commentModel.setIpPerson(ipPerson);
		commentModel.setTextTypeCode(ActivityCommentModel.TextType.TASK);
		commentModel.setActivityText(description);
		commentModel.setDecisionNeeded(true);
		
		TaskModelImpl taskModel = new TaskModelImpl();
		taskModel.setTaskType(type);
		taskModel.setTaskAssignedRecipient(new RecipientModelImpl(prsnId,recipiantType, ""));
		taskModel.setTaskPriority(priority);
		taskModel.setTaskStatus(status);
		Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		cal.add(Calendar.DAY_OF_MONTH, 7);		
		taskModel.setTaskDueDate(new Date(cal.getTime().getTime()));
		
		commentModel.setTask(taskModel);
		return commentModel;
	}
	
	/**
	 * Returns the first task on the report, in load order, whose TASKTYPE is REPORTAPPROVAL and
	 * TASKSTATUS is INPROGRESS or REVIEW; null when none. Closed or rejected approvals are passed
	 * over, so a new request then creates a new task.
	 */
	public static TextEntityBean findApprovalTask(DBAction db, ReportWrapperBean wrapper, SessionBean session) throws ActionErrorsException {
		TextProcess textProc = new TextProcess();
		TextEntityParameterManager textParamMgr = new TextEntityParameterManager();
		TextEntityBean approvalTask = null;
		boolean externalDbAction = db != null;
		try {
			if(!externalDbAction) { db = new DBAction(); }
			List<TextEntityBean> tasks = new ArrayList<TextEntityBean>();
			textProc.loadText(db, tasks, wrapper.getReportId(), ActivityCommentModel.SourceTypeCode.DISCUSSION_REPORT.toString(), session.getPersonSearchIpOrg(), ActivityCommentModel.TextType.TASK.toString(), null, null, null, null);			
			for(TextEntityBean task : tasks) {
				Map<TextEntityParameterBean.Property,TextEntityParameterBean> params = textParamMgr.selectTextEntityProperties(db, task.getTextId(), TextEntityParameterBean.Type.TASK);
				TaskModel.TaskType type = TaskModel.TaskType.valueOf(params.get(TextEntityParameterBean.Property.TASKTYPE).getValue());
				TaskModel.TaskStatus status = TaskModel.TaskStatus.valueOf(params.get(TextEntityParameterBean.Property.TASKSTATUS).getValue());
				if(type == TaskModel.TaskType.REPORTAPPROVAL && (status == TaskModel.TaskStatus.INPROGRESS || status == TaskModel.TaskStatus.REVIEW)) { 
					approvalTask = task; break; 
				}
			}
		} catch(ActionErrorsException e) {
			logger.error("Error: "+e.getErrorText(),e);
			throw e;
		} catch(Exception e) {
			logger.error("Error: "+e,e);
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE,new ActionError("error.process.load"));
			throw new ActionErrorsException(errors);
		} finally {
			if(!externalDbAction && db != null) {
				try { db.disconnect(); } catch(Exception e) { logger.error(e,e); }
			}
		}
		return approvalTask;
	}
	
	/**
	 * Loads one comment as a model, treating it as its own root and resolving the dashboard or
	 * storyboard that holds its subtab or slide. Returns null when loadComment hides a restricted
	 * comment from the user; flagComment relies on that to deny access.
	 */
	public static ActivityCommentModel loadCommentById(DBAction db, SessionBean session, Integer textId, ActivityStreamPage activeTab) throws ActionErrorsException {
		boolean externalDbAction = db != null;
		ActivityCommentModel comment;
		try {
			if(!externalDbAction) { db = new DBAction(); }
			ReportGroupEntityManager rgem = new ReportGroupEntityManager();
			SlideManager slideManager = new SlideManager();
			
			TextEntityBean textBean = TextProcess.loadText(db, textId);
			Integer reportGroupId = null;
			if(ActivityCommentModel.SourceTypeCode.DISCUSSION_DASHBOARD == ActivityCommentModel.SourceTypeCode.valueOf(textBean.getSourceTypeCode())) {
				reportGroupId = rgem.selectReportGroupIdByEntityId(db, "SUBTAB", textBean.getSourceId());
			} else if(ActivityCommentModel.SourceTypeCode.DISCUSSION_SLIDE == ActivityCommentModel.SourceTypeCode.valueOf(textBean.getSourceTypeCode())) {
				SlideBean sb = slideManager.selectSlide(db, textBean.getSourceId(), true);
				if(sb != null) { reportGroupId = sb.getStoryboardId(); }
			}
			comment = loadComment(db, textBean, session, reportGroupId, textBean, null, activeTab); 
		} catch(ActionErrorsException e) {
			logger.error("Error: "+e.getErrorText(),e);
			throw e;
		} catch(Exception e) {
			logger.error("Error: "+e,e);
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE,new ActionError("error.process.load"));
			throw new ActionErrorsException(errors);
		} finally {
			if(!externalDbAction && db != null) {
				try { db.disconnect(); } catch(Exception e) { logger.error(e,e); }
			}
		}
		return comment;
	}
	
	/**
	 * Builds the single-thread view: the root model first, then its direct replies newest first.
	 * Sorting subList(1, size) reorders the backing list in place, so index 0 stays the root. It
	 * also takes the insightful marks loaded for the comment's source id under this text id, and
	 * the session user's FLAGGED favourite on the comment. Returns null when the thread is empty
	 * or hidden.
	 */
	public static DiscussionStreamModel loadDiscussionStream(Integer textId, Integer discussionListId, SessionBean session, ActivityStreamPage page) throws ActionErrorsException {
		DiscussionStreamModelImpl discussion = null;
		DBAction db = null;
		try {
			db = new DBAction();	
			PersonFavouriteManager pfm = new PersonFavouriteManager();
			
			TextEntityBean mainBean = new TextEntityBean();
			TextProcess.loadText(mainBean, textId, db);
			
			List<ActivityCommentModel> comments = loadCommentThread(mainBean, session, true, discussionListId, db, page);
			if(comments.size() > 0) {	
				Collections.sort(comments.subList(1, comments.size()), new Comparator<ActivityCommentModel>() {
					public int compare(ActivityCommentModel a, ActivityCommentModel b) { return b.getDate().compareTo(a.getDate()); }
				});
			
				List insightfulCount = (List) loadInsightfulCount(db, mainBean.getSourceId(), session).get(mainBean.getTextId());
				PersonFavouriteBean personFavourite = new PersonFavouriteBean();
				personFavourite.setIpPerson(session.getPrsnBean().getIpPerson());
				personFavourite.setFavouriteTypeCode("FLAGGED");
				personFavourite.setContentTypeCode("COMMENT");
				personFavourite.setContentId(mainBean.getTextId());
				personFavourite = pfm.selectPersonFavourite(db, personFavourite);
				discussion = new DiscussionStreamModelImpl(comments.get(0), comments.subList(1,comments.size()), session, insightfulCount, personFavourite);
			}
			
		} catch(ActionErrorsException e) {
			logger.error("Error: "+e.getErrorText(),e);
			throw e;
		} catch(Exception e) {
			logger.error("Error: "+e,e);
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE,new ActionError("error.process.load"));
			throw new ActionErrorsException(errors);
		} finally {
			if(db != null) {
				try { db.disconnect(); } catch(Exception e) { logger.error(e,e); }
			}
		}
		return discussion;
	}

	/**
	 * Mails everyone flagged on a comment except the person who flagged it; nothing is queued when
	 * only the flagger remains.
	 */
	public static void notifyPeopleOfDiscussionFlagged(Set<Integer> people, SessionBean session) throws Exception {
		Map<String, String> translationInformation = new HashMap<String, String>();
		translationInformation.put("FROMNAME", session.getPrsnBean().getFormattedFullName());
		translationInformation.put("TYPE", "FLAGNOTIFY");
		translationInformation.put("EXTERNALURL",OrgCache.getInstance().getExternalURL(session.getOrgBean().getIpOrg()));
		Set<Integer> recipients = new HashSet<Integer>();
		for(Integer prsn : people) {
			if(!prsn.equals(session.getPrsnBean().getIpPerson())) { recipients.add(prsn); }
		}
		if(recipients.size() > 0) {
			NotificationQueueItem item = new NotificationQueueItem(recipients, UtilString.getResourceString("mi.text.comment.notification.email"), translationInformation, null);
			ExecutionQueue.getInstance().enqueueItem(item);
		}
	}
	
	/**
	 * Loads task models for the task views. Filters: assigned to a person (including that person's
	 * access groups), created by a person, or created-assigned, which keeps tasks whose assignee
	 * differs from the given id; with no filter every task of the grouping is kept. SYSTEM tasks
	 * are also visible to SYSTEMTASKADMIN users. Restricted tasks stay only for DISCUSSIONADMIN
	 * users or people on the private list. The list is sorted by due date and each model gets
	 * filter buckets from the sorted unique recipient, creator and stream names.
	 */
	public static List<TaskModel> loadTasks(DBAction db, SessionBean session, Integer ipPersonAssigned, Integer ipPersonCreated, 
			Integer ipPersonCreatedAssigned, Integer groupingTextId, String taskTypeCode) 
			throws ActionErrorsException {
		boolean externalDbAction = db != null;
		List<TaskModel> ret = new ArrayList<TaskModel>();
		try {
			TextEntityParameterManager textParamMgr = new TextEntityParameterManager();
			TextEntityManager textManager = new TextEntityManager();
			TextProcess textProc = new TextProcess();
			if(!externalDbAction) { db = new DBAction(); }
			
			String source = null;
			// DISCUSSION tasks are those in a discussion group and SYSTEM those with the SYSTEM
			// source; other codes leave the source unset.
			if("DISCUSSION".equals(taskTypeCode)) {
				source = "DISCUSSIONGROUP";
			} else if("SYSTEM".equals(taskTypeCode)) {
				source = "SYSTEM";
			}
			TextEntityParameterBean.Property assignedProperty = null;
			if(ipPersonAssigned != null || ipPersonCreatedAssigned != null) { assignedProperty = TextEntityParameterBean.Property.TASKIPASSIGNED; }
			
			Map<Integer, TextEntityBean> tasks = textManager.selectTextEntitiesForTasks(db, groupingTextId, source, session.getPersonSearchIpOrg(), assignedProperty, 
					ipPersonAssigned, ipPersonCreated, ipPersonCreatedAssigned);
			
			Set<Integer> accessGroupIds = new HashSet<Integer>();
	        if(ipPersonAssigned != null) {
				AccessGroupManager agm = new AccessGroupManager();
				List<AccessGroupBean> userGroups = (List<AccessGroupBean>) (List) agm.selectUserGroups(db, session.getPersonSearchIpOrg(), ipPersonAssigned);
				// Tasks assigned to any of the user's groups are added, keyed by text id so a task
				// found twice is kept once; the group ids let the filter below match group
				// assignees.
				for(AccessGroupBean group : userGroups) {
					tasks.putAll(textManager.selectTextEntitiesForTasks(db, groupingTextId, source, session.getPersonSearchIpOrg(), assignedProperty, 
							group.getAccessGroupId(), ipPersonCreated, ipPersonCreatedAssigned));
					accessGroupIds.add(group.getAccessGroupId());
				}
			}
	        
			// For a discussion group, tasks shared in through stream pointers are added: the
			// pointer's parent when it is a task, and the task parents of texts loaded for the
			// pointer's related content.
			if(ActivityCommentModel.SourceTypeCode.DISCUSSIONGROUP.toString().equals(source)) {
				List<TextEntityBean> comments = new ArrayList<TextEntityBean>();
				textProc.loadText(db, comments, groupingTextId, ActivityCommentModel.SourceTypeCode.DISCUSSIONGROUP.toString(), 
						session.getPersonSearchIpOrg(), ActivityCommentModel.TextType.STREAMPOINTER.toString(), null, null, null, null);
				for(TextEntityBean stream : comments) {
					TextEntityBean streamMainComment = TextProcess.loadText(db, stream.getParentTextId());
					if(streamMainComment != null && "TASK".equals(streamMainComment.getTextTypeCode())) { tasks.put(streamMainComment.getTextId(), streamMainComment); }
					if (streamMainComment != null) {
						List<TextEntityBean> relatedTasks = new ArrayList<TextEntityBean>();
						textProc.loadText(db, relatedTasks, stream.getRelatedContentId(), stream.getRelatedContentTypeCode(), 
								streamMainComment.getIpOrg(), null, streamMainComment.getTextId(), null, null, null);
						for(TextEntityBean relatedTask : relatedTasks) {
							TextEntityBean task = TextProcess.loadText(db, relatedTask.getParentTextId());
							if(task != null && "TASK".equals(task.getTextTypeCode())) { tasks.put(task.getTextId(), task); }
						}
					}
				}
			}
			
			Map<Integer, Map<TextEntityParameterBean.Property,TextEntityParameterBean>> paramResults = textParamMgr.selectTextEntityPropertiesForTextIds(db, TextEntityParameterBean.Type.TASK, tasks.keySet());
			Set<String> recipientsUnique = new HashSet<String>();
			Set<String> streamUnique = new HashSet<String>();
			Set<String> creatorUnique = new HashSet<String>();
			for(TextEntityBean task : tasks.values()) {
				Map<TextEntityParameterBean.Property,TextEntityParameterBean> params = paramResults.get(task.getTextId());
				Integer assignedTo = null;
				// A missing or non-numeric assignee leaves assignedTo null, which matches no
				// assigned filter but counts as differing for the created-assigned filter.
				try { assignedTo = Integer.parseInt(params.get(TextEntityParameterBean.Property.TASKIPASSIGNED).getValue()); } catch(Exception ex) { /* no valid assignee; stays null */ }
				
				// Java binds && tighter than ||, so each filter line is one alternative, and the
				// restricted check applies to all of them.
				if(params != null && (
						ipPersonAssigned != null && (ipPersonAssigned.equals(assignedTo) || accessGroupIds.contains(assignedTo))
						|| ipPersonCreated != null && ipPersonCreated.equals(task.getIpPerson())
						|| ipPersonCreatedAssigned != null && !ipPersonCreatedAssigned.equals(assignedTo)
						|| ipPersonAssigned == null && ipPersonCreated == null && ipPersonCreatedAssigned == null
						|| ActivityCommentModel.SourceTypeCode.SYSTEM == ActivityCommentModel.SourceTypeCode.valueOf(task.getSourceTypeCode()) && session.hasFunction("SYSTEMTASKADMIN")
						) && (!"RESTRICTED".equals(task.getAccessCode()) || session.hasFunction("DISCUSSIONADMIN")
					    || generatePrivateCommentPeople(db, task.getTextId()).keySet().contains(session.getPrsnBean().getIpPerson())
					    )) {
					
					TextProcess.loadTextData(db, task);
					TaskManagementIndividualModelImpl individualModel = new TaskManagementIndividualModelImpl(params, session, task, db);
					ret.add(individualModel);
					
					recipientsUnique.add(individualModel.getTaskAssignedRecipient().getName());
					creatorUnique.add(individualModel.getTaskCreator().getName());
					streamUnique.add(individualModel.getStreamName());
				}
			}
			
			// reverseOrder flips a comparator that ranks dated tasks above undated ones and
			// compares dates ascending. Example: due on day 3, none, and day 10 sort to day 10,
			// day 3, then the undated task.
			Collections.sort(ret, Collections.reverseOrder(new Comparator<TaskModel>() {
				public int compare(TaskModel a, TaskModel b) {
					int result = 0;
					if((a != null && ((TaskManagementIndividualModelImpl)a).getTaskDueDate() != null) || (b != null && ((TaskManagementIndividualModelImpl)b).getTaskDueDate() != null)) {
						if(a != null && ((TaskManagementIndividualModelImpl)a).getTaskDueDate() != null) {
							if(b != null && ((TaskManagementIndividualModelImpl)b).getTaskDueDate() != null) {
								result = ((TaskManagementIndividualModelImpl)a).getTaskDueDate().compareTo(((TaskManagementIndividualModelImpl)b).getTaskDueDate());
							} else {
								result = 1;
							}
						} else {
							result = -1;
						}
					}
					return result;
				}
			}));
			
			List<String> recipients = new ArrayList<String>(recipientsUnique); Collections.sort(recipients);
			List<String> creators = new ArrayList<String>(creatorUnique); Collections.sort(creators);
			List<String> streams = new ArrayList<String>(streamUnique); Collections.sort(streams);
			
			Map<Integer,DiscussionListBean> discussionLists = null;
			if("DISCUSSION".equals(taskTypeCode)) {
				DiscussionListManager dlm = new DiscussionListManager();
				List<DiscussionListBean> lists = dlm.selectDiscussionListsByDiscussionGroupId(db, groupingTextId);
				if(lists != null) {
					discussionLists = new HashMap<Integer,DiscussionListBean>();
					for(DiscussionListBean list : lists) { discussionLists.put(list.getDiscussionListId(), list); }
				}
			}

			// Buckets are generated only after every model exists, because they need the complete
			// sorted name lists.
			for(TaskModel taskModel : ret) { ((TaskManagementIndividualModelImpl)taskModel).generateBuckets(session, recipients, creators, streams, discussionLists); }
		} catch(ActionErrorsException e) {
			logger.error("Error: "+e.getErrorText(),e);
			throw e;
		} catch(Exception e) {
			logger.error("Error: "+e,e);
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE,new ActionError("error.process.save"));
			throw new ActionErrorsException(errors);
		} finally {
			try {
				if(db != null && !externalDbAction) { db.disconnect(); }
			} catch(Exception e) { logger.error(e,e); }
		}
		return ret;
	}


   /**
    * Finds the current storyboard version for an id: three lookups are tried in turn until one
    * returns a bean, and a version that is not OPEN is replaced by the one found through its
    * storyboard UUID, first with false and then with true as the last argument.
    */
   public static StoryboardBean getLatestStoryboardBean(DBAction dbAction, Integer storyboardId) throws Exception {
      StoryboardBean storyboard;
      StoryboardProcess process = new StoryboardProcess();
      storyboard = process.loadStoryboardBean(dbAction, null, null, storyboardId, null, false);
      if(storyboard == null){
         storyboard = process.loadStoryboardBean(dbAction, null, null, storyboardId, null, true);
      }
      if(storyboard == null){
         storyboard = process.loadStoryboardBean(dbAction, null, storyboardId, null, null, null);
      }
      if(!"OPEN".equals(storyboard.getStatusCode())){
         String storyboarduuid = storyboard.getStoryboardUUID();
         storyboard = process.loadStoryboardBean(dbAction, storyboarduuid, null, null, null, false);
         if(storyboard == null){
            storyboard = process.loadStoryboardBean(dbAction, storyboarduuid, null, null, null, true);
         }
      }
      return storyboard;
   }
   
   /**
    * Returns the header itself when OPEN or PENDING; otherwise the active header for its publish
    * UUID, or the draft when there is no active one.
    */
   public static ReportHeaderBean getLatestReportHeader(DBAction dbAction, Integer reportId) throws Exception {
      ReportHeaderBean header;
      ReportHeaderManager mgr = new ReportHeaderManager();
      header = mgr.selectReportHeader(dbAction, reportId);
      if(!"OPEN".equals(header.getReportStatusCode()) && !"PENDING".equals(header.getReportStatusCode())){
         String puuid = header.getPublishUUID();
         header = mgr.selectActiveReportHeader(dbAction, puuid);
         if(header == null){
            header = mgr.selectDraftReportHeader(dbAction, puuid);
         }
      }
      return header;
   }
   
   /**
    * Save community member or user.
    * 
    * @param discussionId ID of the discussion (only if it's a discussion)
    * @param communityMember the community member to save
    * @param sessionBean the current session
    */
   public static CommunityMemberModel saveCommunityMemberModel(Integer discussionId, CommunityMemberModel communityMember, SessionBean sessionBean) throws ActionErrorsException {
      //If this community member model has just been marked as deleted, lets permanently delete the discussion favorite.
      if(discussionId!=null && communityMember.getIsDeleted()){
         DiscussionSaveProcess.deleteDiscussionFavourite(discussionId, communityMember.getPerson().getIpPerson());
         
         return null;
      }
      
      //Inner if statments handle the type of community (discussion or user)
      
      //Discussion Access Level
      if(discussionId!=null){
         // The stored access level follows the model; the label shown is administrator for
         // ADMINISTRATOR and member for every other level.
         DiscussionSaveProcess.updateDiscussionAccessLevel(discussionId, communityMember.getPerson().getIpPerson(), DiscussionGroup.DiscussionAccess.valueOf(communityMember.getAccessLevel()));
         
         //Set proper language text for corresponding access level.
         if(DiscussionGroup.DiscussionAccess.valueOf(communityMember.getAccessLevel()) == DiscussionGroup.DiscussionAccess.ADMINISTRATOR){
            communityMember.setAccessLevelName(UtilString.getResourceString("mi.text.administrator"));
         }
         else{
            communityMember.setAccessLevelName(UtilString.getResourceString("mi.text.member"));
         }
      }
      
      {
         //BEGIN: Block
         {
            if(discussionId!=null){
               PersonFavouriteBean favouriteBean = MIReportProcess.loadPersonFavourite(null, communityMember.getPerson().getIpPerson(), "DISCUSSIONGROUP", "DISCUSSIONMEMBER", discussionId);
               
               //We want to block this user on this discussion.  We'll save the personFavourite 
               if(communityMember.getIsBlocked() && !"BLOCKED".equals(favouriteBean.getPortletStatusCode())){
                  favouriteBean.setPortletStatusCode("BLOCKED");
                  MIReportProcess.savePersonFavourite(null, favouriteBean, sessionBean);
               }
               //We want to remove this block.  We'll make the portletStatus "PENDING"
               else if(!communityMember.getIsBlocked() && "BLOCKED".equals(favouriteBean.getPortletStatusCode())){
                  favouriteBean.setPortletStatusCode("PENDING");
                  MIReportProcess.savePersonFavourite(null, favouriteBean, sessionBean);
               }
            }
         }
         //END: Block
         
         //BEGIN: Followers
         {
            //Remove a User's followers
            //The in follower table (if it exists, will be removed as a follower), if we're working with a user and not a discussion.
            if(discussionId==null && !communityMember.getFollowedByLoggedUser()){
               TimelineUtil.deleteConnection(communityMember.getPerson().getIpPerson(), null, sessionBean);
            }
            //Add a User's followers
            //They're not in follower table (or if it does exists, has been marked deleted), and we're working with a user and not a discussion.
            if(discussionId==null && communityMember.getFollowedByLoggedUser()){
               TimelineUtil.addConnection(communityMember.getPerson().getIpPerson(), null, sessionBean);
            }
         }
         //END: Followers
      }
      
      return communityMember;
   }

   
   /**
    * Shares a comment into a discussion group or stops sharing it; textId is the group id and
    * selectedStream the saved comment. For a non-zero id on a comment outside discussion groups,
    * the STREAMPOINTER text (source DISCUSSIONGROUP, parent the comment, related content the
    * comment's source) is created or moved to the group, and its STREAM parameters are replaced by
    * one STREAMPOINTER entry holding the group id. A zero id, or a comment already in a discussion
    * group, deletes any pointer. Example: a report comment shared into group 14 gets a pointer
    * with source id 14.
    */
   public static void saveStreamPointer(DBAction dba, Integer textId, TextEntityBean selectedStream, Integer ipOrg) throws ActionErrorsException {
      boolean actionSupplied = dba != null;

      try {
         //-- dbAction 
         dba = (actionSupplied ? dba : new DBAction());
         
         TextEntityManager textEntityMgr = new TextEntityManager();
         TextProcess process = new TextProcess();
         if(!Const.ZERO.equals(textId) && ActivityCommentModel.SourceTypeCode.DISCUSSIONGROUP != ActivityCommentModel.SourceTypeCode.valueOf(selectedStream.getSourceTypeCode())){
            //Check to see if a Streampointer comment exists for this feed.
            TextEntityBean streamPointer = textEntityMgr.selectTextEntity(dba, ipOrg, null, "DISCUSSIONGROUP", ActivityCommentModel.TextType.STREAMPOINTER.toString(), null, selectedStream.getTextId());
            //If a Streampointer does not exist for this feed, then we'll create a new one and save the root comment this stream is pointing to
            if(streamPointer==null){
               streamPointer = new TextEntityBean();
               streamPointer.setSourceTypeCode("DISCUSSIONGROUP");
               streamPointer.setTextTypeCode(ActivityCommentModel.TextType.STREAMPOINTER.toString());
               streamPointer.setParentTextId(selectedStream.getTextId());
               streamPointer.setRelatedContentTypeCode(selectedStream.getSourceTypeCode());
               streamPointer.setRelatedContentId(selectedStream.getSourceId());
               streamPointer.setIpOrg(ipOrg);
               streamPointer.setSourceId(textId);
            }
            else{
               streamPointer.setSourceId(textId);
            }
            
            ActionErrors saveErrors = process.saveText(dba, streamPointer.getTextId(), null, streamPointer, true);
            
            // If errors found, throw error exception with errors found
            if (saveErrors != null) {
               throw new ActionErrorsException(saveErrors);
            }
            
            TextEntityParameterManager textEntityParameterMgr = new TextEntityParameterManager();
            textEntityParameterMgr.deleteTextEntityParameters(dba, streamPointer.getTextId(), TextEntityParameterBean.Type.STREAM, null);
            textEntityParameterMgr.insertTextEntityParameter(dba, streamPointer.getTextId(), TextEntityParameterBean.Type.STREAM, TextEntityParameterBean.Property.STREAMPOINTER, textId.toString());            
         }
         else {
            //Check to see if a Streampointer comment exists for this feed.
            TextEntityBean streamPointer = textEntityMgr.selectTextEntity(dba, ipOrg, null, "DISCUSSIONGROUP", ActivityCommentModel.TextType.STREAMPOINTER.toString(), null, selectedStream.getTextId());
            //If a Streampointer does exist for this feed, we'll delete the comment.
            if(streamPointer!=null){
               textEntityMgr.deleteTextEntityById(dba, streamPointer.getTextId());
            }
         }
 
         //-- commit only if we're the creators 
         if (! actionSupplied) {
            dba.commit();
         }
      }
      //Error Handling
      catch (ActionErrorsException e) {
         logger.error("Error: " + e.getErrorText(), e);
         throw e;
      }
      catch (Exception e) {
         logger.error("Error: " + e, e);
         ActionErrors errors = new ActionErrors();
         errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
         throw new ActionErrorsException(errors);
      }
      finally {
         try {
            //-- disconnect only if we're the creator of the action
            if (dba != null && !actionSupplied) {
               dba.disconnect();
            }
         } 
         catch(Exception e) {
            logger.error(e, e);
         }
      }
   }

   /**
    * Prepares the report context kept on the form under reportMapKey to show a comment's snapshot
    * or bookmark. The context is built once from the report owning the instance, then pointed at
    * the instance: as next run instance for a snapshot, or as last run bookmark for a bookmark.
    * Its result set is cleared, the bookmark's filter values are applied and re-checked, and the
    * state is marked changed. Nothing is committed.
    */
   public static void setupBookmarkSnapshot(MIForm mform, SessionBean sessionBean, HttpServletRequest request,
         String contentType, Integer instanceId, String reportMapKey) throws ActionErrorsException {

      DBAction dba = null;
      ReportWrapperBean reportWrapperBean = null;

      try {
         ReportInstanceManager reportInstanceMgr = new ReportInstanceManager();
         dba = new DBAction();

         //Create ReportContext to load report instance
         ReportContext reportContext = mform.getReportContextMap().get(reportMapKey);

         //Create report context for snapshot/bookmark if it doesn't exist
         if(reportContext == null){
            //Populate report wrapper bean
            reportWrapperBean = MIReportProcess.loadReport(dba, reportInstanceMgr.selectReportInstance(dba, instanceId).getReportId(), sessionBean.getPersonSearchIpOrg());
            if( reportWrapperBean != null ) {
               MIReportProcess.loadRelatedReports( dba, reportWrapperBean, sessionBean, true );
            }

            //Create ReportContext
            reportContext = new ReportContextSessionImpl(reportWrapperBean, request.getRemoteHost(),ReportRunner.RunMode.Report, sessionBean);
            mform.getReportContextMap().put(reportMapKey, reportContext);
         }

         //Set bookmark Id or snapshot Id according to content type
         if("SNAPSHOT".equals(contentType)){
            reportContext.getReport().setLastRunBookmarkId(Const.ZERO);
            reportContext.getReport().setNextRunInstance(instanceId);
            reportContext.getReport().setResultSet(null);
         }else{
            reportContext.getReport().setLastRunBookmarkId(instanceId);
            reportContext.getReport().setLastRunInstance(null);
            reportContext.getReport().setResultSet(null);
         }

         //setup Filters with selected bookmarks' values
         BookmarkProcess.setupReportForBookmark(dba, reportContext.getReport(), instanceId);

         //Redo report check on filter values to set filter date ranges
         ReportFilterProcess.checkFilterValues(reportContext.getReport(), sessionBean);

         //Set report state dirty
         reportContext.reportStateUpdated();

      }catch (ActionErrorsException e) {
         logger.error("Error: " + e.getErrorText(), e);
         throw e;
      }catch (Exception e) {
         logger.error("Error: " + e, e);
         ActionErrors errors = new ActionErrors();
         errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
         throw new ActionErrorsException(errors);
      }finally {
         try {
            if (dba != null) {
               dba.disconnect();
            }
         }catch(Exception e) {
            logger.error(e, e);
         }
      }
   }

   /**
    * True once any VOTE decision response exists on the text.
    */
   public static boolean hasPollingStarted(DBAction dba, SessionBean sessionBean, Integer textId) throws ActionErrorsException {

      boolean hasPollingStarted = false;

      boolean actionSupplied = dba != null;

      try {
         //-- create DBAction
         dba = (actionSupplied ? dba : new DBAction());

         List decisionResponseList = DecisionResponseManager.selectDecisionResponses(dba, textId, "TEXTENTITY", "VOTE", null, null, null);

         if( decisionResponseList != null && decisionResponseList.size()> 0){
            hasPollingStarted = true;
         }
      }
      //Error Handling
      catch (ActionErrorsException e) {
         logger.error(e.getErrorText(), e);
         throw e;
      }
      catch (Exception e) {
         logger.error("Error: " + e, e);
         e.printStackTrace();
         ActionErrors errors = new ActionErrors();
         errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
         throw new ActionErrorsException(errors);
      }
      finally {
         try {
            //-- disconnect only if we're the creator of the action
            if (dba != null && !actionSupplied) {
               dba.disconnect();
            }
         }
         catch (Exception e) {
            logger.error(e, e);
         }
      }
      return hasPollingStarted;
   }

   /**
    * Generates a list of PersonSearchBeans from a list of activitySingle models.
    * @param activityModels (type: list of activitySingle models)
    * @return Map<personId, personSearchBean of community member>
    */
   public static Map<Integer, PersonSearchBean> generateCommunityListFromModels(List<ActivitySingleModel> activityModels) throws ActionErrorsException{
      Map<Integer, PersonSearchBean> communityMap = new HashMap<Integer, PersonSearchBean>();
      PersonCache personCache = PersonCache.getInstance();
      
      for(ActivitySingleModel activitySingle : activityModels){
         //This makes sure all the people from the accessLevel list are accounted for (not deleted)
         if(activitySingle.getAssociatedIpPeople()!=null){
            // Deleted entries are skipped; person entries are kept as given, and groups are
            // expanded to members fetched from the person cache without a deleted check.
            for(PersonSearchBean personSearchBean : activitySingle.getAssociatedIpPeople().values()){
               //If person has the deleted flag, do nothing.
               if (personSearchBean.isDeleted()){
                  continue;
               }
               else if("PERSON".equals(personSearchBean.getSubjectType())){
                  communityMap.put(personSearchBean.getIpPerson(), personSearchBean);  
               }
               else{
                  //This is a group, grab every person ID in this group and then convert to PersonSearchBean and add to map.
                  List<Integer> groupMembers = MIGroupProcess.getAccessGroupPeople(null, personSearchBean.getIpPerson());
                  if(groupMembers!=null){
                     for(Integer personId : groupMembers){
                        communityMap.put(personId, personCache.getPerson(personId));
                     }  
                  }
               }
            }  
         }
         
         //This makes sure all the comment owners are included.
         if(activitySingle.getIpPerson()!=null){
            // Authors missing from the cache or marked deleted are skipped; continue moves on to
            // the next model.
            PersonSearchBean commentPerson = personCache.getPerson(activitySingle.getIpPerson());
            //If a person from the current list was deleted since saved, or if caught any missed filters. Ignore that person.
            if(commentPerson==null || commentPerson.isDeleted()){
               continue;
            }
            //Finally add to userList map.
            communityMap.put(commentPerson.getIpPerson(), commentPerson);
         }
      }

      return communityMap;
   }

   /**
    * Applies the discussion posting check for the comment, then adds or removes the insightful
    * mark, passing ipPerson and textId as the second and third arguments of the connection-taking
    * overloads, with WEB as the user code.
    */
   public static void markInsightful(Boolean isInsightful, Integer ipPerson, Integer textId, SessionBean sessionBean) throws ActionErrorsException{
      checkModificationAccess(null,  sessionBean, textId);

      if (isInsightful) {
         markInsightful(null, ipPerson, textId, sessionBean, "WEB");
      }
      else {
         unmarkInsightful(null, ipPerson,textId ,sessionBean, "WEB");
      }
   }
   
   /**
    * Applies the posting check, then stores the vote through TimelineSaveProcess on its own
    * connection; unlike castDecisionVote there is no thumb mapping or resolution state check.
    */
   public static void castVote(Integer textId, String vote, SessionBean sessionBean) throws ActionErrorsException{
      checkModificationAccess(null,  sessionBean, textId);
      TimelineSaveProcess.castDecisionVote(textId, sessionBean, vote, null);
   }
   
   /**
    * Flags or unflags a comment. With a JSON recipient list, the current user must be able to load
    * the comment, each entry with subjectType and recipientId is added (groups expanded to
    * members, incomplete entries skipped), and every recipient gets READ access. Without a list
    * only the current user is flagged. After flagging, the people returned by flagContent are
    * mailed. With a list, the returned flagged value says whether the current user was among the
    * recipients.
    */
   public static JSONObject flagComment(Integer textId, Boolean isFlagged, String flagComment, String recipientsJson, SessionBean sessionBean) throws Exception{
      checkModificationAccess(null,  sessionBean, textId);
      if(!UtilString.isNullOrEmpty(recipientsJson) && loadCommentById(null, sessionBean, textId, ActivityStreamPage.BROWSE) == null) {
         throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.contentmanagement.read.noaccess"));
      }
      Set<Integer> recipients = new HashSet<Integer>();

      if(!UtilString.isNullOrEmpty(recipientsJson)) {
         //JSON Parse our list of recipients
         JSONArray sendMessageToList = new JSONArray(recipientsJson);
         // Example: [{subjectType: GROUP, recipientId: 3}, {subjectType: PERSON, recipientId: 8}]
         // gives 8 plus the members of group 3.
         for( int x = 0; x < sendMessageToList.length(); x++) {
            JSONObject tempObject = sendMessageToList.getJSONObject(x);
            if(tempObject == null || !tempObject.has("subjectType") || !tempObject.has("recipientId")){
               continue;
            }
            // if sendto is group add group members...
            if ("GROUP".equals(tempObject.get("subjectType"))) {
               List<Integer> activityPersonList = MIGroupProcess.getAccessGroupPeople(null, tempObject.getInt("recipientId"));
               //--Adds the group's person IDs to the recipients.
               if(activityPersonList != null)
                  recipients.addAll(activityPersonList);
            }
            // ... otherwise add person
            else{
               recipients.add(tempObject.getInt("recipientId"));
            }
         }
      }
      else {
         // Mark comment as flagged in context of loggedPerson
         recipients.add(sessionBean.getPrsnBean().getIpPerson());
      }
      if(isFlagged){
         Set<Integer> flagResult = ContentProcess.flagContent("COMMENT", textId, recipients, sessionBean, flagComment);
         if(flagResult.size() > 0){
            notifyPeopleOfDiscussionFlagged(flagResult, sessionBean);
         }
      }
      else {
         ContentProcess.unflagContent("COMMENT", textId, recipients, sessionBean);
      }

      if(!UtilString.isNullOrEmpty(recipientsJson)) {
         isFlagged = false;
         if(recipients.contains(sessionBean.getPrsnBean().getIpPerson())){
            isFlagged = true;
         }
      }
      if(!UtilString.isNullOrEmpty(recipientsJson)) {
         for( Integer personId : recipients) {
            addAccessLevelPerson(null, "PERSON", personId, textId, true);
         }
      }

      JSONObject returnJsonObject = new JSONObject();
      returnJsonObject.put("flagged", isFlagged);
      return returnJsonObject;
   }
   
   /**
    * Pages the stream back in time: each pass moves earliestRecord back by daysOfActivity and
    * loads activities between the new and old dates, repeating while a window yields nothing. It
    * stops before loading once the old date is before the oldest event kept (the archive date when
    * there is one) or before the content's creation date. Example: earliest record at day 20 with
    * 7 days loads days 13 to 20, then 6 to 13 if that was empty. The JSON holds the new
    * earliestRecord and, after a load, the models and a community list grown by new people.
    */
   public static JSONObject loadMoreActivities(ActivityStreamModel activityStreamModel, SessionBean sessionBean, Integer daysOfActivity) throws Exception{
      List<ActivitySingleModel> newModels = null;
      
      BigDecimal minDate = EventCache.getInstance().getMinEventArchiveDate() != null ? 
            EventCache.getInstance().getMinEventArchiveDate() : EventCache.getInstance().getMinEventDate();

      do {
         BigDecimal lastDate = i4DateTime.getAsYYMMDDhhmmss(i4DateTime.getAsCalendar(activityStreamModel.getEarliestRecord(), "GMT"));

         Calendar calLast = i4DateTime.getAsCalendar(activityStreamModel.getEarliestRecord(), "GMT");
         calLast.add(Calendar.DAY_OF_YEAR, -daysOfActivity);
         BigDecimal newDate = i4DateTime.getAsYYMMDDhhmmss(calLast);
         activityStreamModel.setEarliestRecord(newDate);
         
         //If the early date falls below the minimum date for the events then we are done
         if(lastDate.compareTo(minDate) == -1 || (activityStreamModel.getContentCreationDate() != null && lastDate.compareTo(activityStreamModel.getContentCreationDate()) == -1)){
            break;
         }
         newModels = getActivityModels(activityStreamModel.getContentId(), activityStreamModel.getParentContentId(), sessionBean, newDate, lastDate, activityStreamModel.getContentType());
      }
      while(newModels == null || newModels.isEmpty());
      
      CommunityModel communityModel = activityStreamModel.getCommunityPersonList();
      
      //While adding the new activities to the overall list of activities, we want to check if they introduced
      //any new people into our discussion. If so, we need to add them into our local communityPersonList
      //and return it in the JSON result.
      
      JSONObject returnObject = new JSONObject();
      returnObject.put("earliestRecord", activityStreamModel.getEarliestRecord());
      if(newModels != null){
         returnObject.put("newModels", newModels);
         Map<Integer, PersonSearchBean> newPeopleMap = ActivityStreamProcess.generateCommunityListFromModels(newModels);
         
         if(!newPeopleMap.isEmpty()){
            communityModel.addMembers(newPeopleMap, sessionBean);
         }
         returnObject.put("communityModel", new JSONObject(communityModel));   
      }
      return returnObject;
   }

   /**
    * Checks if the incoming user is able delete an existing task
    */
   public static boolean canUserDeleteTask(SessionBean sessionBean, TextEntityBean referenceComment, TaskModel taskWrapperBean){
      // Owners and DISCUSSIONADMIN users may delete, SYSTEMTASKADMIN users may delete SYSTEM
      // tasks, and report approvals are excluded for everyone, admins included.
      boolean taskDeletable = sessionBean.getPrsnBean().getIpPerson().equals((referenceComment.getIpPerson())) || sessionBean.hasFunction("DISCUSSIONADMIN");
      if(ActivityCommentModel.SourceTypeCode.SYSTEM == ActivityCommentModel.SourceTypeCode.valueOf(referenceComment.getSourceTypeCode()) && sessionBean.hasFunction("SYSTEMTASKADMIN")){
         taskDeletable = true;
      }
      //Nobody is allowed to change report approvals once they have been created.
      if(TaskModel.TaskType.REPORTAPPROVAL.equals(TaskModel.TaskType.valueOf(taskWrapperBean.getTaskType()))) {
         taskDeletable = false;
      }
      return taskDeletable;
   }

   /**
    * Checks if the incoming user is able to edit an existing task
    */
   public static boolean canUserEditTask(SessionBean sessionBean, TextEntityBean referenceComment, TaskModel taskWrapperBean){
      // Only the author may edit, and not once the task is CLOSED or REJECTED or when it is a
      // report approval; admin functions give no exception here.
      boolean taskEditable = sessionBean.getPrsnBean().getIpPerson().equals(referenceComment.getIpPerson());

      if(TaskModel.TaskStatus.CLOSED == TaskModel.TaskStatus.valueOf(taskWrapperBean.getTaskStatus())
            || TaskModel.TaskStatus.REJECTED == TaskModel.TaskStatus.valueOf(taskWrapperBean.getTaskStatus())
            || TaskModel.TaskType.REPORTAPPROVAL == TaskModel.TaskType.valueOf(taskWrapperBean.getTaskType())) {
         taskEditable = false;
      }

      return taskEditable;
   }
   
   /**
    * Marks all of the tasks attached to the given content as deleted, optionally only those of one task type
    * and only those that are still active.
    * 
    * @param dbAction DBAction to use for this operation
    * @param sourceType The source type of the content to mark all tasks deleted for
    * @param contentId ID of the particular content for which all tasks will be marked deleted
    * @param sessionBean Session used to determine the organisation; the current session is used if null
    * @param taskType Only tasks of this type are deleted, if not null
    * @param activeTasksOnly Skip tasks that are closed, rejected or approved
    * @throws ActionErrorsException
    */
   public static void markAllTasksDeletedForContent(DBAction dbAction, ActivityCommentModel.SourceTypeCode sourceType, Integer contentId, SessionBean sessionBean, TaskModel.TaskType taskType, boolean activeTasksOnly) throws ActionErrorsException {
      DBAction dba = null;
      logger.debug("Entering markAllTasksDeletedForContent()");
      boolean actionSupplied = dbAction != null;
      try {
         //-- dbAction
         dba = (actionSupplied ? dbAction : new DBAction());
         
         //Create TextEntityManager to load text entity beans to delete
         TextEntityManager textEntityMgr = new TextEntityManager();
         TextEntityParameterManager textEntityParameterMgr = new TextEntityParameterManager();
         
         //Determine viewing user to determine which comments to delete
         if(sessionBean == null){
            i4RequestRegistry reg = i4RequestRegistry.getInstance();        
            sessionBean = reg.getCurrentSessionBean();
            if(sessionBean == null){
               //If no current user for session found, simply return without deletion
               return;
            }
         }
         
         Map<Integer, TextEntityBean> taskMap = textEntityMgr.selectTextEntitiesForTasks(dba, contentId, sourceType.toString(), sessionBean.getPersonSearchIpOrg(), null, null, null, null);
         Map<Integer, Map<TextEntityParameterBean.Property, TextEntityParameterBean>> properties = textEntityParameterMgr.selectTextEntityPropertiesForTextIds(dba, TextEntityParameterBean.Type.TASK, taskMap.keySet());
         //Each task is marked deleted through its root comment
         stuff: for(TextEntityBean bean : taskMap.values()) {
            // The filters read this task's parameters from the map only when a type or status
            // filter is set.
            Map<TextEntityParameterBean.Property, TextEntityParameterBean> propertiesForThisText = properties.get(bean.getTextId());

            //filter by task type
            if(taskType != null) {
               TextEntityParameterBean taskTypeBean = propertiesForThisText.get(TextEntityParameterBean.Property.TASKTYPE);
               if(taskTypeBean == null || TaskModel.TaskType.valueOf(taskTypeBean.getValue()) != taskType) {
                  continue stuff;
               }
            }

            //filter by task status
            if(activeTasksOnly) {
               TextEntityParameterBean taskStatusBean = propertiesForThisText.get(TextEntityParameterBean.Property.TASKSTATUS);
               if(taskStatusBean == null || TaskModel.TaskStatus.valueOf(taskStatusBean.getValue()) == TaskModel.TaskStatus.CLOSED
                     || TaskModel.TaskStatus.valueOf(taskStatusBean.getValue()) == TaskModel.TaskStatus.REJECTED
                     || TaskModel.TaskStatus.valueOf(taskStatusBean.getValue()) == TaskModel.TaskStatus.APPROVED) {
                  continue stuff;
               }
            }

            markRootCommentDeleted(dba, null, bean.getTextId(), sessionBean, false);
         }
         
         //commit only if we're the creators
         if (!actionSupplied) {
            dba.commit();
         }  
      }catch (Exception e) {
         logger.error("Error: " + e);
         e.printStackTrace();
         ActionErrors errors = new ActionErrors();
         errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
         throw new ActionErrorsException(errors);
      }finally {
         try {
            //disconnect only if we're the creator of the action
            if (dba != null && !actionSupplied) {
               dba.disconnect();
            }
         }catch(Exception e) {
            logger.error(e);
         }
      }
      logger.debug("markAllTasksDeletedForContent() completed successfully");
   }
   
   /**
    * Marks a single comment deleted, will not alter related comments in any way.  If using this function on a root comment you should probably be using markRootCommentDeleted()
    * 
    * @param dbAction Database action to use for all DB operations
    * @param textId Text Id of the comment to mark deleted, used when no bean is given
    * @param textEntityBean The comment to mark deleted; loaded from textId if null
    * @return errors from the update, or null on success
    */
   public static ActionErrors markCommentDeleted(DBAction dbAction, Integer textId, TextEntityBean textEntityBean) {
      DBAction dba = null;
      
      logger.debug("Entering markCommentDeleted()");
      boolean actionSupplied = true;
      try {
         
         if (dbAction == null){
            dba = new DBAction();
            actionSupplied = false;
         }else{
            dba=dbAction;
         }

         //Instantiate a new TextProcess class.
         TextProcess textProcess = new TextProcess();

         // Load comment from source data which sourceType will be "DISCUSSIONGROUP"
         if(textEntityBean==null){
            textEntityBean = new TextEntityBean();
            TextProcess.loadText(textEntityBean, textId, dba);
         }

         //Update StatusCode to "Deleted"
         textEntityBean.setStatusCode("DELETED");

         // Errors from the update are returned, not thrown; markRootCommentDeleted and
         // markReplyCommentDeleted wrap them in an exception.
         ActionErrors errors = TextProcess.updateTextEntity(dba, textEntityBean);
         if (errors != null) {
            return errors;
         }

         if(!actionSupplied){
            dba.commit();
         }

      } catch (Exception e) {
         logger.error("Error: " + e);
         e.printStackTrace();
         ActionErrors errors = new ActionErrors();
         errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
         return errors;
      } finally {
         try {
            //disconnect only if we're the creator of the action
            if (dba != null && !actionSupplied) {
               dba.disconnect();
            }
         }catch(Exception e) {
            logger.error(e);
         }
      }
      
      logger.debug("markCommentDeleted() completed successfully");
      return null;
   }

    @Deprecated
    public static CommentsObject loadComment(SessionBean sbean, Integer textId, DBAction db, boolean includeParams) throws ActionErrorsException {
        logger.debug("Entering loadComment()");

        DBAction dbAction = null;
        boolean makeNewDbAction = db == null;
        CommentsObject commentsObject = new CommentsObject();

        try {
            dbAction = makeNewDbAction ? new DBAction() : db;
            TextEntityParameterManager paramManager = new TextEntityParameterManager();
            TextEntityBean commentTextEntity = new TextEntityBean();

            TextProcess.loadText(commentTextEntity, textId, dbAction);

            commentsObject.getComments().add(commentTextEntity);

            if (includeParams) {
                Set<Integer> ids = new HashSet<>();
                ids.add(commentTextEntity.getTextId());
                commentsObject.setTextEntityParameters(paramManager.selectTextEntityPropertiesForTextIds(dbAction, null, ids));
            }
        } catch (Exception e) {
            logger.error("Error: " + e);
            e.printStackTrace();
            ActionErrors ae = new ActionErrors();
            ae.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
            throw new ActionErrorsException(ae);
        } finally {
            try {
                if (makeNewDbAction && dbAction != null) {
                    dbAction.disconnect();
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }

        logger.debug("loadComment() completed successfully");
        return commentsObject;
    }

	@Deprecated
    public static ActionErrors loadComments(CommentsObject commentsObject, MIForm form, SessionBean sbean, Integer contentId, boolean displayPanel, String contentType)  {
		logger.debug("Entering loadComments()");

		DBAction dbAction = null;

        List<TextEntityBean> comments;
        List<TextEntityBean> reportInstanceComments;

		try{
            String contentTypeCode;
            if ("STORYBOARD".equals(contentType))
                contentTypeCode = "DISCUSSION_SLIDE";
            else if ("DASHBOARD".equals(contentType))
                contentTypeCode = "DISCUSSION_DASHBOARD";
            else if ("DISCUSSIONGROUP".equals(contentType))
                contentTypeCode = "DISCUSSIONGROUP";
            else
                contentTypeCode = "DISCUSSION_REPORT";

            dbAction = new DBAction();
			TextProcess tProc = new TextProcess();
            PersonFavouriteManager pfMgr = new PersonFavouriteManager();
            PersonManager personManager = new PersonManager();

            // Load comments for report
            comments = new ArrayList<>();
            TextEntityBean reportTE;
            ActionErrors ae;

            ae = tProc.loadText(dbAction, comments, contentId, contentTypeCode, sbean.getPersonSearchIpOrg(), null, null, null, null, null);

            if(ae != null) {
                // Error
                return ae;
            }

            // Remove all annotations and date annotations
            reportTE = null;
            // Walks backwards so removing an element does not shift the indexes still to be
            // visited.
            for (int i = comments.size() - 1; i >= 0; i--) {
                reportTE = comments.get(i);
                if ("ANNOTATION".equals(reportTE.getCommenterRoleCode()) || "DATEANNOTATION".equals(reportTE.getTextTypeCode())) {
                    comments.remove(i);
                }
            }

            ArrayList<TextEntityBean> restrictedParentTexts = new ArrayList<>();
            //Collect top-level comments that have Restricted Access
            for (TextEntityBean teBean : comments) {
                // A parent text id of null or 0 marks a top-level comment; only top-level RESTRICTED
                // comments go through the access check below.
                if ((teBean.getParentTextId() == null || teBean.getParentTextId() == 0) && (teBean.getAccessCode().equals("RESTRICTED"))) {
                    restrictedParentTexts.add(teBean);
                }
            }
            AccessLevelManager accessLevelManager = new AccessLevelManager();
            Integer ipPerson = sbean.getPrsnBean().getIpPerson();
            for (TextEntityBean commentTIPerson : restrictedParentTexts) {
                List<AccessLevelBean> accessLevelResults = accessLevelManager.selectAccessLevels(dbAction, commentTIPerson.getTextId(), "COMMENT");
                //if the commented restricted text does not have any access levels added do nothing
                if ((accessLevelResults != null) && (!accessLevelResults.isEmpty())) {
                    boolean authorizedToViewComment = false;
                    for (AccessLevelBean aLevel : accessLevelResults) {
                        // Person rows must match the user id and group rows ask whether the user
                        // is a member; the first match allows the comment.
                        if (aLevel.getAccessSubjectCode().equals("PERSON")) {
                            if (aLevel.getAccessGroupId().equals(ipPerson)) {
                                //user has access to the restricted comment
                                authorizedToViewComment = true;
                                break;
                        }
                        } else if(MIAdminProcess.isUserMemberOfGroup(dbAction, ipPerson, aLevel.getAccessGroupId())) {
                            //user has access to the restricted comment
                            authorizedToViewComment = true;
                            break;
                        }
                    }
                    //if user is not authorized to view the restricted comment, remove it
                    if (!authorizedToViewComment) {
                        comments.remove(commentTIPerson);
                    }
                }
            }

            commentsObject.setComments(comments);

            reportInstanceComments = new ArrayList<>();
            commentsObject.setReportInstanceComments(reportInstanceComments);

			Map<Integer, TextEntityBean> tebMap = new HashMap<>();
            Set<Integer> ipPersons = new HashSet<>();

            for (TextEntityBean bean : commentsObject.getComments()) {
                tebMap.put(bean.getTextId(), bean);
                ipPersons.add(bean.getIpPerson());
            }

            for (TextEntityBean bean : commentsObject.getReportInstanceComments()) {
                tebMap.put(bean.getTextId(), bean);
                ipPersons.add(reportTE.getIpPerson());
            }

            // Set text to read
            if(displayPanel){
                // Favourites are read for the content type across all content ids; only those
                // whose content id is among the loaded comments change.
                ArrayList<PersonFavouriteBean> readList = pfMgr.selectPersonFavourites(dbAction, contentType, null, "COMMENTSUBSCRIBE", null, sbean.getPrsnBean().getIpPerson());

                PersonFavouriteBean pfBean = null;
                for (int i = 0; i < readList.size(); i++) {
                    pfBean = readList.get(i);

                    if("UNREAD".equals(pfBean.getPortletStatusCode()) && tebMap.containsKey(pfBean.getContentId())){
                        pfBean.setPortletStatusCode("READ");
                        pfMgr.updatePersonFavourite(dbAction, pfBean);
                    }
                }
            }

            TextEntityParameterManager paramManager = new TextEntityParameterManager();
            Set<Integer> textEntityIds = new HashSet<>();
            for (TextEntityBean reportInstanceComment : reportInstanceComments) {
                textEntityIds.add(reportInstanceComment.getTextId());
            }
            commentsObject.setTextEntityParameters(paramManager.selectTextEntityPropertiesForTextIds(dbAction, null, textEntityIds));

            dbAction.commit();

            if (form != null) {
			    form.setReportComments(commentsObject.getComments());
                form.setReportInstanceComments(commentsObject.getReportInstanceComments());
                form.setNameMap(commentsObject.getNameMap());
            }
        } catch (Exception e) {
            logger.error("Error: " + e);
            e.printStackTrace();
            ActionErrors ae = new ActionErrors();
            ae.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
            return ae;
        } finally {
            try {
                if (dbAction != null)
                    dbAction.disconnect();
            } catch (Exception e) {
                logger.error(e);
            }
        }

        logger.debug("loadComments() completed successfully");
        return null;
	}

    /**
     * Returns comment counts per report header id for the organisation, delegating to
     * TextEntityManager on the caller's connection or a temporary one.
     */
    public static Map<Integer, Integer> countReportComments(DBAction db, Integer ipOrg, Collection<Integer> reportHeaderIds) throws ActionErrorsException {
        boolean uniqueDB = db == null;
        DBAction dbAction = null;
        try {
            dbAction = uniqueDB ? new DBAction() : db;
            return new TextEntityManager().countReportComments(dbAction, reportHeaderIds, ipOrg);
        } catch (Exception e) {
            logger.error("Error: " + e, e);
            throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
        } finally {
            try {
                if (uniqueDB && dbAction != null) {
                    dbAction.disconnect();
                }
            } catch (Exception e) {
                logger.error(e, e);
            }
        }
    }

    /**
     * Same as countReportComments, for storyboard ids.
     */
    public static Map<Integer, Integer> countStoryboardComments(DBAction db, Integer ipOrg, Collection<Integer> storyboardIds)
            throws ActionErrorsException {
        boolean uniqueDB = db == null;
        DBAction dbAction = null;

        try {
            dbAction = uniqueDB ? new DBAction() : db;
            TextEntityManager tMan = new TextEntityManager();
            return tMan.countStoryboardComments(dbAction, storyboardIds, ipOrg);
        } catch (Exception e) {
            logger.error("Error: " + e, e);
            throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
        } finally {
            try {
                if (uniqueDB && dbAction != null) {
                    dbAction.disconnect();
                }
            } catch (Exception e) {
                logger.error(e, e);
            }
        }
    }

    @Deprecated
    public static Integer[] getMostCommentedReports(Collection<Integer> reportHeaderIds, SessionBean sbean, int maxReports) throws ActionErrorsException {
        Map<Integer, Integer> commentCountMap = ActivityStreamProcess.countReportComments(null, sbean.getPersonSearchIpOrg(), reportHeaderIds);

        List<ReportCommentCount> commentCounts = new LinkedList<>();
        for (Integer reportId : commentCountMap.keySet()) {
            if (0 < commentCountMap.get(reportId)) {
                ReportCommentCount rcc = new ReportCommentCount();
                rcc.reportId = reportId;
                rcc.commentCount = commentCountMap.get(reportId);
                commentCounts.add(rcc);
            }
        }

        Comparator<ReportCommentCount> countComparator = new Comparator<ReportCommentCount>() {
            @Override
            public int compare(ReportCommentCount o1, ReportCommentCount o2) {
                return o2.commentCount.compareTo(o1.commentCount);
            }
        };

        ReportCommentCount[] reportCommentCounts = commentCounts.toArray(new ReportCommentCount[commentCounts.size()]);
        UtilArray.sortArray(reportCommentCounts, countComparator);

        Integer[] mostCommented = new Integer[Math.min(reportCommentCounts.length, maxReports)];
        for (int i = 0; i < mostCommented.length; i++) {
            mostCommented[i] = reportCommentCounts[i].reportId;
        }
        return mostCommented;
    }

    /**
     * Pairs a report id with its comment count for sorting in getMostCommentedReports.
     */
    static final class ReportCommentCount {
        public Integer reportId;
        public Integer commentCount;
    }

    /**
     * Deletes the user's INSIGHTFUL favourite on comment textId scoped by contentId. Commits only
     * a connection opened here; errors are returned.
     */
    public static ActionErrors unmarkInsightful(DBAction db, Integer textId, Integer contentId, SessionBean sbean, String userId) {
        boolean uniqueDB = db == null;
        DBAction dbAction = null;

        Date currDate = null;
        currDate = new Date(System.currentTimeMillis());

        try {
            dbAction = uniqueDB ? new DBAction() : db;

            PersonFavouriteManager pfMgr = new PersonFavouriteManager();
            PersonFavouriteBean pfBean = new PersonFavouriteBean();
            pfBean.setIpPerson(sbean.getPrsnBean().getIpPerson());
            pfBean.setContentTypeCode("COMMENT");
            pfBean.setContentId(textId);
            pfBean.setFavouriteTypeCode("INSIGHTFUL");
            pfBean.setTextEntityId(contentId);

            pfMgr.deletePersonFavourite(dbAction, pfBean);

            if (uniqueDB) {
                dbAction.commit();
            }
        } catch (Exception e) {
            logger.error("Error: " + e, e);
            ActionErrors ae = new ActionErrors();
            ae.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
            return ae;
        } finally {
            try {
                if (uniqueDB && dbAction != null) {
                    dbAction.disconnect();
                }
            } catch (Exception e) {
                logger.error(e, e);
            }
        }

        return null;
    }

    /**
     * Adds the user's INSIGHTFUL favourite unless one already exists for the same comment, person
     * and contentId, so a repeated mark adds no second row; the row stores start date, timestamp,
     * last access date and the given user code.
     */
    public static ActionErrors markInsightful(DBAction db, Integer textId, Integer contentId, SessionBean sbean, String userId) {
        boolean uniqueDB = db == null;
        DBAction dbAction = null;

        Date currDate = null;
        currDate = new Date(System.currentTimeMillis());

        try {
            dbAction = uniqueDB ? new DBAction() : db;

            PersonFavouriteManager pfMgr = new PersonFavouriteManager();
            PersonFavouriteBean pfBean = new PersonFavouriteBean();

            // Validate that insightful has not already been selected
            ArrayList<PersonFavouriteBean> pfList;
            pfList = pfMgr.selectPersonFavourites(dbAction, "COMMENT", textId, "INSIGHTFUL", null, sbean.getPrsnBean().getIpPerson(), contentId);

            if (pfList.size() > 0)
                return null;

            pfBean.setIpPerson(sbean.getPrsnBean().getIpPerson());
            pfBean.setContentTypeCode("COMMENT");
            pfBean.setContentId(textId);
            pfBean.setStartDate(currDate);
            pfBean.setStartTimestamp(new Timestamp(System.currentTimeMillis()));
            pfBean.setCreateByCode(userId);
            pfBean.setLastAccessDate(currDate);
            pfBean.setFavouriteTypeCode("INSIGHTFUL");
            pfBean.setTextEntityId(contentId);

            pfMgr.insertPersonFavourite(dbAction, pfBean);

            if (uniqueDB) {
                dbAction.commit();
            }
        } catch (Exception e) {
            logger.error("Error: " + e, e);
            ActionErrors ae = new ActionErrors();
            ae.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
            return ae;
        } finally {
            try {
                if (uniqueDB && dbAction != null) {
                    dbAction.disconnect();
                }
            } catch (Exception e) {
                logger.error(e, e);
            }
        }

        return null;
    }

    /**
     * Loads every INSIGHTFUL favourite for the given content id and groups them by each
     * favourite's text entity id. Example: marks by persons 2 and 5 on text 30 and by 2 on text 31
     * give {30: [2, 5], 31: [2]}.
     */
    public static Map<Integer, List<PersonFavouriteBean>> loadInsightfulCount(DBAction db, Integer textId, SessionBean sbean)
            throws ActionErrorsException {

        boolean uniqueDB = db == null;
        DBAction dbAction = null;

        Map<Integer, List<PersonFavouriteBean>> map = new HashMap<>();

        try {
            PersonFavouriteManager pfMgr = new PersonFavouriteManager();
            ArrayList<PersonFavouriteBean> pfList;
            dbAction = uniqueDB ? new DBAction() : db;
            pfList = pfMgr.selectPersonFavourites(dbAction, "COMMENT", textId, "INSIGHTFUL", null, null);
            for (PersonFavouriteBean pfBean : pfList) {
                List<PersonFavouriteBean> currBean = null;
                if(map.containsKey(pfBean.getTextEntityId())){
                    currBean = map.get(pfBean.getTextEntityId());
                }else{
                    currBean = new ArrayList<>();
                }
                currBean.add(pfBean);
                map.put(pfBean.getTextEntityId(), currBean);

            }

        } catch (Exception e) {
            logger.error("Error: " + e);
            e.printStackTrace();
            ActionErrors ae = new ActionErrors();
            ae.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
            throw new ActionErrorsException(ae);
        } finally {
            try {
                if (dbAction != null && uniqueDB) {
                    dbAction.disconnect();
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }

        return map;
    }

    /**
     * Sets the COMMENT resolution status to RESOLVED when the comment has none; a status already
     * present, whatever its value, is left unchanged. Uses and commits its own connection.
     */
    public static ActionErrors markResolved(TextEntityBean teBean){
        TextEntityParameterManager paramManager = new TextEntityParameterManager();
        DBAction dbAction = null;

        try{
            dbAction = new DBAction();
            Map<TextEntityParameterBean.Property, TextEntityParameterBean> propCommentResolution = paramManager.selectTextEntityProperties(dbAction, teBean.getTextId(), TextEntityParameterBean.Type.COMMENT, TextEntityParameterBean.Property.COMMENTRESOLUTIONSTATUS);

            if (propCommentResolution.isEmpty()) {
                //the comment carries no resolution status - mark it as resolved
                paramManager.insertTextEntityParameter(dbAction, teBean.getTextId(), TextEntityParameterBean.Type.COMMENT, TextEntityParameterBean.Property.COMMENTRESOLUTIONSTATUS, "RESOLVED");
            }

            dbAction.commit();

        }catch (Exception e) {
            logger.error("Error: " + e);
            e.printStackTrace();
            ActionErrors ae = new ActionErrors();
            ae.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
            return ae;
        } finally {
            try {
                if (dbAction != null) {
                    dbAction.disconnect();
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }

        return null;
    }

    /**
     * Undoes a resolution in one of two stores: a comment whose status code is RESOLVED is
     * reopened as OPEN, otherwise its COMMENT resolution status parameter is deleted.
     */
    public static ActionErrors unmarkResolved(TextEntityBean teBean){
        TextEntityManager txtManager = new TextEntityManager();
        TextEntityParameterManager paramManager = new TextEntityParameterManager();
        DBAction dbAction = null;

        try{
            dbAction = new DBAction();
            if ("RESOLVED".equals(teBean.getStatusCode())) {
                //change the text entity status code to Open
                teBean.setStatusCode("OPEN");
                if (teBean != null) {
                    txtManager.updateTextEntity(dbAction, teBean);
                }
            } else {
                //delete resolution status parameter
                paramManager.deleteTextEntityParameters(dbAction, teBean.getTextId(), TextEntityParameterBean.Type.COMMENT, TextEntityParameterBean.Property.COMMENTRESOLUTIONSTATUS);
            }

            dbAction.commit();

        }catch (Exception e) {
            logger.error("Error: " + e);
            e.printStackTrace();
            ActionErrors ae = new ActionErrors();
            ae.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
            return ae;
        } finally {
            try {
                if (dbAction != null) {
                    dbAction.disconnect();
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }
        return null;
    }

    /**
     * Finds a creation date for a content item. Reports and dashboards use contentIdStr as the
     * publish UUID and take LastModifiedGMTDateTime of the first version after sorting with
     * UtilComparator on that field; storyboards and discussion groups convert their creation time
     * to the GMT BigDecimal form with i4DateTime. Other types, or a storyboard without a creation
     * date, give null. An empty version list fails with the generic save error.
     */
    public static BigDecimal loadCreationDateForContent(ActivityStreamModelImpl.ContentType contentType, Integer contentId, String contentIdStr, Integer ipOrg) throws ActionErrorsException {
        DBAction dbAction = null;
        BigDecimal creationDate = null;
        Calendar cal = null;
        try {
            dbAction = new DBAction();

            if (ActivityStreamModelImpl.ContentType.REPORT == contentType) {
                ReportHeaderManager reportHeaderManager = new ReportHeaderManager();
                List<ReportHeaderBean> headers = reportHeaderManager.selectReportHeaders(dbAction, ipOrg, contentIdStr);
                Collections.sort(headers, new UtilComparator("LastModifiedGMTDateTime"));
                creationDate = headers.get(0).getLastModifiedGMTDateTime();
            } else if (ActivityStreamModelImpl.ContentType.DASHBOARD == contentType) {
                ReportGroupManager reportGroupManager = new ReportGroupManager();
                ReportGroupBean rgFilter = new ReportGroupBean();
                rgFilter.setPublishUUID(contentIdStr);
                List<ReportGroupBean> groups = reportGroupManager.selectReportGroups(dbAction, rgFilter, false);
                Collections.sort(groups, new UtilComparator("LastModifiedGMTDateTime"));
                creationDate = groups.get(0).getLastModifiedGMTDateTime();
            }  else if (ActivityStreamModelImpl.ContentType.STORYBOARD == contentType) {
                StoryboardManager mgr = new StoryboardManager();
                StoryboardBean bean = mgr.selectStoryboardVersionInternal(dbAction, null, contentId, null);
                if (bean.getCreationDate() != null) {
                    cal = Calendar.getInstance();
                    cal.setTimeZone(TimeZone.getTimeZone("GMT"));
                    cal.setTimeInMillis(bean.getCreationDate().getTime());
                    creationDate = i4DateTime.getAsYYMMDDhhmmss(cal);
                }
            } else if (ActivityStreamModelImpl.ContentType.DISCUSSIONGROUP == contentType) {
                DiscussionGroupManager mgr = new DiscussionGroupManager();
                DiscussionGroupBean bean = mgr.selectDiscussionGroup(dbAction, contentId);
                if (bean != null) {
                    cal = Calendar.getInstance();
                    cal.setTimeZone(TimeZone.getTimeZone("GMT"));
                    cal.setTimeInMillis(bean.getCreationTimestamp().getTime());
                    creationDate = i4DateTime.getAsYYMMDDhhmmss(cal);
                }
            }
        } catch (Exception e) {
            logger.error("Error: " + e);
            e.printStackTrace();
            ActionErrors ae = new ActionErrors();
            ae.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
            throw new ActionErrorsException(ae);
        } finally {
            try {
                if (dbAction != null) {
                    dbAction.disconnect();
                }
            } catch (Exception e) {
                logger.error(e);
            }
        }

        return creationDate;
    }



}
