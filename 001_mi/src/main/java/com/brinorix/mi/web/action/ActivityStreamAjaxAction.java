/*
 * Serves the AJAX calls of an activity stream (comments, replies, resolutions, votes, tasks,
 * discussion settings, uploads and screenshots) by branching on the "action" request parameter
 * inside handleAction and returning an AjaxResult, mostly JSON built from a model bean. The
 * report-output hooks inherited from the parent keep their per-session state on the MIForm stored
 * in the session under "MIForm": a single background QueueListener and a map of ReportContext
 * objects keyed by report key. Uploads also pass through that form. uploadFile stages a temporary
 * image check or a pending document on it, and the comment and resolution saves clear those
 * temporary fields after their save call. Drill popups and a current display report key are not
 * supported here.
 */
package com.brinorix.mi.web.action;

import com.brinorix.content.data.DocumentItemBean;
import com.brinorix.content.data.DocumentRevisionBean;
import com.brinorix.data.SessionBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.mi.data.DashboardDefinitionBean;
import com.brinorix.mi.data.DiscussionGroupBean;
import com.brinorix.mi.data.ReportImageItemBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.models.DashboardInfoModelImpl;
import com.brinorix.mi.models.DiscussionGroupInfoModelImpl;
import com.brinorix.mi.models.ReportInfoModelImpl;
import com.brinorix.mi.models.StoryboardInfoModelImpl;
import com.brinorix.mi.models.activityStream.ActivityCommentModel;
import com.brinorix.mi.models.activityStream.ActivityCommentModel.SourceTypeCode;
import com.brinorix.mi.models.activityStream.ActivityCommentModelSaveImpl;
import com.brinorix.mi.models.activityStream.ActivityStreamModelImpl;
import com.brinorix.mi.models.activityStream.ActivityStreamModelSaveImpl;
import com.brinorix.mi.models.activityStream.CommunityMemberModel;
import com.brinorix.mi.models.activityStream.CommunityMemberModelSaveImpl;
import com.brinorix.mi.models.activityStream.DiscussionStreamModel;
import com.brinorix.mi.models.activityStream.TaskModel;
import com.brinorix.mi.process.ActivityStreamProcess;
import com.brinorix.mi.process.BookmarkProcess;
import com.brinorix.mi.process.MIImageProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.StoryboardProcess;
import com.brinorix.mi.timeline.content.discussion.DiscussionGroup;
import com.brinorix.mi.timeline.process.DiscussionGroupProcess;
import com.brinorix.mi.timeline.process.DiscussionPeopleLoadProcess;
import com.brinorix.mi.timeline.process.DiscussionSaveProcess;
import com.brinorix.mi.util.DashboardDefinitionCache;
import com.brinorix.mi.util.ReportDefinitionCache;
import com.brinorix.mi.util.background.BackgroundCancellationException;
import com.brinorix.mi.util.background.ExecutionQueue;
import com.brinorix.mi.util.background.QueueListener;
import com.brinorix.mi.web.form.DashboardTabForm;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.process.TextProcess;
import com.brinorix.report.ReportContext;
import com.brinorix.report.render.options.DrillPopupHtmlOutputOptions;
import com.brinorix.report.render.options.HtmlOutputOptions;
import com.brinorix.report.render.options.RenderOptions;
import com.brinorix.report.render.options.ReportOutputRenderPopupOptions;
import com.brinorix.servlet.EventArchiveTask;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AjaxResult;
import com.brinorix.util.AjaxUtil;
import com.brinorix.util.Base64;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilString;

