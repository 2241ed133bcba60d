package com.brinorix.mi.timeline.process;

import com.brinorix.content.data.DocumentItemDisplayBean;
import com.brinorix.content.process.DocDetailsProcess;
import com.brinorix.data.AccessLevelBean;
import com.brinorix.data.EventBean;
import com.brinorix.data.PersonBean;
import com.brinorix.data.PersonConfigurationBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.SessionBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.ip.data.AccessGroupFlatBean;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.ip.manager.AccessGroupFlatManager;
import com.brinorix.ip.manager.PersonFavouriteManager;
import com.brinorix.manager.AccessLevelManager;
import com.brinorix.manager.PersonConfigurationManager;
import com.brinorix.manager.PersonManager;
import com.brinorix.manager.TextDataManager;
import com.brinorix.manager.TextEntityManager;
import com.brinorix.mi.data.DecisionResponseBean;
import com.brinorix.mi.data.DiscussionGroupBean;
import com.brinorix.mi.data.ReportBroadcastBean;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.data.ReportGroupEntityBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportImageItemBean;
import com.brinorix.mi.data.ReportInstanceBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.SlideBean;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.data.TextEntityParameterBean;
import com.brinorix.mi.manager.DecisionResponseManager;
import com.brinorix.mi.manager.DiscussionGroupManager;
import com.brinorix.mi.manager.ReportBroadcastManager;
import com.brinorix.mi.manager.ReportGroupManager;
import com.brinorix.mi.manager.ReportHeaderManager;
import com.brinorix.mi.manager.ReportInstanceManager;
import com.brinorix.mi.manager.ReportViewManager;
import com.brinorix.mi.manager.SlideManager;
import com.brinorix.mi.manager.TextEntityParameterManager;
import com.brinorix.mi.models.activityStream.ActivityCommentModel;
import com.brinorix.mi.models.activityStream.TaskModel;
import com.brinorix.mi.models.activityStream.TaskModelImpl;
import com.brinorix.mi.models.report.RecipientModel;
import com.brinorix.mi.process.DashboardProcess;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.process.MIImageProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.MIUserProcess;
import com.brinorix.mi.process.StoryboardProcess;
import com.brinorix.mi.timeline.RelatedContent;
import com.brinorix.mi.timeline.StreamPointer;
import com.brinorix.mi.timeline.TimelineUtil;
import com.brinorix.mi.timeline.content.CommentItem;
import com.brinorix.mi.timeline.content.CommentThreadItem;
import com.brinorix.mi.timeline.content.ContentItemCombiner;
import com.brinorix.mi.timeline.content.DiscussionPostThreadSharedItem;
import com.brinorix.mi.timeline.content.ImageCreatedItem;
import com.brinorix.mi.timeline.content.MultipleContentItem;
import com.brinorix.mi.timeline.content.MultipleCreatedItem;
import com.brinorix.mi.timeline.content.MultipleFavouriteAddedItem;
import com.brinorix.mi.timeline.content.SpreadsheetCreatedItem;
import com.brinorix.mi.timeline.content.TimelineContentItem;
import com.brinorix.mi.timeline.content.TimelineContentItemComparator;
import com.brinorix.mi.timeline.content.UserMentionedInPostItem;
import com.brinorix.mi.timeline.content.ViewCreatedItem;
import com.brinorix.mi.timeline.content.dashboard.DashboardCommentItem;
import com.brinorix.mi.timeline.content.dashboard.DashboardCommentThreadItem;
import com.brinorix.mi.timeline.content.dashboard.DashboardCreatedItem;
import com.brinorix.mi.timeline.content.dashboard.DashboardDistributionItem;
import com.brinorix.mi.timeline.content.dashboard.DashboardTabAddedItem;
import com.brinorix.mi.timeline.content.dashboard.DashboardUpdatedItem;
import com.brinorix.mi.timeline.content.dashboard.DashboardViewedItem;
import com.brinorix.mi.timeline.content.discussion.DiscussionGroup;
import com.brinorix.mi.timeline.content.discussion.DiscussionGroupCreatedItem;
import com.brinorix.mi.timeline.content.discussion.DiscussionGroupInviteItem;
import com.brinorix.mi.timeline.content.discussion.DiscussionGroupJoinedItem;
import com.brinorix.mi.timeline.content.discussion.DiscussionPostItem;
import com.brinorix.mi.timeline.content.discussion.DiscussionPostThreadItem;
import com.brinorix.mi.timeline.content.report.ReportBookmarkCreatedItem;
import com.brinorix.mi.timeline.content.report.ReportBookmarkDistributionItem;
import com.brinorix.mi.timeline.content.report.ReportBroadcastItem;
import com.brinorix.mi.timeline.content.report.ReportCommentItem;
import com.brinorix.mi.timeline.content.report.ReportCommentThreadItem;
import com.brinorix.mi.timeline.content.report.ReportCreatedItem;
import com.brinorix.mi.timeline.content.report.ReportDistributionItem;
import com.brinorix.mi.timeline.content.report.ReportFavouriteAddedItem;
import com.brinorix.mi.timeline.content.report.ReportNotifyDraftItem;
import com.brinorix.mi.timeline.content.report.ReportNotifySlowItem;
import com.brinorix.mi.timeline.content.report.ReportSnapshotCreatedItem;
import com.brinorix.mi.timeline.content.report.ReportSnapshotDistributionItem;
import com.brinorix.mi.timeline.content.report.ReportUpdatedItem;
import com.brinorix.mi.timeline.content.report.ReportUserNotifyDraftItem;
import com.brinorix.mi.timeline.content.report.ReportViewedItem;
import com.brinorix.mi.timeline.content.storyboard.StoryboardCommentItem;
import com.brinorix.mi.timeline.content.storyboard.StoryboardCommentThreadItem;
import com.brinorix.mi.timeline.content.storyboard.StoryboardCreatedItem;
import com.brinorix.mi.timeline.content.storyboard.StoryboardDistributionItem;
import com.brinorix.mi.timeline.content.storyboard.StoryboardFavouriteAddedItem;
import com.brinorix.mi.timeline.content.storyboard.StoryboardUpdatedItem;
import com.brinorix.mi.timeline.content.storyboard.StoryboardViewedItem;
import com.brinorix.mi.timeline.content.user.UserConnectionAcceptedFromItem;
import com.brinorix.mi.timeline.content.user.UserConnectionAcceptedToItem;
import com.brinorix.mi.timeline.content.user.UserConnectionDeletedFromItem;
import com.brinorix.mi.timeline.content.user.UserConnectionDeletedToItem;
import com.brinorix.mi.timeline.content.user.UserConnectionFromItem;
import com.brinorix.mi.timeline.content.user.UserConnectionRejectedFromItem;
import com.brinorix.mi.timeline.content.user.UserConnectionRejectedToItem;
import com.brinorix.mi.timeline.content.user.UserConnectionRequestFromItem;
import com.brinorix.mi.timeline.content.user.UserConnectionRequestToItem;
import com.brinorix.mi.timeline.content.user.UserConnectionToItem;
import com.brinorix.mi.timeline.content.user.UserMessageItem;
import com.brinorix.mi.timeline.content.user.UserMessageThreadItem;
import com.brinorix.mi.timeline.filter.TimelineContentItemRedundancyFilter;
import com.brinorix.mi.util.AvatarCache;
import com.brinorix.mi.web.form.DashboardTabForm;
import com.brinorix.mi.web.form.TimelineForm;
import com.brinorix.process.TextProcess;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.DSTCache;
import com.brinorix.util.EventCache;
import com.brinorix.util.SublistIterator;
import com.brinorix.util.i4DateTime;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/** Process class to load initial timeline form data and timeline content.
 * 
 */
public class TimelineLoadProcess implements ContentResourceProvider {
    /**
     * 1000 * 60 * 60 * 24 * 7 = 604,800,000 ms, one week of 24-hour days.
     */
    public static final long ONE_WEEK = 1000l * 60 * 60 * 24 * 7;
    /**
     * 16,070,400,000 ms is 186 days of 24 hours. The value is beyond the int range, so it needs
     * the long literal.
     */
    public static final long SIX_MONTHS = 16070400000L;
    private static final Logger LOGGER = Logger.getLogger(TimelineLoadProcess.class);
    @SuppressWarnings("unused")
    private static final String RCS_ID = "$Id: TimelineLoadProcess.java,v 1.65 2014/11/13 22:58:47 dev Exp $";

    /** Loads initial data into the timeline form for the current user. This
     * includes the oldest record time for content, the reports and
     * dashboards the user can view, the user's subscriptions and favourites.
     * 
     * @param sessionBean Current user data.
     * @return Form bean initialised with data needed by the timeline.
     * @throws ActionErrorsException On failure of any sort.
     */
    public static TimelineForm setupFormForTimeline(SessionBean sessionBean) throws ActionErrorsException {
        // The form is built from scratch on each call. Every lookup map is created empty before
        // loadFormData fills it.
        TimelineForm form = new TimelineForm();
        form.setIpPerson(sessionBean.getPrsnBean().getIpPerson());
        form.setIpPrimaryOrg(sessionBean.getOrgBean().getIpOrg());
        form.setIpOrg(sessionBean.getPersonSearchIpOrg());
        form.setUserLocalTimeZoneCode(sessionBean.getUserLocalTimeZoneCode());
        form.setDashboardMap(new HashMap<Integer, ReportGroupBean>());
        form.setDashboardSubtabEntityMap(new HashMap<Integer, ReportGroupEntityBean>());
        form.setReportMap(new HashMap<Integer, ReportHeaderBean>());
        form.setStoryboardMap(new HashMap<Integer, StoryboardBean>());
        form.setViewMap(new HashMap<Integer, ReportViewBean>());
        form.setRptSubscriptionMap(new HashMap<Integer, ReportBroadcastBean>());
        form.setFavouriteMap(new HashMap<String, PersonFavouriteBean>());
        form.setPersonMap(new HashMap<Integer, PersonSearchBean>());
        form.setDiscussionMap(new HashMap<Integer, DiscussionGroup>());
        form.setNameMap(new HashMap<Integer, String>());
        // The current user's own name is seeded first, so items the user created need no name
        // lookup.
        form.getNameMap().put(sessionBean.getPrsnBean().getIpPerson(), sessionBean.getPrsnBean().getFormattedFullName());
        loadFormData(form, sessionBean);
        return form;
    }

    /** Loads data into the timeline form for the current user. This
     * includes the oldest record time for content, the reports and
     * dashboards the user can view, the user's subscriptions and favourites
     * and also reference data needed for item display including the user name
     * mappings and discussion group details.
     * 
     * @param form Timeline form where loaded data is stored.
     * @param sessionBean Current user data.
     * @throws ActionErrorsException On failure of any sort.
     */
    private static void loadFormData(TimelineForm form, SessionBean sessionBean) throws ActionErrorsException {
        // Stays null until the connection is opened, so the finally block only disconnects a
        // connection that exists.
        DBAction action = null;
        try {
            action = new DBAction();
            // Load the reports user has read access to.
            for (ReportHeaderBean rhb : MIReportProcess.loadReports(action, sessionBean)) {
                // Reports are keyed by report id. Events, favourites and comments find their
                // report here, so a report missing from the map never produces a timeline item.
                form.getReportMap().put(rhb.getReportId(), rhb);
            }

            // Load the dashboards the user can view, including corp and user organiser tabs.
            if (sessionBean.hasFunction("REPORTDASHBOARD")) {
                // Without the dashboard function the dashboard map stays empty, and every
                // dashboard event, favourite and comment is dropped later.
                ArrayList<ReportGroupBean> tabs = DashboardProcess.loadCorpTabsAndCheckSecurity(action, sessionBean, null, true);
                for (ReportGroupBean rgb : tabs) {
                    form.getDashboardMap().put(rgb.getGroupId(), rgb);
                }
                // Sub-tab entities let DashboardCommentBuilder map a comment's source id to its
                // dashboard.
                form.getDashboardSubtabEntityMap().putAll(DashboardProcess.getSubtabEntitiesForDashboardTabs(action, tabs));
                for (DashboardTabForm organiserTab : DashboardProcess.loadUserTabDefinitions(action,
                        sessionBean.getOrgBean().getIpOrg(), sessionBean.getPersonSearchIpOrg(), sessionBean.getPrsnBean().getIpPerson(), sessionBean)) {
                    // An organiser tab with the same group id as a corporate tab replaces it in
                    // the map.
                    form.getDashboardMap().put(organiserTab.getRgb().getGroupId(), organiserTab.getRgb());
                    form.getDashboardSubtabEntityMap().putAll(organiserTab.getSubtabEntityMap());
                }
            }

            // Load the storyboards the user can view.
            if (sessionBean.hasFunction("STORYBOARD")) {
                for (StoryboardBean sb : StoryboardProcess.getStoryboardListForUser(action, sessionBean)) {
                    form.getStoryboardMap().put(sb.getStoryboardId(), sb);
                }
            }

            // Load the report views the user can read.
            for (ReportViewBean rvb : new ReportViewManager().selectReportViews(action, (Integer)null)) {
                // All views are selected, and only those the user can READ are kept.
                if (sessionBean.hasRVAccess(rvb.getViewId(), "READ")) {
                    form.getViewMap().put(rvb.getViewId(), rvb);
                }
            }
            // Keyed by report id, so of two subscriptions to one report only the last one read
            // remains.
            for (ReportBroadcastBean rbb : new ReportBroadcastManager().selectUserSubscriptions(action, sessionBean.getPrsnBean().getIpPerson())) {
                form.getRptSubscriptionMap().put(rbb.getReportId(), rbb);
            }

            // Load the user's favourites.
            PersonFavouriteManager pfm = new PersonFavouriteManager();
            // The double cast only changes the static element type of the list.
            for (PersonFavouriteBean pfb : (ArrayList<PersonFavouriteBean>) (ArrayList) pfm.selectPersonFavourites(action, null, null, null, null, sessionBean.getPrsnBean().getIpPerson())) {
                form.getFavouriteMap().put(pfb.getAlternateKey(), pfb);
            }

            // Load the users this user can see on the timeline, with their names.
            for (PersonSearchBean psb : (List<PersonSearchBean>) new PersonManager().listUsersWithTimelinePermissions(
                    action, sessionBean.getPersonSearchIpOrg(), sessionBean.getPrsnBean().getIpPerson())) {
                // The name map also serves as the display name cache. Ids missing from it are
                // queued for a batch load during a timeline load.
                form.getPersonMap().put(psb.getIpPerson(), psb);
                form.getNameMap().put(psb.getIpPerson(), psb.getFullName());
            }

            // Load discussion group data for this user.
            loadDiscussionGroups(action, form, sessionBean);

            // Find the oldest record across events, text entities, report
            // instances and person favourites.
            TextEntityManager textManager = new TextEntityManager();
            ReportInstanceManager snapManager = new ReportInstanceManager();
            
            // Stays null until one of the sources has a date. The earliest date across all sources
            // wins.
            Long oldestGMTDate = null;

            // Use the archived events date if there is one, otherwise the current events date.
            EventCache ec = EventCache.getInstance();
            BigDecimal eventDate = ec.getMinEventArchiveDate();
            if (eventDate == null) {
                eventDate = ec.getMinEventDate();
            }
            if (eventDate != null) {
                // The stored GMT date time is converted to epoch milliseconds so the different
                // sources can be compared.
                Calendar cal = i4DateTime.getAsCalendar(eventDate, "GMT");
                oldestGMTDate = cal.getTimeInMillis();
            }

            // Now compare the events date with the oldest text and the oldest snapshot.
            BigDecimal textDate = textManager.selectMinLastUpdateGMTDateTime(action);
            // Kept so loadTimelineItems can skip the text query for windows ending before this
            // date. A null value means there are no text entities, and the query is then always
            // skipped.
            form.setOldestTextEntityDate(textDate);
            if (textDate != null) {
                Calendar cal = i4DateTime.getAsCalendar(textDate, "GMT");
                long textTime = cal.getTimeInMillis();
                if (oldestGMTDate == null || textTime < oldestGMTDate) {
                    oldestGMTDate = textTime;
                }
            }
            BigDecimal snapDate = snapManager.selectMinReportGMTDateTime(action);
            // Kept in the same way for the bookmark and snapshot queries.
            form.setOldestReportInstanceDate(snapDate);
            if (snapDate != null) {
                Calendar cal = i4DateTime.getAsCalendar(snapDate, "GMT");
                long snapTime = cal.getTimeInMillis();
                if (oldestGMTDate == null || snapTime < oldestGMTDate) {
                    oldestGMTDate = snapTime;
                }
            }
            
            // Now compare with person favourites.
            Timestamp favDate = pfm.selectMinStartTimestamp(action);
            // Kept in the same way for the favourite query. This one is a Timestamp, not a date
            // time number.
            form.setOldestPersonFavouriteDate(favDate);
            if (favDate != null) {
                long favTime = favDate.getTime();
                if (oldestGMTDate == null || favTime < oldestGMTDate) {
                    oldestGMTDate = favTime;
                }
            }
            
            // If we didn't find anything set default
            form.setOldestRecordTime(oldestGMTDate == null ? 0 : oldestGMTDate);
        } catch (ActionErrorsException e) {
            // Already carries messages for the user, so it is passed on unchanged.
            throw e;
        } catch (Exception e) {
            // Any other exception is logged with its stack trace and replaced by the generic load
            // error under the global message key.
            LOGGER.error("Error: " + e, e);
            throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
        } finally {
            // A failure while disconnecting is only logged, so it never replaces the exception or
            // the result of the try block.
            try {
                if (action != null) {
                    action.disconnect();
                }
            } catch (Exception e) {
                LOGGER.error(e, e);
            }
        }
    }

