/*
 * Persists timeline comment activity: new user messages, replies to the several comment thread
 * types, soft deletion of threads and replies, insightful toggles, thread setting updates, and
 * decision resolution responses and votes. It keeps the in-memory form and thread items in step
 * with what was written. Each static method works through a DBAction. Methods without a DBAction
 * parameter open their own when they write, commit on success and disconnect in finally, while
 * those that accept one commit and disconnect only when they had to create it, so a caller can
 * chain several calls in one transaction. Unexpected failures are logged and turned into a single
 * global "error.process.save" message, returned as ActionErrors by most methods and thrown inside
 * an ActionErrorsException by the three decision methods.
 */
package com.brinorix.mi.timeline.process;

import com.brinorix.data.AccessLevelBean;
import com.brinorix.data.EntityBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.SessionBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.ip.manager.PersonFavouriteManager;
import com.brinorix.manager.AccessLevelManager;
import com.brinorix.manager.EventManager;
import com.brinorix.manager.TextEntityManager;
import com.brinorix.mi.data.DecisionResponseBean;
import com.brinorix.mi.data.ReportInstanceBean;
import com.brinorix.mi.manager.DecisionResponseManager;
import com.brinorix.mi.manager.ReportInstanceManager;
import com.brinorix.mi.process.ActivityStreamProcess;
import com.brinorix.mi.timeline.content.CommentItem;
import com.brinorix.mi.timeline.content.CommentThreadItem;
import com.brinorix.mi.timeline.content.DecisionCommentItem;
import com.brinorix.mi.timeline.content.discussion.DiscussionPostThread;
import com.brinorix.mi.timeline.content.discussion.DiscussionPostThreadItem;
import com.brinorix.mi.timeline.content.report.ReportCommentThreadItem;
import com.brinorix.mi.timeline.content.storyboard.StoryboardCommentThreadItem;
import com.brinorix.mi.timeline.content.user.UserMessageItem;
import com.brinorix.mi.timeline.content.user.UserMessageThreadItem;
import com.brinorix.mi.web.form.TimelineForm;
import com.brinorix.process.TextProcess;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.DBAction;
import com.brinorix.util.i4DateTime;

import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Holds only static members, so there is no instance state; each call builds its own managers and
 * carries its own DBAction.
 */
public class TimelineSaveProcess
{
    private final static String revisionTag = "$Id: TimelineSaveProcess.java,v 1.17 2013/10/11 02:58:05 devuser Exp $";

    private static final Logger logger = Logger.getLogger(TimelineSaveProcess.class.getName());

