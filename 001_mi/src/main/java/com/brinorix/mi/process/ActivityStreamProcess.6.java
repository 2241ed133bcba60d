package com.brinorix.mi.process;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.SessionBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.manager.EventManager;
import com.brinorix.manager.TextEntityManager;
import com.brinorix.mi.data.DecisionResponseBean;
import com.brinorix.mi.data.ReportDefinitionBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.data.TextEntityParameterBean;
import com.brinorix.mi.manager.DecisionResponseManager;
import com.brinorix.mi.manager.TextEntityParameterManager;
import com.brinorix.mi.models.activityStream.ActivityCommentModel;
import com.brinorix.mi.models.activityStream.DiscussionResolutionModel;
import com.brinorix.mi.models.activityStream.DiscussionResolutionModel.DiscussionResolutionType;
import com.brinorix.mi.models.activityStream.TaskModel;
import com.brinorix.mi.models.activityStream.TaskModel.TaskStatus;
import com.brinorix.mi.models.activityStream.TaskModel.TaskType;
import com.brinorix.mi.models.activityStream.TaskModelImpl;
import com.brinorix.mi.timeline.content.discussion.DiscussionGroup;
import com.brinorix.mi.timeline.process.DiscussionGroupProcess;
import com.brinorix.mi.timeline.process.TimelineSaveProcess;
import com.brinorix.mi.util.ReportDefinitionCache;
import com.brinorix.mi.util.background.ExecutionQueue;
import com.brinorix.mi.util.background.NotificationQueueItem;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.process.TextProcess;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilString;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

public class ActivityStreamProcess {
	
	private static final Logger logger = Logger.getLogger(ActivityStreamProcess.class.getName());