    /** Preload user specific data required after the timeline meta-data has been
     * loaded but before the user content is loaded. This clears the previous
     * subject's data and loads the subject's name, job title and description,
     * whether the current user may send them messages, and the connections
     * and favourites.
     * 
     * @param form Timeline form where loaded data is stored.
     * @param sessionBean Current user data.
     * @param currentUser Person whose timeline is to be loaded and displayed.
     * @throws ActionErrorsException On failure of any sort.
     */
    public static void preloadUserDataForTimeline(TimelineForm form, SessionBean sessionBean, Integer currentUser) throws ActionErrorsException {
        DBAction action = null;
        try {
            // Clear existing timeline for user information.
            form.setLoadedStartTime(0);
            // The previous subject's loaded window, items and lists are cleared so nothing from
            // that timeline appears for the new subject.
            form.setLastViewedTime(0);
            form.setItemMap(new HashMap<>());
            form.setCanSendSubjectMessage(false);
            form.setFavouriteItemList(null);
            form.setFavouriteNewItemList(null);
            form.setFavouriteSuggestItemList(null);
            form.setSubscriptionItemList(null);
            form.setConnectionList(null);
            form.setConnectionSuggestList(null);
            form.setConnectionSearchResultsList(null);
            form.setDiscussion(null);
            form.setDiscussionList(null);
            form.setDiscussionNewList(null);
            form.setDiscussionSuggestList(null);
            form.setDiscussionSearchResultsList(null);

            // Determine the current user and check permissions on sending
            // messages to them if necessary.
            form.setSubjectIpPerson(currentUser);
            action = new DBAction();
            Map userCfg = null;
            // For the current user the session already holds the name and preferences. For another
            // subject they are read from the database.
            if (form.getSubjectIpPerson().equals(sessionBean.getPrsnBean().getIpPerson())) {
                form.setSubjectName(sessionBean.getPrsnBean().getFormattedFullName());
                userCfg = sessionBean.getUserConfigMap();
            } else {
                PersonBean pb = new PersonManager().selectPerson(action, form.getSubjectIpPerson());
                if (pb != null) {
                    form.setSubjectName(pb.getFormattedFullName());
                }
                userCfg = new HashMap<>();
                // Preferences are loaded into userCfg. A non-null result carries the errors and
                // aborts the preload.
                ActionErrors ae = MIUserProcess.loadUserPreferences(action, form.getSubjectIpPerson(), null, userCfg);
                if (ae != null) {
                    throw new ActionErrorsException(ae);
                }
            }
            
            // Set the subject title and description.
            form.setSubjectJobTitle((String) userCfg.get("JOBTITLE"));
            // Missing preferences leave the title and description null.
            form.setSubjectDescription((String) userCfg.get("USERDESCRIPTION"));
            
            form.getNameMap().put(form.getSubjectIpPerson(), form.getSubjectName());
            if (form.getSubjectIpPerson().equals(sessionBean.getPrsnBean().getIpPerson())) {
                form.setCanSendSubjectMessage(true);
            } else if ("REQUIRECONNECTION".equals((String) userCfg.get("USERMESSAGEPRIVACY"))) {
                // Under REQUIRECONNECTION only the first connection favourite from the current
                // user to the subject is examined. Messaging is allowed when that favourite exists
                // and is not PENDING.
                form.setCanSendSubjectMessage(false);
                List<PersonFavouriteBean> lst = new PersonFavouriteManager().selectPersonFavourites(action, "PERSON", form.getSubjectIpPerson(), "USERCONNECTION",
                        null, sessionBean.getPrsnBean().getIpPerson(), null);
                if (lst.size() > 0 && ! "PENDING".equals(lst.get(0).getPortletStatusCode())) {
                    form.setCanSendSubjectMessage(true);
                }
            } else {
                form.setCanSendSubjectMessage(true);
            }
            
            // Load the connections and favourites information.
            if (sessionBean.getCurrRole().hasFunction("TIMELINECONNECTIONS")) {
                // Connections are loaded only with the connections function. Favourites are always
                // loaded.
                ConnectionsLoadProcess.loadConnections(form, sessionBean);
            }
            FavouritesLoadProcess.loadFavourites(form, sessionBean);
        } catch (ActionErrorsException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.error("Error: " + e, e);
            throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
        } finally {
            try {
                if (action != null) {
                    action.disconnect();
                }
            } catch (Exception e) {
                LOGGER.error(e, e);
            }
        }
    }

    /** Loads the real timeline content by finding all the events that are
     * relevant to the timeline, the comments in the discussion entries, and
     * the snapshots and bookmarks the subject has created.
     * 
     * @param form Timeline form where loaded data is stored.
     * @param sessionBean Current user data.
     * @param startTime Beginning of time range to load items from.
     * @param endTime End of time range to load items from.
     * @return List of items in the specified time range, ready as the model for
     *   the timeline display.
     * @throws ActionErrorsException On failure of any sort.
     */
    public static List<TimelineContentItem> loadUserTimeline(TimelineForm form, SessionBean sessionBean,
            long startTime, long endTime) throws ActionErrorsException {
        // A new instance is created per call, so the caches and pending id maps never carry over
        // from one window load to the next.
        return new TimelineLoadProcess(form, sessionBean).loadTimelineItems(startTime, endTime);
    }

    // Timeline form being loaded.
    private TimelineForm form = null;

    // True if the timeline being loaded is the timeline of the logged in user.
    private boolean selfTimeline = false;

    // Session information for the current user being loaded.
    private SessionBean sessionBean = null;

    // Cache to avoid going back to the database to check for group membership each time.
    private Map<String, Boolean> accessGroupCache = null;

    // During the first pass the ids of names, text entities and images that are
    // needed are collected so that they can be loaded in batches afterwards.
    private Map<Integer, Integer> pendingNameIds = null;
    /**
     * These maps and pendingNameIds store each id as both key and value and work as sets. Queuing
     * an id twice has no effect, and only the key sets are read.
     */
    private Map<Integer, Integer> pendingTextIds = null;
    private Map<Integer, Integer> pendingImageIds = null;

    // Comment threads already built, keyed by text id.
    private Map<Integer, List<TextEntityBean>> commentThreads = null;
    
    // List of task model objects.
    private Map<Integer, TaskModel> taskModels = null;

    // Flagged favourites of the current user by comment text id.
    private Map<Integer, PersonFavouriteBean> favouriteByTextId = null;

    // List of top-level comments that have been found.
    private Map<Integer, Integer> rootCommentIds = null;
    
    // Text ids whose decision responses should be loaded.
    private Map<Integer, Integer> decisionTextIds = null;
    
    // List of report broadcast ids, so report email subscription info can be loaded.
    private Map<Integer, Integer> pendingBroadcastIds = null;

    // Objects whose conversion waits until the referenced data has been loaded.
    private List<Object> deferredEvents = null;

    // Text entities cached for re-use.
    private Map<Integer, TextEntityBean> textEntities = null;
    
    // Images cached for re-use.
    private Map<Integer, ReportImageItemBean> images = null;
    
    // Documents cached for re-use.
    private Map<Integer, DocumentItemDisplayBean> documents = null;
    
    // Short-cut to find storyboard by version ID not storyboard ID.
    private Map<Integer, StoryboardBean> storyboardsByVersion = null;
    
    // Slides cached for re-use.
    private Map<Integer, SlideBean> slides = null;
    
    // Insightful counts cached for re-use.
    private Map<Integer, InsightfulStats> insightfulStats = null;
    
    // Report comment events keyed by comment text id.
    private Map<Integer, EventBean> commentEvents = null;

    // List of report broadcast objects.
    private Map<Integer, ReportBroadcastBean> broadcasts = null;

    // List of decision responses.
    private Map<Integer, List<DecisionResponseBean>> decisionResponses = null;
    
    // Report instances (bookmarks and snapshots) cached for re-use.
    private Map<Integer, ReportInstanceBean> reportInstances = null;
    
    // Whether the current user has connections function.
    private boolean hasConnectionsFunction = false;

    /** Inner class to hold insightful counts and status for a comment. This
     * is intended for temporary use while building the timeline.
     */
    private class InsightfulStats {
        /**
         * Zero and false stand for a root comment with no insightful favourites.
         * loadReferencedData creates one entry for every root comment id.
         */
        int insightfulCount = 0;
        boolean insightfulForUser = false;

        /** {@inheritDoc} */
        @Override
        public String toString() {
            StringBuffer saOutput = new StringBuffer();
            saOutput.append("InsightfulCommentStats:");
            saOutput.append(" Insightful Count = ");
            saOutput.append(insightfulCount);
            saOutput.append(" Insightful For User = ");
            saOutput.append(insightfulForUser);
            return saOutput.toString();
        }
    }

    // Database object used by the entire loading process.
    private DBAction action = null;
    
    /** Private constructor to initialise all the temporary state used in
     * loading the timeline.
     * 
     * @param form Timeline form where loaded data is stored.
     * @param sessionBean Current user data.
     */
    private TimelineLoadProcess(TimelineForm form, SessionBean sessionBean) {
        this.form = form;
        // The subject is compared with the form's person, which setupFormForTimeline takes from
        // the session user.
        this.selfTimeline = form.getSubjectIpPerson().equals(form.getIpPerson());
        this.sessionBean = sessionBean;
        this.accessGroupCache = new HashMap<>();
        this.pendingNameIds = new HashMap<>();
        this.pendingTextIds = new HashMap<>();
        this.pendingImageIds = new HashMap<>();
        this.commentThreads = new HashMap<>();
        this.taskModels = new HashMap<>();
        this.favouriteByTextId = new HashMap<>();
        this.rootCommentIds = new HashMap<>();
        this.decisionTextIds = new HashMap<>();
        this.pendingBroadcastIds = new HashMap<>();
        this.deferredEvents = new ArrayList<>();
        this.textEntities = new HashMap<>();
        this.images = new HashMap<>();
        this.documents = new HashMap<>();
        this.storyboardsByVersion = new HashMap<>();
        this.slides = new HashMap<>();
        this.insightfulStats = new HashMap<>();
        this.commentEvents = new HashMap<>();
        this.broadcasts = new HashMap<>();
        this.decisionResponses = new HashMap<>();
        this.reportInstances = new HashMap<>();
        // Read once here instead of for every connection event.
        this.hasConnectionsFunction = sessionBean.getCurrRole().hasFunction("TIMELINECONNECTIONS");
        // Indexed by version id because storyboardForComment looks up a slide's storyboard id in
        // this map.
        for (StoryboardBean sb : form.getStoryboardMap().values()) {
            storyboardsByVersion.put(sb.getVersionId(), sb);
        }
    }
    
    /** Loads all the timeline relevant content for the current user in the
     * specified time range and adds the items to the form's item map. Objects
     * that need further data are deferred until that data has been loaded in
     * batches, then converted. The items are finally filtered, collapsed and
     * sorted.
     * 
     * @param startTime Start time of range to load.
     * @param endTime End time of range to load.
     * @return Content objects for items in the time range.
     * @throws ActionErrorsException On failure of any sort.
     */
    private List<TimelineContentItem> loadTimelineItems(long startTime, long endTime) throws ActionErrorsException {
        // action is the instance field, so every helper and builder shares this one connection for
        // the whole load. It is cleared again in the finally block.
        action = null;
        try {
            action = new DBAction("Loading user timeline for user " + form.getSubjectIpPerson() + ", viewed by user " + form.getIpPerson());
            // Event date times are kept in GMT, so the window bounds are converted with a GMT
            // calendar rather than the server or user time zone.
            Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
            
            // Load the events in the time range, using GMT date times.
            cal.setTimeInMillis(startTime);
            BigDecimal startDateTime = i4DateTime.getAsYYMMDDhhmmss(cal);
            cal.setTimeInMillis(endTime);
            BigDecimal endDateTime = i4DateTime.getAsYYMMDDhhmmss(cal);
            // Events come from the in-memory EventCache, not from a query, bounded by the same GMT
            // date times.
            List<EventBean> events = EventCache.getInstance().getEvents(startDateTime, endDateTime);
            List<TimelineContentItem> lst = new ArrayList<>();
            
            // Many events will not result in a timeline entry but some will.
            // The objects the events refer to are collected up to be loaded later.
            TimelineContentItem rci = null;
            // First pass. Conversions that need names, texts, images or broadcasts not yet loaded
            // queue the ids, add the source object to deferredEvents and return null.
            for (EventBean eb : events) {
                rci = toTimelineItem(eb, true);
                if (rci != null) {
                    lst.add(rci);
                }
            }
            
            // Add the comments in this date window.
            if (form.getOldestTextEntityDate() != null && form.getOldestTextEntityDate().compareTo(endDateTime) < 0) {
                TextEntityManager tem = new TextEntityManager();
                for (TextEntityBean teb : (List<TextEntityBean>) (List) tem.selectTextEntitiesBetweenDates(action, startDateTime, endDateTime)) {
                    // Comments that pass commentToItem's filters are always deferred on this pass
                    // and come back in the deferred loop below.
                    rci = toTimelineItem(teb, true);
                    if (rci != null) {
                        TextProcess.loadTextData(action, teb);
                        lst.add(rci);
                    }
                }
            }
            
            // We also throw in bookmarks and snapshots created by this user
            // if any are in this date window.
            if (form.getOldestReportInstanceDate() != null && form.getOldestReportInstanceDate().compareTo(endDateTime) < 0) {
                ReportInstanceManager sm = new ReportInstanceManager();
                // The bookmark list is extended in place with snapshots and inbox snapshots, so
                // the manager must return a modifiable list. All three are limited to the subject
                // as creator and to the form's organisation.
                List<ReportInstanceBean> snapList = sm.selectReportBookmarks(action, form.getIpOrg(), form.getSubjectIpPerson(), startDateTime, endDateTime);
                snapList.addAll(sm.selectReportSnapshots(action, form.getIpOrg(), form.getSubjectIpPerson(), startDateTime, endDateTime));
                snapList.addAll(sm.selectReportInboxSnapshots(action, form.getIpOrg(), form.getSubjectIpPerson(), startDateTime, endDateTime));
                for (ReportInstanceBean rib : snapList) {
                    rci = toTimelineItem(rib, true);
                    if (rci != null) {
                        lst.add(rci);
                    }
                }
            }
            
            // Add the person favourites started in this date window.
            if (form.getOldestPersonFavouriteDate() != null && form.getOldestPersonFavouriteDate().getTime() < endTime) {
                PersonFavouriteManager pfm = new PersonFavouriteManager();
                for (PersonFavouriteBean pfb : (List<PersonFavouriteBean>) (List) pfm.selectPersonFavourites(action, null,
                        new Timestamp(startTime), new Timestamp(endTime), true)) {
                    rci = toTimelineItem(pfb, true);
                    if (rci != null) {
                        lst.add(rci);
                    }
                }
            }
                        
            // Now load the additional referenced objects in batches before
            // converting the objects that were deferred.
            loadReferencedData();

            // Complete the work on the deferred events.
            for (Object event : deferredEvents) {
                // Second pass, with canDefer false. No conversion adds to deferredEvents or queues
                // ids when canDefer is false, so this loop never changes the list it walks. Data
                // still missing at this point leaves a null name, text or image in the item, or
                // produces no item at all. loadReferencedData must have run just before this loop:
                // ids queued after it are never loaded, and the conversions here read the caches
                // it fills.
                rci = toTimelineItem(event, false);
                if (rci != null) {
                    if (event instanceof TextEntityBean) {
                        // Text data for a deferred comment is loaded only once it has produced an
                        // item.
                        TextProcess.loadTextData(action, (TextEntityBean) event);
                    }
                    lst.add(rci);
                }
            }
            
            // Remove the items outside the time period and then any items
            // that shouldn't be shown.
            Iterator<TimelineContentItem> i = lst.iterator();
            while (i.hasNext()) {
                TimelineContentItem tci = i.next();
                if (tci.getTimestamp().getTime() < startTime || tci.getTimestamp().getTime() > endTime) {
                    i.remove();
                }
            }
            // Hidden items are removed before collapsing, so they are never folded into combined
            // items. Sorting comes last because collapsing appends combined items to the end of
            // the list.
            removeHiddenItems(lst);
            collapseDuplicateItems(lst);

            // Sort the content items.
            Collections.sort(lst, new TimelineContentItemComparator());

            // Items go into the form's existing item map keyed by item id. Items from earlier
            // windows stay, and a reloaded item replaces its previous entry.
            for (TimelineContentItem tci : lst) {
                form.getItemMap().put(tci.getItemId(), tci);
            }
            // Only the start of the loaded window is recorded.
            form.setLoadedStartTime(startTime);
            return lst;
        } catch (ActionErrorsException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.error("Error: " + e, e);
            throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
        } finally {
            try {
                if (action != null) {
                    action.disconnect();
                }
            } catch (Exception e) {
                LOGGER.error(e, e);
            }
            // Clearing the field keeps the instance from holding a disconnected connection.
            action = null;
        }
    }

    /** Removes timeline content items that shouldn't be shown because they are
     * already shown in aggregate by something else or because they're part
     * of an item that is hidden. 
     * 
     * @param items List of items to be checked.
     */
    private void removeHiddenItems(List<TimelineContentItem> items) {
        // Items are collected first and removed after the loop. Removing while iterating would
        // throw ConcurrentModificationException, and each check must see the complete list,
        // including items that another check hides.
        List<TimelineContentItem> removal = new ArrayList<>();
        for (TimelineContentItem tci : items) {
            if (tci instanceof TimelineContentItemRedundancyFilter) {
                if (((TimelineContentItemRedundancyFilter) tci).shouldBeHidden(tci, items, form)) {
                    removal.add(tci);
                }
            }
        }
        items.removeAll(removal);
    }

