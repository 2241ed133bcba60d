package com.brinorix.mi.process;

import com.brinorix.content.data.DocumentItemBean;
import com.brinorix.content.data.DocumentRevisionBean;
import com.brinorix.data.AccessLevelBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.SessionBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.interfaces.FileUpload;
import com.brinorix.ip.manager.IpContactManager;
import com.brinorix.ip.manager.PersonFavouriteManager;
import com.brinorix.manager.AccessLevelManager;
import com.brinorix.manager.EventManager;
import com.brinorix.manager.PersonManager;
import com.brinorix.manager.SeqManager;
import com.brinorix.manager.TextEntityManager;
import com.brinorix.mi.data.ReportDefinitionBean;
import com.brinorix.mi.data.ReportImageItemBean;
import com.brinorix.mi.data.ReportInstanceBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.data.TextEntityParameterBean;
import com.brinorix.mi.manager.StoryboardManager;
import com.brinorix.mi.manager.TextEntityParameterManager;
import com.brinorix.mi.models.activityStream.ActivityCommentModel;
import com.brinorix.mi.models.activityStream.TaskModel;
import com.brinorix.mi.models.activityStream.TaskModelImpl;
import com.brinorix.mi.models.report.RecipientModel;
import com.brinorix.mi.models.report.RecipientModelImpl;
import com.brinorix.mi.util.ReportDefinitionCache;
import com.brinorix.process.TextProcess;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.BOFinder;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.DateStr;
import com.brinorix.util.PersonCache;
import com.brinorix.util.UtilString;
import java.sql.Date;
import java.util.Calendar;
import java.util.Collection;
import java.util.GregorianCalendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.upload.FormFile;
import org.jsoup.Jsoup;

public class ActivityStreamProcess	{
	
	private static final Logger logger = Logger.getLogger(ActivityStreamProcess.class.getName());
	
	//Saves a comment (and any related content, task details and stream pointer) and returns the saved text entity
	private static TextEntityBean saveComment(ActivityCommentModel requestedModel, SessionBean sessionBean, ReportWrapperBean reportBean, DBAction con, DocumentItemBean itemBean, DocumentRevisionBean revisionBean, FormFile uploadedFile, ReportImageItemBean imageBean, String commentText, Integer ipOrg) throws Exception {

		TextProcess textProcess = new TextProcess();
		TextEntityManager manager = new TextEntityManager();
		new PersonFavouriteManager();
		new PersonManager();
		new IpContactManager();
		StoryboardManager storyboardManager = new StoryboardManager();
		
		Integer relatedContentId = requestedModel.getRelatedContentId();
		String relatedContentType = requestedModel.getRelatedContentType();
		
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
				ReportInstanceBean bookmarkBean = BookmarkProcess.createBookmark(con, reportBean, reportBean.getReportHeader().getReportName(), null, true, null, sessionBean.getPersonSearchIpOrg(), sessionBean.getPrsnBean().getIpPerson(), "COMMENTBOOKMARK", true);
				if (bookmarkBean != null) {
					relatedContentType = ActivityCommentModel.RelatedContentType.BOOKMARK.toString();
					relatedContentId = bookmarkBean.getReportInstanceId();
				}
			}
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
		
		textEntityBean.setIpPerson(requestedModel.getIpPerson() != null && requestedModel.getIpPerson().intValue() != 0 || sessionBean == null ? requestedModel.getIpPerson() : sessionBean.getPrsnBean().getIpPerson());
		textEntityBean.setIpOrg(ipOrg);
		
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
		
		if ("VIDEO".equals(textEntityBean.getRelatedContentTypeCode()) || "HYPERLINK".equals(textEntityBean.getRelatedContentTypeCode())) {
			if (UtilString.isNullOrEmpty(relatedURL)) {
				textEntityBean.setRelatedContentTypeCode(null);
			} else {
				boolean videoApplied = false;
				if ("VIDEO".equals(textEntityBean.getRelatedContentTypeCode())) {
					videoApplied = applyVideoDetails(relatedURL, textEntityBean);
				}
				//Otherwise use the page title of the link
				if (!videoApplied) {
					try {
						textEntityBean.setRelatedURLTitle(Jsoup.connect(relatedURL).timeout(3000).get().title());
					} catch (Exception e) {
						logger.warn("Unable to retrieve page title when saving a comment for the url: " + relatedURL);
						e.printStackTrace();
					}
				}
			}
		}
		
		boolean existingImage = false;
		if (relatedContentType != null && ActivityCommentModel.RelatedContentType.EXISTINGIMAGE == ActivityCommentModel.RelatedContentType.valueOf(relatedContentType)) {
			textEntityBean.setRelatedContentTypeCode("IMAGE");
			existingImage = true;
		}
		
		textEntityBean.setRelatedURL(relatedURL);
		textEntityBean.setCommenterRoleCode(null);
		textEntityBean.setChannelCode("NONE");
		
		boolean isNew = true;
		if (requestedModel.getEdited() != null && requestedModel.getEdited()) {
			textEntityBean.setStatusCode("EDITED");
			isNew = false;
		} else {
			textEntityBean.setStatusCode("OPEN");
		}
		
		ActionErrors errors = textProcess.saveText(con, requestedModel.getCommentId(), commentText, textEntityBean, isNew);
		if (errors != null) {
			throw new ActionErrorsException(errors);
		}
		
		if (requestedModel.getTextTypeCode() != null && ActivityCommentModel.TextType.TASK.equals(ActivityCommentModel.TextType.valueOf(requestedModel.getTextTypeCode()))) {
			saveTaskParameters(con, textEntityBean, requestedModel, sessionBean);
		}
		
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
		
		if (!"GROUP".equals(requestedModel.getTask().getTaskAssignedRecipient().getSubjectType())) {
			validateTaskAssignee(con, taskType, taskContentType, requestedModel.getTask().getTaskAssignedRecipient().getRecipientId());
		}
		
		TextEntityParameterManager manager = new TextEntityParameterManager();
		Map existingProperties = manager.selectTextEntityProperties(con, textEntityBean.getTextId(), TextEntityParameterBean.Type.TASK);
		manager.deleteTextEntityParameters(con, textEntityBean.getTextId(), TextEntityParameterBean.Type.TASK, null);
		manager.insertTextEntityParameter(con, textEntityBean.getTextId(), TextEntityParameterBean.Type.TASK, TextEntityParameterBean.Property.TASKTYPE, taskType.toString());
		if (taskContentType != null) {
			manager.insertTextEntityParameter(con, textEntityBean.getTextId(), TextEntityParameterBean.Type.TASK, TextEntityParameterBean.Property.TASKCONTENTTYPE, taskContentType.toString());
		}
		
		//Without the public task function, tasks are assigned to the current user
		Integer assignedId = Const.ZERO;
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
		
		if (onlyNewRecipients == null) {
			onlyNewRecipients = false;
		}
		
		//Find the recipients that had no access before
		Set<Integer> newRecipients = null;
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

}