    /**
     * Creates a user message about the form's subject person, written by the session user. It
     * grants READ access to each person in the form's access list, resolves the linked content
     * object and adds a new thread item to the form's item map. Returns null on success,
     * saveText's errors if it rejects the text, or the generic save error on any exception.
     */
    public static ActionErrors saveUserMessage(TimelineForm timelineForm,
            SessionBean sessionBean)
    {
        ActionErrors actionErrors = null;
        DBAction dbAction = null;
        logger.debug("Entering saveUserMessage()");
        try
        {
            TextProcess textProcess = new TextProcess();
            AccessLevelManager accessLevelManager = new AccessLevelManager();
            ReportInstanceManager riMgr = new ReportInstanceManager();
            dbAction = new DBAction();

            // The text's source is the subject person (source type PERSON), while the author
            // recorded on the bean is the session user.
            TextEntityBean textEntityBean = new TextEntityBean();

            textEntityBean.setSourceTypeCode("PERSON");
            textEntityBean.setSourceId(timelineForm.getSubjectIpPerson());
            textEntityBean.setIpPerson(sessionBean.getPrsnBean().getIpPerson());
            textEntityBean.setIpOrg(timelineForm.getIpOrg());
            textEntityBean.setTextTypeCode("USERMESSAGE");
            // An empty access list makes the message GLOBAL; any entries make it RESTRICTED, and
            // each entry later gets its own READ row. For example, two selected people give
            // RESTRICTED plus two access rows.
            if (timelineForm.getUserMessageAccessList().size() == 0)
            {
                textEntityBean.setAccessCode("GLOBAL");
            }
            else
            {
                textEntityBean.setAccessCode("RESTRICTED");
            }
            textEntityBean.setRelatedContentTypeCode(timelineForm
                    .getRelatedContentTypeCode());
            textEntityBean.setRelatedContentId(timelineForm
                    .getRelatedContentId());
            // The URL and its title are copied only when the URL has non-blank content; a URL made
            // only of spaces leaves both unset, title included.
            if (timelineForm.getRelatedUrl() != null
                    && timelineForm.getRelatedUrl().trim().length() > 0)
            {
                textEntityBean.setRelatedURL(timelineForm.getRelatedUrl());
                textEntityBean.setRelatedURLTitle(timelineForm
                        .getRelatedUrlTitle());
            }
            
            // The message purpose is kept as the step code; a required decision also marks the
            // text DECISIONREQUIRED with the due date taken from the form's parsed date field.
            textEntityBean.setStepCode(timelineForm.getMessagePurposeCode());
            if (timelineForm.isDecisionRequired())
            {
                textEntityBean.setDecisionType("DECISIONREQUIRED");
                textEntityBean.setDecisionDueDate(timelineForm
                    .getDecisionDueDateStr().getDate());
            }

            // saveText writes the text through this method's DBAction; a non-null result is
            // returned before any access row is added or the commit below is reached.
            actionErrors = textProcess.saveText(dbAction, null,
                    timelineForm.getUserMessageText(), textEntityBean);
            if (actionErrors != null)
            {
                return actionErrors;
            }

            AccessLevelBean accessLevelBean = null;
            // The access rows reference the text id held by textEntityBean after saveText has run,
            // so this loop must follow the save.
            for (PersonSearchBean accessBean : timelineForm
                    .getUserMessageAccessList())
            {
                // add access item
                accessLevelBean = new AccessLevelBean();
                accessLevelBean.setEntityTypeCode("COMMENT");
                accessLevelBean.setEntityId(textEntityBean.getTextId());
                accessLevelBean.setAccessLevelCode("READ");
                accessLevelBean.setAccessSubjectCode(accessBean.getSubjectType());
                accessLevelBean.setAccessGroupId(accessBean.getIpPerson());
                accessLevelManager.insertAccessLevel(dbAction, accessLevelBean);
            }

            // look up the related content object
            Object idBean = null;
            // Only REPORT, BOOKMARK, SNAPSHOT, DASHBOARD and STORYBOARD are resolved; any other or
            // null type leaves idBean null. Reports, dashboards and storyboards come from the
            // form's maps keyed by content id, so an id absent from its map also yields null.
            if ("REPORT".equals(textEntityBean.getRelatedContentTypeCode()))
            {
                idBean = timelineForm.getReportMap()
                        .get(textEntityBean.getRelatedContentId());
            }
            else if ("BOOKMARK".equals(textEntityBean.getRelatedContentTypeCode()) || "SNAPSHOT".equals(textEntityBean.getRelatedContentTypeCode()))
            {
                // Bookmarks and snapshots are loaded as report instances by content id and kept
                // only when their report id is present in the form's report map; otherwise idBean
                // stays null.
                ReportInstanceBean riBean = riMgr.selectReportInstance(dbAction, textEntityBean.getRelatedContentId());
                if (riBean != null && timelineForm.getReportMap().get(riBean.getReportId()) != null)
                {
                    idBean = riBean; 
                }
            }
            else if ("DASHBOARD".equals(textEntityBean
                    .getRelatedContentTypeCode()))
            {
                idBean = timelineForm
                        .getDashboardMap().get(
                                textEntityBean.getRelatedContentId());
            }
            else if ("STORYBOARD".equals(textEntityBean
                    .getRelatedContentTypeCode()))
            {
                idBean = timelineForm
                        .getStoryboardMap().get(
                                textEntityBean.getRelatedContentId());
            }

            // The item is built from the saved bean, the author's formatted name and the subject's
            // name, together with the resolved content object or null.
            UserMessageItem userMessageItem = new UserMessageItem(textEntityBean,
                    sessionBean.getPrsnBean().getFormattedFullName(),
                    timelineForm.getSubjectName(), idBean, false);
            // The final flag is true when the author's person id equals the subject person id,
            // that is, when the session user is also the subject of the message.
            UserMessageThreadItem messageItem = new UserMessageThreadItem(
                    userMessageItem, null, 0, false, userMessageItem
                            .getIpPerson().equals(timelineForm.getSubjectIpPerson()));
            // Keyed by the thread item's id, so an existing entry with the same id would be
            // replaced.
            timelineForm.getItemMap().put(
                    messageItem.getItemId(), messageItem);

            dbAction.commit();
        }
        catch (Exception e)
        {
            // Any exception, including one from commit, is logged and reported only as the generic
            // save error; the cause does not reach the caller.
            logger.error("Error: " + e, e);

            actionErrors = new ActionErrors();
            actionErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(
                    "error.process.save"));
            return actionErrors;
        }
        finally
        {
            try
            {
                // Runs on every exit, early returns included, so the connection opened above is
                // released whichever path was taken.
                if (dbAction != null) dbAction.disconnect();
            }
            catch (Exception e)
            {
                logger.error(e, e);
            }
        }