    /** Post processes loaded timeline items to remove exact duplicates and
     * otherwise collapse similar types of items on the same day into
     * combined items.
     * 
     * @param lst Items to process, changed in place.
     */
    private void collapseDuplicateItems(List<TimelineContentItem> lst) {
        // originalCount only feeds the debug message at the end.
        int originalCount = lst.size();

        Map<String, TimelineContentItem> idMap = new HashMap<>();
        String groupKey = null;
        Calendar tmp = null;
        // Days are counted in the user's local time zone. An item at 23:30 GMT therefore falls on
        // the next day for a user at GMT+2.
        TimeZone userTZ = TimeZone.getTimeZone(DSTCache.getJavaTimeZoneID(form.getUserLocalTimeZoneCode()));
        
        // Eliminate any items that claim to have the same key for the same day.
        // Only the most recent item for the day is kept.
        List<TimelineContentItem> removeItems = new ArrayList<>(); 
        for (TimelineContentItem tci : lst) {
            tmp = new GregorianCalendar(userTZ);
            tmp.setTimeInMillis(tci.getTimestamp().getTime());
            int year = tmp.get(Calendar.YEAR);
            int yearDay = tmp.get(Calendar.DAY_OF_YEAR);
            // The key joins year, day of year and item key, for example "Y|45|k" for item key k on
            // day 45. The year is needed because day numbers repeat every year.
            groupKey = year + "|" + yearDay + "|" + tci.getItemKey();
            TimelineContentItem ditem = idMap.get(groupKey);
            if (ditem == null) {
                idMap.put(groupKey, tci);
            } else if (tci.getTimestamp().after(ditem.getTimestamp())) {
                removeItems.add(ditem);
                idMap.put(groupKey, tci);
            } else {
                removeItems.add(tci);
            }
        }
        // Removal happens after the loop so that the list is not changed while it is iterated.
        lst.removeAll(removeItems);

        // Break the remaining items down into a list for each day.
        Map<String, List<TimelineContentItem>> dayMap = new HashMap<>();
        // Remaining items are grouped under the same year|dayOfYear key, without the item key.
        for (TimelineContentItem tci : lst) {
            tmp = new GregorianCalendar(userTZ);
            tmp.setTimeInMillis(tci.getTimestamp().getTime());
            int year = tmp.get(Calendar.YEAR);
            int yearDay = tmp.get(Calendar.DAY_OF_YEAR);
            String dayKey = year + "|" + yearDay;
            List<TimelineContentItem> dayList = dayMap.get(dayKey);
            if (dayList == null) {
                dayList = new ArrayList<>();
                dayMap.put(dayKey, dayList);
            }
            dayList.add(tci);
        }

        // Items are grouped by the class used to combine them and by a key.
        Map<Integer, List<TimelineContentItem>> favouriteAddedMap = null;
        Map<Class<? extends MultipleContentItem>, Map<String, List<TimelineContentItem>>> classMap = null;
        List<TimelineContentItem> classList = null;

        // Collapse similar items within each day.
        for (List<TimelineContentItem> statList : dayMap.values()) {
            // Created items are all grouped together under a single key.
            classMap = new HashMap<>();
            // The maps are created fresh for each day, so combined items never span days.
            classList = new ArrayList<>();
            Map<String, List<TimelineContentItem>> createdMap = new HashMap<>();
            // Created items of every kind share one group under the null key, so they combine into
            // a single MultipleCreatedItem.
            createdMap.put(null, classList);
            classMap.put(MultipleCreatedItem.class, createdMap);

            // Favourite added items are grouped by the person adding them.
            favouriteAddedMap = new HashMap<>();
    
            for (TimelineContentItem tci : statList) {
                if (tci instanceof DashboardCreatedItem || tci instanceof ReportCreatedItem
                        || tci instanceof StoryboardCreatedItem || tci instanceof DiscussionGroupCreatedItem) {
                    classList.add(tci);
                } else if (tci instanceof ReportFavouriteAddedItem || tci instanceof StoryboardFavouriteAddedItem) {
                    List<TimelineContentItem> favouriteAddedList = null;
                    favouriteAddedList = favouriteAddedMap.get(tci.getSourceIpPerson());
                    if (favouriteAddedList == null) {
                        favouriteAddedList = new ArrayList<>();
                        favouriteAddedMap.put(tci.getSourceIpPerson(), favouriteAddedList);
                    }
                    favouriteAddedList.add(tci);
                } else if (tci instanceof ContentItemCombiner) {
                    // Other combinable items are grouped by the class that would combine them and
                    // by their grouping key. An item whose grouping class is null is never
                    // combined.
                    ContentItemCombiner mvci = (ContentItemCombiner) tci;
                    Class<? extends MultipleContentItem> cls = mvci.getGroupingClassification();
                    groupKey = mvci.getGroupingKey();
                    if (null != cls) {
                        Map<String, List<TimelineContentItem>> itemMap = classMap.get(cls);
                        if (null == itemMap) {
                            itemMap = new HashMap<>();
                            classMap.put(cls, itemMap);
                        }
                        List<TimelineContentItem> keyList = itemMap.get(groupKey);
                        if (keyList == null) {
                            keyList = new ArrayList<>();
                            itemMap.put(groupKey, keyList);
                        }
                        keyList.add(tci);
                    }
                }
            }
            
            // Collapse each group of items with a class that may be combined.
            MultipleContentItem mci = null;
            // Only groups of two or more items are combined. The combining class must have a
            // public constructor taking a List. Any failure is logged and the group's items stay
            // as they are.
            for (Class<? extends MultipleContentItem> cls : classMap.keySet()) {
                Map<String, List<TimelineContentItem>> itemMap = classMap.get(cls);
                for (List<TimelineContentItem> itemList : itemMap.values()) {
                    if (itemList.size() > 1) {
                        try {
                            mci = cls.getConstructor(List.class).newInstance(itemList);
                            // init may drop items from the group, so the combined item replaces
                            // its members only when at least two remain.
                            mci.init(this);
                            if (mci.getItemList().size() > 1) {
                                lst.add(mci);
                                lst.removeAll(mci.getItemList());
                            }
                        } catch (Exception e) {
                            LOGGER.warn("Failed to create multiple view item.", e);
                        }
                    }
                }
            }

            // Combine the favourites added by the same person.
            MultipleFavouriteAddedItem mfai = null;
            for (Integer ipPerson : favouriteAddedMap.keySet()) {
                List<TimelineContentItem> itemList = favouriteAddedMap.get(ipPerson);
                // Favourites added by one person follow the same rule: at least two items before
                // and after init.
                if (itemList.size() > 1) {
                    mfai = new MultipleFavouriteAddedItem(itemList);
                    mfai.init(this);
                    if (mfai.getItemList().size() > 1) {
                        lst.add(mfai);
                        lst.removeAll(mfai.getItemList());
                    }
                }
            }
        }

        LOGGER.debug("Removed " + (originalCount - lst.size()) + " items, " + lst.size() + " remaining");
    }

    /** Loads all the referenced objects collected during the first pass in
     * batches: text entities, images, insightful favourites, decision
     * responses, report broadcasts and person names.
     * 
     * @throws Exception On load failure.
     */
    private void loadReferencedData() throws Exception {
        // Load all the required text entities.
        for (Iterator i = new SublistIterator(pendingTextIds.keySet(), 20).iterator(); i.hasNext();) {
            // Ids are loaded 20 at a time, and each batch's results are merged into the cache.
            // Empty pending maps mean no queries.
            List pagedIds = (List) i.next();
            textEntities.putAll(TextProcess.loadText(action, pagedIds, true));
        }

        // Load all the required images.
        for (Iterator i = new SublistIterator(pendingImageIds.keySet(), 20).iterator(); i.hasNext();) {
            List pagedIds = (List) i.next();
            images.putAll(MIImageProcess.loadImages(action, pagedIds, false, false, true));
        }

        // Load all the required root comment favourite items.
        SublistIterator i = new SublistIterator(rootCommentIds.keySet(), 20);
        PersonFavouriteManager pfm = new PersonFavouriteManager();
        List<PersonFavouriteBean> insightfulList = null;
        Map<Integer, List<PersonFavouriteBean>> textIdMap = new HashMap<>();
        List<PersonFavouriteBean> l = null;
        for (Iterator j = i.iterator(); j.hasNext();) {
            List pagedIds = (List) j.next();
            insightfulList = (List<PersonFavouriteBean>) (List) pfm.selectPersonFavourites(action, "COMMENT", "INSIGHTFUL", pagedIds);
            for (PersonFavouriteBean pfb : insightfulList) {
                l = textIdMap.get(pfb.getTextEntityId());
                if (l == null) {
                    l = new ArrayList<PersonFavouriteBean>();
                    textIdMap.put(pfb.getTextEntityId(), l);
                }
                l.add(pfb);
            }
        }

        // Analyse the favourite list for each root comment.
        InsightfulStats ics = null;
        // Insightful status is checked for the form's person, the viewer, not for the subject.
        Integer ipPerson = form.getIpPerson();
        for (Integer textEntityId : rootCommentIds.keySet()) {
            ics = new InsightfulStats();
            l = textIdMap.get(textEntityId);
            if (l != null) {
                // Example: three insightful favourites, one of them by the viewer, give a count of
                // 3 and insightfulForUser true.
                ics.insightfulCount = l.size();
                for (PersonFavouriteBean pfb : l) {
                    if (pfb.getIpPerson().equals(ipPerson)) {
                        ics.insightfulForUser = true;
                        break;
                    }
                }
            }
            // Every queued root gets an entry, zero counts included, so toThreadItem always finds
            // stats for a thread head queued on the first pass.
            insightfulStats.put(textEntityId, ics);
        }
        
        // Load all the required decision items and responses.
        SublistIterator decisionTextIterator = new SublistIterator(decisionTextIds.keySet(), 20);
        for (Iterator decisionIdIterator = decisionTextIterator.iterator(); decisionIdIterator.hasNext();) {
            List pagedIds = (List) decisionIdIterator.next();
            // Must run before the name batch below, because responders without a name are added to
            // pendingNameIds after this batch.
            this.decisionResponses.putAll(DecisionResponseManager.selectTextDecisionResponses(action, pagedIds));
        }
        for (List<DecisionResponseBean> lst : this.decisionResponses.values()) {
            for (DecisionResponseBean drb : lst) {
                if (! form.getNameMap().containsKey(drb.getIpResponder())) {
                    pendingNameIds.put(drb.getIpResponder(), drb.getIpResponder());
                }
            }
        }

        // Load all the required report broadcast objects.
        SublistIterator broadcastIdIterator = new SublistIterator(pendingBroadcastIds.keySet(), 20);
        ReportBroadcastManager broadcastManager = new ReportBroadcastManager();
        for (Iterator broadcastIterator = broadcastIdIterator.iterator(); broadcastIterator.hasNext();) {
            List pagedIds = (List) broadcastIterator.next();
            this.broadcasts.putAll(broadcastManager.selectReportBroadcastsById(action, pagedIds));
        }

        // Load all the required names.
        SublistIterator j = new SublistIterator(pendingNameIds.keySet(), 20);
        PersonManager pm = new PersonManager();
        for (Iterator k = j.iterator(); k.hasNext();) {
            List pagedIds = (List) k.next();
            // Names are loaded last so they include the responders queued by the decision step.
            form.getNameMap().putAll(pm.selectFullNames(action, pagedIds));
        }
        for (List<DecisionResponseBean> lst : this.decisionResponses.values()) {
            for (DecisionResponseBean drb : lst) {
                // A responder whose name could not be loaded gets a null full name.
                drb.setResponderFullName(form.getNameMap().get(drb.getIpResponder()));
            }
        }
    }

    /** Converts an item as found during the events scan into a timeline content
     * item or null if the timeline content item cannot be created for whatever
     * reason. If other data required by the item still has to be loaded the
     * load will be queued and null will also be returned.
     * 
     * @param item Object to convert to a content item.
     * @param canDefer True if processing objects that can be put on a queue of
     *   things to handle later in the event a referenced object isn't loaded
     *   yet. This should only be true on the initial pass otherwise nothing
     *   will ever be created.
     * @return Timeline content item for object or null.
     * @throws Exception On load failure.
     */
    private TimelineContentItem toTimelineItem(Object item, boolean canDefer) throws Exception {
        // Dispatches on the runtime type. Any other object gives null.
        if (item instanceof EventBean) {
            return eventToItem((EventBean) item, canDefer);
        }
        if (item instanceof TextEntityBean) {
            return commentToItem((TextEntityBean) item, canDefer);
        }
        if (item instanceof ReportInstanceBean) {
            return reportInstanceToItem((ReportInstanceBean) item, canDefer);
        }
        if (item instanceof PersonFavouriteBean) {
            return favouriteToItem((PersonFavouriteBean) item, canDefer);
        }
        return null;
    }

    /** Retrieves the favourite of the given type for a given content if there
     * is one for the current user.
     * 
     * @param contentTypeCode Type of content to check if it is a favourite of.
     * @param contentId Content id to check if is a favourite.
     * @param favouriteTypeCode Type of favourite, e.g. dashboard, favourite.
     * @return Favourite object or null.
     */
    private PersonFavouriteBean findFavourite(String contentTypeCode, Integer contentId, String favouriteTypeCode) {
        // Example: REPORT, 12 and FAVOURITE give the key "REPORT|12|FAVOURITE". Only favourites
        // whose alternate key has this form are found.
        String key = contentTypeCode + "|" + contentId + "|" + favouriteTypeCode;
        return form.getFavouriteMap().get(key);
    }
    