	/**
	 * Deletes a comment thread by marking the root, its stream pointer and every reply deleted on
	 * one DBAction. It commits and disconnects only when it created the action itself; a caller
	 * that passes one keeps ownership of the commit.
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
			
			// The check runs before anything is marked. A failure throws, so nothing in the thread
			// is touched.
			if (checkAccess) {
				checkSourceAccess(action, session, rootText.getSourceTypeCode(), rootText.getSourceId(), rootText.getIpPerson());
			}
			
			ActionErrors errors = markCommentDeleted(action, textId, rootText);
			if (errors != null) {
				throw new ActionErrorsException(errors);
			}
			
			if ("TASK".equals(rootText.getTextTypeCode())) {
				EventManager.createEvent(action, "TASK", "TASKDELETED",
						(Map) null, textId, null, null, null, null);
			}
			
			// Mark the stream pointer deleted if one exists for this record
			TextEntityBean streamPointer = textManager.selectTextEntity(action, rootText.getIpOrg(), null,
					"DISCUSSIONGROUP", 
					ActivityCommentModel.TextType.STREAMPOINTER.toString(), null, rootText.getTextId());
			if (streamPointer != null) {
				// The pointer is marked with no loaded bean, unlike the root.
				errors = markCommentDeleted(action, streamPointer.getTextId(), null);
				if (errors != null) {
					throw new ActionErrorsException(errors);
				}
			}
			
			// With no list supplied, the replies are every text entity whose parent is this root
			// within the root's org.
			if (comments == null) {
				comments = new ArrayList<TextEntityBean> ();
				comments.addAll(textManager.selectTextEntities(
						action, null, null, rootText.getIpOrg(), null, rootText.getTextId(), null, null));
			}
			
			// Mark all of the replies deleted
			for(TextEntityBean reply : comments) {
				// Replies reuse the same action, so the whole thread is committed together. Access
				// is checked only for the root, and each reply's own replies are loaded and
				// deleted in turn.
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
	 * Marks a single comment deleted without touching its replies or stream pointer. The access
	 * check always runs here.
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
			
			// Commits whether or not the caller supplied the action. Only an action created here
			// is disconnected.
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
	 * Saves a proposed resolution on a comment or task. For tasks it also moves the task status
	 * and raises the matching events. Every write shares one action and is committed only at the
	 * end.
	 */
	public static TextEntityBean saveResolution(ActivityCommentModel resolution, SessionBean session, MIForm form) throws ActionErrorsException {
		DBAction action = null;
		String text = null;
		TextEntityBean retval = null;
		try {
			TextProcess textProcess = new TextProcess ();
			action = new DBAction();
			
			Integer originalOwnerIpPerson = null;
			// Only an existing resolution has an owner. For a new one the owner stays null, so
			// checkSourceAccess only enforces the discussion group's posting right.
			if ((session != null) && (resolution.getCommentId() != null) && (resolution.getCommentId() != Const.ZERO)) {
				TextEntityBean existingResolution = textProcess.loadText(action, resolution.getCommentId());
				if (existingResolution != null) {
					originalOwnerIpPerson = existingResolution.getIpPerson();
				}
			}
			
			checkSourceAccess(action, session, resolution.getSourceTypeCode(), resolution.getSourceId(), originalOwnerIpPerson);
			
			// Load the parent record of the resolution
			TextEntityBean task = touchTextEntity(action, resolution.getCommentParentId());
			// valueOf throws on a type code that is not a TextType name. That surfaces as the
			// generic save error.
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
			
			// From here the resolution belongs to the current user, and it takes its source from
			// the parent task or comment.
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
			
			TaskStatus nextStatus = TaskStatus.REVIEW;
			if (isTask) {
				nextStatus = resolveTaskStatus(action, task, session, resolution);
			}
			
			saveDiscussionResolution(resolution, retval, session, action);
			
			// If we're accepting or rejecting the resolution, update the task status accordingly.
			if(isTask &&
					((TaskStatus.CLOSED == nextStatus) || (TaskStatus.REJECTED == nextStatus))) {
				if(TaskStatus.REJECTED == nextStatus) {
					rejectResolution(task, retval, session, action, false, null);
					// taskObj was built from attributes read before resolveTaskStatus wrote the
					// new status, so this tests the status the task had before this resolution.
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
			
			// Event per outcome: REVIEW gives TASKRESOLVED, REJECTED gives TASKREJECTED, and
			// CLOSED and plain comments give PROPOSEDRESOLUTION.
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
	 * Chooses and stores the task's next status. A requested rejection wins. Otherwise the task
	 * closes if its creator is the assignee or the current user, or if the type is DATAQUALITY,
	 * DELETECONTENT or NEWUSER. Anything else goes to REVIEW.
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
			// Throws if the stored task type is missing or not a TaskType name.
			TaskType taskType = TaskType.valueOf(taskObj.getTaskType());
			if (	(task.getIpPerson().equals(taskObj.getTaskAssignedRecipient().getRecipientId())) ||
					(task.getIpPerson().equals(session.getPrsnBean().getIpPerson())) ||
					(TaskType.DATAQUALITY == taskType) ||
					(TaskType.DELETECONTENT == taskType) ||
					(TaskType.NEWUSER == taskType)) {
				nextStatus = TaskStatus.CLOSED;		// Close the task if its creator is the assignee or the current user, or for these task types
			}
		}
				
		// Written to the comment parent id, which is the same task record saveResolution loaded.
		tpm.updateTextEntityParameter(action, resolution.getCommentParentId(), TextEntityParameterBean.Type.TASK,
				TextEntityParameterBean.Property.TASKSTATUS, nextStatus.toString());
		// Only REVIEW needs the creator's attention, so only that status sends an e-mail. The
		// e-mail has no body text.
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
	 * Stores a resolution as decision responses: one RESOLUTION record, an optional QUESTION
	 * record, and one OPTION record per poll option for LIST types. On edit, the PROPOSED records
	 * of each kind are deleted before re-inserting.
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
			// This delete runs only when the edited resolution still has a question.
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
			// Option numbers are the map keys, and records are inserted in the map's iteration
			// order.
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
	 * Records the current user's vote on a proposed resolution. Access is checked against the
	 * parent discussion's source with no owner, so only the group posting right applies.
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
				// The last PROPOSED RESOLUTION record wins if there are several.
				if (("PROPOSED".equals(response1.getStatusCode()) &&
					("RESOLUTION".equals(response1.getResponseType())))) {
					resolution = response1;
				}else if (
						("ACCEPTED".equals(response1.getStatusCode()) ||
						"REJECTED".equals(response1.getStatusCode())) &&
						("RESOLUTION".equals(response1.getResponseType()))) {
					// An ACCEPTED or REJECTED record anywhere in the list blocks the vote, even
					// one that comes after a proposed record.
					return;		// Resolution already finalized
				}
			}
		
			// Convert the thumbs up/down to FOR/AGAINST
			DiscussionResolutionType type = DiscussionResolutionType.valueOf(resolution.getResponseCode());
			if (DiscussionResolutionType.THUMB == type) {
				// "0" is thumbs up. Any other value, including null, counts as AGAINST.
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
	 * A text id that loads nothing passes without any check.
	 */
	public static void checkModificationAccess(DBAction conn, SessionBean session, Integer textId) throws ActionErrorsException {
		TextProcess textProcess = new TextProcess ();
		TextEntityBean text = textProcess.loadText(conn, textId);
		if (text != null) {
			checkDiscussionAccess(null, session, text.getSourceTypeCode(), text.getSourceId());
		}
	}
	
	private static void checkDiscussionAccess(DBAction conn, SessionBean session, String sourceTypeCode, Integer sourceId) throws ActionErrorsException {
		checkSourceAccess(conn, session, sourceTypeCode, sourceId, null);
	}
	
	/**
	 * Throws when the user may not act on the source. A null session skips every check. A
	 * discussion group that does not load passes the group check.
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
		// With an owner given, access is allowed to the owner, to DISCUSSIONADMIN, and to
		// SYSTEMTASKADMIN for SYSTEM sources. Any other user is refused.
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
	
	private static boolean isEmbeddableUrl(String url, TextEntityBean embed) {
		// Short-circuits, so Vimeo is queried only when YouTube does not match.
		return (isYoutubeEmbedUrl(url, embed) || fetchVimeoEmbed(url, embed));
    }

	private static boolean isYoutubeEmbedUrl(String url, TextEntityBean embed) {
		String oEmbedFormat = "format=json";
		String oEmbedProviderUrl = "www.youtube.com";
        String oembedPath = "/oembed/";
		try {
			// The five-argument URI constructor percent-encodes characters that are illegal in a
			// query. Legal ones such as '&' and '=' inside url pass through unchanged.
			return applyOEmbedData(new URI("http", oEmbedProviderUrl, oembedPath, oEmbedFormat + "&url=" + url, "").toURL(), embed);
		} catch (URISyntaxException e) {
			// A URL that cannot be built counts as not embeddable rather than an error.
			return false;
		} catch (MalformedURLException e) {
			return false;
		}
	}

}
