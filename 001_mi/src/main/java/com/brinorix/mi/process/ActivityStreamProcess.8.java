package com.brinorix.mi.process;
import com.brinorix.data.SessionBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.ip.data.AccessGroupBean;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.ip.manager.AccessGroupManager;
import com.brinorix.ip.manager.PersonFavouriteManager;
import com.brinorix.manager.TextEntityManager;
import com.brinorix.mi.data.DiscussionListBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.data.SlideBean;
import com.brinorix.mi.data.TextEntityParameterBean;
import com.brinorix.mi.manager.DiscussionListManager;
import com.brinorix.mi.manager.ReportGroupEntityManager;
import com.brinorix.mi.manager.SlideManager;
import com.brinorix.mi.manager.TextEntityParameterManager;
import com.brinorix.mi.models.activityStream.ActivityCommentModel;
import com.brinorix.mi.models.activityStream.ActivityCommentModelImpl;
import com.brinorix.mi.models.activityStream.DiscussionStreamModel;
import com.brinorix.mi.models.activityStream.DiscussionStreamModelImpl;
import com.brinorix.mi.models.activityStream.TaskManagementIndividualModelImpl;
import com.brinorix.mi.models.activityStream.TaskModel;
import com.brinorix.mi.models.activityStream.TaskModelImpl;
import com.brinorix.mi.models.report.RecipientModelImpl;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.mi.util.background.ExecutionQueue;
import com.brinorix.mi.util.background.NotificationQueueItem;
import com.brinorix.process.TextProcess;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.DBAction;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilString;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Static helpers that build, find and load activity stream comments and tasks. Methods that take a
 * DBAction use the caller's connection when one is given; otherwise they open their own and
 * disconnect it in finally.
 */
public class ActivityStreamProcess {
	
	private static final Logger logger = Logger.getLogger(ActivityStreamProcess.class.getName());
	
	public enum ActivityStreamPage {
		REPORT, STORYBOARD, DASHBOARD, BROWSE, TIMELINE, TASKMANAGEMENT, DISCUSSION
	}
	
	/**
	 * Passes no DBAction, so the lookup runs on its own connection. If no open approval task
	 * exists, nothing is changed.
	 */
	public static void closeApprovalTask(ReportWrapperBean wrapper, SessionBean session) throws ActionErrorsException {
		TextEntityBean approvalTask = findApprovalTask(null, wrapper, session);
		if (approvalTask != null) {
			updateTaskStatusAndAssigned(approvalTask.getTextId(), session, TaskModel.TaskStatus.CLOSED, null, null);
		}
	}
	
	/**
	 * Reuses an open approval task (INPROGRESS or REVIEW) by moving it back to REVIEW, so a report
	 * never gets a second open approval task. A new task is created only when none is open.
	 */
	public static void createApprovalTask(DBAction action, ReportWrapperBean wrapper, Integer prsnId, SessionBean session) throws Exception {
		TextEntityBean approvalTask = findApprovalTask(action, wrapper, session);
		if (approvalTask != null) {
			updateTaskStatusAndAssigned(approvalTask.getTextId(), session, TaskModel.TaskStatus.REVIEW, null, action);
		} else {
			String description = UtilString.getResourceString("mi.text.inbox.approvalrequest", new Object[]{session.getPrsnBean().getFormattedFullName(),
					TranslationCache.getInstance(session).getReportName(wrapper.getReportHeader().getPublishUUID(), wrapper.getReportHeader().getReportName())});
			description += " " + UtilString.getResourceString("mi.text.inbox.approvalrequest.secondline");
			// The requester becomes the creator, the recipient is always a single PERSON, and the
			// task starts in REVIEW rather than ASSIGNED.
			createNewTaskForReport(action, session, TaskModel.TaskType.REPORTAPPROVAL, TaskModel.TaskPriority.MEDIUM, 
					description, session.getPrsnBean().getIpPerson(), prsnId, "PERSON", wrapper, session.getPersonSearchIpOrg(), TaskModel.TaskStatus.REVIEW);
		}
	}
	
