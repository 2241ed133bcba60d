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

// Builds the activity stream models for reports, storyboards, dashboards and discussion groups.
public class ActivityStreamProcess {

    public static final int DEFAULT_NOTIFICATION_LENGTH = 100;

    private static final Logger logger = Logger.getLogger(ActivityStreamProcess.class.getName());

    public static enum ActivityStreamPage {
        REPORT, STORYBOARD, DASHBOARD, BROWSE, TIMELINE, TASKMANAGEMENT, DISCUSSION
    }

    /**
     * An unknown sourceTypeCode makes Enum.valueOf throw IllegalArgumentException, and a null one
     * throws NullPointerException. A known type with no branch here yields an empty list. The
     * result is always sorted newest first.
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
            // Discussion groups list root comments before group events. The sort below decides the
            // final order anyway.
            activityModels.addAll(loadGroupEvents(sourceId, session, start, end));
        }

        if (activityModels == null) {
            activityModels = new ArrayList<ActivitySingleModel>();
        }
        sortActivityModels(activityModels);

        return activityModels;
    }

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

            // Events are collected for every report header sharing this report's organisation and
            // publish UUID, not only the given report id.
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
            // The event query runs while reportIdList holds only the header ids. The
            // DISTRIBUTEBOOKMARK instance ids are appended after it, so they widen only the admin,
            // broadcast and emailed queries below. Moving the append above this line would widen
            // this query too.
            List<EventBean> eventList = eventCache.getEvents(start, end, new StandardEventFilter(null, null, null, reportIdList, eventTypeList));

            List<ReportInstanceBean> instanceList = riMgr.selectReportInstances(action, reportIdList, "DISTRIBUTEBOOKMARK", 0);
            for (ReportInstanceBean ri : instanceList) {
                reportIdList.add(ri.getReportInstanceId());
            }
            List<EventBean> adminEventList = eventCache.getEvents(start, end, new StandardEventFilter("REPORTADMIN", "DISTRIBUTEREPORT", null, reportIdList, null));
            // addGroupedEventModels reads element 0, so an empty list must not reach it.
            if (adminEventList != null && !adminEventList.isEmpty()) {
                addGroupedEventModels(adminEventList, activities, session);
            }

            List<EventBean> broadcastResultEventList = eventCache.getEvents(start, end, new StandardEventFilter("REPORT", "RPTBROADCAST", null, reportIdList, null));
            addBroadcastResultModels(action, activities, session, broadcastResultEventList);
            List<EventBean> emailResultEventsList = eventCache.getEvents(start, end, new StandardEventFilter("REPORT", "REPORTEMAILED", null, reportIdList, null));
            addBroadcastResultModels(action, activities, session, emailResultEventsList);

            for (EventBean eb : eventList) {
                ActivitySingleModel activityModel = new ActivitySingleModelImpl(eb, resolveFullName(eb.getIpSource()), null, session);
                // Events whose model produces no activity text are left out of the stream.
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
            // A failure while disconnecting is only logged, so it cannot replace the result or the
            // exception already being thrown.
            try { if (action != null) {action.disconnect();}} catch (Exception ignore) {logger.error(ignore, ignore);}
        }
        logger.debug("loadReportEvents() completed successfully");
        return activities;
    }

    /**
     * A person id equal to Const.ZERO is shown as the system text. Any failure in the lookup falls
     * back to the unknown text instead of propagating.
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
     * Sorts in place, newest last-activity date first. Collections.sort is stable, so entries with
     * equal dates keep the order they were added in. A null date throws.
     */
    public static void sortActivityModels (List<ActivitySingleModel> activities) {
        Collections.sort(activities, new Comparator<ActivitySingleModel>() {
            public int compare(ActivitySingleModel m1, ActivitySingleModel m2) {
                return m2.getLastActivityDate().compareTo(m1.getLastActivityDate());
            }
        });
    }

