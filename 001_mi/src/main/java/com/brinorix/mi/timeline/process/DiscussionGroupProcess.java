package com.brinorix.mi.timeline.process;

import com.brinorix.content.manager.ContentTagManager;
import com.brinorix.content.process.DocDetailsProcess;
import com.brinorix.data.AccessLevelBean;
import com.brinorix.data.EntityBean;
import com.brinorix.data.EventBean;
import com.brinorix.data.PersonBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.SessionBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.ip.data.AccessGroupFlatBean;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.ip.manager.AccessGroupFlatManager;
import com.brinorix.ip.manager.PersonFavouriteManager;
import com.brinorix.manager.AccessLevelManager;
import com.brinorix.manager.EventManager;
import com.brinorix.manager.PersonManager;
import com.brinorix.manager.SeqManager;
import com.brinorix.manager.TextEntityManager;
import com.brinorix.mi.data.DashboardDefinitionBean;
import com.brinorix.mi.data.DecisionResponseBean;
import com.brinorix.mi.data.DiscussionGroupBean;
import com.brinorix.mi.data.DiscussionListBean;
import com.brinorix.mi.data.DiscussionListItemBean;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportImageItemBean;
import com.brinorix.mi.data.ReportInstanceBean;
import com.brinorix.mi.data.SlideBean;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.data.TextEntityParameterBean;
import com.brinorix.mi.manager.DecisionResponseManager;
import com.brinorix.mi.manager.DiscussionGroupManager;
import com.brinorix.mi.manager.DiscussionListItemManager;
import com.brinorix.mi.manager.DiscussionListManager;
import com.brinorix.mi.manager.ReportGroupEntityManager;
import com.brinorix.mi.manager.ReportImageItemManager;
import com.brinorix.mi.manager.ReportInstanceManager;
import com.brinorix.mi.manager.SlideManager;
import com.brinorix.mi.manager.StoryboardManager;
import com.brinorix.mi.manager.TextEntityParameterManager;
import com.brinorix.mi.models.AccessLevelModel;
import com.brinorix.mi.models.AccessLevelModelImpl;
import com.brinorix.mi.models.activityStream.ActivityCommentModel;
import com.brinorix.mi.models.activityStream.ActivityCommentModel.DecisionType;
import com.brinorix.mi.models.activityStream.ActivityCommentModel.RelatedContentType;
import com.brinorix.mi.models.activityStream.ActivityCommentModel.SourceTypeCode;
import com.brinorix.mi.models.activityStream.ActivityCommentModel.TextType;
import com.brinorix.mi.models.activityStream.TaskModel;
import com.brinorix.mi.models.activityStream.TaskModelImpl;
import com.brinorix.mi.models.timeline.CommentDestinationSetUpModel;
import com.brinorix.mi.models.timeline.CommentDestinationSetUpModelSessionImpl;
import com.brinorix.mi.models.timeline.DiscussionListItemModel;
import com.brinorix.mi.models.timeline.DiscussionListModel;
import com.brinorix.mi.models.timeline.DiscussionSaveModel;
import com.brinorix.mi.process.ActivityStreamProcess;
import com.brinorix.mi.process.DashboardProcess;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.process.StoryboardProcess;
import com.brinorix.mi.timeline.RelatedContent;
import com.brinorix.mi.timeline.StreamPointer;
import com.brinorix.mi.timeline.content.CommentItem;
import com.brinorix.mi.timeline.content.CommentThreadItem;
import com.brinorix.mi.timeline.content.dashboard.DashboardCommentItem;
import com.brinorix.mi.timeline.content.dashboard.DashboardCommentThreadItem;
import com.brinorix.mi.timeline.content.discussion.DiscussionGroup;
import com.brinorix.mi.timeline.content.discussion.DiscussionGroup.DiscussionAccess;
import com.brinorix.mi.timeline.content.discussion.DiscussionGroupMember;
import com.brinorix.mi.timeline.content.discussion.DiscussionPost;
import com.brinorix.mi.timeline.content.discussion.DiscussionPostThread;
import com.brinorix.mi.timeline.content.discussion.DiscussionPostThreadItem;
import com.brinorix.mi.timeline.content.report.ReportCommentItem;
import com.brinorix.mi.timeline.content.report.ReportCommentThreadItem;
import com.brinorix.mi.timeline.content.storyboard.StoryboardCommentItem;
import com.brinorix.mi.timeline.content.storyboard.StoryboardCommentThreadItem;
import com.brinorix.mi.timeline.content.user.UserMessageItem;
import com.brinorix.mi.timeline.content.user.UserMessageThreadItem;
import com.brinorix.mi.util.DashboardDefinitionCache;
import com.brinorix.mi.util.ReportDefinitionCache;
import com.brinorix.mi.util.background.ExecutionQueue;
import com.brinorix.mi.util.background.NotificationQueueItem;
import com.brinorix.mi.web.form.TimelineForm;
import com.brinorix.process.TextProcess;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.EventCache;
import com.brinorix.util.KeyValuePair;
import com.brinorix.util.StandardEventFilter;
import com.brinorix.util.SublistIterator;
import com.brinorix.util.UtilComparator;
import com.brinorix.util.UtilInteger;
import com.brinorix.util.UtilString;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.mail.internet.InternetAddress;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.json.JSONObject;

/**
 * Process class for loading and maintaining discussion groups.
 */

public class DiscussionGroupProcess {

    private static final String versionId = "$Id: DiscussionGroupProcess.java,v 1.19 2014/11/05 08:01:59 jdoe Exp $";
    private static final Logger LOG = Logger.getLogger(DiscussionGroupProcess.class.getName());