	public static TextEntityBean createNewTaskForSystem(DBAction action, SessionBean session, TaskModel.TaskType type, 
			TaskModel.TaskPriority priority, String description, Integer ipOrg, TaskModel.TaskStatus status, String recipiantType, Integer recipiantId, Integer sourceId) 
			throws ActionErrorsException {
		// System tasks have no parent content, and the creator id is 0 rather than a real person.
		return saveCommentMinimal(action, createTaskComment(type, priority, description, ActivityCommentModel.SourceTypeCode.SYSTEM, null, 
				sourceId, 0, recipiantId, recipiantType, status), session, null, ipOrg);
	}
	
	public static TextEntityBean createNewTaskForReport(DBAction action, SessionBean session, TaskModel.TaskType type, 
			TaskModel.TaskPriority priority, String description, Integer ipPerson, Integer prsnId, String recipiantType, ReportWrapperBean wrapper, Integer ipOrg, TaskModel.TaskStatus status) 
			throws ActionErrorsException {
		return saveCommentReport(action, createTaskComment(type, priority, description, ActivityCommentModel.SourceTypeCode.DISCUSSION_REPORT, null, 
				wrapper.getReportId(), ipPerson, prsnId, recipiantType, status), session, null, wrapper, ipOrg);
	}
	
	public static TextEntityBean createNewTaskForSlide(DBAction action, SessionBean session, TaskModel.TaskType type, 
			TaskModel.TaskPriority priority, String description, Integer ipPerson, Integer prsnId, String recipiantType, SlideBean slide, Integer ipOrg, TaskModel.TaskStatus status) 
			throws ActionErrorsException {
		// The storyboard id is stored as the parent content and the slide id as the source.
		return saveCommentStoryboard(action, createTaskComment(type, priority, description,ActivityCommentModel.SourceTypeCode.DISCUSSION_SLIDE, slide.getStoryboardId(), 
				slide.getSlideId(), ipPerson, prsnId, recipiantType, status), session, null, ipOrg);
	}
	
	public static TextEntityBean createNewTaskForDashboard(DBAction action, SessionBean session, TaskModel.TaskType type, 
			TaskModel.TaskPriority priority, String description, Integer ipPerson, Integer prsnId, String recipiantType, Integer dashboardId, Integer dashboardTabId, Integer ipOrg, TaskModel.TaskStatus status) 
			throws ActionErrorsException {
		// The dashboard id is stored as the parent content and the tab id as the source.
		return saveCommentDashboard(action, createTaskComment(type, priority, description,ActivityCommentModel.SourceTypeCode.DISCUSSION_DASHBOARD, dashboardId, 
				dashboardTabId, ipPerson, prsnId, recipiantType, status), session, null, ipOrg);
	}
	
	public static TextEntityBean createNewTaskForTimeline(DBAction action, SessionBean session, TaskModel.TaskType type, 
			TaskModel.TaskPriority priority, String description, Integer ipPerson, Integer prsnId, String recipiantType, Integer timelinePersonId, Integer ipOrg, TaskModel.TaskStatus status) 
			throws ActionErrorsException {
		// The timeline person id is the source, so the task sits on that person's stream.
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
	 * Every task comment has decisionNeeded set to true.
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
		// The due date is seven days from now on a GMT calendar. Calendar.add rolls over into the
		// next month, so a task created on 28 April is due on 5 May.
		Calendar cal = new GregorianCalendar(TimeZone.getTimeZone("GMT"));
		cal.add(Calendar.DAY_OF_MONTH, 7);		
		taskModel.setTaskDueDate(new Date(cal.getTime().getTime()));
		
		commentModel.setTask(taskModel);
		return commentModel;
	}
	