    /** Converts an event into a timeline content item or null if the timeline
     * content item cannot be created for whatever reason. If other data
     * required by the item still has to be loaded the load will be queued
     * and null will also be returned.
     * 
     * @param event Event to convert.
     * @param canDefer True if processing objects that can be put on a queue of
     *    things to handle later in the event a referenced object isn't loaded
     *    yet. This should only be true on the initial pass otherwise nothing
     *    will ever be created.
     * @return Timeline content item for event or null.
     * @throws Exception On load failure.
     */
    private TimelineContentItem eventToItem(EventBean event, boolean canDefer) throws Exception {
        // The same defer rule recurs in every branch below. When a needed name, text, image or
        // broadcast is missing and canDefer is true, its id is queued, the event goes to
        // deferredEvents and null is returned. In the deferred pass the item is built with
        // whatever was loaded, so a name may still be null there.
        String eventCode = event.getEventCode();
        String eventTypeCode = event.getEventTypeCode();
        if ("IMAGE".equals(eventTypeCode)) {
            if ("IMAGEUPLOADED".equals(eventCode)) {
                // Only the subject's own uploads are shown. An image still missing in the deferred
                // pass gives no item.
                if (form.getSubjectIpPerson().equals(event.getIpSource())) {
                    // Find the image or load it later.
                    ReportImageItemBean imageItem = this.images.get(event.getContentId());
                    if (imageItem == null && canDefer) {
                        pendingImageIds.put(event.getContentId(), event.getContentId());
                        deferredEvents.add(event);
                        return null;
                    }
                    if (imageItem != null) {
                        // Only show images from the current organisation.
                        if (imageItem.getIpOrg().equals(form.getIpOrg())) {
                            return new ImageCreatedItem(imageItem, event);
                        }
                    }
                }
            }
        } else if ("REPORT".equals(eventTypeCode)) {
            if ("COMMENT".equals(eventCode)) {
                // Report comment events are only collected on the first pass,
                // together with the images they refer to.
                if (! canDefer) {
                    return null;
                }
                // A report comment event never produces an item of its own. It is recorded under
                // its reference id, the comment's text id, so that ReportCommentBuilder.toItem can
                // find the summary and chart images for that comment.
                commentEvents.put(event.getReferenceId(), event);
                Integer summaryImageId = null;
                Integer chartImageId = null;
                try {
                    // A missing or non-numeric value makes Integer.valueOf throw. The empty catch
                    // then leaves the image id null.
                    summaryImageId = Integer.valueOf(event.getEventDataValue("ReportSummaryImageId"));
                } catch (Exception e) { }
                try {
                    chartImageId = Integer.valueOf(event.getEventDataValue("ReportSimpleChartImageId"));
                } catch (Exception e) { }
                ReportImageItemBean summaryImage = null;
                ReportImageItemBean chartImage = null;
                if (summaryImageId != null) {
                    summaryImage = this.images.get(summaryImageId);
                    if (summaryImage == null && canDefer) {
                        pendingImageIds.put(summaryImageId, summaryImageId);
                    }
                }
                if (chartImageId != null) {
                    chartImage = this.images.get(chartImageId);
                    if (chartImage == null && canDefer) {
                        pendingImageIds.put(chartImageId, chartImageId);
                    }
                }
                return null;
            }
            if ("DASHACTIVATE".equals(eventCode)) {
                ReportGroupBean dashboard = form.getDashboardMap().get(event.getContentId());
                if (dashboard != null) {
                    // canDo becomes 1 when the change may be shown. On another user's timeline
                    // only the subject's own changes count.
                    int canDo = 0;
                    if (form.getSubjectIpPerson().equals(event.getIpSource())) {
                        // Definitely add if the user changed it.
                        canDo = 1;
                    } else {
                        // On the user's own timeline add changes to dashboards
                        // the user created or added before the change.
                        if (this.selfTimeline) {
                            if (form.getSubjectIpPerson().equals(dashboard.getIpCreator())) {
                                // Add if the subject created the dashboard.
                                canDo = 1;
                            } else {
                                // Check for favourite.
                                PersonFavouriteBean dsh = findFavourite("REPORTGROUP", dashboard.getGroupId(), "REPORTDASHBOARD");
                                // The dashboard favourite must have started strictly before the
                                // change, so changes made before the user added the dashboard are
                                // not shown. A missing timestamp on either side hides the change.
                                if (dsh != null && dsh.getStartTimestamp() != null && event.getGMTTimestamp() != null &&
                                        dsh.getStartTimestamp().before(event.getGMTTimestamp())) {
                                    canDo = 1;
                                }
                            }
                        }
                    }
                    if (canDo == 1) {
                        // Find the name of the person doing the editing or load it later.
                        String name = this.form.getNameMap().get(event.getIpSource());
                        if (name == null && canDefer) {
                            pendingNameIds.put(event.getIpSource(), event.getIpSource());
                            deferredEvents.add(event);
                            return null;
                        }
                        return new DashboardUpdatedItem(dashboard, event, name);
                    }
                }
            } else if ("DASHBOARD".equals(eventCode)) {
                // The subject viewed a dashboard.
                if (form.getSubjectIpPerson().equals(event.getIpSource())) {
                    ReportGroupBean dashboard = form.getDashboardMap().get(event.getContentId());
                    if (dashboard != null) {
                        return new DashboardViewedItem(dashboard, event);
                    }
                }
            } else if ("DASHPUBLISH".equals(eventCode)) {
                ReportGroupBean dashboard = form.getDashboardMap().get(event.getContentId());
                // isEventVisible limits publications to the subject and their connections on the
                // user's own timeline, or to the subject and the organisation otherwise.
                if (dashboard != null && this.isEventVisible(event)) {
                    String name = this.form.getNameMap().get(event.getIpSource());
                    if (name == null && canDefer) {
                        pendingNameIds.put(event.getIpSource(), event.getIpSource());
                        deferredEvents.add(event);
                        return null;
                    }
                    return new DashboardCreatedItem(dashboard, event, name);
                }
            } else if ("EXCELCREATE".equals(eventCode)) {
                // Spreadsheet created.
                ReportViewBean view = form.getViewMap().get(event.getReferenceId());
                // Spreadsheet events carry the view id in the reference id, not in the content id.
                if (view != null && this.isEventVisible(event)) {
                    String name = this.form.getNameMap().get(event.getIpSource());
                    if (name == null && canDefer) {
                        pendingNameIds.put(event.getIpSource(), event.getIpSource());
                        deferredEvents.add(event);
                        return null;
                    }
                    return new SpreadsheetCreatedItem(view, event, name);
                }
            } else if ("RPTACTIVATE".equals(eventCode)) {
                ReportHeaderBean report = form.getReportMap().get(event.getContentId());
                if (report != null) {
                    int canDo = 0;
                    if (form.getSubjectIpPerson().equals(event.getIpSource())) {
                        // Definitely add if the user changed it.
                        canDo = 1;
                    } else {
                        // On the user's own timeline add changes to reports
                        // the user created or subscribed to before the change.
                        if (this.selfTimeline) {
                            if (form.getSubjectIpPerson().equals(report.getIpCreator())) {
                                // Add if the subject created the report.
                                canDo = 1;
                            } else {
                                ReportBroadcastBean r = form.getRptSubscriptionMap().get(report.getReportId());
                                // For a report the subject did not create, the subject's
                                // subscription to it must have started before the change.
                                if (r != null && r.getStartTimestamp().before(event.getGMTTimestamp())) {
                                    canDo = 1;
                                }
                            }
                        }
                    }
                    if (canDo == 1) {
                        // Find the name of the person doing the editing or load it later.
                        String name = this.form.getNameMap().get(event.getIpSource());
                        if (name == null && canDefer) {
                            pendingNameIds.put(event.getIpSource(), event.getIpSource());
                            deferredEvents.add(event);
                            return null;
                        }
                        return new ReportUpdatedItem(report, event, name);
                    }
                }
            } else if ("RPTBROADCASTSENT".equals(eventCode)) {
                // Report broadcasts sent by the subject, shown on their own timeline.
                if (this.selfTimeline && form.getSubjectIpPerson().equals(event.getIpSource())) {
                    // Check all the required items are ready, defer if not.
                    ReportHeaderBean report = form.getReportMap().get(event.getContentId());
                    // All missing pieces are queued together, so one deferral covers the text, the
                    // broadcast and both images.
                    TextEntityBean teb = this.textEntities.get(event.getReferenceId());
                    ReportBroadcastBean rbb = this.broadcasts.get(event.getUnitId());
                    boolean defer = false;
                    if (teb == null && canDefer) {
                        pendingTextIds.put(event.getReferenceId(), event.getReferenceId());
                        defer = true;
                    }
                    if (rbb == null && canDefer) {
                        this.pendingBroadcastIds.put(event.getUnitId(), event.getUnitId());
                        defer = true;
                    }
                    Integer summaryImageId = null;
                    Integer chartImageId = null;
                    try {
                        summaryImageId = Integer.valueOf(event.getEventDataValue("ReportSummaryImageId"));
                    } catch (Exception e) { }
                    try {
                        chartImageId = Integer.valueOf(event.getEventDataValue("ReportSimpleChartImageId"));
                    } catch (Exception e) { }
                    ReportImageItemBean summaryImage = null;
                    ReportImageItemBean chartImage = null;
                    if (summaryImageId != null) {
                        summaryImage = this.images.get(summaryImageId);
                        if (summaryImage == null && canDefer) {
                            pendingImageIds.put(summaryImageId, summaryImageId);
                            defer = true;
                        }
                    }
                    if (chartImageId != null) {
                        chartImage = this.images.get(chartImageId);
                        if (chartImage == null && canDefer) {
                            pendingImageIds.put(chartImageId, chartImageId);
                            defer = true;
                        }
                    }
                    if (defer) {
                        deferredEvents.add(event);
                        return null;
                    }
                    // The report and the text are required. The broadcast and either image may
                    // still be null after the deferred pass.
                    if (report != null && teb != null) {
                        return new ReportBroadcastItem(report, event, teb, rbb, summaryImage, chartImage);
                    }
                }
            } else if ("RPTPUBLISH".equals(eventCode)) {
                ReportHeaderBean report = form.getReportMap().get(event.getContentId());
                if (report != null && this.isEventVisible(event)) {
                    String name = this.form.getNameMap().get(event.getIpSource());
                    if (name == null && canDefer) {
                        pendingNameIds.put(event.getIpSource(), event.getIpSource());
                        deferredEvents.add(event);
                        return null;
                    }
                    return new ReportCreatedItem(report, event, name);
                }
            } else if ("RPTRUN".equals(eventCode)) {
                // The subject ran the report.
                ReportHeaderBean r = this.form.getReportMap().get(event.getContentId());
                // A run event with no source person is ignored; otherwise only runs by the subject
                // count.
                if (r != null && event.getIpSource() != null && event.getIpSource().equals(this.form.getSubjectIpPerson())) {
                    return new ReportViewedItem(r, event);
                }
            }
        } else if ("REPORTADMIN".equals(eventTypeCode)) {
            if ("DISTRIBUTEDASH".equals(eventCode)) {
                // Distributions appear only on the user's own timeline and need the text entity
                // named by the event's reference id. When the unit id is the subject, the sender
                // is named; when the subject sent it, the unit id person is named.
                if (this.selfTimeline) {
                    ReportGroupBean dashboard = form.getDashboardMap().get(event.getContentId());
                    TextEntityBean teb = this.textEntities.get(event.getReferenceId());
                    String name = null;
                    boolean defer = false;
                    if (teb == null && canDefer) {
                        pendingTextIds.put(event.getReferenceId(), event.getReferenceId());
                        defer = true;
                    }
                    // The name shown is the other party of the distribution.
                    if (event.getUnitId().equals(form.getSubjectIpPerson())) {
                        name = this.form.getNameMap().get(event.getIpSource());
                        if (name == null && canDefer) {
                            pendingNameIds.put(event.getIpSource(), event.getIpSource());
                            defer = true;
                        }
                    } else if (event.getIpSource().equals(form.getSubjectIpPerson())) {
                        name = this.form.getNameMap().get(event.getUnitId());
                        if (name == null && canDefer) {
                            pendingNameIds.put(event.getUnitId(), event.getUnitId());
                            defer = true;
                        }
                    } else {
                        // This is someone else's distribution.
                        return null;
                    }
                    if (defer) {
                        deferredEvents.add(event);
                        return null;
                    }
                    if (dashboard != null && teb != null) {
                        return new DashboardDistributionItem(dashboard, event, teb, name);
                    }
                }
            } else if ("DISTRIBUTEREPORT".equals(eventCode)) {
                if (this.selfTimeline) {
                    TextEntityBean teb = this.textEntities.get(event.getReferenceId());
                    String name = null;
                    boolean defer = false;
                    if (teb == null && canDefer) {
                        pendingTextIds.put(event.getReferenceId(), event.getReferenceId());
                        defer = true;
                    }
                    if (event.getUnitId().equals(form.getSubjectIpPerson())) {
                        name = this.form.getNameMap().get(event.getIpSource());
                        if (name == null && canDefer) {
                            pendingNameIds.put(event.getIpSource(), event.getIpSource());
                            defer = true;
                        }
                    } else if (event.getIpSource().equals(form.getSubjectIpPerson())) {
                        name = this.form.getNameMap().get(event.getUnitId());
                        if (name == null && canDefer) {
                            pendingNameIds.put(event.getUnitId(), event.getUnitId());
                            defer = true;
                        }
                    } else {
                        // This is someone else's distribution.
                        return null;
                    }
                    if (defer) {
                        deferredEvents.add(event);
                        return null;
                    }
                    ReportHeaderBean report = null;
                    // The contentTypeCode event value says whether the content id is a bookmark or
                    // snapshot instance or a report id. For instances, the report comes from the
                    // instance, which findReportInstance reads once and caches, including a null
                    // result.
                    String contentTypeCode = event.getEventDataValue("contentTypeCode");
                    ReportInstanceBean instance = null;
                    if ("REPORTBOOKMARK".equals(contentTypeCode) || "REPORTSNAPSHOT".equals(contentTypeCode)) {
                        instance = findReportInstance(event.getContentId());
                        if (instance != null) {
                            report = form.getReportMap().get(instance.getReportId());
                        }
                    } else {
                        report = form.getReportMap().get(event.getContentId());
                    }
                    if (report != null && teb != null) {
                        if (instance != null) {
                            if ("REPORTBOOKMARK".equals(contentTypeCode)) {
                                return new ReportBookmarkDistributionItem(report, instance, event, teb, name);
                            }
                            // Any instance that is not a bookmark is shown as a snapshot
                            // distribution.
                            return new ReportSnapshotDistributionItem(report, instance, event, teb, name);
                        }
                        return new ReportDistributionItem(report, event, teb, name);
                    }
                }
            } else if ("DISTRIBUTESTORYBOARD".equals(eventCode)) {
                // As for reports
                if (this.selfTimeline) {
                    StoryboardBean storyboard = form.getStoryboardMap().get(event.getContentId());
                    TextEntityBean teb = this.textEntities.get(event.getReferenceId());
                    String name = null;
                    boolean defer = false;
                    if (teb == null && canDefer) {
                        pendingTextIds.put(event.getReferenceId(), event.getReferenceId());
                        defer = true;
                    }
                    if (event.getUnitId().equals(form.getSubjectIpPerson())) {
                        name = this.form.getNameMap().get(event.getIpSource());
                        if (name == null && canDefer) {
                            pendingNameIds.put(event.getIpSource(), event.getIpSource());
                            defer = true;
                        }
                    } else if (event.getIpSource().equals(form.getSubjectIpPerson())) {
                        name = this.form.getNameMap().get(event.getUnitId());
                        if (name == null && canDefer) {
                            pendingNameIds.put(event.getUnitId(), event.getUnitId());
                            defer = true;
                        }
                    } else {
                        // This is someone else's distribution.
                        return null;
                    }
                    if (defer) {
                        deferredEvents.add(event);
                        return null;
                    }
                    if (storyboard != null && teb != null) {
                        return new StoryboardDistributionItem(storyboard, event, teb, name);
                    }
                }
            } else if ("VIEWPUBLISH".equals(eventCode)) {
                // Report view published.
                ReportViewBean view = form.getViewMap().get(event.getContentId());
                if (view != null && this.isEventVisible(event)) {
                    String name = this.form.getNameMap().get(event.getIpSource());
                    if (name == null && canDefer) {
                        pendingNameIds.put(event.getIpSource(), event.getIpSource());
                        deferredEvents.add(event);
                        return null;
                    }
                    return new ViewCreatedItem(view, event, name);
                }
            }
        } else if ("STORYBOARD".equals(eventTypeCode)) {
            // See cases for REPORT above.
            if ("STORYBOARDACTIVATE".equals(eventCode)) {
                StoryboardBean sb = form.getStoryboardMap().get(event.getContentId());
                if (sb != null) {
                    int canDo = 0;
                    // Unlike dashboards and reports, a storyboard change by someone else appears
                    // on the user's own timeline only when the subject is the author. Favourites
                    // are not consulted.
                    if (form.getSubjectIpPerson().equals(event.getIpSource())) {
                        canDo = 1;
                    } else if (this.selfTimeline) {
                        if (form.getSubjectIpPerson().equals(sb.getIpAuthor())) {
                            canDo = 1;
                        }
                    }
                    if (canDo == 1) {
                        String name = this.form.getNameMap().get(event.getIpSource());
                        if (name == null && canDefer) {
                            pendingNameIds.put(event.getIpSource(), event.getIpSource());
                            deferredEvents.add(event);
                            return null;
                        }
                        return new StoryboardUpdatedItem(sb, event, name);
                    }
                }
            } else if ("RUNSTORYBOARD".equals(eventCode)) {
                StoryboardBean sb = form.getStoryboardMap().get(event.getContentId());
                // Only the subject's own storyboard runs are shown.
                if (sb != null && event.getIpSource().equals(form.getSubjectIpPerson())) {
                    return new StoryboardViewedItem(sb, event);
                }
            } else if ("STORYBOARDPUBLISH".equals(eventCode)) {
                StoryboardBean sb = form.getStoryboardMap().get(event.getContentId());
                if (sb != null && this.isEventVisible(event)) {
                    String name = this.form.getNameMap().get(event.getIpSource());
                    if (name == null && canDefer) {
                        pendingNameIds.put(event.getIpSource(), event.getIpSource());
                        deferredEvents.add(event);
                        return null;
                    }
                    return new StoryboardCreatedItem(sb, event, name);
                }
            }
        } else if ("USERCONNECTION".equals(eventTypeCode)) {
            // The subject must be one of the two users, and both users need
            // the connections function.
            if (! getSubjectIpPerson().equals(event.getIpSource()) && ! getSubjectIpPerson().equals(event.getReferenceId())) {
                return null;
            }
            // The subject must be the source or the reference id of the event, the reference id
            // being the other person. Both people's functions are read from the database for each
            // connection event on each pass.
            if (! MIUserProcess.userHasFunction(action, event.getIpSource(), "TIMELINECONNECTIONS")) {
                return null;
            }
            if (! MIUserProcess.userHasFunction(action, event.getReferenceId(), "TIMELINECONNECTIONS")) {
                return null;
            }
            if ("REQUESTCONNECTION".equals(eventCode)) {
                // Only show requests that are still pending.
                if (selfTimeline) {
                    // Only shown on the user's own timeline. The connection favourite from the
                    // source to the referenced person must still exist and be PENDING; any other
                    // state, or no favourite at all, hides the request.
                    List<PersonFavouriteBean> lst = new PersonFavouriteManager().selectPersonFavourites(action, "PERSON",
                            event.getReferenceId(), "USERCONNECTION", null, event.getIpSource(), null);
                    if (lst.size() == 0) {
                        return null;
                    }
                    if (! "PENDING".equals(lst.get(0).getPortletStatusCode())) {
                        return null;
                    }
                    if (event.getIpSource().equals(form.getSubjectIpPerson())) {
                        // I'm requesting a connection to the other user.
                        String name = this.form.getNameMap().get(event.getReferenceId());
                        boolean defer = false;
                        if (name == null && canDefer) {
                            pendingNameIds.put(event.getReferenceId(), event.getReferenceId());
                            defer = true;
                        }
                        // A request to another person shows that person's avatar. A request from
                        // another person shows both avatars.
                        Integer avatarImageId = AvatarCache.getInstance().getAvatarImageId(event.getReferenceId());
                        ReportImageItemBean avatarImage = null;
                        if (avatarImageId != null) {
                            avatarImage = this.images.get(avatarImageId);
                            if (avatarImage == null && canDefer) {
                                pendingImageIds.put(avatarImageId, avatarImageId);
                                defer = true;
                            }
                        }
                        if (defer) {
                            deferredEvents.add(event);
                            return null;
                        }
                        return new UserConnectionRequestToItem(name, event, avatarImage);
                    } else if (event.getReferenceId().equals(form.getSubjectIpPerson())) {
                        // Some other user is requesting a connection to me.
                        String name = this.form.getNameMap().get(event.getIpSource());
                        boolean defer = false;
                        if (name == null && canDefer) {
                            pendingNameIds.put(event.getIpSource(), event.getIpSource());
                            defer = true;
                        }
                        Integer fromAvatarImageId = AvatarCache.getInstance().getAvatarImageId(event.getIpSource());
                        ReportImageItemBean fromAvatarImage = null;
                        ReportImageItemBean toAvatarImage = null;
                        if (fromAvatarImageId != null) {
                            fromAvatarImage = this.images.get(fromAvatarImageId);
                            if (fromAvatarImage == null && canDefer) {
                                pendingImageIds.put(fromAvatarImageId, fromAvatarImageId);
                                defer = true;
                            }
                        }
                        // Include avatar image for this user so can display it alongside the other.
                        Integer toAvatarImageId = AvatarCache.getInstance().getAvatarImageId(event.getReferenceId());
                        if (null != toAvatarImageId) {
                            toAvatarImage = this.images.get(toAvatarImageId);
                            if (toAvatarImage == null && canDefer) {
                                pendingImageIds.put(toAvatarImageId, toAvatarImageId);
                                defer = true;
                            }
                        }
                        if (defer) {
                            deferredEvents.add(event);
                            return null;
                        }
                        return new UserConnectionRequestFromItem(name, event, fromAvatarImage, toAvatarImage);
                    }
                }
            } else if ("CREATECONNECTION".equals(eventCode)) {
                if (event.getIpSource().equals(form.getSubjectIpPerson())) {
                    // I connected to the other user.
                    if (event.getReferenceId().equals(form.getSubjectIpPerson())) {
                        LOGGER.warn("Connecting to self, ignoring.");
                        return null;
                    }
                    if (! TimelineUtil.isConnectedToUser(event.getReferenceId(), form)) {
                        // Only show connections that still exist.
                        return null;
                    }
                    String name = this.form.getNameMap().get(event.getReferenceId());
                    boolean defer = false;
                    if (name == null && canDefer) {
                        pendingNameIds.put(event.getReferenceId(), event.getReferenceId());
                        defer = true;
                    }
                    // The subject's avatar is shown alongside the other person's.
                    Integer avatarImageId = AvatarCache.getInstance().getAvatarImageId(form.getSubjectIpPerson());
                    ReportImageItemBean avatarImage = null;
                    if (avatarImageId != null) {
                        avatarImage = this.images.get(avatarImageId);
                        if (avatarImage == null && canDefer) {
                            pendingImageIds.put(avatarImageId, avatarImageId);
                            defer = true;
                        }
                    }
                    ReportImageItemBean otherAvatarImage = null;
                    Integer otherAvatarImageId = AvatarCache.getInstance().getAvatarImageId(event.getReferenceId());
                    if (null != otherAvatarImageId) {
                        otherAvatarImage = this.images.get(otherAvatarImageId);
                        if (otherAvatarImage == null && canDefer) {
                            pendingImageIds.put(otherAvatarImageId, otherAvatarImageId);
                            defer = true;
                        }
                    }
                    if (defer) {
                        deferredEvents.add(event);
                        return null;
                    }
                    return new UserConnectionToItem(name, event, avatarImage, otherAvatarImage);
                } else if (event.getReferenceId().equals(form.getSubjectIpPerson())) {
                    // Some other user connected to me.
                    String name = this.form.getNameMap().get(event.getIpSource());
                    boolean defer = false;
                    if (name == null && canDefer) {
                        pendingNameIds.put(event.getIpSource(), event.getIpSource());
                        defer = true;
                    }
                    Integer avatarImageId = AvatarCache.getInstance().getAvatarImageId(form.getSubjectIpPerson());
                    ReportImageItemBean avatarImage = null;
                    if (avatarImageId != null) {
                        avatarImage = this.images.get(avatarImageId);
                        if (avatarImage == null && canDefer) {
                            pendingImageIds.put(avatarImageId, avatarImageId);
                            defer = true;
                        }
                    }
                    ReportImageItemBean otherAvatarImage = null;
                    Integer otherAvatarImageId = AvatarCache.getInstance().getAvatarImageId(event.getIpSource());
                    if (null != otherAvatarImageId) {
                        otherAvatarImage = this.images.get(otherAvatarImageId);
                        if (otherAvatarImage == null && canDefer) {
                            pendingImageIds.put(otherAvatarImageId, otherAvatarImageId);
                            defer = true;
                        }
                    }
                    if (defer) {
                        deferredEvents.add(event);
                        return null;
                    }
                    // A connect action is offered only on the viewer's own timeline, and only when
                    // the source person is neither connected nor pending.
                    boolean canConnect = this.isViewingOwnTimeline() && this.isViewingOwnTimeline() &&
                            ! TimelineUtil.isConnectedToUser(event.getIpSource(), form) && 
                            ! TimelineUtil.isPendingConnection(event.getIpSource(), form);
                    return new UserConnectionFromItem(name, event, avatarImage, otherAvatarImage, canConnect);
                }
            } else if ("DELETECONNECTION".equals(eventCode)) {
                // Deleted connections appear only on the user's own timeline.
                if (selfTimeline) {
                    if (event.getIpSource().equals(form.getSubjectIpPerson())) {
                        // I've terminated a connection with someone.
                        String name = this.form.getNameMap().get(event.getReferenceId());
                        boolean defer = false;
                        if (name == null && canDefer) {
                            pendingNameIds.put(event.getReferenceId(), event.getReferenceId());
                            defer = true;
                        }
                        Integer avatarImageId = AvatarCache.getInstance().getAvatarImageId(event.getReferenceId());
                        ReportImageItemBean avatarImage = null;
                        if (avatarImageId != null) {
                            avatarImage = this.images.get(avatarImageId);
                            if (avatarImage == null && canDefer) {
                                pendingImageIds.put(avatarImageId, avatarImageId);
                                defer = true;
                            }
                        }
                        if (defer) {
                            deferredEvents.add(event);
                            return null;
                        }
                        return new UserConnectionDeletedToItem(name, event, avatarImage);
                    } else if (event.getReferenceId().equals(form.getSubjectIpPerson())) {
                        // Someone else has terminated the connection.
                        String name = this.form.getNameMap().get(event.getIpSource());
                        boolean defer = false;
                        if (name == null && canDefer) {
                            pendingNameIds.put(event.getIpSource(), event.getIpSource());
                            defer = true;
                        }
                        Integer avatarImageId = AvatarCache.getInstance().getAvatarImageId(event.getIpSource());
                        ReportImageItemBean avatarImage = null;
                        if (avatarImageId != null) {
                            avatarImage = this.images.get(avatarImageId);
                            if (avatarImage == null && canDefer) {
                                pendingImageIds.put(avatarImageId, avatarImageId);
                                defer = true;
                            }
                        }
                        if (defer) {
                            deferredEvents.add(event);
                            return null;
                        }
                        return new UserConnectionDeletedFromItem(name, event, avatarImage);
                    }
                }
            } else if ("CONNECTIONACCEPTED".equals(eventCode)) {
                if (event.getIpSource().equals(form.getSubjectIpPerson())) {
                    // I have accepted someone's connection request.
                    String name = this.form.getNameMap().get(event.getReferenceId());
                    boolean defer = false;
                    if (name == null && canDefer) {
                        pendingNameIds.put(event.getReferenceId(), event.getReferenceId());
                        defer = true;
                    }
                    // The source is the subject here, so this is the subject's avatar.
                    Integer avatarImageId = AvatarCache.getInstance().getAvatarImageId(event.getIpSource());
                    ReportImageItemBean avatarImage = null;
                    if (avatarImageId != null) {
                        avatarImage = this.images.get(avatarImageId);
                        if (avatarImage == null && canDefer) {
                            pendingImageIds.put(avatarImageId, avatarImageId);
                            defer = true;
                        }
                    }
                    ReportImageItemBean otherAvatarImage = null;
                    Integer otherAvatarImageId = AvatarCache.getInstance().getAvatarImageId(event.getReferenceId());
                    if (null != otherAvatarImageId) {
                        otherAvatarImage = this.images.get(otherAvatarImageId);
                        if (otherAvatarImage == null && canDefer) {
                            pendingImageIds.put(otherAvatarImageId, otherAvatarImageId);
                            defer = true;
                        }
                    }
                    if (defer) {
                        deferredEvents.add(event);
                        return null;
                    }

                    // Offer to connect if viewing own timeline and not yet connected.
                    boolean canConnect = this.isViewingOwnTimeline() &&
                            ! TimelineUtil.isPendingConnection(event.getReferenceId(), form) && 
                            ! TimelineUtil.isConnectedToUser(event.getReferenceId(), form) && 
                            this.hasConnectionsFunction;
                    return new UserConnectionAcceptedFromItem(name, event, avatarImage, otherAvatarImage, canConnect);
                } else if (event.getReferenceId().equals(form.getSubjectIpPerson())) {
                    // Someone else has accepted my request.
                    if (! TimelineUtil.isConnectedToUser(event.getIpSource(), form)) {
                        // Acceptance by someone else is shown only while the connection still
                        // exists.
                        return null;
                    }
                    String name = this.form.getNameMap().get(event.getIpSource());
                    boolean defer = false;
                    if (name == null && canDefer) {
                        pendingNameIds.put(event.getIpSource(), event.getIpSource());
                        defer = true;
                    }
                    Integer avatarImageId = AvatarCache.getInstance().getAvatarImageId(form.getSubjectIpPerson());
                    ReportImageItemBean avatarImage = null;
                    if (avatarImageId != null) {
                        avatarImage = this.images.get(avatarImageId);
                        if (avatarImage == null && canDefer) {
                            pendingImageIds.put(avatarImageId, avatarImageId);
                            defer = true;
                        }
                    }
                    ReportImageItemBean otherAvatarImage = null;
                    Integer otherAvatarImageId = AvatarCache.getInstance().getAvatarImageId(event.getIpSource());
                    if (null != otherAvatarImageId) {
                        otherAvatarImage = this.images.get(otherAvatarImageId);
                        if (otherAvatarImage == null && canDefer) {
                            pendingImageIds.put(otherAvatarImageId, otherAvatarImageId);
                            defer = true;
                        }
                    }
                    if (defer) {
                        deferredEvents.add(event);
                        return null;
                    }
                    return new UserConnectionAcceptedToItem(name, event, avatarImage, otherAvatarImage);
                }
            } else if ("CONNECTIONREJECTED".equals(eventCode)) {
                // Rejections appear only on the user's own timeline.
                if (selfTimeline) {
                    if (event.getIpSource().equals(form.getSubjectIpPerson())) {
                        // I've rejected someone's request.
                        String name = this.form.getNameMap().get(event.getReferenceId());
                        boolean defer = false;
                        if (name == null && canDefer) {
                            pendingNameIds.put(event.getReferenceId(), event.getReferenceId());
                            defer = true;
                        }
                        Integer avatarImageId = AvatarCache.getInstance().getAvatarImageId(event.getReferenceId());
                        ReportImageItemBean avatarImage = null;
                        if (avatarImageId != null) {
                            avatarImage = this.images.get(avatarImageId);
                            if (avatarImage == null && canDefer) {
                                pendingImageIds.put(avatarImageId, avatarImageId);
                                defer = true;
                            }
                        }
                        if (defer) {
                            deferredEvents.add(event);
                            return null;
                        }
                        return new UserConnectionRejectedFromItem(name, event, avatarImage);
                    } else if (event.getReferenceId().equals(form.getSubjectIpPerson())) {
                        // Someone rejected my request.
                        String name = this.form.getNameMap().get(event.getIpSource());
                        boolean defer = false;
                        if (name == null && canDefer) {
                            pendingNameIds.put(event.getIpSource(), event.getIpSource());
                            defer = true;
                        }
                        Integer avatarImageId = AvatarCache.getInstance().getAvatarImageId(event.getIpSource());
                        ReportImageItemBean avatarImage = null;
                        if (avatarImageId != null) {
                            avatarImage = this.images.get(avatarImageId);
                            if (avatarImage == null && canDefer) {
                                pendingImageIds.put(avatarImageId, avatarImageId);
                                defer = true;
                            }
                        }
                        if (defer) {
                            deferredEvents.add(event);
                            return null;
                        }
                        return new UserConnectionRejectedToItem(name, event, avatarImage);
                    }
                }
            }
        } else if ("DISCUSSIONGROUP".equals(eventTypeCode)) {
            if ("GROUPPUBLISH".equals(eventCode)) {
                DiscussionGroup discussionGroup = form.getDiscussionMap().get(event.getContentId());
                if (discussionGroup != null) {
                    // The viewer must be able to open the group, and the creation must also pass
                    // the event visibility rule.
                    if (discussionGroup.userCanOpenDiscussionGroup(this.sessionBean) && this.isEventVisible(event)) {
                        // Find the name of the person creating the discussion group.
                        String name = this.form.getNameMap().get(event.getIpSource());
                        if (name == null && canDefer) {
                            pendingNameIds.put(event.getIpSource(), event.getIpSource());
                            deferredEvents.add(event);
                            return null;
                        }
                        return new DiscussionGroupCreatedItem(discussionGroup, sessionBean, event, name);
                    }
                }
            }
        } else if ("COMMENT".equals(eventTypeCode)) {
            if ("MENTIONED".equals(eventCode)) {
                // The subject must be the mentioned person, given by the reference id, and this is
                // shown only on the user's own timeline. The content id is the text id of the
                // post.
                if (this.selfTimeline && form.getSubjectIpPerson().equals(event.getReferenceId())) {
                    // The subject was mentioned in a post.
                    boolean defer = false;
                    TextEntityBean teb = this.textEntities.get(event.getContentId());
                    if (teb == null && canDefer) {
                        pendingTextIds.put(event.getContentId(), event.getContentId());
                        defer = true;
                    }
                    Integer creatorId = event.getIpSource();
                    String name = this.form.getNameMap().get(creatorId);
                    if (name == null && canDefer) {
                        pendingNameIds.put(event.getIpSource(), event.getIpSource());
                        defer = true;
                    }
                    if (defer) {
                        deferredEvents.add(event);
                        return null;
                    }
                    // We ignore deleted posts. The item refers to the parent post
                    // if there is one.
                    if (teb != null && ! "DELETED".equals(teb.getStatusCode())) {
                        TextEntityBean root = teb;
                        // A null or zero parent id marks a top-level post. Otherwise the parent
                        // becomes the root shown; it is loaded directly and cached when not
                        // already in textEntities.
                        if (teb.getParentTextId() != null && ! Const.ZERO.equals(teb.getParentTextId())) {
                            root = this.textEntities.get(teb.getParentTextId());
                            if (root == null) {
                                root = TextProcess.loadText(action, teb.getParentTextId());
                                this.textEntities.put(teb.getParentTextId(), root);
                            }
                        }
                        return new UserMentionedInPostItem(creatorId, name, event, root);
                    }
                }
            }
        }
        return null;
    }