    /**
     * Load a discussion group from the database without populating full details (members, etc).
     *
     * @param db Database connection to use.
     * @param id Id of the discussion group to load.
     * @return Discussion group object.
     * @throws ActionErrorsException Thrown if an error occurs.
     */
    public static DiscussionGroupBean loadDiscussionGroupBean(DBAction db, Integer id) throws ActionErrorsException {

        boolean existingConnection = db != null;
        try {

            if (!existingConnection) {

                db = new DBAction();

            }

            return new DiscussionGroupManager().selectDiscussionGroup(db, id);

        } catch (Exception e) {

            LOG.error("Error: " + e, e);
            throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));

        } finally {

            try {

                if (!existingConnection && db != null) {

                    db.disconnect();

                }

            } catch (Exception e) {
                LOG.error(e, e);
            }

        }

    }


    /**
     * Load a discussion group from the database, applying a standard discussion group file, and loading everything
     * required to display the group.
     *
     * @param db     Database connection to use.
     * @param id
     * @param sess   Information about the currently logged in user.
     * @return Discussion group object.
     * @throws ActionErrorsException
     */
    public static DiscussionGroup loadDiscussionGroup(DBAction db, Integer id, SessionBean sess) throws ActionErrorsException {

        boolean existingConnection = db != null;
        try {
            if (!existingConnection) {
                db = new DBAction();
            }

            DiscussionGroupBean dgb = new DiscussionGroupManager().selectDiscussionGroup(db, id);

            return loadDiscussionGroup(db, dgb, sess);
        } catch (Exception e) {

            LOG.error("Error: " + e, e);
            throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));

        } finally {

            try {

                if (!existingConnection && db != null) {

                    db.disconnect();

                }

            } catch (Exception e) {
                LOG.error(e, e);
            }

        }

    }


    /**
     * Take a discussion group bean and create an object of class DiscussionGroup.
     *
     * @param db     Database connection to use.
     * @param dgb    Discussion group bean.
     * @param sess   Information about the currently logged in user.
     * @return Discussion group object.
     * @throws ActionErrorsException Thrown if an error occurrs.
     */
    public static DiscussionGroup loadDiscussionGroup(DBAction db, DiscussionGroupBean dgb, SessionBean sess) throws ActionErrorsException {

        boolean existingConnection = db != null;
        try {
            if (!existingConnection) {
                db = new DBAction();
            }

            PersonFavouriteManager pfm = new PersonFavouriteManager();
            AccessLevelManager alm = new AccessLevelManager();

            if (dgb == null) {
                LOG.warn("Discussion group not found");
                return null;
            }
            if (!dgb.getIpOrg().equals(sess.getPersonSearchIpOrg())) {
                LOG.warn("This discussion group belongs to another org");
                return null;
            }
            if ("DELETED".equals(dgb.getStatusCode())) {
                LOG.warn("This discussion group has been deleted");
                return null;
            }

            // populate class by applying DiscussionGroupBean file
            DiscussionGroup discussion = new DiscussionGroup();
            discussion.setDgb(dgb);

            // determine user access level to the specified discussion group
            discussion.setUserAccessLevel(DiscussionGroup.DiscussionAccess.NONE);
            discussion.setUserMembershipStatus(DiscussionGroup.MembershipStatus.NONE);
            List<PersonFavouriteBean> prlt = pfm.selectPersonFavourites(db, "DISCUSSIONGROUP", dgb.getGroupId(), "DISCUSSIONMEMBER", null, sess.getPrsnBean().getIpPerson(), null);
            if (prlt.size() > 0) {
                PersonFavouriteBean pfb = prlt.get(0);
                if ("PENDING".equals(pfb.getPortletStatusCode())) {
                    discussion.setUserMembershipStatus(DiscussionGroup.MembershipStatus.INVITED);
                } else if ("BLOCKED".equals(pfb.getPortletStatusCode())) {
                    discussion.setUserMembershipStatus(DiscussionGroup.MembershipStatus.BLOCKED);
                } else {
                    discussion.setUserMembershipStatus(DiscussionGroup.MembershipStatus.MEMBER);
                }
            }
            if (discussion.getUserMembershipStatus() == DiscussionGroup.MembershipStatus.MEMBER) {
                boolean admin = false;
                List<AccessLevelBean> albList = (List<AccessLevelBean>) (List) alm.selectAccessLevels(db, dgb.getGroupId(), "DISCUSSIONGROUP");
                for (AccessLevelBean alb : albList) {
                    if ("PERSON".equals(alb.getAccessSubjectCode()) && sess.getPrsnBean().getIpPerson().equals(alb.getAccessGroupId()) && "DELETE".equals(alb.getAccessLevelCode())) {
                        admin = true;
                        break;
                    }
                }
                if (admin) {
                    discussion.setUserAccessLevel(DiscussionGroup.DiscussionAccess.ADMINISTRATOR);
                } else {
                    discussion.setUserAccessLevel(DiscussionGroup.DiscussionAccess.MEMBER);
                }
            }

            // load list of tags
            discussion.setTags(ContentTagManager.selectContentTags(db, dgb.getIpOrg(), dgb.getGroupId(), "DISCUSSIONGROUP"));

            // load discussion list definitions
            DiscussionListManager dglm = new DiscussionListManager();
            DiscussionListItemManager dlim = new DiscussionListItemManager();
            List<DiscussionGroup.DiscussionList> orderedListList = new ArrayList<DiscussionGroup.DiscussionList>();
            List<DiscussionListBean> listList = dglm.selectDiscussionListsByDiscussionGroupId(db, dgb.getGroupId());
            Collections.sort(listList, new UtilComparator("SortOrder"));
            for (DiscussionListBean dglb : listList) {
                List<DiscussionListItemBean> listItemList = dlim.selectDiscussionListItemsByDiscussionListId(db, dglb.getDiscussionListId());
                Collections.sort(listItemList, new UtilComparator("SortOrder"));
                orderedListList.add(new DiscussionGroup.DiscussionList(dglb, listItemList));
            }
            discussion.setDiscussionLists(orderedListList);

            return discussion;
        } catch (Exception e) {

            LOG.error("Error: " + e, e);
            throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));

        } finally {

            try {

                if (!existingConnection && db != null) {

                    db.disconnect();

                }

            } catch (Exception e) {
                LOG.error(e, e);
            }

        }

    }


    /**
     * Load all required data to display a discussion group on the page.  All data is stored in the form.
     *
     * @param form          Form class containing page content for the page.
     * @param sessionBean   Information about the currently logged in user.
     * @param id            Id of the discussion group to load.
     * @param updateStats   Flag indicating whether hit/page counts should be incremented.
     * @return ActionErrors object if anything problems were encountered, otherwise null.
     */
    public static ActionErrors loadDiscussionGroup(TimelineForm form, SessionBean sessionBean, Integer id, boolean updateStats) {

        ActionErrors errors = null;
        DBAction db = null;

        LOG.debug("Entering loadDiscussionGroup()");
        try {

            db = new DBAction();
            form.setDiscussion(null);

            // load the discussion group
            DiscussionGroup discussion = loadDiscussionGroup(db, id, sessionBean);
            if (discussion == null) {
                return null;
            }

            // update hit/view statistics
            if (updateStats) {
                DiscussionGroupManager dgm = new DiscussionGroupManager();
                dgm.incrementHitCount(db, id);

            }

            // check if user has access to the selected discussion group
            if (!discussion.userCanOpenDiscussionGroup(sessionBean)) {
                LOG.warn("User does not have access to this discussion group");
                return null;
            }
            form.setDiscussion(discussion);

            // retrieve all requested comment thread items
            form.setDiscussionThreadMap(loadThreadItems(db, discussion, sessionBean, form));

            // retrieve all discussion list definitions and associated list items
            loadDiscussionLists(db, discussion, sessionBean, form);

            // commit changes to database
            if (updateStats) {

                db.commit();

            }

        } catch (Exception e) {

            LOG.error("Error: " + e, e);
            errors = new ActionErrors();
            errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
            return errors;

        } finally {

            try {

                if (db != null) {

                    db.disconnect();

                }

            } catch (Exception e) {
                LOG.error(e, e);
            }

        }

        LOG.debug("loadDiscussionGroup() completed successfully");
        return errors;
    }


    /**
     * Process to load all data required to correctly display the discussion group's comment thread items.  Think
     * twice before modifying this!
     *
     * @param db     Database connection to use.
     * @param discussion
     * @param sess   Information about the currently logged in user.
     * @param form   Standard form bean containing everything required on the page.
     * @return Map of CommentThreadItems, keyed on item id.
     * @throws Exception
     */
    private static Map<String, CommentThreadItem> loadThreadItems(DBAction db, DiscussionGroup discussion, SessionBean sess, TimelineForm form) throws Exception {


        TextProcess tp = new TextProcess();
        AccessLevelManager alm = new AccessLevelManager();
        PersonFavouriteManager pfm = new PersonFavouriteManager();
        PersonManager pm = new PersonManager();


        // load all comment threads and references to comments from other discussion groups (stream pointers)
        List<TextEntityBean> textList = new ArrayList<TextEntityBean>();
        List<TextEntityBean> spList = new ArrayList<TextEntityBean>();
        ActionErrors errors = tp.loadText(db, textList, discussion.getGroupId(), "DISCUSSIONGROUP", discussion.getDgb().getIpOrg(), null, null, null, null, null);
        if (errors != null) {

            throw new ActionErrorsException(errors);

        }
        errors = tp.loadText(db, spList, discussion.getGroupId(), "DISCUSSIONGROUP", discussion.getDgb().getIpOrg(), TextType.STREAMPOINTER.toString(), null, null, null, null);
        if (errors != null) {

            throw new ActionErrorsException(errors);

        }
        for (TextEntityBean sptb : spList) {

            TextEntityBean teb = TextProcess.loadText(db, sptb.getParentTextId());
            if (teb != null) {

                textList.add(teb);
                errors = tp.loadText(db, textList, sptb.getRelatedContentId(), sptb.getRelatedContentTypeCode(), teb.getIpOrg(), null, teb.getTextId(), null, null, null);
                if (errors != null) {

                    throw new ActionErrorsException(errors);

                }

            }

        }

        // lookup the list of access levels that the user has for all text entities within the comment threads
        List<AccessLevelBean> allTextAccessLevels = alm.selectAccessLevels(db, "COMMENT", sess.getPrsnBean().getIpPerson());
        Map<Integer, AccessLevelBean> accessLevels = new HashMap<Integer, AccessLevelBean>();
        AccessLevelBean alb = null;
        for (AccessLevelBean alb2 : allTextAccessLevels) {

            AccessLevelBean stored = accessLevels.get(alb2.getEntityId());
            if (stored == null) {

                accessLevels.put(alb2.getEntityId(), alb2);

            } else if ("DELETE".equals(alb2.getAccessLevelCode())) {

                accessLevels.put(alb2.getEntityId(), alb2);

            } else if ("UPDATE".equals(alb2.getAccessLevelCode()) && "READ".equals(stored.getAccessLevelCode())) {

                accessLevels.put(alb2.getEntityId(), alb2);

            }

        }

        // determine if user has access to tasks (and filter out any task related text entities if necessary)
        boolean userCanViewTasks = sess.hasFunction("TASKS");
        Map<Integer, TextEntityBean> textMap = new HashMap<Integer, TextEntityBean>();
        Map<Integer, List<TextEntityBean>> textMap2 = new HashMap<Integer, List<TextEntityBean>>();
        for (TextEntityBean teb : textList) {
            if (!userCanViewTasks && (TextType.TASK.toString().equals(teb.getTextTypeCode()) || TextType.TASKRESOLUTION.toString().equals(teb.getTextTypeCode()))) {
                continue;
            }

            textMap.put(teb.getTextId(), teb);
            if (teb.getParentTextId() != null && !Const.ZERO.equals(teb.getParentTextId())) {
                List<TextEntityBean> replyList = textMap2.get(teb.getParentTextId());
                if (replyList == null) {
                    replyList = new ArrayList<TextEntityBean>();
                    textMap2.put(teb.getParentTextId(), replyList);
                }
                if (!TextType.STREAMPOINTER.toString().equals(teb.getTextTypeCode())) {
                    replyList.add(teb);
                }
            }
        }

        // prepare required data structures
        Set<Integer> ipPersonSet = new HashSet<Integer>();
        Set<Integer> itemIdSet = new HashSet<Integer>();
        Set<Integer> decisionTextIds = new HashSet<Integer>();
        Map<Integer, ReportInstanceBean> reportInstances = new HashMap<Integer, ReportInstanceBean>();
        Map<Integer, ReportImageItemBean> imageCache = new HashMap<Integer, ReportImageItemBean>();
        Map<Integer, Integer> summaryImageIdMap = new HashMap<Integer, Integer>();
        Map<Integer, Integer> simpleChartImageIdMap = new HashMap<Integer, Integer>();

        // sort out stream pointers and temporarily load any related comment events
        for (TextEntityBean teb : textList) {

            if (teb.getParentTextId() != null && !Const.ZERO.equals(teb.getParentTextId())) {

                // resolve replies (and replies to replies) to their top-level comment
                TextEntityBean parx = textMap.get(teb.getParentTextId());
                if (parx != null && parx.getParentTextId() != null && !Const.ZERO.equals(parx.getParentTextId())) {

                    parx = textMap.get(parx.getParentTextId());

                }
                if (parx == null) {

                    LOG.warn("Parent text not found for " + teb.getTextId());

                } else {

                    teb = parx;

                }

            }

            if (itemIdSet.contains(teb.getTextId())) {
                continue;
            }
            if ("DELETED".equals(teb.getStatusCode())) {
                continue;
            }

            ipPersonSet.add(teb.getIpPerson());
            List<TextEntityBean> repAL = textMap2.get(teb.getTextId());
            if (repAL != null) {

                for (TextEntityBean trtb : repAL) {

                    ipPersonSet.add(trtb.getIpPerson());

                }

            }
            itemIdSet.add(teb.getTextId());
            if (DecisionType.DECISIONREQUIRED.toString().equals(teb.getDecisionType())) {

                decisionTextIds.add(teb.getTextId());
                if (repAL != null) {

                    for (TextEntityBean trtb : repAL) {

                        decisionTextIds.add(trtb.getTextId());

                    }

                }

            }

            SourceTypeCode stc = SourceTypeCode.valueOf(teb.getSourceTypeCode());
            if (SourceTypeCode.DISCUSSION_REPORT == stc) {

                // extract the image IDs used in the report from the comment event
                List<EventBean> eventList = EventCache.getInstance().getEvents(teb.getLastUpdateGMTDateTime(), teb.getLastUpdateGMTDateTime(), new StandardEventFilter("REPORT", "COMMENT", teb.getIpPerson(), null, null));
                if (!eventList.isEmpty()) {

                    EventBean eb = eventList.get(0);
                    Integer ssId = null;
                    Integer scId = null;
                    try {

                        ssId = Integer.valueOf(eb.getEventDataValue("ReportSummaryImageId"));
                        summaryImageIdMap.put(teb.getSourceId(), ssId);

                    } catch (Exception e) {
                        // trap and ignore errors on missing or invalid event data items...
                    }
                    try {

                        scId = Integer.valueOf(eb.getEventDataValue("ReportSimpleChartImageId"));
                        simpleChartImageIdMap.put(teb.getSourceId(), scId);

                    } catch (Exception e) {
                        // trap and ignore errors on missing or invalid event data items...
                    }

                    // load the report's summary and chart images
                    ReportInstanceBean rib = null;
                    ReportImageItemBean chartImageBean = null;
                    if (ssId != null && imageCache.get(ssId) == null) {

                        imageCache.put(ssId, new ReportImageItemManager().selectReportImageItem(db, ssId));

                    }
                    if (scId != null && imageCache.get(scId) == null) {

                        imageCache.put(scId, new ReportImageItemManager().selectReportImageItem(db, scId));

                    }

                }

            }
        }

        // retrieve any decisions that have been flagged
        SublistIterator<Integer> sliter = new SublistIterator<Integer>(decisionTextIds, 20);
        Map<Integer, List<DecisionResponseBean>> decisionMap = new HashMap<Integer, List<DecisionResponseBean>>();
        for (List<Integer> ipTextList : sliter) {

            decisionMap.putAll(DecisionResponseManager.selectTextDecisionResponses(db, ipTextList));

        }
        List<DecisionResponseBean> drb1 = null;
        for (Iterator<List<DecisionResponseBean>> iter = decisionMap.values().iterator(); iter.hasNext();) {

            drb1 = iter.next();
            for (DecisionResponseBean drb2 : drb1) {

                ipPersonSet.add(drb2.getIpResponder());

            }

        }

        // get the full name for everyone who commented on any of the top-level comments
        SublistIterator<Integer> iter0 = new SublistIterator<Integer>(ipPersonSet, 20);
        Map<Integer, String> ipToFFN = new HashMap<Integer, String>();
        for (List<Integer> ipPersonList : iter0) {

            ipToFFN.putAll(pm.selectFullNames(db, ipPersonList));

        }
        for (Iterator<List<DecisionResponseBean>> iter = decisionMap.values().iterator(); iter.hasNext();) {

            drb1 = iter.next();
            for (DecisionResponseBean drb2 : drb1) {

                drb2.setResponderFullName(ipToFFN.get(drb2.getIpResponder()));

            }

        }

        // for each top level comment, retrieve associated comment thread data if required
        TextEntityBean teb = null;
        CommentThreadItem cti = null;
        List<PersonFavouriteBean> pfbList = null;
        List<TextEntityBean> ciList = null;
        Map<String, CommentThreadItem> commentThreadItemMap = new HashMap<String, CommentThreadItem>();
        for (Iterator<Integer> iter = itemIdSet.iterator(); iter.hasNext();) {

            teb = textMap.get(iter.next());
            if (teb == null) {
                continue;
            }

            SourceTypeCode stc = SourceTypeCode.valueOf(teb.getSourceTypeCode());
            pfbList = pfm.selectPersonFavourites(db, "COMMENT", null, "INSIGHTFUL", null, null, teb.getTextId());
            int insightCount = pfbList.size();
            boolean insighted = false;
            for (PersonFavouriteBean pfb : pfbList) {

                if (pfb.getIpPerson().equals(sess.getPrsnBean().getIpPerson())) {

                    insighted = true;
                    break;

                }

            }

            boolean canDelete = teb.getIpPerson().equals(sess.getPrsnBean().getIpPerson());

            cti = null;
            if (SourceTypeCode.DISCUSSIONGROUP == stc) {

                String userAccessLevel = null;
                if ("RESTRICTED".equals(teb.getAccessCode())) {

                    if (sess.hasFunction("DISCUSSIONADMIN")) {

                        userAccessLevel = "DELETE";

                    } else if (discussion.getUserAccessLevel() == DiscussionAccess.ADMINISTRATOR) {

                        userAccessLevel = "DELETE";

                    } else if (teb.getIpPerson().equals(sess.getPrsnBean().getIpPerson())) {

                        userAccessLevel = "DELETE";

                    }
                    alb = accessLevels.get(teb.getTextId());
                    if (alb != null) {

                        userAccessLevel = alb.getAccessLevelCode();

                    }

                } else {

                    userAccessLevel = "DELETE";

                }
                if (userAccessLevel == null) {

                    continue;

                }

                DiscussionPost dp = new DiscussionPost();
                dp.setTeb(teb);
                dp.setUserAccessLevel(userAccessLevel);
                dp.setPfbFlagged(loadFlaggedFavourite(db, sess, teb));
                dp.setTask(loadTask(db, sess, teb));

                RelatedContent relatedContent = resolveRelatedContent(db, sess, form, teb, reportInstances, imageCache);
                dp.setRelatedContentObject(relatedContent.object);
                dp.setRelatedContentViewable(relatedContent.viewable);
                dp.setPersonFullName(ipToFFN.get(teb.getIpPerson()));

                dp.setResponses(decisionMap.get(teb.getTextId()));

                ciList = textMap2.get(teb.getTextId());
                List<CommentItem> ciList2 = new ArrayList<CommentItem>();
                if (ciList != null) {

                    DiscussionPost dp2 = null;
                    for (TextEntityBean teb2 : ciList) {

                        dp2 = new DiscussionPost();
                        dp2.setTeb(teb2);
                        dp2.setPersonFullName(ipToFFN.get(teb2.getIpPerson()));

                        relatedContent = resolveRelatedContent(db, sess, form, teb2, reportInstances, imageCache);
                        dp2.setRelatedContentObject(relatedContent.object);
                        dp2.setRelatedContentViewable(relatedContent.viewable);

                        dp2.setResponses(decisionMap.get(teb2.getTextId()));

                        ciList2.add(dp2);
                    }

                }

                cti = new DiscussionPostThread(dp, ciList2, insightCount, insighted, canDelete, discussion.userCanPost(sess));

            } else if (SourceTypeCode.DISCUSSION_DASHBOARD == stc) {

                Integer dashboardDefinitionId = new ReportGroupEntityManager().selectReportGroupIdByEntityId(db, "SUBTAB", teb.getSourceId());
                DashboardDefinitionBean ddb = DashboardDefinitionCache.getInstance().getDashboardDefinition(db, dashboardDefinitionId, null);
                if (ddb == null) {

                    continue;

                }

                ReportGroupBean rgb = ddb.getDashboardTab();
                if (rgb == null) {

                    continue;

                }

                boolean hasAccess = DashboardProcess.checkCorpTabAccess(db, dashboardDefinitionId, sess.getPrsnBean().getIpPerson(), sess.getPersonSearchIpOrg(), "READ");

                RelatedContent relatedContent = resolveRelatedContent(db, sess, form, teb, reportInstances, imageCache);
                DashboardCommentItem dci = new DashboardCommentItem(rgb, hasAccess, teb, ipToFFN.get(teb.getIpPerson()), relatedContent.object, relatedContent.viewable, decisionMap.get(teb.getTextId()), loadTask(db, sess, teb), loadFlaggedFavourite(db, sess, teb));

                ciList = textMap2.get(teb.getTextId());
                List<CommentItem> ciList2 = new ArrayList<CommentItem>();
                if (ciList != null) {

                    for (TextEntityBean teb2 : ciList) {

                        relatedContent = resolveRelatedContent(db, sess, form, teb2, reportInstances, imageCache);
                        ciList2.add(new DashboardCommentItem(rgb, hasAccess, teb2, ipToFFN.get(teb2.getIpPerson()), relatedContent.object, relatedContent.viewable, decisionMap.get(teb2.getTextId()), loadTask(db, sess, teb2), loadFlaggedFavourite(db, sess, teb2)));

                    }

                }

                cti = new DashboardCommentThreadItem(rgb, dci, ciList2, insightCount, insighted, canDelete, StreamPointer.newInstance(db, teb));

            } else if (SourceTypeCode.DISCUSSION_REPORT == stc) {

                ReportHeaderBean rhb = null;
                try {

                    rhb = ReportDefinitionCache.getInstance().getReportDefinition(db, teb.getSourceId()).getReportHeader();

                } catch (Exception e) {

                }
                if (rhb == null) {

                    continue;

                }

                boolean hasAccess = rhb.userHasReadAccess(sess);
                RelatedContent relatedContent = resolveRelatedContent(db, sess, form, teb, reportInstances, imageCache);
                ReportCommentItem dci = new ReportCommentItem(rhb, hasAccess, teb, ipToFFN.get(teb.getIpPerson()), relatedContent.object, relatedContent.viewable, imageCache.get(summaryImageIdMap.get(rhb.getReportId())), imageCache.get(simpleChartImageIdMap.get(rhb.getReportId())), decisionMap.get(teb.getTextId()), loadTask(db, sess, teb), loadFlaggedFavourite(db, sess, teb));

                ciList = textMap2.get(teb.getTextId());
                List<CommentItem> ciList2 = new ArrayList<CommentItem>();
                if (ciList != null) {

                    for (TextEntityBean teb2 : ciList) {

                        relatedContent = resolveRelatedContent(db, sess, form, teb2, reportInstances, imageCache);
                        ciList2.add(new ReportCommentItem(rhb, hasAccess, teb2, ipToFFN.get(teb2.getIpPerson()), relatedContent.object, relatedContent.viewable, imageCache.get(summaryImageIdMap.get(rhb.getReportId())), imageCache.get(simpleChartImageIdMap.get(rhb.getReportId())), decisionMap.get(teb2.getTextId()), loadTask(db, sess, teb2), loadFlaggedFavourite(db, sess, teb2)));

                    }

                }

                cti = new ReportCommentThreadItem(rhb, dci, ciList2, insightCount, insighted, canDelete, StreamPointer.newInstance(db, teb));

            } else if (SourceTypeCode.DISCUSSION_SLIDE == stc) {

                StoryboardManager sm = new StoryboardManager();
                SlideBean sb = new SlideManager().selectSlide(db, teb.getSourceId(), true);
                StoryboardBean storyboard = form.getStoryboardMap().get(sm.selectStoryboardIdFromVersionId(db, sb.getStoryboardId()));
                if (storyboard == null) {

                    continue;

                }

                boolean hasAccess = false;
                try {

                    hasAccess = new StoryboardProcess().doesUserHaveStoryboardAccess(db, storyboard, sess, "READ");

                } catch (ActionErrorsException aee) {

                }
                RelatedContent relatedContent = resolveRelatedContent(db, sess, form, teb, reportInstances, imageCache);
                StoryboardCommentItem dci = new StoryboardCommentItem(storyboard, hasAccess, teb, ipToFFN.get(teb.getIpPerson()), relatedContent.object, relatedContent.viewable, decisionMap.get(teb.getTextId()), loadTask(db, sess, teb), loadFlaggedFavourite(db, sess, teb));

                ciList = textMap2.get(teb.getTextId());
                List<CommentItem> ciList2 = new ArrayList<CommentItem>();
                if (ciList != null) {

                    for (TextEntityBean teb2 : ciList) {

                        relatedContent = resolveRelatedContent(db, sess, form, teb2, reportInstances, imageCache);
                        ciList2.add(new StoryboardCommentItem(storyboard, hasAccess, teb2, ipToFFN.get(teb2.getIpPerson()), relatedContent.object, relatedContent.viewable, decisionMap.get(teb2.getTextId()), loadTask(db, sess, teb2), loadFlaggedFavourite(db, sess, teb2)));

                    }

                }

                cti = new StoryboardCommentThreadItem(storyboard, dci, ciList2, insightCount, insighted, canDelete, StreamPointer.newInstance(db, teb));

            } else if (SourceTypeCode.PERSON == stc) {

                RelatedContent relatedContent = resolveRelatedContent(db, sess, form, teb, reportInstances, imageCache);
                UserMessageItem umi = new UserMessageItem(teb, ipToFFN.get(teb.getIpPerson()), ipToFFN.get(teb.getSourceId()), null, relatedContent.object, relatedContent.viewable, decisionMap.get(teb.getTextId()), loadTask(db, sess, teb), loadFlaggedFavourite(db, sess, teb));

                ciList = textMap2.get(teb.getTextId());
                List<CommentItem> ciList2 = new ArrayList<CommentItem>();
                if (ciList != null) {

                    for (TextEntityBean trtb : ciList) {

                        relatedContent = resolveRelatedContent(db, sess, form, trtb, reportInstances, imageCache);
                        ciList2.add(new UserMessageItem(trtb, ipToFFN.get(trtb.getIpPerson()), ipToFFN.get(trtb.getSourceId()), null, relatedContent.object, relatedContent.viewable, decisionMap.get(trtb.getTextId()), loadTask(db, sess, trtb), loadFlaggedFavourite(db, sess, trtb)));

                    }

                }

                cti = new UserMessageThreadItem(umi, ciList2, insightCount, insighted, canDelete);

            }

            commentThreadItemMap.put(cti.getItemId(), cti);
        }

        return commentThreadItemMap;
    }

    /**
     * Retrieves and propagates any content related to a given comment.
     *
     * @param db               Database connection to use.
     * @param sess             Information about the currently logged in user.
     * @param form             Form object that contains data for the current page.
     * @param teb              Comment to work with.
     * @param reportInstances  Cached report instance information
     * @param imageCache       Cached image information
     * @return RelatedContent object indicating content type and providing reference to
     *         data object.
     * @throws Exception Thrown if an error occurs.
     */
    private static RelatedContent resolveRelatedContent(DBAction db, SessionBean sess, TimelineForm form, TextEntityBean teb, Map<Integer, ReportInstanceBean> reportInstances, Map<Integer, ReportImageItemBean> imageCache) throws Exception {

        RelatedContent relatedContent = new RelatedContent();
        if (RelatedContentType.REPORT.toString().equals(teb.getRelatedContentTypeCode())) {

            ReportHeaderBean rhb = form.getReportMap().get(teb.getRelatedContentId());
            if (rhb != null) {

                relatedContent.object = rhb;
                relatedContent.viewable = rhb.userHasReadAccess(sess);

            }

        } else if (RelatedContentType.BOOKMARK.toString().equals(teb.getRelatedContentTypeCode()) || RelatedContentType.SNAPSHOT.toString().equals(teb.getRelatedContentTypeCode())) {

            ReportInstanceBean rib = null;
            if (reportInstances.containsKey(teb.getRelatedContentId())) {

                rib = reportInstances.get(teb.getRelatedContentId());

            } else {

                rib = new ReportInstanceManager().selectReportInstance(db, teb.getRelatedContentId());
                reportInstances.put(teb.getRelatedContentId(), rib);

            }
            if (rib != null && userCanViewReportInstance(db, rib, sess)) {

                if (form.getReportMap().get(rib.getReportId()) != null) {

                    relatedContent.object = rib;
                    relatedContent.viewable = userCanViewReportInstance(db, rib, sess);

                }

            }

        } else if (RelatedContentType.DASHBOARD.toString().equals(teb.getRelatedContentTypeCode())) {

            ReportGroupBean object = form.getDashboardMap().get(teb.getRelatedContentId());
            if (object != null) {

                relatedContent.object = object;
                relatedContent.viewable = DashboardProcess.checkCorpTabAccess(db, object.getGroupId(), sess.getPrsnBean().getIpPerson(), sess.getPersonSearchIpOrg(), "READ");

            }

        } else if (RelatedContentType.STORYBOARD.toString().equals(teb.getRelatedContentTypeCode())) {

            StoryboardBean object = form.getStoryboardMap().get(teb.getRelatedContentId());
            if (object != null) {

                boolean hasAccess = false;
                try {

                    hasAccess = new StoryboardProcess().doesUserHaveStoryboardAccess(db, object, sess, "READ");

                } catch (ActionErrorsException aee) {

                }
                relatedContent.object = object;
                relatedContent.viewable = hasAccess;

            }

        } else if (RelatedContentType.IMAGE.toString().equals(teb.getRelatedContentTypeCode())) {

            ReportImageItemBean object = null;
            if (imageCache.containsKey(teb.getRelatedContentId())) {

                object = imageCache.get(teb.getRelatedContentId());

            } else {

                object = new ReportImageItemManager().selectReportImageItem(db, teb.getRelatedContentId());
                imageCache.put(teb.getRelatedContentId(), object);

            }
            relatedContent.object = object;
            relatedContent.viewable = object != null;

        } else if (RelatedContentType.DOCUMENT.toString().equals(teb.getRelatedContentTypeCode())) {

            Object object = DocDetailsProcess.loadDocument(db, teb.getRelatedContentId(), false);
            relatedContent.object = object;
            relatedContent.viewable = object != null;

        } else if (RelatedContentType.VIDEO.toString().equals(teb.getRelatedContentTypeCode())) {

            relatedContent.object = null;
            relatedContent.viewable = true;

        } else if (teb.getRelatedContentTypeCode() != null) {

            relatedContent.object = null;
            relatedContent.viewable = true;

        }
        return relatedContent;
    }


    /**
     * Loads task details associated with the given text entity.
     *
     * @param db       Database connection to use.
     * @param sess     Information about the currently logged in user.
     * @param teb      Text entity to use.
     * @return TaskModel object (or null if no task details found).
     * @throws Exception
     */
    private static TaskModel loadTask(DBAction db, SessionBean sess, TextEntityBean teb) throws Exception {


        TextEntityParameterManager tepm = new TextEntityParameterManager();
        TaskModelImpl tmi = null;
        if (TextType.TASK.toString().equals(teb.getTextTypeCode())) {

            Map<TextEntityParameterBean.Property, TextEntityParameterBean> tepbMap = tepm.selectTextEntityProperties(db, teb.getTextId(), TextEntityParameterBean.Type.TASK);
            if (!tepbMap.isEmpty()) {

                tmi = new TaskModelImpl(tepbMap, sess, teb, db);

            }

        }
        return tmi;
    }


    /**
     * Retrieves details about any flagged as favorite entries for a given comment.
     *
     * @param db       Database connection to use.
     * @param sess     Information about the currently logged in user.
     * @param teb      Comment to use.
     * @return PersonFavouriteBean object (or null if no details found).
     * @throws Exception
     */
    private static PersonFavouriteBean loadFlaggedFavourite(DBAction db, SessionBean sess, TextEntityBean teb) throws Exception {

        PersonFavouriteManager pfm = new PersonFavouriteManager();
        PersonFavouriteBean pfb = new PersonFavouriteBean();
        pfb.setIpPerson(sess.getPrsnBean().getIpPerson());
        pfb.setFavouriteTypeCode("FLAGGED");
        pfb.setContentTypeCode("COMMENT");
        pfb.setContentId(teb.getTextId());
        return pfm.selectPersonFavourite(db, pfb);

    }


    /**
     * Retrieve list of discussion lists from the database.
     *
     * @param db     Database connection to use.
     * @param item   Full details about the discussion group.
     * @param sess   Information about the currently logged in user.
     * @param form   Form class containing page content for the page.
     * @throws Exception
     */
    private static void loadDiscussionLists(DBAction db, DiscussionGroup item, SessionBean sess, TimelineForm form) throws Exception {


        // load current list of discussion lists for this discussion group
        DiscussionListManager dglm = new DiscussionListManager();
        DiscussionListItemManager dglim = new DiscussionListItemManager();
        List<DiscussionListBean> groupListList = dglm.selectDiscussionListsByDiscussionGroupId(db, item.getGroupId());
        Map<Integer, DiscussionListBean> dglbMap = new HashMap<Integer, DiscussionListBean>();
        Map<String, DiscussionListItemBean> dglibMap = new HashMap<String, DiscussionListItemBean>();
        Map<Integer, List<DiscussionListItemBean>> groupListItemListMap = new HashMap<Integer, List<DiscussionListItemBean>>();
        for (DiscussionListBean dglb : groupListList) {

            dglbMap.put(dglb.getDiscussionListId(), dglb);
            List<DiscussionListItemBean> dglibList = dglim.selectDiscussionListItemsByDiscussionListId(db, dglb.getDiscussionListId());
            for (DiscussionListItemBean dglib : dglibList) {

                dglibMap.put(dglib.getItemId(), dglib);

            }
            groupListItemListMap.put(dglb.getDiscussionListId(), dglibList);

        }
        form.setDiscussionListMap(dglbMap);
        form.setDiscussionListItemMap(dglibMap);
        form.setDiscussionListItemsByDiscussionList(groupListItemListMap);
    }


    /**
    * Determine if user is allowed to view any portion of the report instance in question.
    *
    * @param db            Database connection to use.
    * @param reportInstance        Report instance to examine.
    * @param sess          Information about the currently logged in user.
    * @return True if the user has access, otherwise false.
    * @throws Exception Thrown if a database error occurs, or an invalid state is encountered.
    */
    private static boolean userCanViewReportInstance(DBAction db, ReportInstanceBean reportInstance, SessionBean sess) throws Exception {

        if ("ORGANISATION".equals(reportInstance.getRequestTypeCode())) {

            return true;

        }

        if (sess.getPrsnBean().getIpPerson().equals(reportInstance.getIpCreator())) {

            return true;

        }

        AccessLevelManager accessLevelManager = new AccessLevelManager();
        List<AccessLevelBean> accessLevelList = (List<AccessLevelBean>) (List) accessLevelManager.selectAccessLevels(db, reportInstance.getReportInstanceId(), reportInstance.getReportStatusCode());
        for (AccessLevelBean accessLevel : accessLevelList) {

            if ("PERSON".equals(accessLevel.getAccessSubjectCode())) {

                if (sess.getPrsnBean().getIpPerson().equals(accessLevel.getAccessGroupId())) {

                    return true;

                }

            } else if ("GROUP".equals(accessLevel.getAccessSubjectCode())) {

                if (isPersonInAccessGroup(db, accessLevel.getAccessGroupId(), sess.getPrsnBean().getIpPerson())) {

                    return true;

                }

            }

        }
        return false;
    }


    /**
     * Check if the given person is in the given access group.
     *
     * @param db              Database connection to use.
     * @param accessGroupId   Id of the access group to examine.
     * @param ipPerson        Id of the person to check.
     * @return True if they are in the group, otherwise false.
     * @throws Exception
     */
    private static boolean isPersonInAccessGroup(DBAction db, Integer accessGroupId, Integer ipPerson) throws Exception {

        AccessGroupFlatManager agfm = new AccessGroupFlatManager();
        AccessGroupFlatBean agfb = new AccessGroupFlatBean();
        agfb.setAccessGroupId(accessGroupId);
        agfb.setIpPerson(ipPerson);
        return agfm.selectAccessGroupFlat(db, agfb) != null;

    }



    // ************************************************************************************************************************
    // Methods to insert/update discussion group attributes
    // ************************************************************************************************************************

    /**
     * Adds a new comment (post) to a given discussion group.
     *
     * @param form           TimelineForm object containing drop down selections and the
     *                       new post object.
     * @param sessionBean    Information about the currently logged in user.
     * @return ActionErrors object if a problem occurred, otherwise null.
     */
    public static ActionErrors postDiscussionGroupMessage(TimelineForm form, SessionBean sessionBean) {

        ActionErrors errors = null;
        DBAction db = null;

        LOG.debug("Entering postDiscussionGroupMessage()");
        try {

            db = new DBAction();
            TextProcess tp = new TextProcess();
            AccessLevelManager alm = new AccessLevelManager();
            ReportInstanceManager rim = new ReportInstanceManager();

            TextEntityBean teb = new TextEntityBean();
            teb.setSourceTypeCode(SourceTypeCode.DISCUSSIONGROUP.toString());
            teb.setSourceId(form.getDiscussion().getGroupId());
            teb.setIpPerson(form.getIpPerson());
            teb.setIpOrg(form.getIpOrg());
            teb.setTextTypeCode("DISCUSSIONPOST");
            teb.setTextCodexCode("PLAIN");
            if (form.getUserMessageAccessList().size() == 0) {

                teb.setAccessCode("GLOBAL");

            } else {

                teb.setAccessCode("RESTRICTED");

            }
            teb.setRelatedContentTypeCode(form.getRelatedContentTypeCode());
            teb.setRelatedContentId(form.getRelatedContentId());
            teb.setRelatedURL(form.getRelatedUrl());
            teb.setRelatedURLTitle(form.getRelatedUrlTitle());
            teb.setStepCode(form.getMessagePurposeCode());
            if (form.isDecisionRequired()) {
                teb.setDecisionType(ActivityCommentModel.DecisionType.DECISIONREQUIRED.toString());
                teb.setDecisionDueDate(form.getDecisionDueDateStr().getDate());
            }

            errors = tp.saveText(db, null, form.getUserMessageText(), teb);
            if (errors != null) {

                return errors;

            }

            AccessLevelBean alb = null;
            for (PersonSearchBean psb : form.getUserMessageAccessList()) {

                // grant read access on the new post to each selected recipient
                alb = new AccessLevelBean();
                alb.setEntityTypeCode("COMMENT");
                alb.setEntityId(teb.getTextId());
                alb.setAccessLevelCode("READ");
                alb.setAccessSubjectCode(psb.getSubjectType());
                alb.setAccessGroupId(psb.getIpPerson());
                alm.insertAccessLevel(db, alb);

            }

            String userAccessLevel = "DELETE";
            DiscussionPost dp = new DiscussionPost();
            dp.setTeb(teb);
            dp.setUserAccessLevel(userAccessLevel);
            dp.setPersonFullName(sessionBean.getPrsnBean().getFormattedFullName());

            if (RelatedContentType.REPORT.toString().equals(teb.getRelatedContentTypeCode())) {

                dp.setRelatedContentObject(form.getReportMap().get(teb.getRelatedContentId()));

            } else if (RelatedContentType.BOOKMARK.toString().equals(teb.getRelatedContentTypeCode()) || RelatedContentType.SNAPSHOT.toString().equals(teb.getRelatedContentTypeCode())) {

                ReportInstanceBean rib = rim.selectReportInstance(db, teb.getRelatedContentId());
                if (rib != null && form.getReportMap().get(rib.getReportId()) != null) {

                    dp.setRelatedContentObject(rib);

                }

            } else if (RelatedContentType.DASHBOARD.toString().equals(teb.getRelatedContentTypeCode())) {

                dp.setRelatedContentObject(form.getDashboardMap().get(teb.getRelatedContentId()));

            } else if (RelatedContentType.STORYBOARD.toString().equals(teb.getRelatedContentTypeCode())) {

                dp.setRelatedContentObject(form.getStoryboardMap().get(teb.getRelatedContentId()));

            }

            DiscussionPostThread dpt = new DiscussionPostThread(dp, null, 0, false, sessionBean.getPrsnBean().getIpPerson().equals(teb.getIpPerson()), form.getDiscussion().userCanPost(sessionBean));
            form.getDiscussionThreadMap().put(dpt.getItemId(), dpt);

            db.commit();

        } catch (Exception e) {

            LOG.error("Error: " + e, e);
            errors = new ActionErrors();
            errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
            return errors;

        } finally {

            try {

                if (db != null) {

                    db.disconnect();

                }

            } catch (Exception e) {
                LOG.error(e, e);
            }

        }

        LOG.debug("postDiscussionGroupMessage() completed successfully");
        return errors;
    }


    /**
     * Marks a discussion group as deleted.
     *
     * @param discussion     Full details about the discussion group to delete.
     * @param sess           Information about the currently logged in user.
     * @return ActionErrors object if a problem occurred, otherwise null.
     */
    public static ActionErrors deleteDiscussionGroup(DiscussionGroup discussion, SessionBean sess) {

        ActionErrors errors = null;
        DBAction db = null;

        LOG.debug("Entering deleteDiscussionGroup()");
        try {

            db = new DBAction();
            DiscussionGroupManager dgm = new DiscussionGroupManager();

            DiscussionGroupBean dgb = discussion.getDgb();
            dgb.setStatusCode("DELETED");
            dgm.updateDiscussionGroup(db, dgb);

            List<KeyValuePair> kvpList = new ArrayList<KeyValuePair>();
            kvpList.add(new KeyValuePair("groupName", dgb.getGroupName()));
            EventManager.createEvent(db, "DISCUSSIONGROUP", "GROUPDELETED", kvpList, sess.getPrsnBean().getIpPerson(), discussion.getGroupId(), sess.getPersonSearchIpOrg(), sess.getRemoteHost(), discussion.getGroupId());

            db.commit();

        } catch (Exception e) {

            LOG.error("Error: " + e, e);
            errors = new ActionErrors();
            errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));
            return errors;

        } finally {

            try {

                if (db != null) {

                    db.disconnect();

                }

            } catch (Exception e) {
                LOG.error(e, e);
            }

        }

        LOG.debug("deleteDiscussionGroup() completed successfully");
        return errors;
    }


    /**
     * Determine if the given string is a valid URL.  If the URL is valid, the result and cleaned URL are stored in
     * the supplied JSON object.  If the url is invalid, an error message is stored in the JSON object for display to
     * the user.
     *
     * @param json        Empty JSON object to store the result of the process.
     * @param inURL       String containing URL to check.
     * @return True if a valid URL was found.
     * @throws Exception Thrown if a Json error occurs.
     */
    public static boolean validateURL(JSONObject json, String inURL) throws Exception {
        try {
            InternetAddress ia = null;
            String url = inURL;
            // check if this could be an e-mail address
            if ( url.indexOf(':') < 0 ) {
                try {
                    ia = new InternetAddress(url);
                    ia.validate();
                    ia.setPersonal(null);
                    url = "mailto:" + ia.toString();
                } catch (Exception e) {
                }
            }
            // check for normal URL
            if (url.indexOf(':') < 0) {
                url = "http://" + inURL;
            }
            URL url2 = new URL(url);
            json.put("result", true);
            json.put("url", url2.toString());
            return true;
        } catch (MalformedURLException mue) {
            json.put("result", false);
            json.put("message", mue.getMessage());
            return false;
        }
    }



    // ************************************************************************************************************************
    // Methods to insert/update/delete discussion list entries
    // ************************************************************************************************************************

    /**
     * Update details about a discussion list.  If the list is new, it is inserted into the database.  If the list
     * already exists, the database is updated with the new information.
     *
     * @param db       Database connection to use.
     * @param dglb     Discussion list to store.
     * @return ActionErrors object if a problem occurred, otherwise null.
     */
    public static ActionErrors saveDiscussionList(DBAction db, DiscussionListBean dglb) {

        boolean existingConnection = db != null;
        ActionErrors errors = null;
        try {

            if (!existingConnection) {

                db = new DBAction();

            }
            DiscussionListManager dglm = new DiscussionListManager();

            switch (dglb.getEBChangeStat()) {
                case EntityBean.EBC_UPDATE:
                    // existing list has been changed

                    dglm.updateDiscussionList(db, dglb);
                    break;

                case EntityBean.EBC_INSERT:
                    // new list

                    dglb.setDiscussionListId(SeqManager.getNextObjectiveId(db));
                    dglm.insertDiscussionList(db, dglb);
                    break;

            }
            dglb.resetEBChangeStat();
            if (!existingConnection) {

                db.commit();

            }

        } catch (Exception e) {

            LOG.error("Error: " + e, e);
            errors = new ActionErrors();
            errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));

        } finally {

            try {

                if (!existingConnection && db != null) {

                    db.disconnect();

                }

            } catch (Exception e) {
                LOG.error("Error: " + e, e);
            }

        }

        return errors;
    }


    /**
     * Deletes a discussion list instance from the database, and removes any related discussion list item entries.
     *
     * @param db                 Database connection to use.
     * @param discussionListId   Id of the discussion list to delete.
     * @return ActionErrors object if a problem occurred, otherwise null.
     */
    public static ActionErrors deleteDiscussionList(DBAction db, Integer discussionListId) {

        boolean existingConnection = db != null;
        ActionErrors errors = null;
        try {

            if (!existingConnection) {

                db = new DBAction();

            }
            DiscussionListManager dglm = new DiscussionListManager();
            DiscussionListItemManager dglim = new DiscussionListItemManager();
            dglm.deleteDiscussionListById(db, discussionListId);
            dglim.deleteDiscussionListItemByDiscussionListId(db, discussionListId);

            if (!existingConnection) {

                db.commit();

            }

        } catch (Exception e) {

            LOG.error("Error: " + e, e);
            errors = new ActionErrors();
            errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));

        } finally {

            try {

                if (!existingConnection && db != null) {

                    db.disconnect();

                }

            } catch (Exception e) {
                LOG.error("Error: " + e, e);
            }

        }

        return errors;
    }


    /**
     * Removes a discussion list item from the given discussion list.
     *
     * @param db       Database connection to use.
     * @param itemId   Id of the discussion list item to delete.
     * @return ActionErrors object if a problem occurred, otherwise null.
     */
    public static ActionErrors deleteDiscussionListItem(DBAction db, String itemId) {

        boolean existingConnection = db != null;
        ActionErrors errors = null;
        try {

            if (!existingConnection) {

                db = new DBAction();

            }
            new DiscussionListItemManager().deleteDiscussionListItemByItemId(db, itemId);
            if (!existingConnection) {

                db.commit();

            }

        } catch (Exception e) {

            LOG.error("Error: " + e, e);
            errors = new ActionErrors();
            errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));

        } finally {

            try {

                if (!existingConnection && db != null) {

                    db.disconnect();

                }

            } catch (Exception e) {
                LOG.error("Error: " + e, e);
            }

        }

        return errors;
    }



    // ************************************************************************************************************************
    // Methods to move stored topics and content between discussion groups and discussion lists
    // ************************************************************************************************************************

    /**
     * Creates a new CommentDestinationSetUpModel object, suitable for display on page when deciding where to move
     * various items.
     *
     * @param db            Database connection to use.
     * @param sess          Information about the currently logged in user.
     * @param form          Form class containing page content for the page.
     * @return CommentDestinationSetUpModel object containing all content.
     * @throws ActionErrorsException Thrown if an error occurs.
     */
    public static CommentDestinationSetUpModel newCommentDestinationSetUpModel(DBAction db, SessionBean sess, TimelineForm form) throws ActionErrorsException {

        boolean existingConnection = db != null;
        try {

            if (!existingConnection) {

                db = new DBAction();

            }
            TimelineLoadProcess.loadDiscussionGroups(db, form, sess);

            return new CommentDestinationSetUpModelSessionImpl(sess, form);

        } catch (Exception e) {

            LOG.error("Error: " + e, e);
            ActionErrors errors = new ActionErrors();
            errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));
            throw new ActionErrorsException(errors);

        } finally {

            try {

                if (!existingConnection && db != null) {

                    db.disconnect();

                }

            } catch (Exception e) {
                LOG.error("Error: " + e, e);
            }

        }

    }


    /**
     * Moves a comment thread from the current discussion group, to a new discussion list within another discussion
     * group.
     *
     * @param db                      Database connection to use.
     * @param form                    Form class containing page content for the page.
     * @param sess                    Information about the currently logged in user.
     * @param itemId                  Id of the comment thread being moved.
     * @param targetDiscussionGroupId Id of the discussion group to move the comment item into.
     * @param targetDiscussionListId  Id of the discussing list to add the comment item to (or Const.ZERO to leave unassigned).
     * @param targetSortOrder         Sort order to give the moved comment item.
     * @return ActionErrors object if a problem occurred, otherwise null.
     */
    public static ActionErrors movePost(DBAction db, TimelineForm form, SessionBean sess, String itemId, Integer targetDiscussionGroupId, Integer targetDiscussionListId, Integer targetSortOrder) {

        boolean existingConnection = db != null;
        ActionErrors errors = null;

        // check the user has permission to add new topics to the target discussion group
        boolean userCanPost = false;
        DiscussionGroup dg2 = form.getDiscussionMap().get(targetDiscussionGroupId);
        if (dg2 != null) {

            userCanPost = dg2.userCanPost(sess);

        }

        // check the user is allowed to move the selected topic
        boolean userCanDelete = false;
        CommentThreadItem cti = form.getDiscussionThreadMap().get(itemId);
        if (cti != null) {

            if (cti instanceof DiscussionPostThreadItem) {

                // discussion post on the normal stream: check against its own discussion group
                DiscussionPostThreadItem dpti = (DiscussionPostThreadItem) cti;
                userCanDelete = dpti.getGroup().userCanDeleteThread(sess, dpti);

            }
            if (cti instanceof DiscussionPostThread) {

                // discussion post in the current discussion group: check against that group
                DiscussionGroup dg = form.getDiscussion();
                DiscussionPostThread dpti = (DiscussionPostThread) cti;
                userCanDelete = dg != null && dg.userCanDeleteThread(sess, dpti);

            }

        }
        if (!userCanDelete && cti != null) {

            userCanDelete = sess.getPrsnBean().getIpPerson().equals(cti.getRootComment().getTeb().getIpPerson());

        }

        if (!(userCanPost && userCanDelete)) {

            errors = new ActionErrors();
            errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.discussiongroup.movepost.notallowed"));
            return errors;

        }

        try {

            if (!existingConnection) {

                db = new DBAction();

            }
            DiscussionListManager dglm = new DiscussionListManager();

            loadDiscussionGroup(form, sess, form.getDiscussion().getGroupId(), false);

            // get current comment thread and move to new destination
            // if its not a discussion topic, check if a stream pointer already exists
            cti = form.getDiscussionThreadMap().get(itemId);
            TextEntityBean teb = cti.getRootComment().getTeb();
            if (SourceTypeCode.DISCUSSIONGROUP != SourceTypeCode.valueOf(teb.getSourceTypeCode())) {

                ActivityStreamProcess.saveStreamPointer(db, targetDiscussionGroupId, teb, sess.getPersonSearchIpOrg());

            } else {

                TextEntityManager tem = new TextEntityManager();
                List<TextEntityBean> tebList = new ArrayList<TextEntityBean>();
                tebList.add(teb);
                for (CommentItem ci : cti.getReplyList()) {

                    tebList.add(ci.getTeb());

                }
                for (TextEntityBean teb2 : tebList) {

                    teb2.setSourceId(targetDiscussionGroupId);
                    tem.updateTextEntity(db, teb2);

                }

            }
            DiscussionListItemManager dlim = new DiscussionListItemManager();
            dlim.deleteDiscussionListItemByItemId(db, itemId);

            // remove current comment thread (and anything it points to) from the page
            cti = form.getDiscussionThreadMap().remove(itemId);
            form.getDiscussionList().remove(cti);

            DiscussionListItemBean dglib = form.getDiscussionListItemMap().get(itemId);
            if (dglib != null) {

                // remove the first entry with a matching itemId
                List<DiscussionListItemBean> dsripL1 = form.getDiscussionListItemsByDiscussionList().get(dglib.getDiscussionListId());
                for (Iterator<DiscussionListItemBean> iter2 = dsripL1.iterator(); iter2.hasNext();) {

                    dglib = iter2.next();
                    if (dglib.getItemId().equals(itemId)) {

                        iter2.remove();
                        break;

                    }

                }

            }

            if (!Const.ZERO.equals(targetDiscussionListId)) {

                DiscussionListBean dglb = new DiscussionListBean();
                dglb.setDiscussionGroupId(targetDiscussionGroupId);
                dglb.setDiscussionListId(targetDiscussionListId);
                dglb = dglm.selectDiscussionList(db, dglb);
                if (dglb != null) {
                    // not null is fine, null means that they are trying to move to an invalid list

                    List<DiscussionListItemBean> dglibList = dlim.selectDiscussionListItemsByDiscussionListId(db, targetDiscussionListId);
                    Collections.sort(dglibList, new UtilComparator("SortOrder"));

                    Integer fullSortOrder = 0;
                    if (targetSortOrder <= 1) {

                        fullSortOrder = 1;
                        targetSortOrder = 1;

                    } else if (targetSortOrder > dglibList.size()) {

                        if (dglibList.isEmpty()) {

                            fullSortOrder = 1;

                        } else {

                            fullSortOrder = dglibList.get(dglibList.size() - 1).getSortOrder() + 1;

                        }
                        targetSortOrder = dglibList.size() + 1;

                    } else {

                        fullSortOrder = dglibList.get(targetSortOrder - 1).getSortOrder();

                    }

                    List<DiscussionListItemBean> insertItemList = new ArrayList<DiscussionListItemBean>();
                    List<DiscussionListItemBean> updateItemList = new ArrayList<DiscussionListItemBean>();
                    DiscussionListItemBean dglib2 = new DiscussionListItemBean();
                    dglib2.setDiscussionListId(targetDiscussionListId);
                    dglib2.setItemId(itemId);
                    dglib2.setSortOrder(fullSortOrder);
                    fullSortOrder++;
                    insertItemList.add(dglib2);
                    for (DiscussionListItemBean dsrii : dglibList.subList(targetSortOrder - 1, dglibList.size())) {

                        dsrii.setSortOrder(fullSortOrder);
                        fullSortOrder++;
                        updateItemList.add(dsrii);

                    }

                    for (DiscussionListItemBean dsrii : insertItemList) {

                        dlim.insertDiscussionListItem(db, dsrii);

                    }
                    for (DiscussionListItemBean dsrii : updateItemList) {

                        dlim.updateDiscussionListItem(db, dsrii);

                    }

                }

            }

            if (!existingConnection) {

                db.commit();

            }

        } catch (Exception e) {

            LOG.error("Error: " + e, e);
            errors = new ActionErrors();
            errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));

        } finally {

            try {

                if (!existingConnection && db != null) {

                    db.disconnect();

                }

            } catch (Exception e) {
                LOG.error("Error: " + e, e);
            }

        }

        return errors;
    }


    /**
     * Copies a comment thread from the current discussion group to a new discussion list within another discussion
     * group.
     *
     * @param db                         Database connection to use.
     * @param form                       Form class containing page content for the page.
     * @param sess                       Information about the currently logged in user.
     * @param itemId                     Id of the comment thread being copied.
     * @param targetDiscussionGroupId    Id of the discussion group to copy the comment item into.
     * @param targetDiscussionListId     Id of the discussing list to add the comment item to (or Const.ZERO to leave unassigned).
     * @param targetSortOrder            Sort order to give the copied comment item.
     * @return ActionErrors object if a problem occurred, otherwise null.
     */
    public static ActionErrors copyPost(DBAction db, TimelineForm form, SessionBean sess, String itemId, Integer targetDiscussionGroupId, Integer targetDiscussionListId, Integer targetSortOrder) {

        boolean existingConnection = db != null;
        ActionErrors errors = null;

        // check the user has permission to add new topics to the target discussion group
        boolean userCanPost = false;
        DiscussionGroup dg2 = form.getDiscussionMap().get(targetDiscussionGroupId);
        if (dg2 != null) {

            userCanPost = dg2.userCanPost(sess);

        }

        if (!userCanPost) {

            errors = new ActionErrors();
            errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.discussiongroup.copypost.notallowed"));
            return errors;

        }

        try {

            if (!existingConnection) {

                db = new DBAction();

            }
            DiscussionListManager dglm = new DiscussionListManager();

            loadDiscussionGroup(form, sess, form.getDiscussion().getGroupId(), false);

            // get posts and related comments, and save to chosen discussion group
            CommentThreadItem cti = form.getDiscussionThreadMap().get(itemId);
            TextEntityBean rootTeb = cti.getRootComment().getTeb();
            TextEntityBean copiedRootTeb = null;
            List<TextEntityBean> copied = new ArrayList<TextEntityBean>();

            TextProcess tp = new TextProcess();
            copiedRootTeb = rootTeb.duplicate();
            copied.add(copiedRootTeb);

            for (CommentItem ci : cti.getReplyList()) {

                copied.add(ci.getTeb().duplicate());

            }

            for (TextEntityBean teb2 : copied) {

                errors = tp.cloneText(teb2, db);
                if (errors != null) {

                    return errors;

                }
                teb2.setSourceId(targetDiscussionGroupId);
                if (!UtilInteger.isNullOrZero(teb2.getParentTextId())) {

                    teb2.setParentTextId(copiedRootTeb.getTextId());

                }
                errors = TextProcess.updateTextEntity(db, teb2);
                if (errors != null) {

                    return errors;

                }

            }

            if (!Const.ZERO.equals(targetDiscussionListId)) {

                DiscussionListBean dglb = new DiscussionListBean();
                dglb.setDiscussionGroupId(targetDiscussionGroupId);
                dglb.setDiscussionListId(targetDiscussionListId);
                dglb = dglm.selectDiscussionList(db, dglb);
                if (dglb != null) {

                    DiscussionListItemManager dlim = new DiscussionListItemManager();

                    List<DiscussionListItemBean> dglibList = dlim.selectDiscussionListItemsByDiscussionListId(db, targetDiscussionListId);
                    Collections.sort(dglibList, new UtilComparator("SortOrder"));

                    Integer fullSortOrder = 0;
                    if (targetSortOrder <= 1) {

                        fullSortOrder = 1;
                        targetSortOrder = 1;

                    } else if (targetSortOrder > dglibList.size()) {

                        if (dglibList.isEmpty()) {

                            fullSortOrder = 1;

                        } else {

                            fullSortOrder = dglibList.get(dglibList.size() - 1).getSortOrder() + 1;

                        }
                        targetSortOrder = dglibList.size() + 1;

                    } else {

                        fullSortOrder = dglibList.get(targetSortOrder - 1).getSortOrder();

                    }

                    List<DiscussionListItemBean> insertItemList = new ArrayList<DiscussionListItemBean>();
                    List<DiscussionListItemBean> updateItemList = new ArrayList<DiscussionListItemBean>();
                    DiscussionListItemBean dglib = new DiscussionListItemBean();
                    dglib.setDiscussionListId(targetDiscussionListId);
                    dglib.setSortOrder(fullSortOrder);
                    fullSortOrder++;
                    Integer savedId = rootTeb.getTextId();
                    cti.getRootComment().getTeb().setTextId(copiedRootTeb.getTextId());
                    dglib.setItemId(cti.getItemId());
                    cti.getRootComment().getTeb().setTextId(savedId);
                    insertItemList.add(dglib);
                    for (DiscussionListItemBean dsrii : dglibList.subList(targetSortOrder - 1, dglibList.size())) {

                        dsrii.setSortOrder(fullSortOrder);
                        fullSortOrder++;
                        updateItemList.add(dsrii);

                    }

                    for (DiscussionListItemBean dsrii : insertItemList) {

                        dlim.insertDiscussionListItem(db, dsrii);

                    }
                    for (DiscussionListItemBean dsrii : updateItemList) {

                        dlim.updateDiscussionListItem(db, dsrii);

                    }

                }

            }

            if (!existingConnection) {

                db.commit();

            }

        } catch (Exception e) {

            LOG.error("Error: " + e, e);
            errors = new ActionErrors();
            errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));

        } finally {

            try {

                if (!existingConnection && db != null) {

                    db.disconnect();

                }

            } catch (Exception e) {
                LOG.error("Error: " + e, e);
            }

        }

        return errors;
    }


    /**
     * Loads set up data required to support the move various discussion list items page.  The data retrieved
     * consists of a user-specific list of discussion groups that the user is allowed to use.
     *
     * @param db              Database connection to use.
     * @param sess            Information about the currently logged in user.
     * @param discussionlist  List used to store discussion group data.
     * @return ActionErrors object if a problem occurred, otherwise null.
     */
    public static ActionErrors getMoveDiscussionListSetUpData(DBAction db, SessionBean sess, List<Map<String, Object>> discussionlist) {

        boolean existingConnection = db != null;
        ActionErrors errors = null;
        try {

            if (!existingConnection) {

                db = new DBAction();

            }
            discussionlist.clear();

            Map<Integer, DiscussionGroup> groupMap = TimelineLoadProcess.loadDiscussionGroups(db, sess);
            for (Iterator<Map.Entry<Integer, DiscussionGroup>> iter = groupMap.entrySet().iterator(); iter.hasNext();) {

                DiscussionGroup dg = iter.next().getValue();
                if (dg.userCanEditDiscussionGroup(sess) && dg.userCanPost(sess)) {
                    // allowed to edit lists in this discussion group, and can add comments
                } else {

                    iter.remove();

                }

            }

            // load data required for groups and lists
            Set<Integer> dgIdSet = groupMap.keySet();
            DiscussionListManager dglm = new DiscussionListManager();
            Map<Integer, Integer> countLookup = dglm.getDiscussionListCountByDiscussionGroup(db, dgIdSet);

            for (Map.Entry<Integer, DiscussionGroup> me : groupMap.entrySet()) {

                DiscussionGroup group = me.getValue();
                Map<String, Object> m = new HashMap<String, Object>();
                m.put("id", group.getGroupId());
                m.put("groupName", group.getDgb().getGroupName());
                m.put("discussionListCount", countLookup.containsKey(group.getGroupId()) ? countLookup.get(group.getGroupId()) : 0);
                discussionlist.add(m);
            }

        } catch (Exception e) {

            LOG.error("Error: " + e, e);
            errors = new ActionErrors();
            errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));

        } finally {

            try {

                if (!existingConnection && db != null) {

                    db.disconnect();

                }

            } catch (Exception e) {
                LOG.error("Error: " + e, e);
            }

        }

        return errors;
    }


    /**
     * Moves a discussion list, along with all contained items and comments, into another discussion group.
     *
     * @param db                      Database connection to use.
     * @param form                    Form class containing page content for the page.
     * @param sess                    Information about the currently logged in user.
     * @param dlistId                 Id of the discussion list to move.
     * @param targetDiscussionGroupId Id of the discussion group to move the comment item into.
     * @param targetSortOrder         Sort order to give the moved discussion list.
     * @return ActionErrors object if a problem occurred, otherwise null.
     */
    public static ActionErrors moveDiscussionList(DBAction db, TimelineForm form, SessionBean sess, Integer dlistId, Integer targetDiscussionGroupId, Integer targetSortOrder) {

        boolean existingConnection = db != null;
        ActionErrors errors = null;

        boolean userCanEditDiscussionGroup = form.getDiscussion().userCanEditDiscussionGroup(sess);
        boolean userCanDeleteAnyThread = form.getDiscussion().userCanDeleteAnyThread(sess);

        // check the user has permission to add new topics to the target discussion group
        boolean userCanPost = false;
        DiscussionGroup dg2 = form.getDiscussionMap().get(targetDiscussionGroupId);
        if (dg2 != null && dg2.userCanPost(sess) && dg2.userCanEditDiscussionGroup(sess)) {

            // the user has to be able to post to and edit lists in the target discussion group...
            userCanPost = true;

        }

        if (!(userCanEditDiscussionGroup && userCanDeleteAnyThread && userCanPost)) {

            errors = new ActionErrors();
            errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.discussiongroup.movediscussionlist.notallowed"));
            return errors;

        }

        try {

            if (!existingConnection) {

                db = new DBAction();

            }
            TextEntityManager tem = new TextEntityManager();
            DiscussionListManager dglm = new DiscussionListManager();

            loadDiscussionGroup(form, sess, form.getDiscussion().getGroupId(), false);

            // get list of comment threads and move to new destination
            // if its not a discussion topic, check if a stream pointer already exists
            CommentThreadItem cti = null;
            List<TextEntityBean> tebList = new ArrayList<TextEntityBean>();
            for (DiscussionListItemBean dsrii : form.getDiscussionListItemsByDiscussionList().get(dlistId)) {

                cti = form.getDiscussionThreadMap().get(dsrii.getItemId());
                TextEntityBean teb = cti.getRootComment().getTeb();
                if (SourceTypeCode.DISCUSSIONGROUP != SourceTypeCode.valueOf(teb.getSourceTypeCode())) {

                    ActivityStreamProcess.saveStreamPointer(db, targetDiscussionGroupId, teb, sess.getPersonSearchIpOrg());

                } else {

                    tebList.add(teb);
                    for (CommentItem ci : cti.getReplyList()) {

                        tebList.add(ci.getTeb());

                    }

                }

            }
            for (TextEntityBean teb2 : tebList) {

                teb2.setSourceId(targetDiscussionGroupId);
                tem.updateTextEntity(db, teb2);

            }

            // copy list to new destination
            DiscussionListBean dglb = form.getDiscussionListMap().get(dlistId);
            DiscussionListBean dglb2 = dglb.duplicate();
            dglb2.setDiscussionGroupId(targetDiscussionGroupId);

            List<DiscussionListBean> dglbList = dglm.selectDiscussionListsByDiscussionGroupId(db, targetDiscussionGroupId);
            Collections.sort(dglbList, new UtilComparator("SortOrder"));

            Integer fullSortOrder = 0;
            if (targetSortOrder <= 1) {

                fullSortOrder = 1;
                targetSortOrder = 1;

            } else if (targetSortOrder > dglbList.size()) {

                if (dglbList.isEmpty()) {

                    fullSortOrder = 1;

                } else {

                    fullSortOrder = dglbList.get(dglbList.size() - 1).getSortOrder() + 1;

                }
                targetSortOrder = dglbList.size() + 1;

            } else {

                fullSortOrder = dglbList.get(targetSortOrder - 1).getSortOrder();

            }

            dglb2.setSortOrder(fullSortOrder);
            fullSortOrder++;
            dglm.deleteDiscussionList(db, dglb);
            dglm.insertDiscussionList(db, dglb2);

            for (DiscussionListBean dglb3 : dglbList.subList(targetSortOrder - 1, dglbList.size())) {

                dglb3.setSortOrder(fullSortOrder);
                fullSortOrder++;
                dglm.updateDiscussionList(db, dglb3);

            }

            // remove current list and associated content from the page
            for (DiscussionListItemBean dsrii : form.getDiscussionListItemsByDiscussionList().get(dlistId)) {

                form.getDiscussionThreadMap().remove(dsrii.getItemId());
                form.getDiscussionListItemMap().remove(dsrii.getItemId());

            }
            form.getDiscussionListItemsByDiscussionList().remove(dlistId);
            form.getDiscussionListMap().remove(dlistId);

            if (!existingConnection) {

                db.commit();

            }

        } catch (Exception e) {

            LOG.error("Error: " + e, e);
            errors = new ActionErrors();
            errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));

        } finally {

            try {

                if (!existingConnection && db != null) {

                    db.disconnect();

                }

            } catch (Exception e) {
                LOG.error("Error: " + e, e);
            }

        }

        return errors;
    }


    /**
     * Moves a set of items currently stored on a particular discussion list into another discussion list.
     *
     * @param db                      Database connection to use.
     * @param form                    Form class containing page content for the page.
     * @param sess                    Information about the currently logged in user.
     * @param srcDiscussionListId     Id of the current discussion list.
     * @param targetDiscussionListId  Id of the discussion list to move the comment items into.
     * @param targetSortOrder  Sort order to give the moved items.
     * @return ActionErrors object if a problem occurred, otherwise null.
     */
    public static ActionErrors moveDiscussionListItems(DBAction db, TimelineForm form, SessionBean sess, Integer srcDiscussionListId, Integer targetDiscussionListId, Integer targetSortOrder) {

        boolean existingConnection = db != null;
        ActionErrors errors = null;

        if (!form.getDiscussion().userIsConfirmedMember()) {

            errors = new ActionErrors();
            errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.discussiongroup.movediscussionlistitems.notallowed"));
            return errors;

        }

        try {

            if (!existingConnection) {

                db = new DBAction();

            }
            DiscussionListItemManager dlim = new DiscussionListItemManager();

            List<DiscussionListItemBean> sourceItemList = dlim.selectDiscussionListItemsByDiscussionListId(db, srcDiscussionListId);
            Collections.sort(sourceItemList, new UtilComparator("SortOrder"));

            List<DiscussionListItemBean> targetItemList = dlim.selectDiscussionListItemsByDiscussionListId(db, targetDiscussionListId);
            Collections.sort(targetItemList, new UtilComparator("SortOrder"));

            Integer fullSortOrder = 0;
            if (targetSortOrder <= 1) {

                fullSortOrder = 1;
                targetSortOrder = 1;

            } else if (targetSortOrder > targetItemList.size()) {

                if (targetItemList.isEmpty()) {

                    fullSortOrder = 1;

                } else {

                    fullSortOrder = targetItemList.get(targetItemList.size() - 1).getSortOrder() + 1;

                }
                targetSortOrder = targetItemList.size() + 1;

            } else {

                fullSortOrder = targetItemList.get(targetSortOrder - 1).getSortOrder();

            }

            // for each discussion list item that needs to be moved, create a duplicate and remove original
            List<DiscussionListItemBean> insertItemList = new ArrayList<DiscussionListItemBean>();
            List<DiscussionListItemBean> updateItemList = new ArrayList<DiscussionListItemBean>();
            List<DiscussionListItemBean> deleteItemList = new ArrayList<DiscussionListItemBean>();
            for (DiscussionListItemBean dsrii : sourceItemList) {

                DiscussionListItemBean dsrii2 = dsrii.duplicate();
                dsrii2.setDiscussionListId(targetDiscussionListId);
                dsrii2.setSortOrder(fullSortOrder);
                fullSortOrder++;
                deleteItemList.add(dsrii);
                insertItemList.add(dsrii2);

            }
            for (DiscussionListItemBean dsrii : targetItemList.subList(targetSortOrder - 1, targetItemList.size())) {

                dsrii.setSortOrder(fullSortOrder);
                fullSortOrder++;
                updateItemList.add(dsrii);

            }

            for (DiscussionListItemBean dsrii : deleteItemList) {

                dlim.deleteDiscussionListItem(db, dsrii);

            }
            for (DiscussionListItemBean dsrii : insertItemList) {

                dlim.insertDiscussionListItem(db, dsrii);
                form.getDiscussionListItemMap().put(dsrii.getItemId(), dsrii);

            }
            for (DiscussionListItemBean dsrii : updateItemList) {

                dlim.updateDiscussionListItem(db, dsrii);
                form.getDiscussionListItemMap().put(dsrii.getItemId(), dsrii);

            }

            if (!existingConnection) {

                db.commit();

            }

            // completely reload page to ensure all configurations are correctly set (sort orders, position of items, etc)
            loadDiscussionGroup(form, sess, form.getDiscussion().getGroupId(), false);

        } catch (Exception e) {

            LOG.error("Error: " + e, e);
            errors = new ActionErrors();
            errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));

        } finally {

            try {

                if (!existingConnection && db != null) {

                    db.disconnect();

                }

            } catch (Exception e) {
                LOG.error("Error: " + e, e);
            }

        }

        return errors;
    }


    /**
     * Deletes all items currently stored on a particular discussion list.
     *
     * @param db                      Database connection to use.
     * @param form                    Form class containing page content for the page.
     * @param sess                    Information about the currently logged in user.
     * @param targetDiscussionListId  Id of the discussion list whose items are deleted.
     * @param itemMap                 Map of items on the current page.
     * @return ActionErrors object if a problem occurred, otherwise null.
     */
    public static ActionErrors deleteDiscussionListItems(DBAction db, TimelineForm form, SessionBean sess, Integer targetDiscussionListId, Map<String, CommentThreadItem> itemMap) {

        boolean existingConnection = db != null;
        ActionErrors errors = null;

        if (!form.getDiscussion().userCanDeleteAnyThread(sess)) {

            errors = new ActionErrors();
            errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.discussiongroup.movediscussionlistitems.notallowed"));
            return errors;

        }

        try {

            if (!existingConnection) {

                db = new DBAction();

            }
            DiscussionListItemManager dlim = new DiscussionListItemManager();

            List<DiscussionListItemBean> targetItemList = dlim.selectDiscussionListItemsByDiscussionListId(db, targetDiscussionListId);
            for (DiscussionListItemBean dsrii : targetItemList) {

                TimelineSaveProcess.deleteCommentThread(db, itemMap.get(dsrii.getItemId()), sess);
                dlim.deleteDiscussionListItem(db, dsrii);

            }

            if (!existingConnection) {

                db.commit();

            }

        } catch (Exception e) {

            LOG.error("Error: " + e, e);
            errors = new ActionErrors();
            errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.save"));

        } finally {

            try {

                if (!existingConnection && db != null) {

                    db.disconnect();

                }

            } catch (Exception e) {
                LOG.error("Error: " + e, e);
            }

        }

        return errors;
    }



    // ************************************************************************************************************************
    // Methods to apply model updates sent by the client
    // ************************************************************************************************************************


    /**
     * Update details about a DiscussionList, given a Model object that has been sent back to the server by the client
     * browser via an XMLHttpRequest.
     *
     * @param dlm   DiscussionListModel object containing updates to be applied.
     * @param form  TimelineForm object containing the current page content.
     */
    public static void applyModel(DiscussionListModel dlm, TimelineForm form) {

        DiscussionListBean dglb = form.getDiscussionListMap().get(dlm.getId());
        List<DiscussionListBean> list2 = new ArrayList<DiscussionListBean>();
        List<DiscussionListBean> list3 = new ArrayList<DiscussionListBean>(form.getDiscussionListMap().values());
        Collections.sort(list3, new UtilComparator("SortOrder"));
        if (dglb != null) {

            if (dlm.getOrder() != null && !dlm.getOrder().equals(dglb.getSortOrder())) {

                // order of list is changing
                if (dglb.getSortOrder().compareTo(dlm.getOrder()) > 0) {

                    // list is moving up, increase sort order of lists in between to keep everything static
                    for (DiscussionListBean tmp : list3) {

                        if (tmp.getSortOrder().compareTo(dlm.getOrder()) >= 0 && tmp != dglb) {

                            if (tmp.getSortOrder().compareTo(dglb.getSortOrder()) > 0) {

                                break;

                            }
                            tmp.setSortOrder(tmp.getSortOrder() + 1);
                            list2.add(tmp);

                        }

                    }

                } else if (dglb.getSortOrder().compareTo(dlm.getOrder()) < 0) {

                    // list is moving down, decrease sort order of lists in between to keep everything static
                    for (DiscussionListBean tmp : list3) {

                        if (tmp.getSortOrder().compareTo(dglb.getSortOrder()) >= 0 && tmp != dglb) {

                            if (tmp.getSortOrder().compareTo(dlm.getOrder()) > 0) {

                                break;

                            }
                            tmp.setSortOrder(tmp.getSortOrder() - 1);
                            list2.add(tmp);

                        }

                    }

                }
                dglb.setSortOrder(dlm.getOrder());

            }

        } else {

            dglb = new DiscussionListBean();
            dglb.setDiscussionGroupId(form.getDiscussion().getGroupId());
            dglb.setSortOrder(list3.isEmpty() ? 0 : list3.get(list3.size() - 1).getSortOrder() + 1);

        }
        dglb.setName(dlm.getName());
        dglb.setDescription(dlm.getDescription());
        dglb.setColour(dlm.getColour());
        list2.add(dglb);

        // save list changes to the database
        DBAction db = null;
        try {

            db = new DBAction();

            for (DiscussionListBean dsrb2 : list2) {
                // apply change up/down in sort order and save everything
                ActionErrors errors = saveDiscussionList(db, dsrb2);
                if (errors != null) {
                    throw new ActionErrorsException(errors);
                }

            }
            db.commit();

        } catch (ActionErrorsException e1) {
            e1.printStackTrace();
            return;
        } catch (Exception e) {
            e.printStackTrace();
            return;
        } finally {
            if (db != null) {
                try {
                    db.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

        form.getDiscussionListMap().put(dglb.getDiscussionListId(), dglb);
    }


    /**
     * Update details about a DiscussionListItem, given a Model object that has been sent back to the server by the
     * client browser via an XMLHttpRequest.
     *
     * @param dglim  DiscussionListItemModel object containing updates to be applied.
     * @param form   TimelineForm object containing the current page content.
     */
    public static void applyModel(DiscussionListItemModel dglim, TimelineForm form) {

        DiscussionListItemBean dsrii = form.getDiscussionListItemMap().get(dglim.getTimelineEventId());
        if (dsrii != null && dsrii.getDiscussionListId().equals(dglim.getDiscussionListId())) {

            if (dsrii.getSortOrder().equals(dglim.getSortOrder())) {
                // no changes to apply
                return;

            }

        }

        // list of changes to save to database
        List<DiscussionListItemBean> insertList = new ArrayList<DiscussionListItemBean>();
        List<DiscussionListItemBean> updateList = new ArrayList<DiscussionListItemBean>();
        List<DiscussionListItemBean> deleteList = new ArrayList<DiscussionListItemBean>();

        if (dsrii == null) {

            // its first time we have seen this item
            dsrii = new DiscussionListItemBean();
            dsrii.setDiscussionListId(0);
            dsrii.setItemId(dglim.getTimelineEventId());
            dsrii.setSortOrder(0);

        }

        // remove discussion item from its old container
        Integer olist = dsrii.getDiscussionListId();
        if (!dsrii.getDiscussionListId().equals(0)) {

            form.getDiscussionListItemsByDiscussionList().get(olist).remove(dsrii);
            form.getDiscussionListItemMap().remove(dsrii.getItemId());

        }

        // add discussion item to new container and re-arrange sort orders to make room
        Integer nlist = dglim.getDiscussionListId();
        if (nlist != null && !nlist.equals(0)) {
            // item has been moved to a new list (or is being reordered in its current list)

            // move discussion item into given discussion list and re-order existing entries
            List<DiscussionListItemBean> list2 = form.getDiscussionListItemsByDiscussionList().get(nlist);
            boolean ndiff = !olist.equals(nlist);
            if (list2 == null || list2.isEmpty()) {
                // the destination list is empty

                DiscussionListItemBean dsrii2 = dsrii.duplicate();
                dsrii2.setDiscussionListId(nlist);
                dsrii2.setSortOrder(0);
                deleteList.add(dsrii);
                insertList.add(dsrii2);

                if (list2 == null) {

                    list2 = new ArrayList<DiscussionListItemBean>();

                }
                list2.add(dsrii2);
                form.getDiscussionListItemsByDiscussionList().put(nlist, list2);
                form.getDiscussionListItemMap().put(dsrii2.getItemId(), dsrii2);

            } else {
                // we will need to re-arrange the sort order of the destination list

                Collections.sort(list2, new UtilComparator("SortOrder"));
                if (ndiff || dsrii.getSortOrder().compareTo(dglim.getSortOrder()) > 0) {

                    // list is moving up, increase sort order of lists in between to keep everything static
                    for (DiscussionListItemBean dsrii2 : list2) {

                        if (dsrii2.getSortOrder().compareTo(dglim.getSortOrder()) >= 0) {

                            if (!ndiff && dsrii2.getSortOrder().compareTo(dsrii.getSortOrder()) > 0) {

                                break;

                            }
                            dsrii2.setSortOrder(dsrii2.getSortOrder() + 1);
                            updateList.add(dsrii2);

                        }

                    }

                } else if (dsrii.getSortOrder().compareTo(dglim.getSortOrder()) < 0) {

                    // list is moving down, decrease sort order of lists in between to keep everything static
                    for (DiscussionListItemBean dsrii2 : list2) {

                        if (dsrii2.getSortOrder().compareTo(dsrii.getSortOrder()) >= 0) {

                            if (dsrii2.getSortOrder().compareTo(dglim.getSortOrder()) > 0) {

                                break;

                            }
                            dsrii2.setSortOrder(dsrii2.getSortOrder() - 1);
                            updateList.add(dsrii2);

                        }

                    }

                }
                if (ndiff) {

                    DiscussionListItemBean dsrii2 = dsrii.duplicate();
                    dsrii2.setDiscussionListId(nlist);
                    dsrii2.setSortOrder(dglim.getSortOrder());
                    deleteList.add(dsrii);
                    insertList.add(dsrii2);

                    list2.add(dsrii2);
                    form.getDiscussionListItemMap().put(dsrii2.getItemId(), dsrii2);

                } else {

                    dsrii.setSortOrder(dglim.getSortOrder());
                    updateList.add(dsrii);

                    list2.add(dsrii);
                    form.getDiscussionListItemMap().put(dsrii.getItemId(), dsrii);

                }

            }

        } else {
            // item has been removed from any list it was in

            deleteList.add(dsrii);

        }

        // save list changes to the database
        DBAction db = null;
        try {

            db = new DBAction();
            DiscussionListItemManager dlib = new DiscussionListItemManager();

            for (DiscussionListItemBean dsrib2 : deleteList) {

                dlib.deleteDiscussionListItem(db, dsrib2);

            }
            for (DiscussionListItemBean dsrib2 : insertList) {

                dlib.insertDiscussionListItem(db, dsrib2);
                form.getDiscussionListItemMap().put(dsrib2.getItemId(), dsrib2);

            }
            for (DiscussionListItemBean dsrib2 : updateList) {

                dlib.updateDiscussionListItem(db, dsrib2);

            }
            db.commit();

        } catch (ActionErrorsException e1) {
            e1.printStackTrace();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (db != null) {
                try {
                    db.disconnect();
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        }

    }


    /**
     * Update details about a DiscussionGroup, given a Model object that has been sent back to the server by the
     * client browser via an XMLHttpRequest.
     *
     * @param dsm    DiscussionSaveModel object containing updates to be applied.
     * @param form   TimelineForm object containing the current page content.
     * @param sess   Information about the currently logged in user.
     * @return The saved DiscussionGroupBean.
     * @throws ActionErrorsException Thrown if an error occurs.
     */
    public static DiscussionGroupBean applyModel(DiscussionSaveModel dsm, TimelineForm form, SessionBean sess) throws ActionErrorsException {

        DiscussionGroup dg;
        if (dsm.getDiscussionGroupId() == null || Const.ZERO.equals(dsm.getDiscussionGroupId())) {

            dg = new DiscussionGroup();
            dg.setDgb(new DiscussionGroupBean());
            dg.getDgb().setStatusCode("OPEN");

        } else {

            dg = loadDiscussionGroup(null, dsm.getDiscussionGroupId(), sess);
            if (dg == null) {

                throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.process.load"));

            }
            form.getDiscussionMap().put(dsm.getDiscussionGroupId(), dg);

        }

        DiscussionGroupBean dgb = dg.getDgb();

        dgb.setGroupName(dsm.getName());
        dgb.setGroupDescription(dsm.getDescription());
        dgb.setThumbnailImageId(dsm.getThumbnailImgId());
        dgb.setDefaultLayoutCode(dsm.getLayoutCode());
        dgb.setAccessCode(dsm.getAccessCode());

        if (dsm.isDueDateRequired()) {

            dgb.setDueDate(dsm.getDueDate());

        } else {

            dgb.setDueDate(null);

        }

        // collect the selected tag codes
        Set<String> tagCodes = new HashSet<String>();
        if (dsm.getTagCodes() != null) {

            for (Map<String, Object> tagMap : dsm.getTagCodes()) {

                tagCodes.add((String) tagMap.get("code"));

            }

        }

        // store the edited bean on the form before saving
        form.setDiscussionEdit(dgb);

        ActionErrors errors = DiscussionSaveProcess.saveDiscussionGroup(dgb, tagCodes, sess);
        if (errors != null) {

            throw new ActionErrorsException(errors);

        }

        // assemble all group or people access selections into a single list
        Map<Integer, DiscussionGroupMember> dgmListTmp = new HashMap<Integer, DiscussionGroupMember>();
        List<DiscussionGroupMember> dgmBlockedListTmp = new ArrayList<DiscussionGroupMember>();
        DiscussionGroupMember dgm2 = null;
        for (AccessLevelModel alm : dsm.getMemberAccessList()) {

            if ("GROUP".equals(alm.getSubjectType())) {

                List<PersonBean> pbList = new ArrayList<PersonBean>();
                errors = MIAdminProcess.loadEveryUserInGroup(null, null, alm.getSubjectId(), pbList);
                if (errors != null) {

                    throw new ActionErrorsException(errors);

                }

                for (PersonBean pb : pbList) {

                    // don't overwrite an existing administrator (or regular member if we are adding a new administrator)
                    if (dgmListTmp.containsKey(pb.getIpPerson())) {

                        DiscussionAccess da = dgmListTmp.get(pb.getIpPerson()).getAccessLevel();
                        if (da == DiscussionAccess.ADMINISTRATOR) {

                            continue;

                        } else if (da == DiscussionAccess.MEMBER && "MEMBER".equals(alm.getAccessLevel())) {

                            continue;

                        }

                    }
                    AccessLevelModel p_alm = new AccessLevelModelImpl(alm.getAccessLevel(), null, pb.getIpPerson(), "PERSON", pb.getFormattedFullName());
                    dgm2 = buildGroupMember(form, p_alm, dgb);
                    dgmListTmp.put(p_alm.getSubjectId(), dgm2);

                }

            } else {
                // assume that if its not a group, then its a person

                // don't overwrite an existing administrator (or regular member if we are adding a new administrator)
                if (dgmListTmp.containsKey(alm.getSubjectId())) {

                    DiscussionAccess da = dgmListTmp.get(alm.getSubjectId()).getAccessLevel();
                    if (da == DiscussionAccess.ADMINISTRATOR) {

                        continue;

                    } else if (da == DiscussionAccess.MEMBER && "MEMBER".equals(alm.getAccessLevel())) {

                        continue;

                    }

                }
                dgm2 = buildGroupMember(form, alm, dgb);
                dgmListTmp.put(alm.getSubjectId(), dgm2);

            }

        }

        for (AccessLevelModel alm : dsm.getBlockedAccessList()) {
            dgmBlockedListTmp.add(DiscussionPeopleLoadProcess.preloadDiscussionPerson(form, alm.getSubjectId(), dgb.getGroupId(), true));
        }

        // save updated discussion group (and members, etc) to the database
        form.setDiscussion(dg);
        form.setDiscussionPersonList(new ArrayList<DiscussionGroupMember>(dgmListTmp.values()));
        form.setDiscussionBlockedPersonList(dgmBlockedListTmp);

        Set<Integer> ipPersonSet = DiscussionPeopleSaveProcess.saveDiscussionPeople(form, sess);

        // notify users who have been invited to join this discussion group
        if (ipPersonSet != null && ipPersonSet.size() > 0) {

            Map<String, String> emailMap = new HashMap<String, String>();
            emailMap.put("TYPE", "DISCUSSIONINVITE");
            emailMap.put("DISCUSSIONNAME", form.getDiscussion().getDgb().getGroupName());
            emailMap.put("DISCUSSIONDESCRIPTION", form.getDiscussion().getDgb().getGroupDescription());
            emailMap.put("URL", "MIPreDiscussionGroup.i4?id=" + form.getDiscussion().getGroupId());

            NotificationQueueItem nqi = new NotificationQueueItem(ipPersonSet, UtilString.getResourceString("mi.text.task.notification.email"), emailMap, null);
            ExecutionQueue.getInstance().enqueueItem(nqi);

        }

        return dgb;
    }


    /**
     * Retrieves data to support an access level model into a DiscussionGroupMember object.
     *
     * @param form   TimelineForm object containing the current page content.
     * @param alm    Source object containing data to be used.
     * @param dgb    Discussion group to associate the group member with.
     * @return A new DiscussionGroupMember object.
     * @throws ActionErrorsException Thrown if an error occurs.
     */
    private static DiscussionGroupMember buildGroupMember(TimelineForm form, AccessLevelModel alm, DiscussionGroupBean dgb) throws ActionErrorsException {

        DiscussionGroupMember dgm = DiscussionPeopleLoadProcess.preloadDiscussionPerson(form, alm.getSubjectId(), dgb.getGroupId(), false);
        if ("INVITED".equals(alm.getAccessLevel())) {

            // user has been selected to be in pending (PersonFavourite row exists and has status code PENDING)
            dgm.getPfb().setPortletStatusCode("PENDING");
            dgm.setAccessLevel(DiscussionGroup.DiscussionAccess.MEMBER);

        } else if ("MEMBER".equals(alm.getAccessLevel())) {

            // user has been selected as a straight member (PersonFavourite row exists, and no status code)
            dgm.getPfb().setPortletStatusCode(null);
            dgm.setAccessLevel(DiscussionGroup.DiscussionAccess.MEMBER);

        } else if ("ADMINISTRATOR".equals(alm.getAccessLevel())) {

            // user has been selected as an administrator (PersonFavourite row exists, and no status code)
            dgm.getPfb().setPortletStatusCode(null);
            dgm.setAccessLevel(DiscussionGroup.DiscussionAccess.ADMINISTRATOR);

        }
        return dgm;
    }


}
