package com.brinorix.mi.process;
import com.brinorix.data.AccessLevelBean;
import com.brinorix.data.SessionBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.ip.manager.PersonFavouriteManager;
import com.brinorix.manager.AccessLevelManager;
import com.brinorix.manager.PersonManager;
import com.brinorix.manager.TextEntityManager;
import com.brinorix.mi.data.DiscussionGroupBean;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.data.TextEntityParameterBean;
import com.brinorix.mi.manager.DiscussionGroupManager;
import com.brinorix.mi.manager.ReportGroupManager;
import com.brinorix.mi.manager.ReportHeaderManager;
import com.brinorix.mi.manager.StoryboardManager;
import com.brinorix.mi.manager.TextEntityParameterManager;
import com.brinorix.mi.models.activityStream.ActivityStreamModelImpl;
import com.brinorix.mi.util.CommentsObject;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.process.TextProcess;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.DBAction;
import com.brinorix.util.UtilArray;
import com.brinorix.util.UtilComparator;
import com.brinorix.util.i4DateTime;
import java.math.BigDecimal;
import java.sql.Date;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class ActivityStreamProcess {
    private static final Logger logger = Logger.getLogger(ActivityStreamProcess.class.getName());

    /**
     * Loads one text entity by id. When includeParams is set, it also loads that entity's
     * parameters, keyed by the id read back from the loaded bean.
     */
    @Deprecated
    public static CommentsObject loadComment(SessionBean sbean, Integer textId, DBAction db, boolean includeParams) throws ActionErrorsException {
        logger.debug("Entering loadComment()");

        DBAction dbAction = null;
        // When the caller passes a connection, it is used but never disconnected here. Only a
        // connection created by this method is closed in finally.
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
            // Every failure, including the load itself, is reported as the single generic
            // error.process.load message.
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

	/**
	 * Loads the comments for one piece of content, hides annotations and restricted comments the
	 * user may not see, and marks matching subscriptions as read. The results are stored in
	 * commentsObject and, when given, in form.
	 */
	@Deprecated
    public static ActionErrors loadComments(CommentsObject commentsObject, MIForm form, SessionBean sbean, Integer contentId, boolean displayPanel, String contentType)  {
		logger.debug("Entering loadComments()");

		DBAction dbAction = null;

        List<TextEntityBean> comments;
        List<TextEntityBean> reportInstanceComments;

		try{
            String contentTypeCode;
            // STORYBOARD, DASHBOARD and DISCUSSIONGROUP each map to their own text type code. Any
            // other value, including null, falls back to DISCUSSION_REPORT.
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

            // A non-null result means the load failed. Returning here still runs the finally
            // block, which closes the connection.
            ae = tProc.loadText(dbAction, comments, contentId, contentTypeCode, sbean.getPersonSearchIpOrg(), null, null, null, null, null);

            if(ae != null) {
                // Error
                return ae;
            }

            // Remove all annotations and date annotations
            reportTE = null;
            // Walks backwards so that removing an element by index does not shift an unvisited
            // element into the slot just checked.
            for (int i = comments.size() - 1; i >= 0; i--) {
                reportTE = comments.get(i);
                if ("ANNOTATION".equals(reportTE.getCommenterRoleCode()) || "DATEANNOTATION".equals(reportTE.getTextTypeCode())) {
                    comments.remove(i);
                }
            }

            ArrayList<TextEntityBean> restrictedParentTexts = new ArrayList<>();
            //Collect top-level comments that have Restricted Access
            for (TextEntityBean teBean : comments) {
                // A parent text id of 0 marks a top-level comment; only top-level RESTRICTED
                // comments go through the access check below.
                if ((teBean.getParentTextId() == 0) && (teBean.getAccessCode().equals("RESTRICTED"))) {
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
                        // A PERSON level is matched directly against the user's ipPerson. Any
                        // other subject code treats the access group id as a group and checks the
                        // user's membership in it.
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
                        // Removes by object equality from the list that was filtered above. The
                        // loop runs over the separate restrictedParentTexts list, so removing here
                        // does not disturb the iteration.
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
                // Looks up the session user's COMMENTSUBSCRIBE favourites for the raw contentType
                // value, not the DISCUSSION_* code derived above.
                ArrayList<PersonFavouriteBean> readList = pfMgr.selectPersonFavourites(dbAction, contentType, null, "COMMENTSUBSCRIBE", null, sbean.getPrsnBean().getIpPerson());

                PersonFavouriteBean pfBean = null;
                for (int i = 0; i < readList.size(); i++) {
                    pfBean = readList.get(i);

                    // tebMap is keyed by text id, so a subscription is marked READ only when its
                    // content id equals the id of a loaded comment. Subscriptions that are already
                    // READ are not written again.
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

            // Commits the READ status updates before the form is filled. A failure after this
            // point cannot roll them back.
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
        // A null return means success; failures come back as ActionErrors instead of being thrown.
        return null;
	}

    /**
     * A null db opens a private connection and closes it afterwards. A given db is used but left
     * open for the caller.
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

    /**
     * Returns the ids of up to maxReports reports, ordered by comment count from highest to
     * lowest. For example, counts {7:3, 9:0, 4:5} with maxReports 1 give [4].
     */
    @Deprecated
    public static Integer[] getMostCommentedReports(Collection<Integer> reportHeaderIds, SessionBean sbean, int maxReports) throws ActionErrorsException {
        Map<Integer, Integer> commentCountMap = ActivityStreamProcess.countReportComments(null, sbean.getPersonSearchIpOrg(), reportHeaderIds);

        List<ReportCommentCount> commentCounts = new LinkedList<>();
        for (Integer reportId : commentCountMap.keySet()) {
            // Reports with zero comments are left out, so the result can be shorter than
            // maxReports even when more ids were passed.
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
                // Comparing o2 to o1 gives a descending order, so the most-commented report comes
                // first.
                return o2.commentCount.compareTo(o1.commentCount);
            }
        };

        ReportCommentCount[] reportCommentCounts = commentCounts.toArray(new ReportCommentCount[commentCounts.size()]);
        UtilArray.sortArray(reportCommentCounts, countComparator);

        // The length is capped by both the number of commented reports and maxReports.
        Integer[] mostCommented = new Integer[Math.min(reportCommentCounts.length, maxReports)];
        for (int i = 0; i < mostCommented.length; i++) {
            mostCommented[i] = reportCommentCounts[i].reportId;
        }
        return mostCommented;
    }

    /**
     * Pairs a report id with its comment count so the two can be sorted together.
     */
    static final class ReportCommentCount {
        public Integer reportId;
        public Integer commentCount;
    }

    /**
     * Deletes the session user's INSIGHTFUL favourite for this comment and content. Commits only
     * when this method opened the connection.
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
     * Records the session user's INSIGHTFUL mark on a comment. A second call for the same comment
     * and content adds nothing and still returns null.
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

            // Returning from inside try still runs finally, so a connection opened here is closed.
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

            // A caller-supplied connection is not committed here; committing it is left to the
            // caller.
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
     * Groups all users' INSIGHTFUL favourites for the text by text entity id. The count for an
     * entity is the size of its list.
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
                // Each entity id gets one list, created the first time that id appears.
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
     * Adds a RESOLVED resolution parameter only when the comment has none. An existing parameter
     * is left as it is, whatever its value.
     */
    public static ActionErrors markResolved(TextEntityBean teBean){
        TextEntityParameterManager paramManager = new TextEntityParameterManager();
        DBAction dbAction = null;

        try{
            dbAction = new DBAction();
            List<TextEntityParameterBean> propCommentResolution = paramManager.selectTextEntityProperties(dbAction, teBean.getTextId(), TextEntityParameterBean.Type.COMMENT, TextEntityParameterBean.Property.COMMENTRESOLUTIONSTATUS);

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
     * Resolution can be stored either as the entity's status code or as a parameter. A RESOLVED
     * status code is switched back to OPEN; otherwise the parameter is deleted.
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
     * Returns a timestamp as a BigDecimal for the given content type. Content types not handled
     * below return null.
     */
    public static BigDecimal loadCreationDateForContent(ActivityStreamModelImpl.ContentType contentType, Integer contentId, String contentIdStr, Integer ipOrg) throws ActionErrorsException {
        DBAction dbAction = null;
        BigDecimal creationDate = null;
        Calendar cal = null;
        try {
            dbAction = new DBAction();

            if (ActivityStreamModelImpl.ContentType.REPORT == contentType) {
                ReportHeaderManager reportHeaderManager = new ReportHeaderManager();
                // Reports are looked up by the string id. The list is sorted by last-modified time
                // and the value is taken from its first entry.
                List<ReportHeaderBean> headers = reportHeaderManager.selectReportHeaders(dbAction, ipOrg, contentIdStr);
                Collections.sort(headers, new UtilComparator("LastModifiedGMTDateTime"));
                creationDate = headers.get(0).getLastModifiedGMTDateTime();
            } else if (ActivityStreamModelImpl.ContentType.DASHBOARD == contentType) {
                ReportGroupManager reportGroupManager = new ReportGroupManager();
                ReportGroupBean rgFilter = new ReportGroupBean();
                // Dashboards are looked up by publish UUID, using the string id rather than the
                // numeric one.
                rgFilter.setPublishUUID(contentIdStr);
                List<ReportGroupBean> groups = reportGroupManager.selectReportGroups(dbAction, rgFilter, false);
                Collections.sort(groups, new UtilComparator("LastModifiedGMTDateTime"));
                creationDate = groups.get(0).getLastModifiedGMTDateTime();
            }  else if (ActivityStreamModelImpl.ContentType.STORYBOARD == contentType) {
                StoryboardManager mgr = new StoryboardManager();
                StoryboardBean bean = mgr.selectStoryboardVersionInternal(dbAction, null, contentId, null);
                // A storyboard with no creation date yields null.
                if (bean.getCreationDate() != null) {
                    cal = Calendar.getInstance();
                    // The calendar is set to GMT so the fields are taken in GMT before
                    // getAsYYMMDDhhmmss builds the number, in line with the GMT last-modified
                    // values used for reports and dashboards.
                    cal.setTimeZone(TimeZone.getTimeZone("GMT"));
                    cal.setTimeInMillis(bean.getCreationDate().getTime());
                    creationDate = i4DateTime.getAsYYMMDDhhmmss(cal);
                }
            } else if (ActivityStreamModelImpl.ContentType.DISCUSSIONGROUP == contentType) {
                DiscussionGroupManager mgr = new DiscussionGroupManager();
                DiscussionGroupBean bean = mgr.selectDiscussionGroup(dbAction, contentId);
                // If no discussion group is found, the result is null.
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