    /** Loads the report header for a given report id.
     * 
     * @param reportInstanceId Report id to find header for.
     * @return Header bean or null.
     * @throws Exception On load failure.
     */
    private ReportHeaderBean findReportHeader(Integer reportInstanceId) throws Exception {
        return new ReportHeaderManager().selectReportHeader(this.action, reportInstanceId);
    }
    
    /** Converts a comment into a timeline content item or null if the timeline
     * content item cannot be created for whatever reason. If other data
     * required by the item still has to be loaded the load will be queued
     * and null will also be returned. Otherwise a thread item is returned
     * containing the comment's whole thread.
     * 
     * @param teb Text entity bean to convert.
     * @param canDefer True if processing objects that can be put on a queue of
     *   things to handle later in the event a referenced object isn't loaded
     *   yet. This should only be true on the initial pass otherwise nothing
     *   will ever be created.
     * @return Timeline content item for comment or null.
     * @throws Exception On load failure.
     */
    private TimelineContentItem commentToItem(TextEntityBean teb, boolean canDefer) throws Exception {
        if ("DELETED".equals(teb.getStatusCode())) {
            return null;
        }
        // Only comments of the current organisation are shown.
        if (! teb.getIpOrg().equals(form.getIpOrg())) {
            return null;
        }
        // Task resolutions are always excluded. Tasks are excluded only when the current user
        // lacks the TASKS function.
        if ((! sessionBean.hasFunction("TASKS") && ActivityCommentModel.TextType.TASK.toString().equals(teb.getTextTypeCode()))
        		|| ActivityCommentModel.TextType.TASKRESOLUTION.toString().equals(teb.getTextTypeCode())) {
            return null;
        }

        // Find the builder for the kind of text entity, if there is one.
        CommentItemBuilder<? extends CommentItem, ? extends CommentThreadItem> cib = null;
        // A source type with no builder, or an excluded text type, gives a null builder and
        // therefore no item.
        cib = CommentItemBuilder.createBuilder(this, teb);
        if (cib != null) {
            return cib.buildThread(canDefer);
        }
        return null;
    }

    /** Loads the entire thread for a given comment, skipping stream pointers
     * and deleted replies.
     * 
     * @param comment Comment to load thread for.
     * @return List of comments with root comment first, followed by the replies.
     * @throws Exception On load failure.
     */
    private List<TextEntityBean> loadCommentThread(TextEntityBean comment) throws Exception {
        TextEntityManager manager = new TextEntityManager();
        // If no visible root is found, the comment itself heads the thread, so the result always
        // has at least one entry.
        TextEntityBean parent = findRootComment(comment);
        if (parent == null) {
            LOGGER.warn("Could not load root comment for comment " + comment.getTextId());
            parent = comment;
        }
        List<TextEntityBean> comments = new ArrayList<TextEntityBean>();
        comments.add(parent);
        List<TextEntityBean> teb = (List<TextEntityBean>) (List) manager.selectTextEntities(this.action,
                null, null, comment.getIpOrg(), null, parent.getTextId(), null, null);
        // TextType.valueOf throws IllegalArgumentException for an unknown text type code, and the
        // exception propagates to the caller.
        for (TextEntityBean reply : teb) {
            // Stream pointers are not shown.
            if (ActivityCommentModel.TextType.STREAMPOINTER
                    == ActivityCommentModel.TextType.valueOf(reply.getTextTypeCode())) {
                continue;
            }
            if (! "DELETED".equals(reply.getStatusCode())) {
                comments.add(reply);
            }
        }
        return comments;
    }

    /** Finds the root comment for a comment. If the result is null there is
     * no visible root, e.g. because the parent was deleted.
     *  
     * @param comment Comment to find parent for.
     * @return Root comment for a comment, at most two parent levels up, or null.
     * @throws Exception On load failure.
     */
    private TextEntityBean findRootComment(TextEntityBean comment) throws Exception {
        TextEntityManager manager = new TextEntityManager();
        // Only the listed source types have a root. Any other source type, or a text type not
        // handled below, gives null.
        TextEntityBean parent = null;
        
        // N.B. we allow TASK with zero or null parents here as root.
        if ("PERSON".equals(comment.getSourceTypeCode()) || "SYSTEM".equals(comment.getSourceTypeCode()) ||
                "DISCUSSION_REPORT".equals(comment.getSourceTypeCode()) ||
                "DISCUSSION_SLIDE".equals(comment.getSourceTypeCode()) ||
                "DISCUSSION_DASHBOARD".equals(comment.getSourceTypeCode()) ||
                "DISCUSSIONGROUP".equals(comment.getSourceTypeCode())) {
            // A root comment, or a task with a null or zero parent, is its own root.
            if ("ROOT_COMMENT".equals(comment.getTextTypeCode()) ||
                    ("TASK".equals(comment.getTextTypeCode()) &&
                        (comment.getParentTextId() == null ||
                         comment.getParentTextId().intValue() == 0))) {
                parent = comment;
            } else if ("REPLY".equals(comment.getTextTypeCode()) || 
                    "RESOLUTION".equals(comment.getTextTypeCode()) ||
                    "TASK".equals(comment.getTextTypeCode()) ||
                    "TASKRESOLUTION".equals(comment.getTextTypeCode())) {
                // Replies, resolutions, tasks with a parent and task resolutions go up one level,
                // and one more if that parent has a non-zero parent. Example: a reply to a reply
                // returns its grandparent. A parent that is deleted or not found at either level
                // gives null.
                parent = manager.selectTextEntityById(this.action, comment.getParentTextId());
                if (parent != null && "DELETED".equals(parent.getStatusCode())) {
                    return null;
                }
                if (parent != null && 
                        parent.getParentTextId() != null && ! Const.ZERO.equals(parent.getParentTextId())) {
                    parent = manager.selectTextEntityById(this.action,
                            parent.getParentTextId());
                    if (parent != null && "DELETED".equals(parent.getStatusCode())) {
                        return null;
                    }
                }
            }
        }
        return parent;
    }

    /** Loads the task model associated with a text entity, caching the result.
     * 
     * @param teb Entity to load task object for.
     * @return Task model or null if there is none or an error occurred.
     */
    private TaskModel loadTaskModel(TextEntityBean teb) {
        // containsKey is used instead of get, so a cached null is returned without another query.
        if (taskModels.containsKey(teb.getTextId())) {
            return taskModels.get(teb.getTextId());
        }
        TaskModelImpl model = null;

        TextEntityParameterManager tpm = new TextEntityParameterManager();
        try {
            Map tepbs =  tpm.selectTextEntityProperties(this.action, teb.getTextId(), TextEntityParameterBean.Type.TASK);
            // No task parameters means no task model. The null result is cached.
            if (!tepbs.isEmpty()) {
                model = new TaskModelImpl(tepbs, this.sessionBean, teb, this.action);
            }
        } catch (Exception e) {
            // On an error the null model is cached as well, so the load is not retried for this
            // text id during the load.
            LOGGER.error("Failed to load task object for text id: " + teb.getTextId());
        }

        taskModels.put(teb.getTextId(), model);

        return model;
    }

    /** Loads the document related to a comment, see DocDetailsProcess for more.
     * 
     * @param teb Entity bean for comment where document is related.
     * @return Document bean or null if the load failed.
     */
    private DocumentItemDisplayBean loadDocument(TextEntityBean teb) {
        return DocDetailsProcess.loadDocument(null, teb.getRelatedContentId(), false);
    }
    
    /** Loads the flagged favourite entry for a given comment and the current
     * user.
     *  
     * @param teb Comment to check for flagged favourite.
     * @return Favourite bean or null if it doesn't exist.
     * @throws Exception On load failure.
     */
    private PersonFavouriteBean loadFlaggedFavourite(TextEntityBean teb) throws Exception {
        PersonFavouriteManager manager = new PersonFavouriteManager();
        PersonFavouriteBean bean = new PersonFavouriteBean();
        bean.setIpPerson(sessionBean.getPrsnBean().getIpPerson());
        bean.setFavouriteTypeCode("FLAGGED");
        bean.setContentTypeCode("COMMENT");
        bean.setContentId(teb.getTextId());
        return manager.selectPersonFavourite(this.action, bean);
    }
    
    /** Loads the data for all given text entities.
     * 
     * @param tebList List of text entities to load data for.
     * @throws Exception On load failure.
     */
    private void loadTextDatas(List<TextEntityBean> tebList) throws Exception {
        TextDataManager manager = new TextDataManager();
        Map<Integer, TextEntityBean> entityMap = new HashMap<>();
        for (TextEntityBean teb : tebList) {
            entityMap.put(teb.getTextId(), teb);
        }
        manager.loadTextDatas(this.action, entityMap);
    }
    