        logger.debug("saveUserMessage() completed successfully");
        // Reaching this point means saveText returned null, so success is signalled by a null
        // result.
        return actionErrors;
    }

    /**
     * Soft-deletes a comment thread through ActivityStreamProcess. A reply, meaning one with a
     * non-zero parent text id, is marked deleted on its own, while a root comment is marked
     * deleted together with its replies. With a non-null dbAction the caller owns the transaction,
     * and this method neither commits nor disconnects.
     */
    public static ActionErrors deleteCommentThread(DBAction dbAction,
            CommentThreadItem commentThreadItem, SessionBean sessionBean)
    {
        boolean supplyDbAction = (dbAction != null) ? true : false;
        ActionErrors actionErrors = null;
        logger.debug("Entering deleteCommentThread()");
        try
        {
            if (!supplyDbAction)
            {
                dbAction = new DBAction();
            }

            // A null and a zero parent id both mean a root comment; for example, parent id 0 takes
            // the else branch exactly as null does.
            if (commentThreadItem.getRootComment().getTeb().getParentTextId() != null && commentThreadItem.getRootComment().getTeb().getParentTextId() != 0)
            {
                ActivityStreamProcess.markReplyCommentDeleted(dbAction, commentThreadItem.getRootComment().getTeb().getTextId(), sessionBean);
            }
            else
            {
                // copy teb beans from replies into list
                List<TextEntityBean> tebList = new ArrayList<TextEntityBean>();
                // The reply text beans are gathered so that the root deletion can cover every
                // reply in the same call.
                for (CommentItem commentItem : commentThreadItem.getReplyList())
                {
                    tebList.add(commentItem.getTeb());
                }
                
                ActivityStreamProcess.markRootCommentDeleted(dbAction, tebList, commentThreadItem.getRootComment().getTeb().getTextId(), sessionBean, true);
            }

            if (!supplyDbAction)
            {
                dbAction.commit();
            }
        }
        catch (ActionErrorsException aee)
        {
            actionErrors = aee.getErrors();
            return actionErrors;
        }
        catch (Exception e)
        {
            logger.error("Error: " + e, e);

            actionErrors = new ActionErrors();
            actionErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(
                    "error.process.save"));
            return actionErrors;
        }
        finally
        {
            try
            {
                // Only a connection created by this call is disconnected; a supplied one stays
                // open for the caller.
                if (!supplyDbAction && dbAction != null)
                {
                    dbAction.disconnect();
                }
            }
            catch (Exception e)
            {
                logger.error(e, e);
            }
        }

        logger.debug("deleteCommentThread() completed successfully");
        return actionErrors;
    }

    /**
     * Saves the form's reply text to the form's current comment thread and adds the new reply to
     * that thread item. For a proposed resolution it also records a PROPOSED decision response and
     * a DECISION event. step matters only when it equals PROPOSAL, and only for user message and
     * discussion threads. Returns null on success, saveText's errors if it rejects the reply, or
     * the generic save error otherwise.
     */
    public static ActionErrors saveCommentReply(
            TimelineForm timelineForm, SessionBean sessionBean, String step)
    {
        ActionErrors actionErrors = null;
        DBAction dbAction = null;
        logger.debug("Entering saveCommentReply()");
        try
        {
            TextProcess textProcess = new TextProcess();
            dbAction = new DBAction();

            CommentThreadItem commentThreadItem = timelineForm
                    .getCommentThreadItem();

            // Every branch copies source type, source id and org from this root text and sets the
            // reply's parent id to the root's text id.
            TextEntityBean threadTeb = commentThreadItem.getRootComment()
                    .getTeb();
            TextEntityBean replyTeb = new TextEntityBean();

            Object idBean = null;
            CommentItem replyCommentItem = null;

            // The instanceof checks run in this order and the first match wins, so a thread that
            // is an instance of several of these types takes the earliest branch; any other type
            // throws below.
            if (commentThreadItem instanceof ReportCommentThreadItem)
            {
                ReportCommentThreadItem reportCommentThreadItem = (ReportCommentThreadItem) commentThreadItem;

                replyTeb.setSourceTypeCode(threadTeb.getSourceTypeCode());
                replyTeb.setSourceId(threadTeb.getSourceId());
                replyTeb.setIpPerson(sessionBean.getPrsnBean().getIpPerson());
                replyTeb.setIpOrg(threadTeb.getIpOrg());
                // Report and storyboard replies are plain TEXT and GLOBAL, and no decision type is
                // set in these branches, whatever step is.
                replyTeb.setTextTypeCode("TEXT");
                replyTeb.setAccessCode("GLOBAL");
                replyTeb.setRelatedContentTypeCode(timelineForm
                        .getThreadPostReplyContentType());
                replyTeb.setRelatedContentId(timelineForm
                        .getThreadPostReplyContentId());
                replyTeb.setParentTextId(threadTeb.getTextId());
                replyTeb.setRelatedURL(timelineForm.getThreadPostReplyURL());
                replyTeb.setRelatedURLTitle(timelineForm
                        .getThreadPostReplyURLTitle());

                // An error list from saveText ends the method before the reply is added to the
                // thread or the commit is reached.
                actionErrors = textProcess.saveText(dbAction, null,
                        timelineForm.getThreadPostReplyText(), replyTeb);
                if (actionErrors != null)
                {
                    return actionErrors;
                }

                // look up the related content object
                idBean = null;
                // Unlike saveUserMessage, only REPORT, DASHBOARD and STORYBOARD are looked up
                // here; BOOKMARK, SNAPSHOT or any other type leaves idBean null.
                if ("REPORT".equals(replyTeb.getRelatedContentTypeCode()))
                {
                    idBean = timelineForm
                            .getReportMap()
                            .get(replyTeb.getRelatedContentId());
                }
                else if ("DASHBOARD".equals(replyTeb
                        .getRelatedContentTypeCode()))
                {
                    idBean = timelineForm
                            .getDashboardMap().get(
                                    replyTeb.getRelatedContentId());
                }
                else if ("STORYBOARD".equals(replyTeb
                        .getRelatedContentTypeCode()))
                {
                    idBean = timelineForm
                            .getStoryboardMap().get(
                                    replyTeb.getRelatedContentId());
                }

                // addReply receives the saved bean, so the reply carries whatever text id saveText
                // left on replyTeb; the returned item is kept so that a decision response can be
                // attached below.
                replyCommentItem = reportCommentThreadItem.addReply(replyTeb,
                        sessionBean.getPrsnBean().getFormattedFullName(),
                        idBean, true);
            }
            else if (commentThreadItem instanceof StoryboardCommentThreadItem)
            {
                // Uses the same field mapping as the report branch; only the thread class whose
                // addReply receives the reply differs.
                StoryboardCommentThreadItem storyboardCommentThreadItem = (StoryboardCommentThreadItem) commentThreadItem;

                replyTeb.setSourceTypeCode(threadTeb.getSourceTypeCode());
                replyTeb.setSourceId(threadTeb.getSourceId());
                replyTeb.setIpPerson(sessionBean.getPrsnBean().getIpPerson());
                replyTeb.setIpOrg(threadTeb.getIpOrg());
                replyTeb.setTextTypeCode("TEXT");
                replyTeb.setAccessCode("GLOBAL");
                replyTeb.setRelatedContentTypeCode(timelineForm
                        .getThreadPostReplyContentType());
                replyTeb.setRelatedContentId(timelineForm
                        .getThreadPostReplyContentId());
                replyTeb.setParentTextId(threadTeb.getTextId());
                replyTeb.setRelatedURL(timelineForm.getThreadPostReplyURL());
                replyTeb.setRelatedURLTitle(timelineForm
                        .getThreadPostReplyURLTitle());

                actionErrors = textProcess.saveText(dbAction, null,
                        timelineForm.getThreadPostReplyText(), replyTeb);
                if (actionErrors != null)
                {
                    return actionErrors;
                }

                // look up the related content object
                idBean = null;
                if ("REPORT".equals(replyTeb.getRelatedContentTypeCode()))
                {
                    idBean = timelineForm
                            .getReportMap()
                            .get(replyTeb.getRelatedContentId());
                }
                else if ("DASHBOARD".equals(replyTeb
                        .getRelatedContentTypeCode()))
                {
                    idBean = timelineForm
                            .getDashboardMap().get(
                                    replyTeb.getRelatedContentId());
                }
                else if ("STORYBOARD".equals(replyTeb
                        .getRelatedContentTypeCode()))
                {
                    idBean = timelineForm
                            .getStoryboardMap().get(
                                    replyTeb.getRelatedContentId());
                }

                replyCommentItem = storyboardCommentThreadItem.addReply(
                        replyTeb,
                        sessionBean.getPrsnBean().getFormattedFullName(),
                        idBean, true);
            }
            else if (commentThreadItem instanceof UserMessageThreadItem)
            {
                UserMessageThreadItem userMessageThreadItem = (UserMessageThreadItem) commentThreadItem;

                replyTeb.setSourceTypeCode(threadTeb.getSourceTypeCode());
                replyTeb.setSourceId(threadTeb.getSourceId());
                replyTeb.setIpPerson(sessionBean.getPrsnBean().getIpPerson());
                replyTeb.setIpOrg(threadTeb.getIpOrg());
                // User message replies keep the USERMESSAGE type and become proposed resolutions
                // when step is PROPOSAL.
                replyTeb.setTextTypeCode("USERMESSAGE");
                replyTeb.setAccessCode("GLOBAL");
                replyTeb.setRelatedContentTypeCode(timelineForm
                        .getThreadPostReplyContentType());
                replyTeb.setRelatedContentId(timelineForm
                        .getThreadPostReplyContentId());
                replyTeb.setParentTextId(threadTeb.getTextId());
                replyTeb.setRelatedURL(timelineForm.getThreadPostReplyURL());
                replyTeb.setRelatedURLTitle(timelineForm
                        .getThreadPostReplyURLTitle());
                
                // The match is exact and case-sensitive: a step of "proposal" or null leaves the
                // reply without a decision type, so no decision response is recorded.
                if ("PROPOSAL".equals(step))
                {
                    replyTeb.setDecisionType("PROPOSEDRESOLUTION");
                }

                actionErrors = textProcess.saveText(dbAction, null,
                        timelineForm.getThreadPostReplyText(), replyTeb);
                if (actionErrors != null)
                {
                    return actionErrors;
                }

                // look up the related content object
                idBean = null;
                if ("REPORT".equals(replyTeb.getRelatedContentTypeCode()))
                {
                    idBean = timelineForm
                            .getReportMap()
                            .get(replyTeb.getRelatedContentId());
                }
                else if ("DASHBOARD".equals(replyTeb
                        .getRelatedContentTypeCode()))
                {
                    idBean = timelineForm
                            .getDashboardMap().get(
                                    replyTeb.getRelatedContentId());
                }
                else if ("STORYBOARD".equals(replyTeb
                        .getRelatedContentTypeCode()))
                {
                    idBean = timelineForm
                            .getStoryboardMap().get(
                                    replyTeb.getRelatedContentId());
                }

                replyCommentItem = userMessageThreadItem.addReply(replyTeb,
                        sessionBean.getPrsnBean().getFormattedFullName(),
                        idBean, true);
            }
            else if (commentThreadItem instanceof DiscussionPostThread)
            {
                DiscussionPostThread discussionPostThread = (DiscussionPostThread) commentThreadItem;

                replyTeb.setSourceTypeCode(threadTeb.getSourceTypeCode());
                replyTeb.setSourceId(threadTeb.getSourceId());
                replyTeb.setIpPerson(sessionBean.getPrsnBean().getIpPerson());
                replyTeb.setIpOrg(threadTeb.getIpOrg());
                // Both discussion thread classes store replies as DISCUSSIONPOST and honour
                // PROPOSAL in the same way as user message replies.
                replyTeb.setTextTypeCode("DISCUSSIONPOST");
                replyTeb.setAccessCode("GLOBAL");
                replyTeb.setRelatedContentTypeCode(timelineForm
                        .getThreadPostReplyContentType());
                replyTeb.setRelatedContentId(timelineForm
                        .getThreadPostReplyContentId());
                replyTeb.setParentTextId(threadTeb.getTextId());
                replyTeb.setRelatedURL(timelineForm.getThreadPostReplyURL());
                replyTeb.setRelatedURLTitle(timelineForm
                        .getThreadPostReplyURLTitle());

                if ("PROPOSAL".equals(step))
                {
                    replyTeb.setDecisionType("PROPOSEDRESOLUTION");
                }

                actionErrors = textProcess.saveText(dbAction, null,
                        timelineForm.getThreadPostReplyText(), replyTeb);
                if (actionErrors != null)
                {
                    return actionErrors;
                }

                // look up the related content object
                idBean = null;
                if ("REPORT".equals(replyTeb.getRelatedContentTypeCode()))
                {
                    idBean = timelineForm
                            .getReportMap()
                            .get(replyTeb.getRelatedContentId());
                }
                else if ("DASHBOARD".equals(replyTeb
                        .getRelatedContentTypeCode()))
                {
                    idBean = timelineForm
                            .getDashboardMap().get(
                                    replyTeb.getRelatedContentId());
                }
                else if ("STORYBOARD".equals(replyTeb
                        .getRelatedContentTypeCode()))
                {
                    idBean = timelineForm
                            .getStoryboardMap().get(
                                    replyTeb.getRelatedContentId());
                }

                replyCommentItem = discussionPostThread.addReply(replyTeb,
                        sessionBean.getPrsnBean().getFormattedFullName(),
                        idBean, true);
            }
            else if (commentThreadItem instanceof DiscussionPostThreadItem)
            {
                // The field mapping matches the DiscussionPostThread branch; the two branches
                // differ only in the class whose addReply receives the reply.
                DiscussionPostThreadItem discussionPostThreadItem = (DiscussionPostThreadItem) commentThreadItem;

                replyTeb.setSourceTypeCode(threadTeb.getSourceTypeCode());
                replyTeb.setSourceId(threadTeb.getSourceId());
                replyTeb.setIpPerson(sessionBean.getPrsnBean().getIpPerson());
                replyTeb.setIpOrg(threadTeb.getIpOrg());
                replyTeb.setTextTypeCode("DISCUSSIONPOST");
                replyTeb.setAccessCode("GLOBAL");
                replyTeb.setRelatedContentTypeCode(timelineForm
                        .getThreadPostReplyContentType());
                replyTeb.setRelatedContentId(timelineForm
                        .getThreadPostReplyContentId());
                replyTeb.setParentTextId(threadTeb.getTextId());
                replyTeb.setRelatedURL(timelineForm.getThreadPostReplyURL());
                replyTeb.setRelatedURLTitle(timelineForm
                        .getThreadPostReplyURLTitle());

                if ("PROPOSAL".equals(step))
                {
                    replyTeb.setDecisionType("PROPOSEDRESOLUTION");
                }

                actionErrors = textProcess.saveText(dbAction, null,
                        timelineForm.getThreadPostReplyText(), replyTeb);
                if (actionErrors != null)
                {
                    return actionErrors;
                }

                // look up the related content object
                idBean = null;
                if ("REPORT".equals(replyTeb.getRelatedContentTypeCode()))
                {
                    idBean = timelineForm
                            .getReportMap()
                            .get(replyTeb.getRelatedContentId());
                }
                else if ("DASHBOARD".equals(replyTeb
                        .getRelatedContentTypeCode()))
                {
                    idBean = timelineForm
                            .getDashboardMap().get(
                                    replyTeb.getRelatedContentId());
                }
                else if ("STORYBOARD".equals(replyTeb
                        .getRelatedContentTypeCode()))
                {
                    idBean = timelineForm
                            .getStoryboardMap().get(
                                    replyTeb.getRelatedContentId());
                }

                replyCommentItem = discussionPostThreadItem.addReply(replyTeb,
                        sessionBean.getPrsnBean().getFormattedFullName(),
                        idBean, true);
            }
            else
            {
                // Thrown before any text is saved, so an unsupported thread type leaves no reply
                // behind and ends as the generic save error.
                throw new Exception("Unsupported comment type");
            }
            // Only replies given PROPOSEDRESOLUTION in the user message or discussion branches
            // reach this block; the new response row points at the reply's text id with status
            // PROPOSED.
            if ("PROPOSEDRESOLUTION".equals(replyTeb.getDecisionType()))
            {
                DecisionResponseBean drb = new DecisionResponseBean();
                drb.setEntityTypeCode("TEXTENTITY");
                drb.setEntityId(replyTeb.getTextId());
                drb.setResponseType("RESOLUTION");
                drb.setIpResponder(sessionBean.getPrsnBean().getIpPerson());
                drb.setStatusCode("PROPOSED");
                drb.setResponseDate(new Timestamp(System.currentTimeMillis()));
                DecisionResponseManager.insertDecisionResponse(dbAction, drb);
                drb.resetEBChangeStat();
                // The response is attached in memory only when addReply returned a
                // DecisionCommentItem; other item types still get the database row.
                if (replyCommentItem instanceof DecisionCommentItem)
                {
                    ((DecisionCommentItem)replyCommentItem).addResponse(drb);
                }
                
                // The event uses the thread's root text id as its main id and the reply's text id
                // as the trailing id, and it carries the session user's search org and remote
                // host.
                EventManager.createEvent(dbAction, "DECISION", "PROPOSEDRESOLUTION", (Collection<String>)null, sessionBean.getPrsnBean().getIpPerson(), threadTeb.getTextId(), sessionBean.getPersonSearchIpOrg(), sessionBean.getRemoteHost(), replyTeb.getTextId());
            }
            // A single commit covers the work done through this DBAction above.
            dbAction.commit();
        }
        catch (Exception e)
        {
            logger.error("Error: " + e, e);

            actionErrors = new ActionErrors();
            actionErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(
                    "error.process.save"));
            return actionErrors;
        }
        finally
        {
            try
            {
                if (dbAction != null) dbAction.disconnect();
            }
            catch (Exception e)
            {
                logger.error(e, e);
            }
        }

        logger.debug("saveCommentReply() completed successfully");
        return actionErrors;
    }

    /**
     * Soft-deletes one reply of the form's current thread. The first reply whose text id equals
     * commentTextId is marked DELETED with fresh GMT timestamps, written back, and dropped from
     * the in-memory reply list. An id that matches no reply changes nothing, and the method still
     * commits and returns null.
     */
    public static ActionErrors deleteCommentReply(TimelineForm timelineForm,
            Integer commentTextId)
    {
        ActionErrors actionErrors = null;
        DBAction dbAction = null;
        logger.debug("Entering deleteCommentReply()");
        try
        {
            dbAction = new DBAction();
            TextEntityManager tebMgr = new TextEntityManager();

            CommentThreadItem commentThreadItem = timelineForm
                    .getCommentThreadItem();

            CommentItem commentItem = null;
            TextEntityBean teb = null;

            // One GMT calendar feeds all four timestamp fields, so they describe the same instant.
            GregorianCalendar currentTime = new GregorianCalendar(
                    TimeZone.getTimeZone("GMT"));
            for (int i = 0; i < commentThreadItem.getReplyList().size(); i++)
            {
                commentItem = (CommentItem) commentThreadItem.getReplyList()
                        .get(i);

                teb = commentItem.getTeb();

                // equals is called on commentTextId, so a null id throws here and ends as the
                // generic save error.
                if (commentTextId.equals(teb.getTextId()))
                {
                    teb.setStatusCode("DELETED");

                    // Set the DB dates and timestamps
                    teb.setLastActivityGMTDateTime(i4DateTime
                            .getAsYYMMDDhhmmss(currentTime));
                    teb.setLastUpdateDate(i4DateTime.getAsSQLDate(currentTime));
                    teb.setLastUpdateGMTDateTime(i4DateTime
                            .getAsYYMMDDhhmmss(currentTime));
                    teb.setLastUpdateTime(i4DateTime.getTimeInSeconds(currentTime));

                    // The row is updated rather than removed, so the reply stays in the database
                    // with DELETED status.
                    tebMgr.updateTextEntity(dbAction, commentItem.getTeb());

                    // Removing by index shifts later entries down, which is why the loop breaks
                    // right after this instead of continuing with i.
                    commentThreadItem.getReplyList().remove(i);

                    break;
                }
            }

            dbAction.commit();
        }
        catch (Exception e)
        {
            logger.error("Error: " + e, e);

            actionErrors = new ActionErrors();
            actionErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(
                    "error.process.save"));
            return actionErrors;
        }
        finally
        {
            try
            {
                if (dbAction != null) dbAction.disconnect();
            }
            catch (Exception e)
            {
                logger.error(e, e);
            }
        }

        logger.debug("deleteCommentReply() completed successfully");
        return actionErrors;
    }

    /**
     * Flips the session user's INSIGHTFUL favourite on a thread's root comment, then refreshes the
     * thread item's count and per-user flag from the database. The favourite is keyed by a content
     * id that depends on the thread type and by the root comment's text id. Errors from marking or
     * unmarking are returned before the refresh and before the commit.
     */
    public static ActionErrors toggleInsightfulFlag(
            CommentThreadItem commentThreadItem, SessionBean sessionBean)
    {
        ActionErrors actionErrors = null;
        DBAction dbAction = null;
        logger.debug("Entering toggleInsightfulFlag()");
        try
        {
            dbAction = new DBAction();

            PersonFavouriteManager pfMgr = new PersonFavouriteManager();

            // Report threads use the report id from their report bean and storyboard threads use
            // the root comment's source id; any other thread type leaves the key null, and it is
            // passed on as null.
            Integer reportIPReportOrStory = null;
            if (commentThreadItem instanceof ReportCommentThreadItem)
            {
                reportIPReportOrStory = ((ReportCommentThreadItem) commentThreadItem)
                        .getRhb().getReportId();
            }
            else if (commentThreadItem instanceof StoryboardCommentThreadItem)
            {
                // use the root comment's source id
                reportIPReportOrStory = commentThreadItem.getRootComment().getTeb().getSourceId();
            }

            // This first query includes the session user's id; an empty result means the comment
            // gets marked, and any result means it gets unmarked.
            List<PersonFavouriteBean> pfBeanList = pfMgr.selectPersonFavourites(dbAction, "COMMENT", reportIPReportOrStory, "INSIGHTFUL", null, sessionBean.getPrsnBean().getIpPerson(), commentThreadItem.getRootComment().getTeb().getTextId());
            if (pfBeanList.size() == 0)
            {
                actionErrors = ActivityStreamProcess.markInsightful(dbAction, reportIPReportOrStory, commentThreadItem.getRootComment().getTeb().getTextId(), sessionBean, "WEB");
                if (actionErrors != null)
                {
                    return actionErrors;
                }
            }
            else
            {
                actionErrors = ActivityStreamProcess.unmarkInsightful(dbAction, reportIPReportOrStory, commentThreadItem.getRootComment().getTeb().getTextId(), sessionBean, "WEB");
                if (actionErrors != null)
                {
                    return actionErrors;
                }
            }

            // update related flags in comment thread item
            pfBeanList = pfMgr.selectPersonFavourites(dbAction, "COMMENT", reportIPReportOrStory, "INSIGHTFUL", null, null, commentThreadItem.getRootComment().getTeb().getTextId());
            // The re-query passes null where the first query passed the user id, and the count
            // becomes the size of whatever it returns. For example, three rows, one of them the
            // user's, give count 3 and insightful true.
            boolean insightful = false;
            for (PersonFavouriteBean pfBean : pfBeanList)
            {
                // The comparison starts from the session user's id, so a favourite with a null
                // person simply does not match.
                if (sessionBean.getPrsnBean().getIpPerson().equals(pfBean.getIpPerson()))
                {
                    // record found for the current user
                    insightful = true;
                    break;
                }
            }
            commentThreadItem.setInsightfulCount(pfBeanList.size());
            commentThreadItem.setInsightfulForUser(insightful);

            dbAction.commit();
        }
        catch (Exception e)
        {
            logger.error("Error: " + e, e);

            actionErrors = new ActionErrors();
            actionErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(
                    "error.process.save"));
            return actionErrors;
        }
        finally
        {
            try
            {
                if (dbAction != null) dbAction.disconnect();
            }
            catch (Exception e)
            {
                logger.error(e, e);
            }
        }

        logger.debug("toggleInsightfulFlag() completed successfully");
        return actionErrors;
    }

    /**
     * Writes the thread's root text entity only when its change status is EBC_UPDATE; for any
     * other status no connection is opened and null is returned.
     */
    public static ActionErrors saveThreadSettings(CommentThreadItem commentThreadItem)
    {
        ActionErrors actionErrors = null;
        DBAction dbAction = null;
        logger.debug("Entering saveThreadSettings()");
        try
        {
            TextEntityBean teb = commentThreadItem.getRootComment().getTeb();
            if (teb.getEBChangeStat() == EntityBean.EBC_UPDATE)
            {
                dbAction = new DBAction();
                TextEntityManager tebMgr = new TextEntityManager();
                tebMgr.updateTextEntity(dbAction, teb);
                teb.resetEBChangeStat();
                dbAction.commit();
            }
        }
        catch (Exception e)
        {
            logger.error("Error: " + e, e);

            actionErrors = new ActionErrors();
            actionErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(
                    "error.process.save"));
            return actionErrors;
        }
        finally
        {
            try
            {
                // dbAction stays null when nothing changed, so this disconnects only a connection
                // that this call opened.
                if (dbAction != null) dbAction.disconnect();
            }
            catch (Exception e)
            {
                logger.error(e, e);
            }
        }

        logger.debug("saveThreadSettings() completed successfully");
        return actionErrors;
    }

    /**
     * Marks resolutionTeb as the ACCEPTEDRESOLUTION of decisionTeb and records an ACCEPTED
     * response by the session user, with a DECISION event when addEvent is set. This is allowed
     * when forceAccept is set or the session user wrote decisionTeb; otherwise it returns null
     * without touching the database. Failures are thrown as an ActionErrorsException carrying the
     * generic save error rather than returned.
     */
    public static DecisionResponseBean acceptDecisionResolution(
            TextEntityBean decisionTeb, TextEntityBean resolutionTeb,
            SessionBean sessionBean, DBAction dbAction, boolean forceAccept,
            boolean addEvent) throws ActionErrorsException
    {
        DecisionResponseBean decision = null;
        logger.debug("Entering acceptDecisionResolution()");
        ActionErrors actionErrors = null;
        
        // Starts true and flips to false only when this method creates its own DBAction. False
        // means this call commits and disconnects; true leaves both to the caller who passed
        // dbAction in.
        boolean dbContinuation = true;
        // Person ids are compared with equals. For example, session user 12 may accept a decision
        // written by person 12, while a decision written by person 15 would need forceAccept.
        if (forceAccept || sessionBean.getPrsnBean().getIpPerson().equals(decisionTeb.getIpPerson()))
        {
            try
            {
                if (dbAction == null)
                {
                    dbAction = new DBAction();
                    dbContinuation = false;
                }

                // The decision type is set on the caller's bean before the update, so the caller's
                // object holds the new type once this call returns.
                resolutionTeb.setDecisionType("ACCEPTEDRESOLUTION");
                new TextEntityManager().updateTextEntity(dbAction, resolutionTeb);
                resolutionTeb.resetEBChangeStat();
                
                decision = new DecisionResponseBean();
                decision.setEntityTypeCode("TEXTENTITY");
                decision.setEntityId(resolutionTeb.getTextId());
                decision.setResponseType("RESOLUTION");
                decision.setIpResponder(sessionBean.getPrsnBean().getIpPerson());
                decision.setStatusCode("ACCEPTED");
                decision.setResponseDate(new Timestamp(System.currentTimeMillis()));
                DecisionResponseManager.insertDecisionResponse(dbAction, decision);
                decision.resetEBChangeStat();
                // The responder's name is set after the insert has run and travels on the returned
                // bean.
                decision.setResponderFullName(sessionBean.getPrsnBean().getFormattedFullName());
                
                if (addEvent)
                {
                    EventManager.createEvent(dbAction, "DECISION", "ACCEPTEDRESOLUTION", (Collection<String>)null, sessionBean.getPrsnBean().getIpPerson(), decisionTeb.getTextId(), sessionBean.getPersonSearchIpOrg(), sessionBean.getRemoteHost(), resolutionTeb.getTextId());
                }
                
                if (dbContinuation == false)
                {
                    dbAction.commit();
                }
            }
            catch (Exception e)
            {
                logger.error("Error: " + e, e);
                actionErrors = new ActionErrors();
                actionErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(
                        "error.process.save"));
                
                // The error leaves as an exception; with a caller-supplied dbAction nothing here
                // has committed, so the caller decides what happens to the open transaction.
                throw new ActionErrorsException(actionErrors);
            }
            finally
            {
                try
                {
                    // Only a connection opened by this call is released; a supplied one stays
                    // open.
                    if (dbAction != null && dbContinuation == false) dbAction.disconnect();
                }
                catch (Exception e)
                {
                    logger.error(e, e);
                }
            }
        }
        else
        {
            return null;
        }
        
        logger.debug("acceptDecisionResolution() completed successfully");
        return decision;
    }

    /**
     * Follows the same steps as acceptDecisionResolution but records REJECTEDRESOLUTION and a
     * REJECTED response. Permission comes from decisionOwnerIpPerson instead of the decision
     * text's author: a null owner lets anyone reject, otherwise only that person may. A refused
     * call returns null with no writes.
     */
    public static DecisionResponseBean rejectDecisionResolution(TextEntityBean decisionTeb,
            TextEntityBean resolutionTeb, SessionBean sessionBean,
            DBAction dbAction, Integer decisionOwnerIpPerson, boolean createEvent) throws ActionErrorsException
    {
        DecisionResponseBean decision = null;
        logger.debug("Entering rejectDecisionResolution()");
        ActionErrors actionErrors = null;
        
        // True when the caller supplied dbAction; in that case this method neither commits nor
        // disconnects.
        boolean dbContinuation = (dbAction != null) ? true : false;
        // For example, owner 7 lets session user 7 reject, while session user 9 gets null; a null
        // owner skips the check entirely.
        if (decisionOwnerIpPerson == null || sessionBean.getPrsnBean().getIpPerson().equals(decisionOwnerIpPerson))
        {
            try
            {
                if (!dbContinuation)
                {
                    dbAction = new DBAction();
                }

                resolutionTeb.setDecisionType("REJECTEDRESOLUTION");
                new TextEntityManager().updateTextEntity(dbAction, resolutionTeb);
                resolutionTeb.resetEBChangeStat();
                
                decision = new DecisionResponseBean();
                decision.setEntityTypeCode("TEXTENTITY");
                decision.setEntityId(resolutionTeb.getTextId());
                decision.setResponseType("RESOLUTION");
                decision.setIpResponder(sessionBean.getPrsnBean().getIpPerson());
                decision.setStatusCode("REJECTED");
                decision.setResponseDate(new Timestamp(System.currentTimeMillis()));
                DecisionResponseManager.insertDecisionResponse(dbAction, decision);
                decision.resetEBChangeStat();
                decision.setResponderFullName(sessionBean.getPrsnBean().getFormattedFullName());
                
                // With createEvent false, the text update and the response row are still written,
                // but no DECISION event is created.
                if (createEvent)
                {
                    EventManager.createEvent(dbAction, "DECISION", "REJECTEDRESOLUTION", (Collection<String>)null, sessionBean.getPrsnBean().getIpPerson(), decisionTeb.getTextId(), sessionBean.getPersonSearchIpOrg(), sessionBean.getRemoteHost(), resolutionTeb.getTextId());
                }
                
                if (dbContinuation == false)
                {
                    dbAction.commit();
                }
            }
            catch (Exception e)
            {
                logger.error("Error: " + e, e);
                actionErrors = new ActionErrors();
                actionErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(
                        "error.process.save"));
                
                throw new ActionErrorsException(actionErrors);
            }
            finally
            {
                try
                {
                    if (dbAction != null && dbContinuation == false) dbAction.disconnect();
                }
                catch (Exception e)
                {
                    logger.error(e, e);
                }
            }
        }
        else
        {
            return null;
        }

        logger.debug("rejectDecisionResolution() completed successfully");
        return decision;
    }

    /**
     * Records the session user's vote on a resolution text, at most once per user. If the lookup
     * below finds an existing ACTIVE vote, nothing is written and null is returned; otherwise the
     * returned bean carries the vote code and the responder's name. Transaction ownership follows
     * the same dbContinuation rule as the accept and reject methods.
     */
    public static DecisionResponseBean castDecisionVote(Integer resolutionTextId, SessionBean sessionBean, String voteResponse, DBAction dbAction) throws ActionErrorsException
    {
        DecisionResponseBean decision = null;
        logger.debug("Entering castDecisionVote()");
        ActionErrors actionErrors = null;
        
        boolean dbContinuation = true;
        try
        {
            if (dbAction == null)
            {
                dbAction = new DBAction();
                dbContinuation = false;
            }

            // The lookup is given the same entity id, entity type, VOTE type, responder and ACTIVE
            // status that the insert below writes, so a repeat call by the same user for the same
            // resolution finds the first vote.
            List<DecisionResponseBean> decisionList = DecisionResponseManager.selectDecisionResponses(dbAction, resolutionTextId, "TEXTENTITY", "VOTE", null, sessionBean.getPrsnBean().getIpPerson(), "ACTIVE");
            // create a new vote only if the user has no active vote yet
            if (decisionList.size() == 0)
            {
                decision = new DecisionResponseBean();
                decision.setEntityTypeCode("TEXTENTITY");
                decision.setEntityId(resolutionTextId);
                decision.setResponseType("VOTE");
                // The response code is stored as given, and an earlier vote is not replaced. For
                // example, a user who voted once and calls again with a different response keeps
                // the first vote and gets null back.
                decision.setResponseCode(voteResponse);
                decision.setIpResponder(sessionBean.getPrsnBean().getIpPerson());
                decision.setStatusCode("ACTIVE");
                decision.setResponseDate(new Timestamp(System.currentTimeMillis()));
                DecisionResponseManager.insertDecisionResponse(dbAction, decision);
                decision.resetEBChangeStat();
                decision.setResponderFullName(sessionBean.getPrsnBean().getFormattedFullName());
            }
            
            // Commits even when no vote was inserted, as long as this call owns the connection.
            if (dbContinuation == false)
            {
                dbAction.commit();
            }
        }
        catch (Exception e)
        {
            logger.error("Error: " + e, e);
            actionErrors = new ActionErrors();
            actionErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(
                    "error.process.save"));
            
            throw new ActionErrorsException(actionErrors);
        }
        finally
        {
            try
            {
                if (dbAction != null && dbContinuation == false) dbAction.disconnect();
            }
            catch (Exception e)
            {
                logger.error(e, e);
            }
        }

        logger.debug("castDecisionVote() completed successfully");
        return decision;
    }
}
