package com.brinorix.mi.process;
import com.brinorix.data.AccessLevelBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.SessionBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.ip.manager.AccessGroupManager;
import com.brinorix.manager.AccessLevelManager;
import com.brinorix.manager.PersonManager;
import com.brinorix.manager.TextEntityManager;
import com.brinorix.mi.data.DashboardDefinitionBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.data.SlideBean;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.data.TextEntityParameterBean;
import com.brinorix.mi.manager.DecisionResponseManager;
import com.brinorix.mi.manager.ReportGroupEntityManager;
import com.brinorix.mi.manager.SlideManager;
import com.brinorix.mi.manager.StoryboardManager;
import com.brinorix.mi.manager.TextEntityParameterManager;
import com.brinorix.mi.models.activityStream.ActivityCommentModel;
import com.brinorix.mi.models.activityStream.ActivityCommentModelImpl;
import com.brinorix.mi.models.activityStream.ActivitySingleModel;
import com.brinorix.mi.timeline.content.discussion.DiscussionGroup;
import com.brinorix.mi.timeline.process.DiscussionGroupProcess;
import com.brinorix.mi.util.DashboardDefinitionCache;
import com.brinorix.mi.util.ReportDefinitionCache;
import com.brinorix.mi.util.SlideObject;
import com.brinorix.mi.util.StoryboardObject;
import com.brinorix.mi.web.form.DashboardTabForm;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.process.TextProcess;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import java.math.BigDecimal;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

/**
 * Loads comment threads for the activity stream and builds their models. Each loader rethrows
 * ActionErrorsException unchanged and wraps any other failure in a global "error.process.load"
 * error, so callers only ever see ActionErrorsException.
 */
public class ActivityStreamProcess {

	private static final Logger logger = Logger.getLogger(ActivityStreamProcess.class.getName());

	public enum ActivityStreamPage { // The different places a comment can appear
		REPORT, STORYBOARD, DASHBOARD, BROWSE, TIMELINE, TASKMANAGEMENT, DISCUSSION
	};