import java.util.Map;
import java.util.concurrent.CancellationException;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public class ActivityStreamAjaxAction extends AbstractReportOutputAjaxAction{

	
	private static final Logger logger3 = Logger.getLogger(ActivityStreamAjaxAction.class.getName());
	

	/**
	 * Fixed answers to the parent's logon hooks: the check flag is always true and the function
	 * code is always "MIREPORT".
	 */
	@Override
	protected boolean checkLogon() {
		return true;
	}

	@Override
	protected String checkLogonFunction() {
		return "MIREPORT";
	}

	

	/**
	 * The report option and key are ignored because the form holds one listener slot per session,
	 * so every report key handled here shares it. A session without an "MIForm" attribute makes
	 * the cast yield null, and the next call then throws NullPointerException.
	 */
	@Override
	protected QueueListener getBackgroundListener(HttpSession session, String reportOption, String reportKey) {
		MIForm MIForm = (MIForm)session.getAttribute("MIForm");
		return MIForm.getBackgroundListener();
	}

	/**
	 * Setting the single slot replaces any listener already registered, even one started for a
	 * different report.
	 */
	@Override
	protected void registerBackgroundListener(HttpSession session, String reportOption, QueueListener listener) {
		MIForm MIForm = (MIForm)session.getAttribute("MIForm");
		MIForm.setBackgroundListener(listener);
		
	}

	/**
	 * Clears the one slot whatever key is passed, so it also drops a listener registered for
	 * another report.
	 */
	@Override
	protected void unregisterBackgroundListener(HttpSession session, String reportOption, String reportKey) {
		MIForm MIForm = (MIForm)session.getAttribute("MIForm");
		MIForm.setBackgroundListener(null);
	}

	/**
	 * Convenience overloads that pass null for the ignored option and key; removeQueueItem uses
	 * them.
	 */
	protected QueueListener getBackgroundListener(HttpSession session) {
		return getBackgroundListener(session, null, null);
	}

	protected void registerBackgroundListener(HttpSession session, QueueListener listener) {
		registerBackgroundListener(session, null, listener);
	}

	protected void unregisterBackgroundListener(HttpSession session) {
		unregisterBackgroundListener(session, null, null);
	}

	/**
	 * Reads the context stored by setContext under the same key from the form's report context
	 * map; getOutputOptions treats a null result as "no context for this key".
	 */
	@Override
	protected ReportContext getContext(HttpSession session, String reportKey) {
		MIForm MIForm = (MIForm)session.getAttribute("MIForm");
		return MIForm.getReportContextMap().get(reportKey);
	}

	/**
	 * Writes into the same form map that getContext reads, so contexts live only as long as the
	 * session's MIForm.
	 */
	@Override
	protected void setContext(HttpSession session, String reportKey, ReportContext context) {
		MIForm MIForm = (MIForm)session.getAttribute("MIForm");
		MIForm.getReportContextMap().put(reportKey, context);
	}

	
	@Override
	protected RenderOptions getRenderOptions(HttpServletRequest request, String reportKey) {
		// A new popup render option object is built from the session on each call; the report key
		// plays no part.
		RenderOptions ro = new ReportOutputRenderPopupOptions(request.getSession());
		return ro;
		
	}

	@Override
	protected HtmlOutputOptions getOutputOptions(HttpServletRequest request, String reportKey) {
		// Without a stored context there is nothing to render, so callers receive null instead of
		// drill-popup options.
		if(getContext(request.getSession(), reportKey) == null) {
			return null;
		}
		return new DrillPopupHtmlOutputOptions(request, reportKey);
	}
	
	/**
	 * No current display report key is tracked: the getter always returns null and the setter
	 * throws UnsupportedOperationException, so parent paths that need to set one cannot run
	 * through this action.
	 */
	@Override
	protected String getCurrentDisplayReportKey(HttpSession session) {
		return null;
		
	}

	@Override
	protected void setCurrentDisplayReportKey(HttpSession session, String reportKey) {
		throw new UnsupportedOperationException();
		
	}

	@Override
	protected Integer getReportIdForReportKey(String key) {
		
		// The limit of -1 keeps trailing empty parts. The second part is either a numeric report
		// id or the literal BOOKMARK or SNAPSHOT. For example "A-42" splits to ["A","42"] and
		// yields 42. A key with no hyphen throws ArrayIndexOutOfBoundsException, and a non-numeric
		// second part other than the two literals throws NumberFormatException.
		String[] sKey = key.split("\\-",-1);
		if(!"BOOKMARK".equals(sKey[1]) && !"SNAPSHOT".equals(sKey[1])) {
			return Integer.valueOf(sKey[1]);
		}
		else {
			// bookmark and snapshot keys carry the bookmark id in the third part
			Integer bid = Integer.valueOf(sKey[2]);
			// A failed bookmark load is logged and mapped to a null report id instead of being
			// rethrown to the caller.
			try {
				return BookmarkProcess.loadBookmarkById(null, bid).getReportId();
			} catch (ActionErrorsException e) {
				logger3.error("Error: "+e,e);
				return null;
			}
		}
	}


	
	/**
	 * Drill popups are not available from the activity stream, so this hook always throws.
	 */
	@Override
	protected String setupDrillPopup(HttpServletRequest request, ReportContext context, String reportKey, JSONObject json) throws Exception {
		throw new UnsupportedOperationException();
	}



	/**
	 * The session's "SessionData" bean supplies the current person and organisation for every
	 * branch, and the form is assumed to be an MIForm. Each branch returns directly. An unknown
	 * action, or a loadContentInfo request whose id or type matches no branch, reaches the empty
	 * result at the end.
	 */
	@Override
	protected AjaxResult handleAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws Exception {
		SessionBean sessionData = (SessionBean)request.getSession().getAttribute("SessionData");
		MIForm miForm = (MIForm) form;
		
		String action=request.getParameter("action");
		logger3.debug("==> Requested action: " + action);

		// A missing action is answered with null rather than with AjaxResult.emptyResult(), unlike
		// every other unmatched case.
		if(action == null) {
			logger3.warn("Invalid request");
			return null;			
		}
		// Shared buffer for the branches that serialise a model to a JSON string themselves.
		String json = "";
		
		if("loadContentInfo".equals(action)) {
			Integer contentId;
			// A missing or non-numeric contentId becomes null instead of failing. Every
			// content-type branch below then fails its null check, and the request ends with an
			// empty result.
			try {
				contentId = Integer.parseInt(request.getParameter("contentId"));
			} catch (Exception e) {
				contentId = null;
			}
			String contentType = request.getParameter("contentType");

			
			if("REPORT".equals(contentType) && contentId != null) {
				// The report already held on the form is reused when its id equals the requested
				// one. equals is used rather than == because both ids are Integer objects.
				// Otherwise the report is loaded fresh and the form's copy is left unchanged.
				ReportWrapperBean rwb = miForm.getRwb();
				if(rwb == null || rwb.getReportId() == null || !rwb.getReportId().equals(contentId)) {
					rwb = MIReportProcess.loadReport(null, contentId);
				}
				ReportInfoModelImpl riim = new ReportInfoModelImpl(rwb, sessionData, miForm.getNameMap());
				return AjaxResult.createJSONResult(riim);
			}
			else if("STORYBOARD".equals(contentType) && contentId != null) {
				StoryboardProcess sbProcess = new StoryboardProcess();
				// Only the storyboard id is supplied; the other loader arguments are passed as
				// null.
				StoryboardBean sb = sbProcess.loadStoryboardBean(null, null, contentId, null, null, null);
				StoryboardInfoModelImpl sbi = new StoryboardInfoModelImpl(sb, sessionData);
				return AjaxResult.createJSONResult(sbi);
			}
			else if("DASHBOARD".equals(contentType) && contentId != null) {
				// Dashboards come from the definition cache; their tab is wrapped in a
				// DashboardTabForm so the info model can read it.
				DashboardDefinitionBean dashboardDefinitionBean = DashboardDefinitionCache.getInstance().getDashboardDefinition(contentId, null);
				DashboardTabForm tabForm = new DashboardTabForm(dashboardDefinitionBean.getDashboardTab());
				DashboardInfoModelImpl dashboardInfoModel = new DashboardInfoModelImpl(tabForm, sessionData);
				return AjaxResult.createJSONResult(dashboardInfoModel);
			}
			else if("DISCUSSIONGROUP".equals(contentType) && contentId != null) {
				// The discussion group is loaded with the session bean, and the same bean is then
				// given to the info model.
				DiscussionGroup discussionGroup = DiscussionGroupProcess.loadDiscussionGroup(null, contentId, sessionData);
				DiscussionGroupInfoModelImpl groupInfoModel = new DiscussionGroupInfoModelImpl(discussionGroup, sessionData);
				return AjaxResult.createJSONResult(groupInfoModel);
			}


		}else if ("loadActivityStream".equals(action)){		

			Integer parentContentId = null;
			String contentType 		= request.getParameter("contentType");
			Integer contentId  = null;
			// contentId and parentContentId are optional: missing or empty values leave null, but
			// a non-empty non-numeric value throws NumberFormatException.
			String cid = request.getParameter("contentId");
			if(!UtilString.isNullOrEmpty(cid)) {
				contentId = Integer.parseInt(cid);
			}
			String pcid = request.getParameter("parentContentId");
			
			if(!UtilString.isNullOrEmpty(pcid)) {
				parentContentId = Integer.parseInt(pcid);
			}

			// The activityStreamPage parameter has to be the exact name of an ActivityStreamPage
			// value; here it comes from the request, while the save branches take it from the
			// posted model.
			ActivityStreamProcess.ActivityStreamPage activityStreamPage =
					ActivityStreamProcess.ActivityStreamPage.valueOf(request.getParameter("activityStreamPage"));
			
			ActivityStreamModelImpl model = new ActivityStreamModelImpl(contentType, contentId, sessionData, parentContentId, miForm,activityStreamPage);
			
			// org.json's bean constructor builds the object from the model's public getters, so
			// the response fields follow those getters.
			json = new JSONObject(model).toString();
			return AjaxResult.createResult(json, "application/json");
		}else if("saveActivityStream".equals(action)){

			// Nothing is persisted for this action; the client gets an empty result.
			return AjaxResult.emptyResult();
			
		}else if("saveRootComment".equals(action)){
			
			// The whole comment arrives as JSON in the "json" parameter. Its source type code
			// picks the save routine: slide, dashboard, report, person or system (which share one
			// routine), and discussion group.
			ActivityCommentModel model = ActivityCommentModelSaveImpl.fromJSON(request.getParameter("json"));
			
			TextEntityBean newText  = null;
			SourceTypeCode stc 		= ActivityCommentModel.SourceTypeCode.valueOf(model.getSourceTypeCode()); 
			
			
			if(SourceTypeCode.DISCUSSION_SLIDE == stc) {
				
				// Each root save is given the session's person-search organisation as the owning
				// org. Only the report variant takes an extra argument, passed as null here.
				newText = ActivityStreamProcess.saveCommentStoryboard(null, model,sessionData, miForm,sessionData.getPersonSearchIpOrg());
			
			}else if(SourceTypeCode.DISCUSSION_DASHBOARD == stc) {
				
				newText = ActivityStreamProcess.saveCommentDashboard(null, model,sessionData, miForm,sessionData.getPersonSearchIpOrg());
			
			}else if(SourceTypeCode.DISCUSSION_REPORT == stc) {
				
				newText = ActivityStreamProcess.saveCommentReport(null, model,sessionData, miForm,null,sessionData.getPersonSearchIpOrg());
			
			}else if(SourceTypeCode.PERSON == stc || SourceTypeCode.SYSTEM == stc) {
				
				newText = ActivityStreamProcess.saveCommentMinimal(null, model,sessionData, miForm,sessionData.getPersonSearchIpOrg());
			
			}else if(SourceTypeCode.DISCUSSIONGROUP == stc) {
				
				newText = ActivityStreamProcess.saveCommentDiscussionGroup(null, model,sessionData, miForm,sessionData.getPersonSearchIpOrg());
			}
			
			// After the save the staged document item, revision and upload are removed from the
			// session form so they do not carry into a later request.
			miForm.setTempDocumentItem(null);
			miForm.setTempDocumentRevision(null);
			miForm.setUpload(null);
			
			
			// The page value comes from the saved model, not from a request parameter, so the
			// client must include it in the posted JSON.
			ActivityStreamProcess.ActivityStreamPage activityStreamPage = 
					ActivityStreamProcess.ActivityStreamPage.valueOf(model.getActivityStreamPage());
			
			// The new root text is passed in two argument positions here. The reply, resolution
			// and own-post branches pass null in the second of them.
			ActivityCommentModel rootModel =
				ActivityStreamProcess.loadComment(null, newText, sessionData, model.getParentContentId(), newText, null, activityStreamPage);
			json = new JSONObject(rootModel).toString();
			return AjaxResult.createResult(json, "application/json");
			
		}else if("uploadFile".equals(action)){
			
			
			String fileType = request.getParameter("fileType");
			
			return AjaxResult.createJSONResult(buildUploadResult(fileType,
					miForm, request, sessionData));
			
		}else if("saveCroppedImage".equals(action)){
			
					// The "json" parameter is handed to saveCroppedImage as its first argument
					// under the name reportKey, with the fixed image type "IMAGE".
					String reportKey = request.getParameter("json");
					JSONObject outJson;
					try {
						outJson = MIImageProcess.saveCroppedImage(reportKey, miForm, "IMAGE", null,sessionData,request);
					} catch (ActionErrorsException e) {
						// On failure the errors are stored on the request and a fresh token is
						// saved before error JSON is returned, so the client can retry with a
						// valid token.
						saveErrors(request, e.getErrors());
						saveToken(request);
						return AjaxUtil.constructErrorJSON(e.getErrors());
					}
			
					return AjaxResult.createResult(outJson.toString(), "application/json");
					
			
			
		}else if("loadDiscussionStream".equals(action)){
			
			// commentId is required and must be numeric; only parentContentId may be left out.
			Integer commentId 		= Integer.parseInt(request.getParameter("commentId"));
			Integer parentContentId = null;
			String pcid = request.getParameter("parentContentId");
			if(!UtilString.isNullOrEmpty(pcid)) {
				parentContentId = Integer.parseInt(pcid);
			}
			DiscussionStreamModel rootModel = ActivityStreamProcess.loadDiscussionStream(commentId,parentContentId,sessionData,
					ActivityStreamProcess.ActivityStreamPage.valueOf(request.getParameter("activityStreamPage")));
			// A null stream model is reported as an empty result rather than as serialised null.
			if(rootModel == null){
				return AjaxResult.emptyResult();
			}else{
				json = new JSONObject(rootModel).toString();
				return AjaxResult.createResult(json, "application/json");
			}
			
			
		}else if("saveCommentReply".equals(action)){
			
			// Same source-type dispatch as saveRootComment, but using the response routines, which
			// take no organisation argument.
			ActivityCommentModel model = ActivityCommentModelSaveImpl.fromJSON(request.getParameter("json"));
			
			TextEntityBean newText  = null;
			SourceTypeCode stc 		= ActivityCommentModel.SourceTypeCode.valueOf(model.getSourceTypeCode()); 
			
			
			if(SourceTypeCode.DISCUSSION_SLIDE == stc) {
				
				newText = ActivityStreamProcess.saveCommentResponseStoryboard(model, sessionData,miForm);
				
			}else if(SourceTypeCode.DISCUSSION_DASHBOARD == stc) {
				
				newText = ActivityStreamProcess.saveCommentResponseDashboard(model, sessionData,miForm);
				
			}else if(SourceTypeCode.DISCUSSION_REPORT == stc) {
				
				newText = ActivityStreamProcess.saveCommentResponseReport(model, sessionData, miForm);
				
			}else if(SourceTypeCode.PERSON == stc || SourceTypeCode.SYSTEM == stc) {
				
				newText = ActivityStreamProcess.saveCommentResponseUserMessage(model, sessionData, miForm);
				
			}else if(SourceTypeCode.DISCUSSIONGROUP == stc) {
				
				newText = ActivityStreamProcess.saveCommentResponseDiscussionGroup(model,sessionData,miForm);
			}
			
			// Staged upload fields are cleared as in the root-comment branch, after the reply has
			// been saved.
			miForm.setTempDocumentItem(null);
			miForm.setTempDocumentRevision(null);
			miForm.setUpload(null);
			
			ActivityStreamProcess.ActivityStreamPage activityStreamPage = 
					ActivityStreamProcess.ActivityStreamPage.valueOf(model.getActivityStreamPage());
			
			ActivityCommentModel rootModel =
				ActivityStreamProcess.loadComment(null, newText, sessionData, model.getParentContentId(), null, null, activityStreamPage);
			json = new JSONObject(rootModel).toString();
			return AjaxResult.createResult(json, "application/json");
			
			
		}else if("deleteActivityComment".equals(action)){
			// Both ids are required and must be numeric. A parent id of 0 marks a root comment,
			// for example commentParentId=0 and commentId=15 deletes root 15. Any other parent id,
			// such as 7, marks comment 15 as a deleted reply.
			Integer commentParentId = Integer.parseInt(request.getParameter("commentParentId"));
			Integer commentId = Integer.parseInt(request.getParameter("commentId"));

			
			
			if(commentParentId != null && commentParentId != 0) {
				ActivityStreamProcess.markReplyCommentDeleted(null, commentId, sessionData);
			}else {

				ActivityStreamProcess.markRootCommentDeleted(null, null, commentId, sessionData, true);

			}

			return AjaxResult.emptyResult();
		}else if("saveDiscussionResolution".equals(action)){
			
			// A positive commentId means an existing resolution is being edited, so polling is
			// checked first. A null or 0 id skips the check and goes straight to saving.
			ActivityCommentModel model = ActivityCommentModelSaveImpl.fromJSON(request.getParameter("json"));
			Boolean hasVotingStarted = false;
			Integer commentId = model.getCommentId();
			if(model != null && commentId != null && commentId > 0) {

				hasVotingStarted = ActivityStreamProcess.hasPollingStarted(null,sessionData, model.getCommentId());
			}
			TextEntityBean newText = null;
			// Once polling has started the resolution cannot be changed. The client receives the
			// "error.discussiongroup.resolution.pollingstarted" message and nothing is saved.
			if(hasVotingStarted) {
				ActionErrors errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.discussiongroup.resolution.pollingstarted"));
				return AjaxUtil.constructErrorJSON(errors);
			}else {
				newText  = ActivityStreamProcess.saveResolution(model,sessionData, miForm);
				miForm.setTempDocumentItem(null);
				miForm.setTempDocumentRevision(null);
				miForm.setUpload(null);
			}

			ActivityStreamProcess.ActivityStreamPage activityStreamPage = 
					ActivityStreamProcess.ActivityStreamPage.valueOf(model.getActivityStreamPage());
			
			ActivityCommentModel rootModel =
				ActivityStreamProcess.loadComment(null, newText, sessionData, model.getParentContentId(), null, null, activityStreamPage);
			json = new JSONObject(rootModel).toString();
			return AjaxResult.createResult(json, "application/json");
			

			
		}else if ("voteForOption".equals(action)){
			
			// The option number is passed through as the raw string. The reply carries the voter's
			// ipPerson so the client can mark its own vote.
			String optionNumber = request.getParameter("optionNumber");
			
			Integer commentId = Integer.parseInt(request.getParameter("commentId"));
		
			ActivityStreamProcess.castDecisionVote(commentId,sessionData,optionNumber);

			JSONObject outJson = new JSONObject();
			outJson.put("ipPerson", sessionData.getPrsnBean().getIpPerson().toString());
			
			
			return AjaxResult.createJSONResult(outJson);
			
		}else if ("rejectResolution".equals(action)){
			// Both the resolution text and its parent text are loaded first. The parent's author
			// ipPerson is passed as the final argument to rejectResolution.
			Integer commentParentId = Integer.parseInt(request.getParameter("commentParentId"));
			Integer commentId = Integer.parseInt(request.getParameter("commentId"));
			TextEntityBean roottext = TextProcess.loadText((DBAction)null, commentId);
			TextEntityBean rootOfRoot = TextProcess.loadText((DBAction)null, commentParentId);
			ActivityStreamProcess.rejectResolution(rootOfRoot, roottext, sessionData, null, true,rootOfRoot.getIpPerson());
			return AjaxResult.emptyResult();
			
		}else if ("acceptResolution".equals(action)){
			// Accepting works from the two ids directly without loading the texts here; the two
			// trailing flags are fixed as true and false.
			Integer commentParentId = Integer.parseInt(request.getParameter("commentParentId"));
			Integer commentId = Integer.parseInt(request.getParameter("commentId"));
			
			ActivityStreamProcess.acceptResolution(commentParentId, commentId, sessionData, null, true,false);
			
			return AjaxResult.emptyResult();
			

			
		}else if("turnIntoOwnPost".equals(action)) {
			
			// This branch and makeReplyResolution read the model from the "commentModel"
			// parameter, not from "json".
			ActivityCommentModel model = ActivityCommentModelSaveImpl.fromJSON(request.getParameter("commentModel"));
			TextEntityBean newText  = ActivityStreamProcess.turnCommentIntoOwnPost(model, sessionData);
			
			ActivityStreamProcess.ActivityStreamPage activityStreamPage = 
					ActivityStreamProcess.ActivityStreamPage.valueOf(model.getActivityStreamPage());
			
			ActivityCommentModel rootModel =
				ActivityStreamProcess.loadComment(null, newText, sessionData, model.getParentContentId(), null, null, activityStreamPage);
			json = new JSONObject(rootModel).toString();

			return AjaxResult.createResult(json, "application/json");
			
		}else if("castVote".equals(action)) {
			// commentId must be numeric; the vote value is passed through as the raw string.
			ActivityStreamProcess.castVote(Integer.parseInt(request.getParameter("commentId")),
					request.getParameter("vote"),sessionData);
			return AjaxResult.emptyResult();
		}else if("makeReplyResolution".equals(action)) {
			ActivityCommentModel model = ActivityCommentModelSaveImpl.fromJSON(request.getParameter("commentModel"));
			ActivityStreamProcess.turnReplyIntoAcceptedResolution(model, sessionData);
			return AjaxResult.emptyResult();
			
		}else if("markInsightful".equals(action)){
			// Boolean.parseBoolean gives true only for "true" in any letter case, so a missing or
			// misspelt flag counts as false. Both ids are required and must be numeric.
			ActivityStreamProcess.markInsightful(
					Boolean.valueOf(Boolean.parseBoolean(request.getParameter("insightful"))), 
					Integer.valueOf(Integer.parseInt(request.getParameter("contentId"))), 
					Integer.valueOf(Integer.parseInt(request.getParameter("commentId"))), 
					sessionData);
		
			return AjaxResult.emptyResult();
		} else if("updateTaskStatusAndAssigned".equals(action)){
			// taskStatus and taskType must be exact enum names. The assignee defaults to the
			// current person unless a non-empty taskAssignedIp is supplied.
			Integer commentId 		= Integer.parseInt(request.getParameter("commentId"));
			TaskModel.TaskStatus taskStatus = TaskModel.TaskStatus.valueOf(request.getParameter("taskStatus"));
			TaskModel.TaskType taskType = TaskModel.TaskType.valueOf(request.getParameter("taskType"));
			String taskAssignedIpString = request.getParameter("taskAssignedIp");

			Integer taskAssignedIp = sessionData.getPrsnBean().getIpPerson();
			if(!UtilString.isNullOrEmpty(taskAssignedIpString)){
				taskAssignedIp = Integer.parseInt(taskAssignedIpString);
			}

			TaskModel taskModel = null;
			// Report approval tasks are driven by the report definition, using contentId as the
			// report id. approveReport runs only for APPROVED, and every other task type goes
			// through updateTaskStatusAndAssigned with the chosen assignee.
			if(TaskModel.TaskType.REPORTAPPROVAL == taskType){
				Integer reportId = Integer.parseInt(request.getParameter("contentId"));
				ReportWrapperBean rwb = new ReportWrapperBean(ReportDefinitionCache.getInstance().getReportDefinition(reportId));
				if(TaskModel.TaskStatus.APPROVED == taskStatus){
					taskModel = MIReportProcess.approveReport(null,rwb,sessionData);
				}
			}else{
				taskModel = ActivityStreamProcess.updateTaskStatusAndAssigned(commentId, sessionData, taskStatus, taskAssignedIp, null);
			}

			json = new JSONObject(taskModel).toString();
			return AjaxResult.createResult(json, "application/json");
		}else if("loadRootComment".equals(action)){
			// Loads a single root comment by id for the requested page, for example to refresh one
			// entry.
			Integer commentId = Integer.parseInt(request.getParameter("commentId"));
			
			ActivityStreamProcess.ActivityStreamPage activityStreamPage = 
					ActivityStreamProcess.ActivityStreamPage.valueOf(request.getParameter("activityStreamPage"));

			ActivityCommentModel rootModel =
					ActivityStreamProcess.loadCommentById(null, sessionData, commentId, activityStreamPage);
			json = new JSONObject(rootModel).toString();
			return AjaxResult.createResult(json, "application/json");

			
		}else if("flagComment".equals(action)){
			Integer commentId = Integer.parseInt(request.getParameter("commentId"));
			// parseBoolean treats a missing flag as false. The share message and people list are
			// passed through unparsed.
			Boolean flagged = Boolean.parseBoolean(request.getParameter("flagged"));
			
			String shareCommentMessage= request.getParameter("shareCommentMessage");
			
			String shareCommentPeople= request.getParameter("shareCommentPeople");
			
			json = ActivityStreamProcess.flagComment(commentId, flagged, shareCommentMessage,shareCommentPeople,sessionData ).toString();
			return AjaxResult.createResult(json, "application/json");
		}else if("loadMoreActivities".equals(action)){		

			Integer 	days;
			try {
				// The look-back window comes from the event archive setting for the Const.UNO
				// organisation. Any failure reading it falls back to 30 days.
				days = EventArchiveTask.getEventMaxDays(OrgCache.getInstance(),Const.UNO);
			} catch (Exception e) {
				days = 30;
			}
			return AjaxResult.createJSONResult(ActivityStreamProcess.loadMoreActivities(
					ActivityStreamModelSaveImpl.fromJSON(request.getParameter("model")),sessionData, days));
			
		}else if("changeDiscussionAccessCode".equals(action)){
			
			
			
			// The access code is toggled: RESTRICTED becomes GLOBAL, and any other value,
			// including GLOBAL or null, becomes RESTRICTED.
			DiscussionGroupBean bean = 
					DiscussionGroupProcess.loadDiscussionGroupBean(null, Integer.valueOf(request.getParameter("discussionId")));
			if("RESTRICTED".equals(bean.getAccessCode())) {
				bean.setAccessCode("GLOBAL");
			}else {
				bean.setAccessCode("RESTRICTED");
			}
			
			// The toggled bean is saved and any returned errors are raised through throwErrors
			// before the response is built.
			ActionErrors errors = DiscussionSaveProcess.saveDiscussionGroup(bean, null, sessionData);
			
			throwErrors(errors);
			
			JSONObject outJson = new JSONObject();
			// discussionPublic is true only when the new code is GLOBAL, so after a switch from
			// RESTRICTED the client receives true.
			outJson.put("discussionPublic", "GLOBAL".equals(bean.getAccessCode()));

			return AjaxResult.createJSONResult(outJson);
			
		}else if("saveCommunityMember".equals(action)){
			
			Integer discussionId = null;
			// A missing or non-numeric discussionId is passed on as null instead of failing.
			try {
				discussionId = Integer.valueOf(request.getParameter("discussionId"));
			}catch(Exception e) {
				discussionId = null;
			}
			
			
			CommunityMemberModel cpm = ActivityStreamProcess.saveCommunityMemberModel(discussionId,CommunityMemberModelSaveImpl.fromJSON(request.getParameter("json")), sessionData);

			// A null member model is reported as an empty result.
			if(cpm == null){
				return AjaxResult.emptyResult();
			}
			return AjaxResult.createJSONResult(cpm);
			
		}else if("loadDiscussionMembers".equals(action)){
			
			// The loader returns a raw map whose "MEMBERS" and "BLOCKED" entries are each wrapped
			// in a JSONObject under the same key.
			Map peopleListMap = DiscussionPeopleLoadProcess.loadDiscussionCommunity(sessionData, Integer.valueOf(request.getParameter("discussionId")));
			
			JSONObject outJson=new JSONObject();
			outJson.put("MEMBERS", new JSONObject(peopleListMap.get("MEMBERS")));
			outJson.put("BLOCKED", new JSONObject(peopleListMap.get("BLOCKED")));

			return AjaxResult.createJSONResult(outJson);		
			
			
		}else if (action.equals("saveScreenshot"))
		{
			// Only a PNG data URL is accepted. The prefix is 22 characters long, so the Base64
			// payload starts at index 22, and a missing dataURL parameter throws
			// NullPointerException.
			String dataUrl = request.getParameter("dataURL");
			String substr = "data:image/png;base64,";
			if(dataUrl.startsWith(substr))
			{
				// The decoded bytes become a screenshot image under the form's organisation, with
				// the fixed name "Screenshot", file "screenshot.png" and status ACTIVE.
				ReportImageItemBean bean = MIImageProcess.generateImage(Base64.decode(dataUrl.substring(substr.length())));
				bean.setImageName("Screenshot");
				bean.setImageDescription("Screenshot");
				bean.setIpOrg(miForm.getIpOrg());
				bean.setImageTypeCode("SCREENSHOT");
				bean.setImageStatusCode("ACTIVE");
				bean.setFilename("screenshot.png");
				bean.setFilenameExtension("png");
				
				// Save errors are raised before the response is built, so imageId is read only
				// after a save that reported no errors.
				ActionErrors errors = MIImageProcess.saveImage(null, bean, false);
				
				throwErrors(errors);

				JSONObject outJson = new JSONObject();
				outJson.put("imageId", bean.getImageId());
				outJson.put("imageName", bean.getImageName());
				
				
				return AjaxResult.createJSONResult(outJson);				
			}
			else
			{
				// Any other prefix is rejected with an exception rather than an error JSON.
				throw new Exception("Expected data prefix not found");
			}
		
		} else if("setupBookmarkSnapshot".equals(action)) {
			
			
			// contentId is required and parsed with Integer.valueOf; the report key is passed
			// through as given.
			String contentType = request.getParameter("contentType");
			Integer contentId = Integer.valueOf(request.getParameter("contentId"));
			String reportKey = request.getParameter("reportKey");
			ActivityStreamProcess.setupBookmarkSnapshot(miForm, sessionData, request, contentType, contentId, reportKey);
			return AjaxResult.emptyResult();
		}
		
		// Fallback for actions no branch matches, and for loadContentInfo requests that match no
		// content type.
		return AjaxResult.emptyResult();
		
	}
	
	/**
	 * Builds the uploadFile response from the upload already bound to the session form. Images are
	 * only validated and measured here. Other files are staged on the form as a pending discussion
	 * document for a later comment save.
	 */
	private JSONObject buildUploadResult(String fileType, MIForm miForm, HttpServletRequest request, SessionBean sessionData) {
		JSONObject outJson=new JSONObject();
		if("image/*".equals(fileType)) {
			
			// Earlier temporary image state is dropped before the new upload is checked, so a
			// rejected upload leaves none behind.
			miForm.setTempImageItem(null);
			miForm.setTempUserAvatarThumbnailImage(null);
			
			// A missing upload, a blank file name or a size of zero or less fails, and the upload
			// is removed from the form.
			if(miForm.getUpload() == null || miForm.getUpload().getFileName() == null ||
					 miForm.getUpload().getFileName().trim().length()<=0 ||
					 miForm.getUpload().getFileSize() <= 0) {
					outJson.put("result", "failure");
					
					miForm.setUpload(null);
					
					
				}else {
					
					String fileName = miForm.getUpload().getFileName();
					// The check is case-insensitive and accepts only .png and .jpg. "Chart.PNG" is
					// accepted, while "photo.jpeg" gets the filetype message and the upload is
					// cleared.
					if(fileName.toLowerCase().endsWith(".png") || fileName.toLowerCase().endsWith(".jpg")) {
						
						ReportImageItemBean image = new ReportImageItemBean();
						image.setImageTypeCode("IMAGE");
						image.setImageName(miForm.getUpload().getFileName());
						// ParseImage fills the image bean from the upload and returns null when it
						// succeeds. A non-null result gives the processing failure message, and in
						// that case the upload stays on the form.
						ActionErrors errors = MIImageProcess.ParseImage(miForm.getUpload(), image);
						if(errors!=null)
						{
							outJson.put("result", "failure");
							outJson.put("message", UtilString.getResourceString(request, "mi.text.image.upload.processing"));
						}					
						if(errors == null) {
							// On success the client gets the file name, size and content type of
							// the upload together with the parsed width and height.
							outJson.put("result", "success");
							outJson.put("fileName", miForm.getUpload().getFileName());
							outJson.put("fileSize", miForm.getUpload().getFileSize());
							outJson.put("contentType", miForm.getUpload().getContentType());
							outJson.put("imageWidth", image.getImageWidth());
							outJson.put("imageHeight", image.getImageHeight());
							
						}else {
							outJson.put("result", "failure");
							outJson.put("message", UtilString.getResourceString(request, "mi.text.image.upload.processing"));
						}
					}else {
						outJson.put("result", "failure");
						outJson.put("message", UtilString.getResourceString(request, "mi.text.image.upload.filetype"));
						miForm.setUpload(null);
					}
				}
		}else {
			// other files are kept on the form as a pending discussion document
			if(miForm.getUpload() != null && miForm.getUpload().getFileName() != null &&
					 miForm.getUpload().getFileName().trim().length()>0 &&
					 miForm.getUpload().getFileSize() > 0) {

						String fileName = miForm.getUpload().getFileName();
						
						DocumentItemBean documentItem = new DocumentItemBean();

						documentItem.setDocumentTypeCode("DISCUSSIONDOCUMENT");
						documentItem.setMediaTypeCode("DISCUSSIONDOCUMENT");
						documentItem.setStatusCode("OPEN");
						
						// The document belongs to the session's person-search organisation and is
						// created by the current person. The file name serves as both description
						// and short description.
						documentItem.setIpOrg(sessionData.getPersonSearchIpOrg());
						documentItem.setIpCreator(sessionData.getPrsnBean().getIpPerson());
						documentItem.setDescription(fileName);
						documentItem.setLocationCode("INTERNAL");
						documentItem.setSubjectAccessCode("GLOBAL");
						String shortName = fileName;
						documentItem.setShortDescription(shortName);
						documentItem.setComments("");

						// The staged revision is open and published, with the current person as
						// last modifier.
						DocumentRevisionBean docRev = new DocumentRevisionBean();
						docRev.setRevisionStatusCode("OPEN");
						docRev.setIpLastModifier(sessionData.getPrsnBean().getIpPerson());
						docRev.setPublishFlag(Boolean.TRUE);
						docRev.setComments("");
						
						miForm.setTempDocumentItem(documentItem);
						miForm.setTempDocumentRevision(docRev);
						
						outJson.put("result", "success");
						outJson.put("fileName", fileName);
				}

		}
		
		
		return outJson;
	}


	
	/**
	 * Removes the queued background item whose UUID the session listener carries. The finally
	 * block unregisters the listener even when removal throws something other than the two ignored
	 * cancellation types. The listener is returned, or null when none was registered.
	 */
	@Override
	protected QueueListener removeQueueItem(HttpSession session) {
		QueueListener listener = getBackgroundListener(session);
		if (listener != null) {
			try {
				ExecutionQueue.getInstance().removeQueueItem(listener.getQueueItemUuid());
			} catch (BackgroundCancellationException bce) {
				// cancellation of the queued item is ignored
			} catch (CancellationException bce) {
				// cancellation of the queued item is ignored
			} finally {
				unregisterBackgroundListener(session);				
			}
		}
		return listener;
	}

}