    /**
     * Sorts the caller's list in place by reference id. It then emits one model per run of equal
     * reference ids, built from the last event of the run, with a map of every unit id in the run
     * to its name. For reference ids 5, 5, 7 this gives two models: the second 5-event with both
     * units' names, then the 7-event with one. The list must be non-empty, because get(0) throws
     * on an empty list.
     */
    private static void addGroupedEventModels(List<EventBean> eventList, List<ActivitySingleModel> outputModelList, SessionBean session) {
        Collections.sort(eventList, new Comparator<EventBean>() {
            public int compare(EventBean e1, EventBean e2) {
                return e1.getReferenceId().compareTo(e2.getReferenceId());
            }
        });

        Map<Integer, String> names = new HashMap<>();
        // Seeding with the first element makes the first iteration always fall into the matching
        // branch.
        EventBean lastEvent = eventList.get(0);

        PersonCache personCache = PersonCache.getInstance();
        for (EventBean eb : eventList) {
            if (lastEvent.getReferenceId().equals(eb.getReferenceId())) {
                names.put(eb.getUnitId(), resolveFullName(eb.getUnitId()));
                lastEvent = eb;
            }
            else {
                outputModelList.add(new ActivitySingleModelImpl(lastEvent, resolveFullName(lastEvent.getIpSource()), names, session));
                // A fresh map is started so the next group's names stay apart from the map handed
                // to the previous model.
                names = new HashMap<>();
                names.put(eb.getUnitId(), resolveFullName(eb.getUnitId()));
                lastEvent = eb;
            }
        }
        // The loop emits a model only when the reference id changes, so the final run is flushed
        // here.
        outputModelList.add(new ActivitySingleModelImpl(lastEvent, resolveFullName(lastEvent.getIpSource()), names, session));

    }