	private static List<ActivitySingleModel> loadReportRootComments2(Integer reportId, SessionBean sessionBean, BigDecimal personRecord, BigDecimal contentRecord)
			throws ActionErrorsException {
		logger.debug("Entering loadReportRootComments()");
		DBAction action = null;
		String functionCode = null;
		List<ActivitySingleModel> commentsFull = new ArrayList<ActivitySingleModel>();
		// Checked before any connection is opened, so users with this function get an empty list
		// and no database work.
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
			// Dashboard comments are stored per subtab, so each subtab is queried and the
			// dashboard id is passed as the parent. Results follow the key order of the subtab
			// map.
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

	private static List<ActivitySingleModel> loadDiscussionRootComments2(Integer ipOrg, SessionBean sessionBean, BigDecimal personRecord, BigDecimal contentRecord) throws ActionErrorsException {
		logger.debug("Entering loadDiscussionRootComments()");
		DBAction action = null;
		String functionCode = null;
		List<ActivitySingleModel> commentsFull = new ArrayList<ActivitySingleModel>();
		// Unlike the report and dashboard loaders, this has no function check that hides comments.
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
	 * Builds the people and groups allowed to see a RESTRICTED comment, keyed by access group id.
	 * Non-restricted text gets an empty map. An entry with the same id as an earlier one replaces
	 * it.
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
				// "Group" in the email field marks the entry as a group rather than a person.
				userAccessLevel.setEmailAddress("Group");
			}
			else {
				userAccessLevel.setFullName(personManager.selectPerson(action, accessLevelBean.getAccessGroupId()).getFormattedFullName());
			}
			berpList.put(accessLevelBean.getAccessGroupId(), userAccessLevel);
		}
		return berpList;
	}

	/**
	 * Collects the author ids of a root comment and two levels of replies from masterReplies.
	 * Deeper replies are not visited, and the set collapses repeat authors.
	 */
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

	public static List<ActivityCommentModel> loadCommentThread(TextEntityBean commentBean, SessionBean sessionBean, boolean showHidden, Integer sourceId, DBAction action, ActivityStreamPage activityPage)
			throws ActionErrorsException {
		logger.debug("Entering loadCommentThread()");
		boolean isNewDBAction = true;
		ActivityCommentModel comment = null;
		List<ActivityCommentModel> replies = new ArrayList<>();
		try {
			// isNewDBAction is false only when the connection is opened here. A caller's
			// connection is left open for the caller.
			if (action == null) {
				action = new DBAction();
				isNewDBAction = false; // Created here, so it is disconnected at the end
			}
			TextEntityManager textEntityManager = new TextEntityManager();
			ReportGroupEntityManager reportGroupEntityManager = new ReportGroupEntityManager();
			SlideManager slideManager = new SlideManager();

			// Dashboard comments are stored against a subtab, so the report group holding that
			// subtab becomes the source. Slide comments resolve to their storyboard, and sourceId
			// stays null when the slide is not found. An unknown or null source type code throws
			// here and ends up as error.process.load.
			if (sourceId == null && ActivityCommentModel.SourceTypeCode.DISCUSSION_DASHBOARD == ActivityCommentModel.SourceTypeCode.valueOf(commentBean.getSourceTypeCode())) {
				sourceId = reportGroupEntityManager.selectReportGroupIdByEntityId(action, "SUBTAB", commentBean.getSourceId());
			} else if (sourceId == null && ActivityCommentModel.SourceTypeCode.DISCUSSION_SLIDE == ActivityCommentModel.SourceTypeCode.valueOf(commentBean.getSourceTypeCode())) {
				SlideBean slideBean = slideManager.selectSlide(action, commentBean.getSourceId(), true);
				if (slideBean != null)
					sourceId = slideBean.getStoryboardId();
			}

			// Load the parent plus replies
			List<TextEntityBean> rootComments = new ArrayList<>();
			// Without showHidden the root itself is not added. Then comment stays null unless a
			// returned reply shares the root's text id, and an empty list is returned.
			if (showHidden)
				rootComments.add(commentBean);
			// Get the direct replies that have this as a parent
			List<TextEntityBean> textEntityBeanReplies = (List<TextEntityBean>) (List) textEntityManager.selectTextEntities(action, null, null, commentBean.getIpOrg(), null, commentBean.getTextId(), null, null);
			rootComments.addAll(textEntityBeanReplies);
			List<TextEntityBean> textEntityBeansList = rootComments;
			for (TextEntityBean textEntityBean : textEntityBeansList) {
				if (ActivityCommentModel.TextType.STREAMPOINTER == ActivityCommentModel.TextType.valueOf(textEntityBean.getTextTypeCode()))
					continue; // Skip the pointer

				ActivityCommentModel activityCommentModelDB = loadComment(action, textEntityBean, sessionBean, sourceId, commentBean, null, activityPage);
				replies.add(activityCommentModelDB);
				if (commentBean.getTextId().equals(textEntityBean.getTextId())) {
					comment = activityCommentModelDB; // Assign the model to our specific comment so we can assign the
					                                  // common list of users
				}
			}

			// An empty list is returned when there is nothing to show or the root was not among
			// the loaded models.
			if (rootComments.size() == 0 || comment == null) {
				return new ArrayList<>();
			}
			// Need to print out all the users that could be involved in this hierarchy
			Map<Integer, PersonSearchBean> personMap = new HashMap<Integer, PersonSearchBean>();
			// Merges tagged people from every loaded model and its replies onto the root model.
			// Entries with the same person id overwrite earlier ones.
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

	public static ActivityCommentModel loadComment(DBAction action, TextEntityBean textEntityBean, SessionBean sessionBean, Integer sourceId, TextEntityBean commentBean,
			Map<Integer, List<TextEntityBean>> masterReplies, ActivityStreamPage activityPage)
			throws ActionErrorsException {
		logger.debug("Entering loadComment()");
		ActivityCommentModel comment = null;
		boolean isNewDBAction = true;
		try {
			if (action == null) {
				action = new DBAction();
				// Inverted flag as in loadCommentThread: false means the connection was opened
				// here and is disconnected in finally.
				isNewDBAction = false;
			}
			TextEntityManager textEntityManager = new TextEntityManager();
			TextEntityParameterManager textEntityParameterManager = new TextEntityParameterManager();

			// An unknown related content code is cleared rather than failing the whole comment.
			// The comment then loads without related content.
			if (textEntityBean.getRelatedContentTypeCode() != null) {
				try {
					ActivityCommentModel.RelatedContentType.valueOf(textEntityBean.getRelatedContentTypeCode()); // Throws on an unknown type
				} catch (Exception e) {
					logger.error("Unable to load comment due related content: " + textEntityBean.getTextId());
					textEntityBean.setRelatedContentTypeCode(null);
				}
			}

			Map<Integer, PersonSearchBean> associatedIpPeople = null;
			// Walks up at most two parents, for example reply 30 -> parent 20 -> root 10. A parent
			// id of null or 0 stops the walk, so threads deeper than three levels would not reach
			// their root.
			if (commentBean == null) {
				// If this is a reply, walk up to the root so it can be loaded
				// for private posts
				commentBean = textEntityBean;
				if (textEntityBean.getParentTextId() != null && textEntityBean.getParentTextId() != 0) {
					commentBean = TextProcess.loadText(action, textEntityBean.getParentTextId());
					if (commentBean.getParentTextId() != null && commentBean.getParentTextId() != 0) {
						commentBean = TextProcess.loadText(action, commentBean.getParentTextId());
					}
				}
			}

			DiscussionGroup discussionGroup = null;
			// The group is only needed for the administrator check on restricted posts below.
			if ("DISCUSSIONGROUP".equals(commentBean.getSourceTypeCode()))
				discussionGroup = DiscussionGroupProcess.loadDiscussionGroup(action, textEntityBean.getSourceId(), sessionBean);

			TextProcess.loadTextData(action, textEntityBean);

			// Gather list of potential full names for tagging
			Set<Integer> ipPersonList = new HashSet<Integer>();
			ipPersonList.add(textEntityBean.getIpPerson());

			List<ActivityCommentModel> discussionReplies = new ArrayList<ActivityCommentModel>();
			ActivityCommentModel.TextType textType = ActivityCommentModel.TextType.valueOf(textEntityBean.getTextTypeCode());
			// Direct replies are loaded for everything except root comments and top-level tasks. A
			// task counts as top level when its parent is null or Const.ZERO.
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
					TextProcess.loadTextData(action, replyBean);
					// Each reply model gets only its own author for tagging, not the whole thread.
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
					for (TextEntityBean reply : masterReplies.get(textEntityBean.getTextId())) {
						ipPersonList.add(reply.getIpPerson());
						if (masterReplies.get(reply.getTextId()) != null) {
							for (TextEntityBean reply1 : masterReplies.get(reply.getTextId())) {
								ipPersonList.add(reply1.getIpPerson());
							}
						}
					}
				}

				// The access check runs only in this branch, for root comments and top-level
				// tasks. Replies and nested tasks are built without it.
				if ("RESTRICTED".equals(commentBean.getAccessCode())) {
					// Generate the list of people associated with this private post
					associatedIpPeople = generatePrivateCommentPeople(action, commentBean.getTextId());

					boolean inPeopleList = false;
					// Checked in order: site discussion admin, then group administrator, then each
					// allowed entry. PERSON entries match the session user's id. Any other subject
					// type is treated as a group and checked for membership.
					if (sessionBean.hasFunction("DISCUSSIONADMIN")) { // First check if site discussion admin
						inPeopleList = true;
					} else if (discussionGroup != null && discussionGroup.getUserAccessLevel() == DiscussionGroup.DiscussionAccess.ADMINISTRATOR) { // OR check if group administrator
						inPeopleList = true;
					} else {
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

					// A null return means the viewer may not see this restricted post.
					if (!inPeopleList)
						return null; // If they aren't on the list, we aren't showing them the post
				}
			}

			// Get the decision responses for this comment
			ArrayList decisionResponses = DecisionResponseManager.selectDecisionResponses(action, textEntityBean.getTextId(),
					"TEXTENTITY", null, null, null, null);

			Map<String, String> taskParams = null;
			// Get the parameters if this is a task
			if (ActivityCommentModel.TextType.TASK.equals(ActivityCommentModel.TextType.valueOf(textEntityBean.getTextTypeCode()))) {
				taskParams = textEntityParameterManager.selectTextEntityProperties(action, textEntityBean.getTextId(), TextEntityParameterBean.Type.TASK);
			}

			Integer textId = textEntityBean.getTextId();
			// For report, dashboard, slide and person comments, the stream parameters are read
			// from the root's STREAMPOINTER entity. When no pointer exists, they are read from
			// this comment's own text id.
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
			Map<String, String> streamParams = textEntityParameterManager.selectTextEntityProperties(action, textId, TextEntityParameterBean.Type.STREAM);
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

	public static TextEntityBean saveCommentResponseUserMessage(ActivityCommentModel activityCommentModel, SessionBean sessionBean, MIForm mif) throws ActionErrorsException {
		// A user message is stored with the current user's person id as its source, replacing
		// whatever source the model carried.
		activityCommentModel.setSourceId(sessionBean.getPrsnBean().getIpPerson());
		return saveComment(activityCommentModel, null, null, sessionBean, null, null, mif.getTempDocumentItem(), mif.getTempDocumentRevision(), mif.getUpload(), mif.getTempImageItem());
	}

	public static TextEntityBean saveCommentResponseDiscussionGroup(ActivityCommentModel activityCommentModel, SessionBean sessionBean, MIForm mif) throws ActionErrorsException {
		return saveComment(activityCommentModel, null, null, sessionBean, null, null, mif.getTempDocumentItem(), mif.getTempDocumentRevision(), mif.getUpload(), mif.getTempImageItem());
	}

	public static TextEntityBean saveCommentResponseReport(ActivityCommentModel activityCommentModel, SessionBean sessionBean, MIForm mif) throws ActionErrorsException {
		ReportWrapperBean rwb = mif.getRwb();
		// The form's report is reused only when it is the commented report. Otherwise the
		// definition comes from the report cache.
		if (rwb == null || !activityCommentModel.getSourceId().equals(rwb.getReportId())) {
			rwb = new ReportWrapperBean(ReportDefinitionCache.getInstance().getReportDefinition(activityCommentModel.getSourceId())); // Instantiate the page definition for the report from the cache
		}
		return saveComment(activityCommentModel, rwb, null, sessionBean, null, null, mif.getTempDocumentItem(), mif.getTempDocumentRevision(), mif.getUpload(), mif.getTempImageItem());
	}

	public static TextEntityBean saveCommentResponseDashboard(ActivityCommentModel activityCommentModel, SessionBean sessionBean, MIForm mif) throws ActionErrorsException {
		// The parent content id is the dashboard id here. When the dashboard is not in the cache,
		// a null tab form is passed on.
		DashboardDefinitionBean dashboardDefinition = DashboardDefinitionCache.getInstance().getDashboardDefinition(activityCommentModel.getParentContentId(), null);
		DashboardTabForm dtb = null;
		if (dashboardDefinition != null) {
			dtb = new DashboardTabForm(dashboardDefinition.getDashboardTab());
		}

		return saveComment(activityCommentModel, null, null, sessionBean, null, dtb, mif.getTempDocumentItem(), mif.getTempDocumentRevision(), mif.getUpload(), mif.getTempImageItem());
	}

	public static TextEntityBean saveCommentResponseStoryboard(ActivityCommentModel activityCommentModel, SessionBean sessionBean, MIForm mif) throws ActionErrorsException {
		DBAction action = null;
		SlideBean slideBean = null;
		StoryboardBean storyboardBean = null;
		SlideObject so = null;
		StoryboardObject sbo = null;
		// The storyboard and slide are loaded on a separate connection, which is closed before
		// saveComment runs. Failures here report "error.process.save" rather than the load error.
		try {
			action = new DBAction();
			StoryboardManager sbManager = new StoryboardManager();
			SlideManager slideManager = new SlideManager();
			storyboardBean = sbManager.selectStoryboardVersionInternal(action, null, activityCommentModel.getParentContentId(), null);
			// The slide is looked up by the comment's source id within the storyboard given as
			// parent content id.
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

}