    /** Test if the subject user (the one whose timeline is being viewed) and,
     * if different, the current user can both view a comment.
     * 
     * @param teb Comment to check for visibility.
     * @return True if both users can see the comment.
     * @throws Exception On load failure.
     */
    private boolean canViewComment(TextEntityBean teb) throws Exception {
        // Both the subject and, when different, the viewer must be able to see the comment.
        if (! canViewCommentBy(teb, form.getSubjectIpPerson())) {
            return false;
        }
        if (! form.getSubjectIpPerson().equals(form.getIpPerson())) {
            if (! canViewCommentBy(teb, form.getIpPerson())) {
                return false;
            }
        }
        return true;
    }
 
    /** Test if the given user can access a given comment. Global comments
     * and the user's own comments are always visible, otherwise the
     * comment's access levels are checked for the person or one of their
     * groups.
     * 
     * @param teb Comment to check for visibility.
     * @param ipPerson User reference to test.
     * @return True if the user can see the comment.
     * @throws Exception On load failure.
     */
    private boolean canViewCommentBy(TextEntityBean teb, Integer ipPerson) throws Exception {
        if ("GLOBAL".equals(teb.getAccessCode())) {
            return true;
        }
        if (ipPerson.equals(teb.getIpPerson())) {
            return true;
        }
        // PERSON levels carry the person id in the access group id field. GROUP levels are checked
        // through the cached flattened membership. No matching level means the comment is not
        // visible.
        for (AccessLevelBean alb : (List<AccessLevelBean>) (List) new AccessLevelManager().selectAccessLevels(action, teb.getTextId(), "COMMENT")) {
            if ("PERSON".equals(alb.getAccessSubjectCode())) {
                if (ipPerson.equals(alb.getAccessGroupId())) {
                    return true;
                }
            } else if ("GROUP".equals(alb.getAccessSubjectCode())) {
                if (isInAccessGroup(alb.getAccessGroupId(), ipPerson)) {
                    return true;
                }
            }
        }
        return false;
    }
 
    /** Returns true if the comment is a task that the current user can see:
     * the task is assigned to the user or one of their groups, the user
     * created it, or it is a system task and the user administers system tasks.
     *
     * @param teb Comment to check for visibility.
     * @return True if the user can see the task.
     */
    private boolean isTaskVisible(TextEntityBean teb) {
        if ("TASK".equals(teb.getTextTypeCode())) {
            TaskModel model = loadTaskModel(teb);

            // Uses the logged-in user, not the subject.
            Integer ipPerson = getIpPerson();

            // A null model or a missing recipient throws inside the try. The empty catch then
            // leaves only the system task check.
            try {
	            RecipientModel assignedTo = model.getTaskAssignedRecipient();
	            if (("PERSON".equals(assignedTo.getSubjectType()) && ipPerson.equals(assignedTo.getRecipientId())) ||
	                ("GROUP".equals(assignedTo.getSubjectType()) && MIAdminProcess.isUserMemberOfGroup(this.action, ipPerson, assignedTo.getRecipientId()))) {
	                return true;
	            }
	
	            if (ipPerson.equals(model.getTaskCreator().getRecipientId())) {
	                return true;
	            }
            }
            catch (Exception e){
            }

            if ("SYSTEM".equals(teb.getSourceTypeCode()) && sessionBean.hasFunction("SYSTEMTASKADMIN")) {
                return true;
            }
        }

        return false;
    }

    /** Test to see if a person is in a given access group caching
     * the results for re-use.
     * 
     * @param accessGroupIpPerson Access group id.
     * @param ipPerson Person id to test if in group.
     * @return True if the person is in the group.
     * @throws Exception On load failure.
     */
    private boolean isInAccessGroup(Integer accessGroupIpPerson, Integer ipPerson) throws Exception {
        // The cache key is the group id and the person id joined by "|". Negative results are
        // cached too, so each pair is queried at most once per load.
        String id = accessGroupIpPerson + "|" + ipPerson;
        Boolean isInGroup = accessGroupCache.get(id);
        if (isInGroup == null) {
            AccessGroupFlatManager manager = new AccessGroupFlatManager();
            AccessGroupFlatBean bean = new AccessGroupFlatBean(accessGroupIpPerson, ipPerson);
            AccessGroupFlatBean result = manager.selectAccessGroupFlat(action, bean);
            isInGroup = (result != null);
            accessGroupCache.put(id, isInGroup);
        }
        return isInGroup;
    }
    
    /** Converts a report instance created by the subject into a timeline
     * content item or null if the item cannot be created.
     * 
     * @param instance Report instance to convert.
     * @param canDefer True on the initial pass.
     * @return Timeline content item for report instance or null.
     * @throws Exception On load failure.
     */
    private TimelineContentItem reportInstanceToItem(ReportInstanceBean instance, boolean canDefer) throws Exception {
        ReportHeaderBean report = this.form.getReportMap().get(instance.getReportId());
        // Only instances the subject created, with one of the three statuses, whose report is in
        // the report map and that both users can see.
        if (report != null && form.getSubjectIpPerson().equals(instance.getIpCreator()) &&
                ("SNAPSHOT".equals(instance.getReportStatusCode()) || "INBOXDELIVERYSNAPSHOT".equals(instance.getReportStatusCode()) || "BOOKMARK".equals(instance.getReportStatusCode())) &&
                this.canViewReportInstance(instance)) {
            if ("SNAPSHOT".equals(instance.getReportStatusCode())) {
                return new ReportSnapshotCreatedItem(report, instance);
            } else if ("INBOXDELIVERYSNAPSHOT".equals(instance.getReportStatusCode())) {
                // Inbox delivery snapshots appear as ReportNotifySlowItem.
                return new ReportNotifySlowItem(report, instance);
            } else if ("BOOKMARK".equals(instance.getReportStatusCode())) {
                return new ReportBookmarkCreatedItem(report, instance);
            }
        }
        return null;
    }

    /** Test if the subject user and, if different, the current user can
     * both view a report instance.
     * 
     * @param instance Report instance to check for visibility.
     * @return True if both users can see the report instance.
     * @throws Exception On load failure.
     */
    private boolean canViewReportInstance(ReportInstanceBean instance) throws Exception {
        if (! canViewReportInstanceBy(instance, form.getSubjectIpPerson())) {
            return false;
        }
        if (! form.getSubjectIpPerson().equals(form.getIpPerson())) {
            if (! canViewReportInstanceBy(instance, form.getIpPerson())) {
                return false;
            }
        }
        return true;
    }

    /** Test if a user can view a given report instance. Organisation
     * instances and the user's own instances are always visible, otherwise
     * the access levels are checked for the person or one of their groups.
     * 
     * @param instance Instance to check for visibility.
     * @param ipPerson User ID to test.
     * @return True if the user can see the instance.
     * @throws Exception On load failure.
     */
    private boolean canViewReportInstanceBy(ReportInstanceBean instance, Integer ipPerson) throws Exception {
        if ("ORGANISATION".equals(instance.getRequestTypeCode())) {
            return true;
        }
        if (ipPerson.equals(instance.getIpCreator())) {
            return true;
        }
        // Access levels are selected by instance id, with the status code as the content type.
        for (AccessLevelBean alb : (List<AccessLevelBean>) (List) new AccessLevelManager().selectAccessLevels(action,
                instance.getReportInstanceId(), instance.getReportStatusCode())) {
            if ("PERSON".equals(alb.getAccessSubjectCode())) {
                if (ipPerson.equals(alb.getAccessGroupId())) {
                    return true;
                }
            } else if ("GROUP".equals(alb.getAccessSubjectCode())) {
                if (isInAccessGroup(alb.getAccessGroupId(), ipPerson)) {
                    return true;
                }
            }
        }
        return false;
    }

    /** Converts a personal favourite into a timeline content item or null if
     * the timeline content item cannot be created for whatever reason. If other
     * data required by the item still has to be loaded the load will be queued
     * and null will also be returned.
     * 
     * @param pfb Person favourite to make information item for.
     * @param canDefer True on the initial pass.
     * @return Timeline content item for favourite or null.
     * @throws Exception On load failure.
     */
    private TimelineContentItem favouriteToItem(PersonFavouriteBean pfb, boolean canDefer) throws Exception {
        if ("REPORTGROUP".equals(pfb.getContentTypeCode()) && "REPORTDASHBOARD".equals(pfb.getFavouriteTypeCode())) {
            // Dashboard tabs, report favourites and storyboard favourites share one rule. The
            // user's own timeline shows those added by the subject or a connection; another user's
            // timeline shows only the subject's.
            boolean canDo = false;
            if (this.selfTimeline) {
                // On the user's own timeline include dashboards added by the
                // user or one of their connections.
                if (pfb.getIpPerson().equals(form.getSubjectIpPerson())) {
                    canDo = true;
                } else if (TimelineUtil.isConnectedToUser(pfb.getIpPerson(), form)) {
                    canDo = true;
                }
            } else {
                // Otherwise only the subject's own favourites.
                if (pfb.getIpPerson().equals(form.getSubjectIpPerson())) {
                    canDo = true;
                }
            }
            ReportGroupBean rgb = form.getDashboardMap().get(pfb.getContentId());
            if (rgb != null && canDo) {
                // Find the name of the person performing the favourite add.
                String name = this.form.getNameMap().get(pfb.getIpPerson());
                if (name == null && canDefer) {
                    pendingNameIds.put(pfb.getIpPerson(), pfb.getIpPerson());
                    deferredEvents.add(pfb);
                    return null;
                }
                return new DashboardTabAddedItem(rgb, pfb, name);
            }
        } else if ("REPORT".equals(pfb.getContentTypeCode()) && "FAVOURITE".equals(pfb.getFavouriteTypeCode())) {
            boolean canDo = false;
            if (this.selfTimeline) {
                // On the user's own timeline include reports added by the
                // user or one of their connections.
                if (pfb.getIpPerson().equals(form.getSubjectIpPerson())) {
                    canDo = true;
                } else if (TimelineUtil.isConnectedToUser(pfb.getIpPerson(), form)) {
                    canDo = true;
                }
            } else {
                // Otherwise only the subject's own favourites.
                if (pfb.getIpPerson().equals(form.getSubjectIpPerson())) {
                    canDo = true;
                }
            }
            ReportHeaderBean report = form.getReportMap().get(pfb.getContentId());
            if (report != null && canDo) {
                // Find the name of the person performing the favourite add.
                String name = this.form.getNameMap().get(pfb.getIpPerson());
                if (name == null && canDefer) {
                    pendingNameIds.put(pfb.getIpPerson(), pfb.getIpPerson());
                    deferredEvents.add(pfb);
                    return null;
                }
                return new ReportFavouriteAddedItem(report, pfb, name);
            }
        } else if ("REPORT".equals(pfb.getContentTypeCode()) && "INBOX".equals(pfb.getFavouriteTypeCode()) &&
                "NOTIFYDRAFT".equals(pfb.getCreateByCode())) {

            // Only shown on the user's own timeline.
            if (! this.selfTimeline) {
                return null;
            }
            // The report may not be in the loaded reports, in which case it is loaded here.
            boolean reportFromStore = true;
            ReportHeaderBean rhb = form.getReportMap().get(pfb.getContentId());
            if (rhb == null) {
                reportFromStore = false;
                rhb = new ReportHeaderManager().selectReportHeader(action, pfb.getContentId());
            }
            
            ReportGroupBean rgb = form.getDashboardMap().get(pfb.getInstanceId());
            if (rgb == null) {
                rgb = new ReportGroupManager().selectReportGroup(action, pfb.getInstanceId());
            }
            
            // Both the report and the group must be found; otherwise there is no item.
            if (rhb != null && rgb != null) {
                // Drop the item if the report is open or was published after the favourite.
                if ("OPEN".equals(rhb.getReportStatusCode())) {
                    return null;
                }
                if (rhb.getPublishDate() != null && rhb.getPublishDate().after(pfb.getStartTimestamp())) {
                    return null;
                }

                // pfb's person is the person notified and its creator is the notifier. When the
                // subject was notified, the notifier is named; when the subject notified someone,
                // the notified person is named.
                if (form.getSubjectIpPerson().equals(pfb.getIpPerson())) {
                    // The subject was notified by someone else.
                    String name = this.form.getNameMap().get(pfb.getCreatorId());
                    if (name == null && canDefer) {
                        pendingNameIds.put(pfb.getCreatorId(), pfb.getCreatorId());
                        deferredEvents.add(pfb);
                        return null;
                    }
                    return new ReportNotifyDraftItem(rhb, pfb, name, reportFromStore, rgb);
                } else if (form.getSubjectIpPerson().equals(pfb.getCreatorId())) {
                    // The subject created it
                    String name = this.form.getNameMap().get(pfb.getIpPerson());
                    if (name == null && canDefer) {
                        pendingNameIds.put(pfb.getIpPerson(), pfb.getIpPerson());
                        deferredEvents.add(pfb);
                        return null;
                    }
                    return new ReportUserNotifyDraftItem(rhb, pfb, name, reportFromStore, rgb);
                }
            }
        } else if ("STORYBOARD".equals(pfb.getContentTypeCode()) && "FAVOURITE".equals(pfb.getFavouriteTypeCode())) {
            // See report version above.
            boolean canDo = false;
            if (this.selfTimeline) {
                if (pfb.getIpPerson().equals(form.getSubjectIpPerson())) {
                    canDo = true;
                } else if (TimelineUtil.isConnectedToUser(pfb.getIpPerson(), form)) {
                    canDo = true;
                }
            } else {
                if (pfb.getIpPerson().equals(form.getSubjectIpPerson())) {
                    canDo = true;
                }
            }
            StoryboardBean sb = form.getStoryboardMap().get(pfb.getContentId());
            if (sb != null && canDo) {
                // Find the name of the person performing the favourite add.
                String name = this.form.getNameMap().get(pfb.getIpPerson());
                if (name == null && canDefer) {
                    pendingNameIds.put(pfb.getIpPerson(), pfb.getIpPerson());
                    deferredEvents.add(pfb);
                    return null;
                }
                return new StoryboardFavouriteAddedItem(sb, pfb, name);
            }
        } else if ("DISCUSSIONGROUP".equals(pfb.getContentTypeCode()) && "DISCUSSIONMEMBER".equals(pfb.getFavouriteTypeCode())) {
            // Pending memberships are invitations. They are shown only to the invited subject on
            // their own timeline, with the inviter's name.
            if ("PENDING".equals(pfb.getPortletStatusCode())) {
                if (this.selfTimeline && pfb.getIpPerson().equals(form.getSubjectIpPerson())) {
                    // An invitation to the discussion is pending.
                    DiscussionGroup dg = form.getDiscussionMap().get(pfb.getContentId());
                    if (dg != null) {
                        String name = this.form.getNameMap().get(pfb.getCreatorId());
                        if (name == null && canDefer) {
                            pendingNameIds.put(pfb.getCreatorId(), pfb.getCreatorId());
                            deferredEvents.add(pfb);
                            return null;
                        }
                        return new DiscussionGroupInviteItem(dg, this.sessionBean, pfb, name);
                    }
                }
            } else {
                // Blocked memberships never show.
                if ("BLOCKED".equals(pfb.getPortletStatusCode())) {
                    return null;
                }
                // Non-pending.
                boolean canDo = false;
                if (this.selfTimeline) {
                    // On the user's own timeline the form's person is the subject.
                    if (pfb.getIpPerson().equals(form.getIpPerson())) {
                        canDo = true;
                    } else if (TimelineUtil.isConnectedToUser(pfb.getIpPerson(), form)) {
                        canDo = true;
                    } else if (this.isDiscussionMember(pfb.getContentId())) {
                        // The user is a member of the group too.
                        canDo = true;
                    }
                } else {
                    if (pfb.getIpPerson().equals(form.getSubjectIpPerson())) {
                        canDo = true;
                    }
                }
                // The viewer must also be able to open the group.
                DiscussionGroup dg = form.getDiscussionMap().get(pfb.getContentId());
                if (dg != null && dg.userCanOpenDiscussionGroup(sessionBean) && canDo) {
                    // Find the name of the person joining.
                    String name = this.form.getNameMap().get(pfb.getIpPerson());
                    if (name == null && canDefer) {
                        pendingNameIds.put(pfb.getIpPerson(), pfb.getIpPerson());
                        deferredEvents.add(pfb);
                        return null;
                    }
                    return new DiscussionGroupJoinedItem(dg, this.sessionBean, pfb, name);
                }
            }
        } else if ("COMMENT".equals(pfb.getContentTypeCode()) && "FLAGGED".equals(pfb.getFavouriteTypeCode())) {
            // Only shown on the user's own timeline, for posts by others that the user flagged.
            if (! this.selfTimeline) {
                return null;
            }
            // Only flags set by the subject on posts created by someone else are shown.
            if (! pfb.getIpPerson().equals(form.getSubjectIpPerson())) {
                return null;
            }
            if (pfb.getCreatorId().equals(form.getSubjectIpPerson())) {
                return null;
            }
            
            boolean defer = false;
            String name = this.form.getNameMap().get(pfb.getCreatorId());
            if (name == null && canDefer) {
                pendingNameIds.put(pfb.getCreatorId(), pfb.getCreatorId());
                defer = true;
            }
            // The text entity id gives the thread shown, and the content id gives the flagged
            // post. The post must exist and not be deleted, while the thread may still be null.
            TextEntityBean thread = this.textEntities.get(pfb.getTextEntityId());
            if (thread == null && canDefer) {
                pendingTextIds.put(pfb.getTextEntityId(), pfb.getTextEntityId());
                defer = true;
            }
            TextEntityBean teb = this.textEntities.get(pfb.getContentId());
            if (teb == null && canDefer) {
                pendingTextIds.put(pfb.getContentId(), pfb.getContentId());
                defer = true;
            }
            if (defer) {
                deferredEvents.add(pfb);
                return null;
            }
            
            if (teb != null && ! "DELETED".equals(teb.getStatusCode())) {
                return new DiscussionPostThreadSharedItem(sessionBean, thread, pfb, name);
            }
            return null;
        }
        return null;
    }