	/**
	 * Returns the first REPORTAPPROVAL task on the report whose status is INPROGRESS or REVIEW, or
	 * null. Closed or other tasks are ignored.
	 */
	public static TextEntityBean findApprovalTask(DBAction db, ReportWrapperBean wrapper, SessionBean session) throws ActionErrorsException {
		TextProcess textProc = new TextProcess();
		TextEntityParameterManager textParamMgr = new TextEntityParameterManager();
		TextEntityBean approvalTask = null;
		// Tracks whether the connection is the caller's, so that only a connection opened here is
		// disconnected.
		boolean externalDbAction = db != null;
		try {
			if(!externalDbAction) { db = new DBAction(); }
			List<TextEntityBean> tasks = new ArrayList<TextEntityBean>();
			textProc.loadText(db, tasks, wrapper.getReportId(), ActivityCommentModel.SourceTypeCode.DISCUSSION_REPORT.toString(), session.getPersonSearchIpOrg(), ActivityCommentModel.TextType.TASK.toString(), null, null, null, null);			
			for(TextEntityBean task : tasks) {
				Map<TextEntityParameterBean.Property,TextEntityParameterBean> params = textParamMgr.selectTextEntityProperties(db, task.getTextId(), TextEntityParameterBean.Type.TASK);
				// If a task lacks the TASKTYPE or TASKSTATUS parameter, or its stored value is not
				// an enum constant, an exception is thrown here. The generic catch turns it into
				// error.process.load, and the search stops.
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
	
	public static ActivityCommentModel loadCommentById(DBAction db, SessionBean session, Integer textId, ActivityStreamPage activeTab) throws ActionErrorsException {
		boolean externalDbAction = db != null;
		ActivityCommentModel comment;
		try {
			if(!externalDbAction) { db = new DBAction(); }
			ReportGroupEntityManager rgem = new ReportGroupEntityManager();
			SlideManager slideManager = new SlideManager();
			
			TextEntityBean textBean = TextProcess.loadText(db, textId);
			Integer reportGroupId = null;
			// The report group is the dashboard's group, found through its SUBTAB entity, or the
			// slide's storyboard id. Any other source type leaves it null. An unknown source type
			// code makes valueOf throw, which surfaces as a load error.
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
	 * Returns null when the thread comes back empty.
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
				// Only the sublist from index 1 is sorted, and the sort writes through to the
				// list. The main comment stays at index 0, and the replies follow newest first,
				// because b is compared to a.
				Collections.sort(comments.subList(1, comments.size()), new Comparator<ActivityCommentModel>() {
					public int compare(ActivityCommentModel a, ActivityCommentModel b) { return b.getDate().compareTo(a.getDate()); }
				});
			
				List insightfulCount = (List) loadInsightfulCount(db, mainBean.getSourceId(), session).get(mainBean.getTextId());
				PersonFavouriteBean personFavourite = new PersonFavouriteBean();
				personFavourite.setIpPerson(session.getPrsnBean().getIpPerson());
				personFavourite.setFavouriteTypeCode("FLAGGED");
				personFavourite.setContentTypeCode("COMMENT");
				personFavourite.setContentId(mainBean.getTextId());
				// The flag lookup result replaces the probe bean built above.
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

	public static void notifyPeopleOfDiscussionFlagged(Set<Integer> people, SessionBean session) throws Exception {
		Map<String, String> translationInformation = new HashMap<String, String>();
		translationInformation.put("FROMNAME", session.getPrsnBean().getFormattedFullName());
		translationInformation.put("TYPE", "FLAGNOTIFY");
		translationInformation.put("EXTERNALURL",OrgCache.getInstance().getExternalURL(session.getOrgBean().getIpOrg()));
		Set<Integer> recipients = new HashSet<Integer>();
		// The person who flagged is left out. If no one else remains, no notification is queued.
		for(Integer prsn : people) {
			if(!prsn.equals(session.getPrsnBean().getIpPerson())) { recipients.add(prsn); }
		}
		if(recipients.size() > 0) {
			NotificationQueueItem item = new NotificationQueueItem(recipients, UtilString.getResourceString("mi.text.comment.notification.email"), translationInformation, null);
			ExecutionQueue.getInstance().enqueueItem(item);
		}
	}
	
	/**
	 * Collects the tasks visible under the given filters. They are ordered by due date with the
	 * latest first, and each gets buckets built from the sorted sets of distinct assignee, creator
	 * and stream names.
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
			// Only DISCUSSION and SYSTEM map to a source. Any other code leaves source null.
			if("DISCUSSION".equals(taskTypeCode)) {
				source = "DISCUSSIONGROUP";
			} else if("SYSTEM".equals(taskTypeCode)) {
				source = "SYSTEM";
			}
			TextEntityParameterBean.Property assignedProperty = null;
			// The assignee property is used only when filtering by an assignee.
			if(ipPersonAssigned != null || ipPersonCreatedAssigned != null) { assignedProperty = TextEntityParameterBean.Property.TASKIPASSIGNED; }
			
			Map<Integer, TextEntityBean> tasks = textManager.selectTextEntitiesForTasks(db, groupingTextId, source, session.getPersonSearchIpOrg(), assignedProperty, 
					ipPersonAssigned, ipPersonCreated, ipPersonCreatedAssigned);
			
			Set<Integer> accessGroupIds = new HashSet<Integer>();
	        // Tasks assigned to any of the person's access groups are added by passing the group
	        // id in the assignee slot. The map is keyed by text id, so a task found twice is kept
	        // once. The group ids are also kept for the visibility check below.
	        if(ipPersonAssigned != null) {
				AccessGroupManager agm = new AccessGroupManager();
				List<AccessGroupBean> userGroups = (List<AccessGroupBean>) (List) agm.selectUserGroups(db, session.getPersonSearchIpOrg(), ipPersonAssigned);
				for(AccessGroupBean group : userGroups) {
					tasks.putAll(textManager.selectTextEntitiesForTasks(db, groupingTextId, source, session.getPersonSearchIpOrg(), assignedProperty, 
							group.getAccessGroupId(), ipPersonCreated, ipPersonCreatedAssigned));
					accessGroupIds.add(group.getAccessGroupId());
				}
			}
	        
			// For discussion groups, this also picks up tasks reached through the group's stream
			// pointers. A stream's main comment is added if it is a task, and so is the parent of
			// each related entry if it is a task.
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
			
			// Parameters for all collected tasks are fetched in one query, keyed by text id.
			Map<Integer, Map<TextEntityParameterBean.Property,TextEntityParameterBean>> paramResults = textParamMgr.selectTextEntityPropertiesForTextIds(db, TextEntityParameterBean.Type.TASK, tasks.keySet());
			Set<String> recipientsUnique = new HashSet<String>();
			Set<String> streamUnique = new HashSet<String>();
			Set<String> creatorUnique = new HashSet<String>();
			for(TextEntityBean task : tasks.values()) {
				Map<TextEntityParameterBean.Property,TextEntityParameterBean> params = paramResults.get(task.getTextId());
				Integer assignedTo = null;
				try { assignedTo = Integer.parseInt(params.get(TextEntityParameterBean.Property.TASKIPASSIGNED).getValue()); } catch(Exception ex) { /* no valid assignee; stays null */ }
				
				// A task without parameters is dropped. Otherwise, since && binds tighter than ||,
				// it passes if any one filter matches. The matches are: assigned to the person or
				// one of their groups; created by the given creator; not assigned to
				// ipPersonCreatedAssigned; no person filter at all; or a SYSTEM task seen with
				// SYSTEMTASKADMIN. It must then also be unrestricted, or seen with
				// DISCUSSIONADMIN, or seen by someone in its private comment list.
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
			
			// The inner comparator ranks a dated task above an undated one and orders dated tasks
			// by due date. Reversing it puts the latest due date first and undated tasks last. For
			// example, due dates 3rd, 10th and none end up as 10th, 3rd, none.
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
			
			// Plain String ordering, so the sort is case-sensitive.
			List<String> recipients = new ArrayList<String>(recipientsUnique); Collections.sort(recipients);
			List<String> creators = new ArrayList<String>(creatorUnique); Collections.sort(creators);
			List<String> streams = new ArrayList<String>(streamUnique); Collections.sort(streams);
			
			// Stays null unless this is a DISCUSSION listing and the manager returns a list. In
			// that case it maps each discussion list id to its bean.
			Map<Integer,DiscussionListBean> discussionLists = null;
			if("DISCUSSION".equals(taskTypeCode)) {
				DiscussionListManager dlm = new DiscussionListManager();
				List<DiscussionListBean> lists = dlm.selectDiscussionListsByDiscussionGroupId(db, groupingTextId);
				if(lists != null) {
					discussionLists = new HashMap<Integer,DiscussionListBean>();
					for(DiscussionListBean list : lists) { discussionLists.put(list.getDiscussionListId(), list); }
				}
			}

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
			// A caller-supplied connection is left open for the caller.
			try {
				if(db != null && !externalDbAction) { db.disconnect(); }
			} catch(Exception e) { logger.error(e,e); }
		}
		return ret;
	}

}