    /**
     * Adds one model per event. Recipient names come from the broadcast results selected by the
     * event's data. A recipient listed twice appears once, because the names are keyed by
     * recipient id.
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

    private static List<ActivitySingleModel> loadStoryboardEvents2(Integer storyboardId, Integer slideId, SessionBean session, BigDecimal start, BigDecimal end) throws ActionErrorsException {
        logger.debug("Entering loadStoryboardEvents()");
        DBAction action = null;
        TextEntityManager textManager = null;
        List<ActivitySingleModel> activities = new ArrayList<>();

        try {
            action = new DBAction();

            StoryboardManager sbMgr = new StoryboardManager();
            SlideManager slMgr = new SlideManager();
            StoryboardBean sb = sbMgr.selectStoryboardVersionInternal(action, null, storyboardId, null);
            SlideBean sl = null;
            boolean addStoryboardEvents = true;
            // With a slide given, storyboard-level and distribution events are added only for the
            // slide whose order is 1. Any other slide shows its own slide events alone. With no
            // slide, storyboard events are shown and no slide events are fetched.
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
            // The id comes from the loaded storyboard bean, not from the argument.
            parentidList.add(sb.getStoryboardId());

            EventCache eventCache = EventCache.getInstance();

            List<EventBean> eventList = new ArrayList<>();
            List<EventBean> adminEventList = null;

            if (addStoryboardEvents) {
                eventList.addAll(eventCache.getEvents(start, end, new StandardEventFilter("STORYBOARD", null, null, parentidList, eventTypeList)));
                // Import events use the same event type list as the storyboard query.
                eventList.addAll(eventCache.getEvents(start, end, new StandardEventFilter("IMPORT", "IMPORTSTORYBOARD", null, parentidList, eventTypeList)));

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
            // Tabs sharing the dashboard's publish UUID are walked newest group id first, and the
            // walk stops at the first DELETED one. For ids 10, 12 and 15 with 12 deleted, only 15
            // is added, and 10 is never reached.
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
            List<ReportGroupEntityBean> tabEntityList = entityManager.selectReportGroupEntitys(action, rb.getGroupId(), "SUBTAB");
            // Only SUBTAB entities whose group is already collected bring in their sub-tab group.
            // filterBean is reused here, so its publish UUID is overwritten on each match.
            for (ReportGroupEntityBean tabEntity : tabEntityList) {
                if (groupIdList.contains(tabEntity.getGroupId())) {
                    tempTab = mgr.selectReportGroup(action, tabEntity.getEntityId());
                    groupIdList.add(tempTab.getGroupId());
                    filterBean.setPublishUUID(tempTab.getPublishUUID());
                    tabList = mgr.selectReportGroups(action, filterBean, false);
                    for (ReportGroupBean tab : tabList) {
                        if (groupIdList.contains(tab.getGroupId())) {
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
            List<EventBean> eventList = eventCache.getEvents(start, end, new StandardEventFilter("REPORT", null, null, groupIdList, eventTypeList));
            // Import events are filtered by the same dashboard event types and group ids.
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

            // No source type is given, so the filter selects by group id and event type alone.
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
     * The caller owns the DBAction and disconnects it; this method never does. Replies are never
     * added to the result on their own. They reach the stream only through commentMap, under the
     * root comment they belong to.
     */
    private static List<ActivitySingleModel> loadComments2(DBAction action, BigDecimal start, BigDecimal end, Integer sourceId,
            String sourceTypeCode, SessionBean session, Integer storyboardId, ActivityStreamPage activityStreamPage) throws Exception {
        TextEntityManager textManager = new TextEntityManager();
        List<ActivitySingleModel> activities = new ArrayList<>();
        boolean userHasFunctionTasks = session.hasFunction("TASKS");

        List<TextEntityBean> textList = textManager.selectTextEntitiesBetweenDates(action, start, end, sourceId, sourceTypeCode, session.getPersonSearchIpOrg());
        Map<Integer, List<TextEntityBean>> commentMap = groupCommentsByParent(textList);
        for (TextEntityBean text : textList) {
            // Deleted texts are skipped. TASK and TASKRESOLUTION texts are skipped too, unless the
            // session has the TASKS function.
            if ("DELETED".equals(text.getStatusCode()) || (!userHasFunctionTasks && (ActivityCommentModel.TextType.TASK.toString().equals(text.getTextTypeCode()) || ActivityCommentModel.TextType.TASKRESOLUTION.toString().equals(text.getTextTypeCode())))) {
                continue;
            }
            // A parent id of 0 marks a root comment.
            if (text.getParentTextId() == 0) {
                ActivityCommentModel rootNode = loadComment(action, text, session, storyboardId, text, commentMap, activityStreamPage);
                if (rootNode != null) {
                    activities.add(rootNode);
                }
            }
            else if (ActivityCommentModel.TextType.STREAMPOINTER.toString().equals(text.getTextTypeCode())) {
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

    private static List<ActivitySingleModel> loadStoryboardComments2(Integer storyboardId, SessionBean session, BigDecimal start, BigDecimal end) throws ActionErrorsException {
        logger.debug("Entering loadStoryboardComments()");
        DBAction action = null;
        TextEntityManager textManager = null;
        List<ActivitySingleModel> activities = new ArrayList<>();

        // With HIDERPTMENUCOMMENTS the method returns an empty list before any connection is
        // opened.
        if (session.hasFunction("HIDERPTMENUCOMMENTS")) {
            return activities;
        }

        try {
            action = new DBAction();
            SlideManager sManager = new SlideManager();
            List<SlideBean> slideList = sManager.selectSlides(action, storyboardId);
            // One DBAction is shared by the comment loads for all slides and is closed once in the
            // finally block.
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
 * Maps each parent text id to its child texts, kept in the order of textList. Texts with a null or
 * 0 parent are roots and are left out. No status or type filtering happens here, so deleted and
 * task replies are included. For parents 0, 4, 4 the result is {4=[second, third]}.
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
    }

}