    /** Checks if a user can access the timeline of another user. The other
     * user must have login access, and if their timeline is private the user
     * must have an accepted connection to them.
     * 
     * @param sessionBean Session bean for user wanting to view timeline of other user.
     * @param viewIpPerson Other user's id to view timeline of.
     * @return True if the user can view the other user's timeline.
     * @throws ActionErrorsException On failure of any sort.
     */
    public static boolean checkUserTimelineAccess(SessionBean sessionBean, Integer viewIpPerson) throws ActionErrorsException {
        DBAction action = null;
        LOGGER.debug("Entering checkUserTimelineAccess()");
        try {
            action = new DBAction();
            // Checks run in order: login access, then privacy, then connection. Any non-pending
            // connection entry from the viewer to the other user grants access.
            if (! MIUserProcess.userHasLoginAccess(action, viewIpPerson, sessionBean.getOrgBean().getIpOrg(), sessionBean.getPersonSearchIpOrg())) {
                return false;
            }
            if (! isTimelinePrivate(action, viewIpPerson)) {
                return true;
            }
            PersonFavouriteManager pfm = new PersonFavouriteManager();
            List<PersonFavouriteBean> lst = pfm.selectPersonFavourites(action, "PERSON", viewIpPerson, "USERCONNECTION",
                    null, sessionBean.getPrsnBean().getIpPerson(), null);
            for (PersonFavouriteBean pfb : lst) {
                if (! "PENDING".equals(pfb.getPortletStatusCode())) {
                    return true;
                }
            }
            return false;
        } catch (ActionErrorsException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.error("Error: " + e, e);
            throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
        } finally {
            try {
                if (action != null) {
                    action.disconnect();
                }
            } catch (Exception e) {
                LOGGER.error(e, e);
            }
        }
    }

    /** Test whether the timeline of a given person is private in that it
     * requires a connection to view.
     * 
     * @param action Database connection to database where the test occurs.
     * @param ipPerson User reference to check.
     * @return True if the timeline is private for the selected user.
     * @throws Exception On load failure.
     */
    public static boolean isTimelinePrivate(DBAction action, Integer ipPerson) throws Exception {
        PersonConfigurationBean pcb = null;
        PersonConfigurationManager pcm = new PersonConfigurationManager();
        pcb = new PersonConfigurationBean();
        pcb.setIpPerson(ipPerson);
        pcb.setConfigTypeCode("USERCONFIG");
        pcb.setConfigCode("USERTIMELINEPRIVACY");
        PersonConfigurationBean p = pcm.selectPersonConfiguration(action, pcb);
        // No stored setting means the timeline is public. Only REQUIRECONNECTION makes it private.
        if (p == null) {
            return false;
        }
        if (! "REQUIRECONNECTION".equals(p.getConfigData())) {
            return false;
        }
        return true;
    }
    
    /** Loads the discussion groups the user can see into the form.
     * 
     * @param action Database connection for loading discussion groups.
     * @param form Timeline form where discussion groups are to be stored.
     * @param sessionBean Current user details.
     * @throws ActionErrorsException On any sort of failure.
     */
    public static void loadDiscussionGroups(DBAction action, TimelineForm form, SessionBean sessionBean) throws ActionErrorsException {
        // The form's map is replaced, not merged.
        form.setDiscussionMap(loadDiscussionGroups(action, sessionBean));
    }
    
    /** Loads the discussion groups the user can see, with their details and
     * membership.
     * 
     * @param action Database connection for loading discussion groups or null
     *     to create one internally.
     * @param sessionBean Current user details.
     * @return Discussion group map of id to group.
     * @throws ActionErrorsException On any sort of failure.
     */
    public static Map<Integer, DiscussionGroup> loadDiscussionGroups(
            DBAction action, SessionBean sessionBean) throws ActionErrorsException {
        DiscussionGroup group = null;
        // close is true when the caller supplied the connection. Only a connection opened here is
        // disconnected in the finally block.
        boolean close = action != null;
        try {
            if (action == null) {
                action = new DBAction();
            }
            DiscussionGroupManager manager = new DiscussionGroupManager();
            Map<Integer, DiscussionGroup> map = new HashMap<>();
            List<DiscussionGroupBean> l = manager.selectDiscussionGroups(action, sessionBean.getPersonSearchIpOrg());
            for (DiscussionGroupBean dgb : l) {
                group = DiscussionGroupProcess.loadDiscussionGroup(action,
                        dgb, sessionBean);
                // Groups the user cannot see are left out of the map.
                if (group.userCanSeeDiscussionGroup(sessionBean)) {
                    map.put(dgb.getGroupId(), group);
                }
            }
            return map;
        } catch (ActionErrorsException e) {
            throw e;
        } catch (Exception e) {
            LOGGER.error("Error: " + e, e);
            throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
        } finally {
            try {
                if (! close) {
                    if (action != null) {
                        action.disconnect();
                    }
                }
            } catch (Exception e) {
                LOGGER.error(e, e);
            }
        }
    }

    @Override
    public ReportImageItemBean getImage(Integer ipImage) {
        // A null id gives null. An uncached image is loaded on its own, on this process's
        // connection; a load failure is logged and gives null.
        if (null != ipImage) {
            ReportImageItemBean image = images.get(ipImage);
            if (null == image) {
                // Not cached so load on demand.
                Collection<Integer> ipImages = new ArrayList<Integer>();
                ipImages.add(ipImage);
                try {
                    images.putAll(MIImageProcess.loadImages(this.action, ipImages, false, false, true));
                } catch (ActionErrorsException e) {
                    LOGGER.warn("Failed to load image on demand.", e);
                    return null;
                }
                return images.get(ipImage);
            } else {
                return image;
            }
        }
        return null;
    }
    
    /**
     * Returns true if the subject and the logged in user are the same person.
     * 
     * @return True if viewing own timeline.
     */
    public boolean isViewingOwnTimeline() {
        return this.form.getSubjectIpPerson().equals(this.sessionBean.getPrsnBean().getIpPerson());
    }

    /**
     * Returns the logged in user's person identifier.
     * 
     * @return Logged in user's person id.
     */
    @Override
    public Integer getIpPerson() {
        return this.sessionBean.getPrsnBean().getIpPerson();
    }
    
    /**
     * Returns the timeline subject person identifier.
     * 
     * @return Subject person id.
     */
    @Override
    public Integer getSubjectIpPerson() {
        return this.form.getSubjectIpPerson();
    }

    /** Returns the cached slide or loads it, trying OPEN then ARCHIVED.
     * 
     * @param key Slide id.
     * @return Slide for the storyboard or null.
     * @throws Exception On load failure.
     */
    private SlideBean loadSlide(Integer key) throws Exception {
        SlideBean slide = this.slides.get(key);
        // Only slides that are found are cached, so a missing slide is queried again on every
        // call.
        if (slide == null) {
            SlideManager sm = new SlideManager();
            slide = sm.selectSlide(action, key, "OPEN");
            if (slide == null) {
                slide = sm.selectSlide(action, key, "ARCHIVED");
            }
            if (slide != null) {
                this.slides.put(key, slide);
            }
        }
        return slide;
    }
    
    /** True if the user is a member of the discussion group.
     * 
     * @param contentId Discussion Group ID to test membership of.
     * @return True if favourite group exists for discussion group.
     */
    private boolean isDiscussionMember(Integer contentId) {
        // The favourite map belongs to the logged-in user, so this tests the viewer's membership.
        return findFavourite("DISCUSSIONGROUP", contentId, "DISCUSSIONMEMBER") != null;
    }
    
    /**
     * Returns the report instance for an id from the per-load cache, reading it on a miss. A null
     * result is cached too, so a missing instance is read only once.
     */
    private ReportInstanceBean findReportInstance(Integer reportInstanceId) throws Exception {
        if (reportInstances.containsKey(reportInstanceId)) {
            return reportInstances.get(reportInstanceId);
        }
        ReportInstanceBean instance = new ReportInstanceManager().selectReportInstance(action, reportInstanceId);
        reportInstances.put(reportInstanceId, instance);
        return instance;
    }
    
    /** On the user's own timeline true if the event was generated by the
     * subject or a connection of the subject, otherwise true if it was
     * generated by the subject or the organisation.
     * 
     * @param event Event to check.
     * @return True if the event is visible.
     */
    private boolean isEventVisible(EventBean event) {
        if (selfTimeline) {
            return event.getIpSource().equals(form.getSubjectIpPerson()) ||
                    TimelineUtil.isConnectedToUser(event.getIpSource(), form);
        }
        // On another user's timeline an organisation event is recognised by a source id equal to
        // the form's organisation id.
        return event.getIpSource().equals(form.getSubjectIpPerson()) ||
                event.getIpSource().equals(form.getIpOrg());
    }
    
    /** Abstract builder class for creating timeline comment thread items.
     * On the first pass the builder collects the data the thread needs and
     * defers the comment; on the second pass it builds the thread item.
     * 
     * @param <CommentItemT> Item class defining comment item.
     * @param <CommentThreadItemT> Item class defining comment thread item.
     */
    private static abstract class CommentItemBuilder<CommentItemT extends CommentItem, CommentThreadItemT extends CommentThreadItem> {
        /** Timeline load process object creating all timeline items. */
        protected TimelineLoadProcess process;
        
        /** Initial text entity providing the thing to be loaded. */
        protected TextEntityBean textEntity;
        
        /** Check if the comment may be shown on the timeline. */
        protected abstract boolean canShow();
        
        /** Convert text entity into new comment item instance. */
        protected abstract CommentItemT toItem(TextEntityBean textEntity);
        
        /** Convert comment item plus trailing entries into a thread item. */
        protected abstract CommentThreadItemT toThreadItem(CommentItemT item, List<CommentItemT> trailingItems);

        /** Creates a new comment builder.
         * 
         * @param process Process holding the loaded data.
         * @param textEntity Comment object having thread created around it.
         */        
        public CommentItemBuilder(TimelineLoadProcess process,
                TextEntityBean textEntity) {
            this.process = process;
            this.textEntity = textEntity;
        }

        /** Builds the thread item for the text entity. When deferring, the
         * names, images, documents, decisions and insightful counts needed
         * by the thread are queued for loading and null is returned.
         * 
         * @param defer True on the first pass.
         * @return Thread item or null.
         * @throws Exception On load failure.
         */
        public final CommentThreadItemT buildThread(boolean defer) throws Exception {
            // canShow runs on both passes. Visibility is therefore checked again in the deferred
            // pass, with the reference data loaded by then.
            if (! canShow()) {
                return null;
            }
            
            List<TextEntityBean> thread = process.loadCommentThread(textEntity);
            
            // First pass: queue what the thread needs and defer the comment itself. This branch
            // always returns null, so comments only become items in the deferred pass.
            if (defer) {
                boolean decisionRequired = false;
                // A decision is required when any root comment in the thread has the
                // DECISIONREQUIRED decision type. In that case every entity in the thread, replies
                // included, has its decision responses queued.
                for (TextEntityBean teb : thread) {
                    if ("ROOT_COMMENT".equals(teb.getTextTypeCode()) &&
                            "DECISIONREQUIRED".equals(teb.getDecisionType())) {
                        decisionRequired = true;
                    }
                }
                for (TextEntityBean teb : thread) {
                    // User names for all the comments.
                    process.pendingNameIds.put(teb.getIpPerson(), teb.getIpPerson());
                    // Recipient names of user messages.
                    if ("PERSON".equals(textEntity.getSourceTypeCode())) {
                    	// The test uses the source type of the comment being built, not the source
                    	// type of each entry. For a user message thread, the source id of every
                    	// entry is queued as a name.
                    	process.pendingNameIds.put(teb.getSourceId(), teb.getSourceId());
                    }

                    if (decisionRequired) { // Decision information and responder names for the textid.
                        process.decisionTextIds.put(teb.getTextId(), teb.getTextId());
                    }
                    if ("IMAGE".equals(teb.getRelatedContentTypeCode())) {
                        process.pendingImageIds.put(teb.getRelatedContentId(), teb.getRelatedContentId());
                    }
                    if ("DOCUMENT".equals(teb.getRelatedContentTypeCode())) {
                        // Documents are loaded here one at a time, not in batches. The result is
                        // cached by related content id for loadRelatedContent and may be null if
                        // the load failed.
                        DocumentItemDisplayBean diib = process.loadDocument(teb);
                        process.documents.put(teb.getRelatedContentId(), diib);
                    }
                }
                TextEntityBean item = thread.get(0);
                // thread.get(0) is the root, so insightful stats are computed per root.
                // toThreadItem later looks them up for the thread head.
                process.rootCommentIds.put(item.getTextId(), item.getTextId());
                
                process.deferredEvents.add(textEntity);
                return null;
            }
            // Loads the text data for the whole thread in one call, for the same bean objects the
            // items are built from.
            process.loadTextDatas(thread);
            
            // Build up the comment list and then transform it into a thread.
            CommentItemT tci = null;
            List<CommentItemT> comments = new ArrayList<CommentItemT>();
            for (TextEntityBean teb : thread) {
                tci = null;
                // Load the task model object.
                if (process.sessionBean.hasFunction("TASKS")) {
                	// TextType.valueOf throws IllegalArgumentException for a text type code
                	// outside the enum, and that exception propagates out of buildThread.
                	if (ActivityCommentModel.TextType.TASK.equals(ActivityCommentModel.TextType.valueOf(teb.getTextTypeCode())) &&
                			process.taskModels.get(teb.getTextId()) == null) {
                		TaskModel model = process.loadTaskModel(teb);
                		process.taskModels.put(teb.getTextId(), model);
                	}
                }
	            // One flagged favourite query runs per entity in the thread. A null result means
	            // the current user has not flagged it.
	            process.favouriteByTextId.put(teb.getTextId(), process.loadFlaggedFavourite(teb));
                tci = toItem(teb);
                comments.add(tci);
                // Every member of the thread is registered, not only the root, so the builders'
                // canShow rejects any later entity that belongs to this thread.
                process.commentThreads.put(teb.getTextId(), thread);
            }
            
            // The thread list always starts with the root, so the root becomes the head item and
            // the replies become its trailing items. The list is never empty because
            // loadCommentThread always adds a root.
            return toThreadItem(comments.remove(0), comments);
        }

        /** Checks if both the current user and the subject can view the
         * root comment and the comment itself, or otherwise if the comment
         * is a task visible to the current user.
         * 
         * @return True if the comment can be viewed.
         */
        protected boolean checkAccess() {
            try {
                // A comment without a visible root is hidden.
                TextEntityBean parent = process.findRootComment(textEntity);
                if (parent == null) {
                    return false;
                }
                boolean visible = process.canViewComment(parent);
                if (!visible) {
                    return false;
                }
                // A reply must also be visible to both users itself. Failing that, it still shows
                // when it is a task the viewer can see. Any exception hides it.
                if (parent != textEntity) {
                    if (process.canViewComment(textEntity)) {
                        return true;
                    }
                } else {
                    return visible;
                }
                if (process.isTaskVisible(textEntity)) {
                	return true;
                }
                return false;
            } catch (Exception e) {
                LOGGER.error("Error: " + e, e);
                return false;
            }
        }
        
        /** Returns the name of the person who created the text.
         * 
         * @param teb Text bean.
         * @return String name of creator.
         */
        protected String authorName(TextEntityBean teb) {
            return process.form.getNameMap().get(teb.getIpPerson());
        }
        
        /** Loads the content a comment relates to and whether the current
         * user can view it.
         * 
         * @param teb Text bean describing text and related objects.
         * @return Related content object.
         */
        protected RelatedContent loadRelatedContent(TextEntityBean teb) {
            RelatedContent rc = new RelatedContent();
            // Each related type is resolved from the form maps or the per-load caches. viewable
            // says whether the viewer may open the object.
            if ("REPORT".equals(teb.getRelatedContentTypeCode())) {
                ReportHeaderBean r = process.form.getReportMap().get(teb.getRelatedContentId());
                if (r != null) {
                    rc.object = r;
                    rc.viewable = r.userHasReadAccess(process.sessionBean);
                }
            } else if ("BOOKMARK".equals(teb.getRelatedContentTypeCode()) || "SNAPSHOT".equals(teb.getRelatedContentTypeCode()) ||
                    "INBOXDELIVERYSNAPSHOT".equals(teb.getRelatedContentTypeCode())) {
                try {
                    ReportInstanceBean snap = this.process.findReportInstance(teb.getRelatedContentId());
                    // An instance is used only when both users can view it and its report is in
                    // the report map.
                    if (snap != null && this.process.canViewReportInstance(snap)) {
                        if (process.form.getReportMap().get(snap.getReportId()) != null) {
                            rc.object = snap;
                            rc.viewable = this.process.canViewReportInstance(snap);
                        }
                    }
                } catch (Exception e) {
                    LOGGER.error("Error: " + e, e);
                }
            } else if ("DASHBOARD".equals(teb.getRelatedContentTypeCode())) {
                ReportGroupBean dashboard = process.form.getDashboardMap().get(teb.getRelatedContentId());
                if (dashboard != null) {
                    rc.object = dashboard;
                    rc.viewable = DashboardProcess.checkCorpTabAccess(process.action, dashboard.getGroupId(),
                            process.sessionBean.getPrsnBean().getIpPerson(), process.sessionBean.getPersonSearchIpOrg(), "READ");
                }
            } else if ("STORYBOARD".equals(teb.getRelatedContentTypeCode())) {
                boolean hasAccess = false;
                StoryboardBean storyboard = process.form.getStoryboardMap().get(teb.getRelatedContentId());
                if( storyboard != null ) {
                    try {
                        hasAccess = new StoryboardProcess().doesUserHaveStoryboardAccess(process.action, storyboard, process.sessionBean, "READ");
                    } catch( ActionErrorsException e ) {
                        hasAccess = false;
                    }
                    rc.object = storyboard;
                    rc.viewable = hasAccess;
                }
            } else if ("IMAGE".equals(teb.getRelatedContentTypeCode())) {
                // Images and documents loaded earlier count as viewable only when present.
                rc.object = process.images.get(teb.getRelatedContentId());
                rc.viewable = (rc.object != null);
            } else if ("DOCUMENT".equals(teb.getRelatedContentTypeCode())) {
                rc.object = process.documents.get(teb.getRelatedContentId());
                rc.viewable = (rc.object != null);
            } else if ("VIDEO".equals(teb.getRelatedContentTypeCode())) {
                rc.object = null;
                rc.viewable = true;
            } else if (teb.getRelatedContentTypeCode() != null) {
                rc.object = null;
                rc.viewable = true;
            }
            return rc;
        }
        
        /** Retrieves decision responses for a text entity.
         * 
         * @param teb Text entity to retrieve decision responses for.
         * @return List of responses for a discussion thread.
         */
        protected List<DecisionResponseBean> decisionResponses(TextEntityBean teb) {
            // Null when no responses were loaded for the text.
            return process.decisionResponses.get(teb.getTextId());
        }
        
        /** Retrieves the insightful comment stats loaded for an item.
         * 
         * @param item Item to retrieve insightful stats for.
         * @return Stats for item.
         */
        protected InsightfulStats insightfulStats(CommentItem item) {
            return process.insightfulStats.get(item.getTeb().getTextId());
        }
        
        /** Creates the builder for the kind of text entity.
         * 
         * @return Comment item builder or null if the text entity is not shown.
         */
        public static CommentItemBuilder<? extends CommentItem, ? extends CommentThreadItem> 
                createBuilder(TimelineLoadProcess tlp, TextEntityBean teb) {
            // Report comments skip date annotations, bookmark comments and resolutions. Slide
            // comments skip only date annotations and bookmark comments. Unknown source types get
            // no builder.
            if ("PERSON".equals(teb.getSourceTypeCode()) || "SYSTEM".equals(teb.getSourceTypeCode())) {
                return new UserMessageBuilder(tlp, teb);
            }
            if ("DISCUSSION_REPORT".equals(teb.getSourceTypeCode())) {
                if ("DATEANNOTATION".equals(teb.getTextTypeCode())) {
                    return null;
                }
                if ("BOOKMARK_COMMENT".equals(teb.getTextTypeCode())) {
                    return null;
                }
                if ("RESOLUTION".equals(teb.getTextTypeCode())) {
                    return null;
                }
                return new ReportCommentBuilder(tlp, teb);
            }
            if ("DISCUSSION_SLIDE".equals(teb.getSourceTypeCode())) {
                if ("DATEANNOTATION".equals(teb.getTextTypeCode())) {
                    return null;
                }
                if ("BOOKMARK_COMMENT".equals(teb.getTextTypeCode())) {
                    return null;
                }
                return new StoryboardCommentBuilder(tlp, teb);
            }
            if ("DISCUSSIONGROUP".equals(teb.getSourceTypeCode())) {
                return new DiscussionPostBuilder(tlp, teb);
            }
            if ("DISCUSSION_DASHBOARD".equals(teb.getSourceTypeCode())) {
                return new DashboardCommentBuilder(tlp, teb);
            }
            return null;
        }
    }
    
    /** Comment item builder for a user to user message.
     */
    private static class UserMessageBuilder extends CommentItemBuilder<UserMessageItem, UserMessageThreadItem> {
        /** Creates a new builder for a user message. */
        public UserMessageBuilder(TimelineLoadProcess tlp, TextEntityBean teb) {
            super(tlp, teb);
        }
        /** {@inheritDoc} */
        @Override
        protected boolean canShow() {
            // Each test below can only turn canDo on. The access check at the end is the only one
            // that turns it off.
            boolean canDo = false;
            
            // Messages to or from the subject.
            if (textEntity.getSourceId().equals(process.form.getSubjectIpPerson()) ||
                    textEntity.getIpPerson().equals(process.form.getSubjectIpPerson())) {
                canDo = true;
            }
            
            // On the user's own timeline, a connection's own posts.
            if (process.selfTimeline &&
                    textEntity.getSourceId().equals(textEntity.getIpPerson()) &&
                    TimelineUtil.isConnectedToUser(textEntity.getIpPerson(), process.form)) {
                canDo = true;
            }
            
            // On the user's own timeline, replies by connections.
            if (process.selfTimeline) {
                try {
                    // The thread is loaded again just to find its root. On an error the reply rule
                    // is skipped.
                    TextEntityBean root = process.loadCommentThread(textEntity).get(0);
                    if (! textEntity.getTextId().equals(root.getTextId())) {
                        if (TimelineUtil.isConnectedToUser(textEntity.getIpPerson(), process.form)) {
                            canDo = true;
                        }
                    }
                } catch (Exception e) {
                    LOGGER.error("Error: " + e, e);
                }
            }
            
            // Tasks visible to the user.
            if (process.selfTimeline) {
                canDo = process.isTaskVisible(this.textEntity) || canDo;
            }
            
            // When the viewer is neither the sender nor the recipient, checkAccess must pass as
            // well.
            if (canDo && ! textEntity.getSourceId().equals(process.form.getIpPerson()) &&
                    ! textEntity.getIpPerson().equals(process.form.getIpPerson())) {
                // Messages not to or from the current user need access checks.
                if (! checkAccess()) {
                    canDo = false;
                }
            }
            return canDo;
        }
        /** {@inheritDoc} */
        @Override
        public UserMessageItem toItem(TextEntityBean teb) {
            RelatedContent rc = loadRelatedContent(teb);
            return new UserMessageItem(teb, authorName(teb),
                    process.form.getNameMap().get(teb.getSourceId()), null,
                    rc.object, rc.viewable, decisionResponses(teb) , 
                    process.taskModels.get(teb.getTextId()), process.favouriteByTextId.get(teb.getTextId()));
        }
        /** {@inheritDoc} */
        @Override
        public UserMessageThreadItem toThreadItem(UserMessageItem item,
                List<UserMessageItem> trailingItems) {
            InsightfulStats ics = insightfulStats(item);
            // True when the thread root was written by the logged-in user.
            boolean isUserInsightful = item.getTeb().getIpPerson().equals(process.sessionBean.getPrsnBean().getIpPerson());
            return new UserMessageThreadItem(item, trailingItems,
                    ics.insightfulCount, ics.insightfulForUser, isUserInsightful);
        }
    }

    /** Comment item builder for a report comment.
     */
    private static class ReportCommentBuilder extends CommentItemBuilder<ReportCommentItem, ReportCommentThreadItem>{
        /** Creates a new builder for a report comment. */
        public ReportCommentBuilder(TimelineLoadProcess tlp, TextEntityBean teb) {
            super(tlp, teb);
        }
        /** {@inheritDoc} */
        @Override
        protected boolean canShow() {
            // Hide the comments if that setting is applied.
            if (process.sessionBean.hasFunction("HIDERPTMENUCOMMENTS")) {
                return false;
            }
            if (! process.sessionBean.hasFunction("ACTIVITYSTREAM")) {
                return false;
            }
            if (! checkAccess()) {
                return false;
            }
            // commentThreads holds every text id of each thread built so far. A root or reply
            // reached after its thread was already built in the deferred pass is therefore skipped
            // instead of showing the same thread twice. On the first pass the map is still empty,
            // so this test only matters in the deferred pass.
            if (this.process.commentThreads.containsKey(this.textEntity.getTextId())) {
                return false;
            }
            ReportHeaderBean report = reportHeaderForComment();
            if (report == null) {
                return false;
            }
            if (textEntity.getIpPerson().equals(process.form.getSubjectIpPerson())) {
                // It's the subject's own comment.
                return true;
            }
            if (process.selfTimeline) {
                // On the user's own timeline show comments on reports the user
                // follows, comments by connections, and visible tasks.
                if (process.findFavourite("REPORT", report.getReportId(), "COMMENTSUBSCRIBE") != null) {
                    return true;
                }
                if (process.findFavourite("REPORT", report.getReportId(), "FAVOURITE") != null) {
                    return true;
                }
                if (TimelineUtil.isConnectedToUser(textEntity.getIpPerson(), process.form)) {
                    return true;
                }
                if (process.isTaskVisible(this.textEntity)) {
                	return true;
                }
            }
            return false;
        }
        /** {@inheritDoc} */
        @Override
        public ReportCommentItem toItem(TextEntityBean teb) {
            // If no COMMENT event for this text was seen in the window, event is null. The
            // getEventDataValue calls then throw inside the empty catches, and both images stay
            // null.
            EventBean event = this.process.commentEvents.get(teb.getTextId());
            Integer summaryImageId = null;
            Integer chartImageId = null;
            try {
                summaryImageId = Integer.valueOf(event.getEventDataValue("ReportSummaryImageId"));
            } catch (Exception e) { }
            try {
                chartImageId = Integer.valueOf(event.getEventDataValue("ReportSimpleChartImageId"));
            } catch (Exception e) { }
            ReportImageItemBean summaryImage = null;
            ReportImageItemBean chartImage = null;
            if (summaryImageId != null) {
                summaryImage = this.process.images.get(summaryImageId);
            }
            if (chartImageId != null) {
                chartImage = this.process.images.get(chartImageId);
            }
            RelatedContent rc = loadRelatedContent(teb);
            return new ReportCommentItem(reportHeaderForComment(), true, teb, this.authorName(teb),
                    rc.object, rc.viewable, summaryImage, chartImage, decisionResponses(teb),
                    this.process.taskModels.get(teb.getTextId()), process.favouriteByTextId.get(teb.getTextId()));
        }
        /** {@inheritDoc} */
        @Override
        public ReportCommentThreadItem toThreadItem(ReportCommentItem item, List<ReportCommentItem> trailingItems) {
            InsightfulStats ics = insightfulStats(item);
            boolean isUserInsightful = item.getTeb().getIpPerson().equals(process.sessionBean.getPrsnBean().getIpPerson());
            return new ReportCommentThreadItem(reportHeaderForComment(), item,
                    trailingItems, ics.insightfulCount, ics.insightfulForUser, isUserInsightful,
                    StreamPointer.newInstance(process.action, item.getTeb()));
        }

        /** Returns the report header for source id of the given text entity. */
        private ReportHeaderBean reportHeaderForComment() {
            // The source id of a report comment is the report id.
            return process.form.getReportMap().get(textEntity.getSourceId());
        }
    }

    /** Comment item builder for a storyboard slide comment.
     */
    private static class StoryboardCommentBuilder extends CommentItemBuilder<StoryboardCommentItem, StoryboardCommentThreadItem>{
        /** Creates a new builder for a comment. */
        public StoryboardCommentBuilder(TimelineLoadProcess tlp, TextEntityBean teb) {
            super(tlp, teb);
        }
        /** {@inheritDoc} */
        @Override
        protected boolean canShow() {
            // Hide the comments if that setting is applied.
            if (process.sessionBean.hasFunction("HIDERPTMENUCOMMENTS")) {
                return false;
            }
            if (! process.sessionBean.hasFunction("ACTIVITYSTREAM")) {
                return false;
            }
            if (! checkAccess()) {
                return false;
            }
            if (this.process.commentThreads.containsKey(this.textEntity.getTextId())) {
                return false;
            }
            StoryboardBean storyboard = storyboardForComment();
            if (storyboard == null) {
                return false;
            }
            if (textEntity.getIpPerson().equals(process.form.getSubjectIpPerson())) {
                // It's the subject's own comment.
                return true;
            }
            // On the user's own timeline, slide comment subscriptions are recorded under SLIDE
            // with the storyboard id as content id.
            if (process.selfTimeline) {
                // On the user's own timeline show comments on storyboards the user
                // follows, comments by connections, and visible tasks.
                if (process.findFavourite("SLIDE", storyboard.getStoryboardId(), "COMMENTSUBSCRIBE") != null) {
                    return true;
                }
                if (process.findFavourite("STORYBOARD", storyboard.getStoryboardId(), "FAVOURITE") != null) {
                    return true;
                }
                if (TimelineUtil.isConnectedToUser(textEntity.getIpPerson(), process.form)) {
                    return true;
                }
                if (process.isTaskVisible(this.textEntity)) {
                    return true;
                }
            }
            return false;
        }
        /** {@inheritDoc} */
        @Override
        public StoryboardCommentItem toItem(TextEntityBean teb) {
            RelatedContent rc = loadRelatedContent(teb);
            return new StoryboardCommentItem(storyboardForComment(), true, teb,
                    authorName(teb), rc.object, rc.viewable, decisionResponses(teb), 
                    process.taskModels.get(teb.getTextId()), process.favouriteByTextId.get(teb.getTextId()));
        }
        /** {@inheritDoc} */
        @Override
        public StoryboardCommentThreadItem toThreadItem(StoryboardCommentItem item,
                List<StoryboardCommentItem> trailingItems) {
            InsightfulStats ics = insightfulStats(item);
            boolean isUserInsightful = item.getTeb().getIpPerson().equals(process.sessionBean.getPrsnBean().getIpPerson());
            return new StoryboardCommentThreadItem(storyboardForComment(), item, trailingItems,
                    ics.insightfulCount, ics.insightfulForUser, isUserInsightful,
                    StreamPointer.newInstance(process.action, item.getTeb()));
        }
        /** Returns the storyboard for the slide given by the source id of the text entity. */
        private StoryboardBean storyboardForComment() {
            SlideBean slide = null;
            try {
                // The source id is a slide id. Its storyboard id is matched against version ids in
                // storyboardsByVersion.
                slide = process.loadSlide(textEntity.getSourceId());
            } catch (Exception e) {
                LOGGER.error("Error: " + e, e);
            }
            if (slide == null) {
                return null;
            }
            return process.storyboardsByVersion.get(slide.getStoryboardId());
        }
    }

    /** Comment item builder for a dashboard comment.
     */
    private static class DashboardCommentBuilder extends CommentItemBuilder<DashboardCommentItem, DashboardCommentThreadItem>{
        /** Creates a new builder for a comment. */
        public DashboardCommentBuilder(TimelineLoadProcess tlp, TextEntityBean teb) {
            super(tlp, teb);
        }
        /** {@inheritDoc} */
        @Override
        public boolean canShow() {
            // Hide the comments if that setting is applied.
            if (process.sessionBean.hasFunction("HIDERPTMENUCOMMENTS")) {
                return false;
            }
            if (! process.sessionBean.hasFunction("ACTIVITYSTREAM")) {
                return false;
            }
            if (! checkAccess()) {
                return false;
            }
            if (this.process.commentThreads.containsKey(this.textEntity.getTextId())) {
                return false;
            }
            ReportGroupBean dashboard = dashboardGroup();
            if (dashboard == null) {
                return false;
            }
            if (textEntity.getIpPerson().equals(process.form.getSubjectIpPerson())) {
                // It's the subject's own comment.
                return true;
            }
            // On the user's own timeline, dashboard subscriptions are recorded under DASHBOARD,
            // and dashboard tabs under REPORTGROUP with REPORTDASHBOARD.
            if (process.selfTimeline) {
                // On the user's own timeline show comments on dashboards the user
                // follows, comments by connections, and visible tasks.
                if (process.findFavourite("DASHBOARD", dashboard.getGroupId(), "COMMENTSUBSCRIBE") != null) {
                    return true;
                }
                if (process.findFavourite("REPORTGROUP", dashboard.getGroupId(), "REPORTDASHBOARD") != null) {
                    return true;
                }
                if (TimelineUtil.isConnectedToUser(textEntity.getIpPerson(), process.form)) {
                    return true;
                }
                if (process.isTaskVisible(this.textEntity)) {
                	return true;
                }
            }
            return false;
        }
        /** {@inheritDoc} */
        @Override
        public DashboardCommentItem toItem(TextEntityBean teb) {
            RelatedContent rc = loadRelatedContent(teb);
            return new DashboardCommentItem(dashboardGroup(), true, teb,
                    authorName(teb), rc.object, rc.viewable, decisionResponses(teb), process.taskModels.get(teb.getTextId()), 
                    process.favouriteByTextId.get(teb.getTextId()));
        }
        /** {@inheritDoc} */
        @Override
        public DashboardCommentThreadItem toThreadItem(DashboardCommentItem item,
                List<DashboardCommentItem> trailingItems) {
            InsightfulStats ics = insightfulStats(item);
            boolean isUserInsightful = item.getTeb().getIpPerson().equals(process.sessionBean.getPrsnBean().getIpPerson());
            return new DashboardCommentThreadItem(dashboardGroup(), item, trailingItems,
                    ics.insightfulCount, ics.insightfulForUser, isUserInsightful,
                    StreamPointer.newInstance(process.action, item.getTeb()));
        }
        /** Returns the dashboard for the source id of the text entity, which
         * may be the dashboard itself or one of its sub-tab entities.
         */
        private ReportGroupBean dashboardGroup() {
            // Try the dashboard...
            ReportGroupBean dashboard = process.form.getDashboardMap().get(textEntity.getSourceId());
            if (dashboard == null) {
                // ...then the sub-tab entity.
                ReportGroupEntityBean entity = process.form.getDashboardSubtabEntityMap().get(textEntity.getSourceId());
                if (entity != null) {
                    dashboard = process.form.getDashboardMap().get(entity.getGroupId());
                }
            }
            return dashboard;
        }
    }

    /** Comment item builder for a discussion thread/post.
     */
    private static class DiscussionPostBuilder extends CommentItemBuilder<DiscussionPostItem, DiscussionPostThreadItem>{
        /** Creates a new builder for a discussion post. */
        public DiscussionPostBuilder(TimelineLoadProcess tlp, TextEntityBean teb) {
            super(tlp, teb);
        }
        /** {@inheritDoc} */
        @Override
        protected boolean canShow() {
            if (! checkAccess()) {
                return false;
            }
           if (this.process.commentThreads.containsKey(this.textEntity.getTextId())) {
                return false;
            }
            DiscussionGroup discussionGroup = discussionGroup();
            if (discussionGroup == null || ! discussionGroup.userCanOpenDiscussionGroup(process.sessionBean)) {
                return false;
            }
            if (textEntity.getIpPerson().equals(process.form.getSubjectIpPerson())) {
                // It's the subject's own post.
                return true;
            }
            if (process.selfTimeline) {
                // On the user's own timeline show visible tasks and posts in
                // groups the user is a member of.
                if (process.isTaskVisible(this.textEntity)) {
                    return true;
                }
                // Membership is checked in the viewer's favourites.
                if (process.isDiscussionMember(discussionGroup.getGroupId())) {
                    return true;
                }
            }
            return false;
        }
        /** {@inheritDoc} */
        @Override
        public DiscussionPostItem toItem(TextEntityBean teb) {
            RelatedContent rc = loadRelatedContent(teb);
            return new DiscussionPostItem(discussionGroup(), true,
                    process.sessionBean, teb, authorName(teb), rc.object, rc.viewable,
                    decisionResponses(teb), process.taskModels.get(teb.getTextId()), process.favouriteByTextId.get(teb.getTextId()));
        }
        /** {@inheritDoc} */
        @Override
        public DiscussionPostThreadItem toThreadItem(DiscussionPostItem item,
                List<DiscussionPostItem> trailingItems) {
            InsightfulStats ics = insightfulStats(item);
            boolean isUserInsightful = item.getTeb().getIpPerson().equals(process.sessionBean.getPrsnBean().getIpPerson());
            return new DiscussionPostThreadItem(discussionGroup(),
                    process.sessionBean, item, trailingItems, ics.insightfulCount, ics.insightfulForUser, isUserInsightful);
        }
        /** Returns the discussion group for the source id of the text entity. */
        private DiscussionGroup discussionGroup() {
            // The source id of a discussion post is the group id.
            return process.form.getDiscussionMap().get(textEntity.getSourceId());
        }
    }
}
