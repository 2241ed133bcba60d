package com.brinorix.mi.process;

import com.brinorix.content.data.DocumentItemBean;
import com.brinorix.content.data.DocumentRevisionBean;
import com.brinorix.data.AccessLevelBean;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.SessionBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.manager.AccessLevelManager;
import com.brinorix.manager.EventManager;
import com.brinorix.mi.data.DashboardDefinitionBean;
import com.brinorix.mi.data.ReportGroupEntityBean;
import com.brinorix.mi.data.ReportImageItemBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.data.SlideBean;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.data.TextEntityParameterBean;
import com.brinorix.mi.manager.DiscussionGroupManager;
import com.brinorix.mi.manager.ReportGroupEntityManager;
import com.brinorix.mi.manager.SlideManager;
import com.brinorix.mi.manager.StoryboardManager;
import com.brinorix.mi.models.activityStream.ActivityCommentModel;
import com.brinorix.mi.models.activityStream.TaskModel;
import com.brinorix.mi.models.report.RecipientModel;
import com.brinorix.mi.util.DashboardDefinitionCache;
import com.brinorix.mi.util.ReportDefinitionCache;
import com.brinorix.mi.util.SlideObject;
import com.brinorix.mi.util.StoryboardObject;
import com.brinorix.mi.util.background.ExecutionQueue;
import com.brinorix.mi.util.background.NotificationQueueItem;
import com.brinorix.mi.web.form.DashboardTabForm;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.process.TextProcess;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.OrgCache;
import com.brinorix.util.PersonCache;
import com.brinorix.util.UtilString;
import com.brinorix.util.i4DateTime;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.upload.FormFile;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.parser.Tag;
import org.jsoup.select.Elements;

public class ActivityStreamProcess {

    private static final Logger logger = Logger.getLogger(ActivityStreamProcess.class.getName());

    public static enum ActivityStreamPage {
    	REPORT,
    	STORYBOARD,
    	DASHBOARD,
    	BROWSE,
    	TIMELINE,
    	TASKMANAGEMENT,
    	DISCUSSION;
    }

    /**
     * Saves a new comment or an edit of an existing comment and notifies the participants
     *
     * @param commentData A ActivityCommentModel object containing the data describing the comment
     * @param sessionBean SessionBean
     * @return The persisted comment, or null when there is no session
     * @throws ActionErrorsException
     */
    private static TextEntityBean saveComment(ActivityCommentModel commentData, ReportWrapperBean rwb, SlideObject sb, SessionBean sessionBean,  StoryboardObject sbo, DashboardTabForm form, DocumentItemBean tempDocument, DocumentRevisionBean tempRevision, FormFile uploadFile, ReportImageItemBean imageItem) throws ActionErrorsException {
    	DBAction action = null;
    	logger.debug("Entering saveCommentResponse()");

    	if(sessionBean == null) return null;
    	TextEntityBean te;
    	try {
    		action = new DBAction();
    		OrgCache orgCache = OrgCache.getInstance();

        	// editing an existing comment requires access to its source
        	if (commentData.getCommentId() != null && commentData.getCommentId() != Const.ZERO) {
        		checkSourceAccess(action, sessionBean, commentData.getSourceTypeCode(), commentData.getSourceId(), commentData.getIpPerson());
        	}

        	// The flag lets an edited comment still send task-assigned notices when the task
        	// changed hands.
        	boolean isTaskReassigned = isTaskReassigned(commentData, action);

        	List<PersonSearchBean> mentionedPeople = new ArrayList<PersonSearchBean>();
    		// sanitizeCommentHtml also fills mentionedPeople while it cleans the markup. It must
    		// run before notifyParticipants and the mention-event loop, which both read that list.
    		String sanitizedHTML = sanitizeCommentHtml(mentionedPeople, commentData);

    		te = saveTextEntity(commentData, sessionBean, rwb, action, tempDocument, tempRevision,
    				uploadFile, imageItem, sanitizedHTML, sessionBean.getPersonSearchIpOrg());

    		// The entity returned here, not the new comment, becomes parentComment for the notices
    		// below. For a root comment it is the comment itself, whose author is the commenter,
    		// so no reply notice goes out. For a reply it is the topmost comment reached, at most
    		// two levels up.
    		TextEntityBean parentComment = touchTextEntity(action, te.getTextId());

    		notifyParticipants(action, rwb, sbo, sb, form, te, sessionBean, commentData, parentComment, mentionedPeople, isTaskReassigned, summarizeHtml(sanitizedHTML));

    		for(PersonSearchBean p : mentionedPeople){
    			// add a mention event for mentioned persons
    			EventManager.createEvent(action, "COMMENT", "MENTIONED", null, te.getIpPerson(), p.getIpPerson(), null, null, te.getTextId() );
    		}

            // The commit comes after every notice and event step, so an exception in any of them
            // skips the commit here.
            action.commit();

            // check if orgParm SMTP configuration data has been provided. If not, emails cannot be sent.
            String orgParm = orgCache.getOrgParm(sessionBean.getOrgBean().getIpOrg(), "SMTP");
            if (orgParm == null || orgParm.trim().length() == 0) {
                logger.error("Error: No SMTP configuration data provided. Email notifications for comment have not been sent");
            }

		} catch (ActionErrorsException e) {
			logger.error("Error: " + e.getErrorText(), e);
			throw e;
		} catch (Exception e) {
			logger.error("Error: " + e);
			e.printStackTrace();
            ActionErrors errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
            throw new ActionErrorsException(errors);
		} finally {
			// Disconnect failures are only logged, so they cannot replace the returned comment or
			// the exception already being thrown.
			try {
				if (action != null) action.disconnect();
				action = null;
			} catch (Exception e) {
			    logger.error(e);
			}
		}
		logger.debug("saveCommentResponse() completed successfully");
		return te;

    }

    private static TextEntityBean touchTextEntity(DBAction action, Integer textId) throws Exception{
    	// walk up at most two parent levels and set last activity date time to now on the topmost comment reached

		TextEntityBean thisTE = TextProcess.loadText(action, textId);

		int i = 0;
		while(thisTE.getParentTextId() != null && !Const.ZERO.equals(thisTE.getParentTextId())) {
			// Example: for a chain C, P, G, R starting at C, the loop loads P and then G, then
			// breaks on the third test, so G is the comment touched.
			if(i++ >= 2) break;
			thisTE = TextProcess.loadText(action, thisTE.getParentTextId());
		}

		thisTE.setLastActivityGMTDateTime(new i4DateTime("GMT").getCalDateTime());
		TextProcess.updateTextEntity(action, thisTE);
		return thisTE;
    }

    private static String summarizeHtml (String html) {
		Document doc = Jsoup.parse(html);
		Element description = doc.body();

    	// replace mention inputs with their displayed value
    	Elements mentions = description.select("input");
    	// Mentions are stored as input elements whose value is the displayed name. Jsoup's text()
    	// takes no attribute values, so without this swap the names would drop out of the summary.
    	for (Element e : mentions) {
    		String title = e.attr("value");
    		Element o = new Element(Tag.valueOf("span"), "");
    		o.appendText(title);
    		e.replaceWith(o);
    	}

    	html = description.text();
	    	// Example: a 150-character text becomes its first 100 characters plus "...", 103 in
	    	// all. Text of 100 characters or fewer, including empty text, is returned unchanged.
	    	if(!UtilString.isNullOrEmpty(html) && html.length() > 100) {
	    	html = html.substring(0, 100) + "...";
	    }
    	return html;
    }

    private static void notifyParticipants(DBAction action, ReportWrapperBean rwb, StoryboardObject sbo, SlideObject sb, DashboardTabForm form, TextEntityBean te, SessionBean sessionBean, ActivityCommentModel commentData, TextEntityBean parentComment,  List<PersonSearchBean> mentionedPeople, boolean isTaskReassigned, String commentText) throws Exception{

    	AccessLevelManager alm = new AccessLevelManager();
    	// A null edited flag counts as a new comment.
    	boolean isEdited = commentData.getEdited() != null && commentData.getEdited() ? true : false;

    	String fullName = PersonCache.getFullName(action, sessionBean.getPrsnBean().getIpPerson());
    	if(fullName == null) fullName = UtilString.getResourceString("mi.text.system");

    	// PRE-LOAD ACCESS GROUP PEOPLE
    	Set<Integer> commentAccessGroupPersons = new HashSet<Integer>();
    	// Access comes from the parent comment returned by touchTextEntity, not from the new
    	// comment. The set is filled only when that parent is RESTRICTED; otherwise it stays
    	// empty.
    	if("RESTRICTED".equals(parentComment.getAccessCode())){
	    	List<AccessLevelBean> commentAccessList = alm.selectAccessLevels(action, parentComment.getTextId(), "COMMENT");

	    	for(AccessLevelBean al : commentAccessList ){
	    		// PERSON entries carry the person id in the group id field. GROUP entries are
	    		// expanded to their members, and a null member list is skipped.
	    		if("PERSON".equals(al.getAccessSubjectCode())){
	    			commentAccessGroupPersons.add(al.getAccessGroupId());
	    		}
	    		else if("GROUP".equals(al.getAccessSubjectCode())){

	    			List<Integer> groupPeople = MIGroupProcess.getAccessGroupPeople(action, al.getAccessGroupId());
	    			if(groupPeople != null) commentAccessGroupPersons.addAll(groupPeople);
	    		}
	    	}
    	}

    	// notifiedPeople is shared by the task, reply and mention steps, which run in that order.
    	// So a person gets at most one notice per comment, and the earliest step that matches
    	// decides which one.
    	Set<Integer> recipients = new HashSet<Integer>();
    	Set<Integer> notifiedPeople = new HashSet<Integer>();

    	// the commenter is never notified of their own comment
    	recipients.add(sessionBean.getPrsnBean().getIpPerson());
    	notifiedPeople.add(sessionBean.getPrsnBean().getIpPerson());

    	// NOTIFY TASK ASSIGNED
    	ActivityCommentModel.SourceTypeCode sourceTypeCode = ActivityCommentModel.SourceTypeCode.valueOf(commentData.getSourceTypeCode());
    	String url = buildExternalUrl(form, sbo, rwb, commentData, sourceTypeCode, sessionBean.getOrgBean().getIpOrg(), sessionBean.getPersonSearchIpOrg());

    	// Notify assigned people on a new comment, or on an edit that reassigns the task
    	if(!isEdited || isTaskReassigned){
    		if(commentData.getTask() != null ){
    			notifyTaskAssigned(url, te, commentData, notifiedPeople, action, commentAccessGroupPersons, fullName, sessionBean.getOrgBean().getIpOrg(), sessionBean.getPersonSearchIpOrg(), commentText);
    		}
    	}

    	// NOTIFY COMMENT REPLY
    	if((!notifiedPeople.contains(parentComment.getIpPerson()) && !isEdited) ){
        	String type = "COMMENTREPLY";
        	if(ActivityCommentModel.SourceTypeCode.PERSON == sourceTypeCode){
        		type = "TIMELINEREPLY"; // timeline item
        	}
        	else if(ActivityCommentModel.SourceTypeCode.DISCUSSIONGROUP == sourceTypeCode){
        		type = "DISCUSSIONREPLY"; // discussion group item
        	}

    		Map<String, String> listData = new HashMap<String, String>();
    		listData.put("FROMNAME",fullName);
    		listData.put("TYPE", type);
    		listData.put("EXTERNALURL", url);

		   	Set<Integer> commentReplyRecipients = new HashSet<Integer>();
		   	commentReplyRecipients.add(parentComment.getIpPerson());
		   	notifiedPeople.add(parentComment.getIpPerson());

			NotificationQueueItem q = new NotificationQueueItem(commentReplyRecipients, UtilString.getResourceString("mi.text.comment.notification.email"), listData, sessionBean.getOrgBean().getIpOrg(), sessionBean.getPersonSearchIpOrg(), fullName, commentText );
			ExecutionQueue eq = ExecutionQueue.getInstance();
			eq.enqueueItem(q);
    	}

    	// NOTIFY MENTIONED PERSONS
    	sendMentionNotifications(action, mentionedPeople,notifiedPeople, te, commentData, commentAccessGroupPersons, parentComment, commentText, sessionBean.getPrsnBean().getIpPerson(), sessionBean.getPersonSearchIpOrg());
	}

    /**
     * Generates and returns the external URL from the provided parameters
     *
     * @param form Form bean if available
     * @param sbo Storyboard if available
     * @param rwb Report if available
     * @param commentData The comment
     * @param sourceTypeCode The comment's source type
     * @param ipOrg Organisation id
     * @param ipOrgSearch Person search organisation id
     * @return External URL String
     * @throws Exception
     */
	private static String buildExternalUrl(DashboardTabForm form, StoryboardObject sbo, ReportWrapperBean rwb, ActivityCommentModel commentData, ActivityCommentModel.SourceTypeCode sourceTypeCode, Integer ipOrg, Integer ipOrgSearch) throws Exception {
		String url = null;
    	// The first non-null of form, storyboard and report wins, in that order. Only when all
    	// three are null does the source type decide, and a type with no branch gives a null URL.
    	if(form != null){
    		url = form.getExternalRunURL(ipOrg, ipOrgSearch, true, false);
    	}
    	else if(sbo != null){
    		url = (new StoryboardProcess()).getExternalRunURL(sbo.getStoryboardUUID(), ipOrg, ipOrgSearch);
    	}
    	else if(rwb != null){
    		url = rwb.getExternalRunURL(ipOrg, ipOrgSearch, true, true, null);
    	}
    	else if(ActivityCommentModel.SourceTypeCode.PERSON == sourceTypeCode || ActivityCommentModel.SourceTypeCode.SYSTEM == sourceTypeCode){
    		url = OrgCache.getInstance().getExternalURL(ipOrg);
    	}
    	else if(ActivityCommentModel.SourceTypeCode.DISCUSSIONGROUP == ActivityCommentModel.SourceTypeCode.valueOf(commentData.getSourceTypeCode())){
    		url = OrgCache.getInstance().getExternalURL(ipOrg) + "/MIPreDiscussionGroup.i4?id=" + commentData.getSourceId();
    	}
		return url;
	}

	private static String getSourceName(DashboardTabForm form, StoryboardObject sbo, ReportWrapperBean rwb, ActivityCommentModel commentData, ActivityCommentModel.SourceTypeCode sourceTypeCode, DBAction action) throws Exception {
		String sourceName = null;
    	// Same precedence as buildExternalUrl. A source type with no branch gives a null name.
    	if(form != null){
    		sourceName = form.getRgb().getShortDescription();
    	}
    	else if(sbo != null){
    		sourceName = sbo.getStoryboardBean().getTitle();
    	}
    	else if(rwb != null){
    		sourceName = rwb.getReportHeader().getReportName();
    	}
    	else if(ActivityCommentModel.SourceTypeCode.PERSON == sourceTypeCode){
    		sourceName = UtilString.getResourceString("mi.text.timeline");
    	}
    	else if(ActivityCommentModel.SourceTypeCode.DISCUSSIONGROUP == sourceTypeCode){
    		DiscussionGroupManager dgm = new DiscussionGroupManager();
    		sourceName = dgm.selectDiscussionGroup(action, commentData.getSourceId()).getGroupName();
    	}
    	else if(ActivityCommentModel.SourceTypeCode.SYSTEM == sourceTypeCode){
    		sourceName = UtilString.getResourceString("mi.text.system");
    	}
		return sourceName ;
	}

	private static void notifyCommentReply(DBAction action, SessionBean sessionBean, Integer ipText, Integer sourceId, Map<TextEntityParameterBean.Property, TextEntityParameterBean> textParams, String commentText) throws Exception{

		TextEntityBean te =  TextProcess.loadText(action, ipText);
		TextEntityBean parentComment = te;

		// Only one parent level is loaded here, unlike touchTextEntity, which walks up to two.
		if(te.getParentTextId() != null && !Const.ZERO.equals(te.getParentTextId()) ){
			parentComment = TextProcess.loadText(action, te.getParentTextId());
		}

		DashboardTabForm form = null;
		ReportWrapperBean rwb = null;
		StoryboardObject sbo = null;

		ActivityCommentModel.SourceTypeCode sourceTypeCode  = ActivityCommentModel.SourceTypeCode.valueOf(te.getSourceTypeCode());
		Integer subTabId = null;

		if(ActivityCommentModel.SourceTypeCode.DISCUSSION_SLIDE == sourceTypeCode){
			SlideManager sm = new SlideManager();
			StoryboardManager sbm = new StoryboardManager();
			SlideBean slide = sm.selectSlide(action, te.getSourceId(), false);
			// A missing slide leaves sbo null, so the URL falls through to the source-type
			// branches.
			if(slide != null){
				subTabId = slide.getStoryboardId();
				StoryboardBean sb = sbm.selectStoryboardVersionInternal(action, null, subTabId, null);
				sbo = new StoryboardObject();
				sbo.setStoryboardBean(sb);
			}
		}
		else if(ActivityCommentModel.SourceTypeCode.DISCUSSION_DASHBOARD == sourceTypeCode){
			ReportGroupEntityManager rgem = new ReportGroupEntityManager();
			subTabId = rgem.selectReportGroupIdByEntityId(action, "SUBTAB", te.getSourceId());
			DashboardDefinitionBean ddb = DashboardDefinitionCache.getInstance().getDashboardDefinition(action, subTabId, null);
			form = new DashboardTabForm(ddb.getDashboardTab());
		}
		else if(ActivityCommentModel.SourceTypeCode.DISCUSSION_REPORT == sourceTypeCode){
			ReportDefinitionCache rdc = ReportDefinitionCache.getInstance();
			rwb = new ReportWrapperBean (rdc.getReportDefinition(te.getSourceId()));
		}

		ActivityCommentModel model  = loadComment ( action, te, sessionBean , subTabId, parentComment, null, ActivityStreamPage.BROWSE );
    	String url = buildExternalUrl(form, sbo, rwb, model, ActivityCommentModel.SourceTypeCode.valueOf(model.getSourceTypeCode()), Const.UNO, sessionBean.getPersonSearchIpOrg());

    	Set<Integer> commenters = new HashSet<Integer>();
    	// Seeding the current user means they are never sent a task notice for their own comment.
    	commenters.add(sessionBean.getPrsnBean().getIpPerson());

    	Set<Integer> recipients = new HashSet<Integer>();
    	// Groups are expanded to individual ids because notifyTaskAssigned checks access one
    	// person at a time.
    	for(RecipientModel privateRecipient : model.getPrivateCommentPeople() ) {
    		if(privateRecipient.getSubjectType().equals("GROUP")) {
    			recipients.addAll(MIGroupProcess.getAccessGroupPeople(action, privateRecipient.getRecipientId()));
    		}else {
    			recipients.add(privateRecipient.getRecipientId());
    		}
    	}

    	notifyTaskAssigned(url, te, model, commenters, action, recipients, sessionBean.getPrsnBean().getFormattedFullName(), Const.UNO, sessionBean.getPersonSearchIpOrg(), commentText);
	}

	/**
	 * This method sends task assigned notifications to appropriate recipients
	 *
	 * @param url The hyperlink that is included in the notification email with parameters for viewing the content that the comment is attached to
	 * @param te The comment
	 * @param commentData The comment data holding the task
	 * @param notifiedPeople People who have already been notified; notified assignees are added to it
	 * @param recipients People who have access to a restricted comment
	 * @param fullName The person authoring the comment
	 * @throws ActionErrorsException
	 */
	private static void notifyTaskAssigned(String url, TextEntityBean te, ActivityCommentModel commentData,
		Set<Integer> notifiedPeople, DBAction action, Set<Integer> recipients, String fullName, Integer ipOrg, Integer ipOrgSearch, String commentText) throws ActionErrorsException {
		if(commentData.getTask() != null
		    	&& commentData.getTask().getTaskAssignedRecipient() != null ){

			// Report approval tasks never send a task-assigned notice from here.
			if(TaskModel.TaskType.REPORTAPPROVAL.toString().equals(commentData.getTask().getTaskType())) return;

        	Map<String, String> listData = new HashMap<String, String>();
        	listData.put("FROMNAME",fullName);
        	listData.put("TYPE", "TASKASSIGNED");
        	listData.put("EXTERNALURL", url);

		   	Set<Integer> taskRecipients = new HashSet<Integer>();

	    	// notify assigned person only if it wasn't notified earlier, and the assigned person has access to content
		   	Integer taskAssignedRecipient = commentData.getTask().getTaskAssignedRecipient().getRecipientId();

		   	// A PERSON assignee is notified only if not already notified and, when the comment is
		   	// RESTRICTED, only if listed in recipients. Everyone notified is added to
		   	// notifiedPeople so later steps skip them.
		   	if(("PERSON".equals(commentData.getTask().getTaskAssignedRecipient().getSubjectType())) && !notifiedPeople.contains(taskAssignedRecipient)
			    	&& (!"RESTRICTED".equals(te.getAccessCode()) || recipients.contains(taskAssignedRecipient)) ){
		   		taskRecipients.add(taskAssignedRecipient);
		   		notifiedPeople.add(taskAssignedRecipient);
		   	}
		   	else{
		   		// assigned person is a group, notify all people in the group that are not notified yet
		   		List<Integer> accessGroupPeople = MIGroupProcess.getAccessGroupPeople(null, taskAssignedRecipient);

		   		for(Integer ip: accessGroupPeople){
	    			if(!notifiedPeople.contains(ip) && ( !"RESTRICTED".equals(te.getAccessCode()) || recipients.contains(ip)) ){
	    				taskRecipients.add(ip);
	    				notifiedPeople.add(ip);
	    			}
	    		}
		   	}

		   	NotificationQueueItem q = new NotificationQueueItem(taskRecipients, UtilString.getResourceString("mi.text.task.notification.email"), listData, ipOrg, ipOrgSearch, fullName, commentText );
			ExecutionQueue eq = ExecutionQueue.getInstance();
			eq.enqueueItem(q);
		}
	}

    /**
     * Saves a comment on a report
     *
     * @param action A DBAction instance, may be null
     * @param commentData The comment data
     * @param sessionBean SessionBean
     * @throws ActionErrorsException
     */
    public static TextEntityBean saveCommentReport(DBAction action, ActivityCommentModel commentData, SessionBean sessionBean, MIForm form, ReportWrapperBean rwb, Integer personSearchOrgId) throws ActionErrorsException {
    	if(rwb == null) {
    		rwb = form.getRwb();
        	// A report held by the form is reused only when its id matches the comment's source.
        	// Otherwise the definition is loaded from the cache by source id.
        	if(rwb == null || !commentData.getSourceId().equals(rwb.getReportId()) ){
        		rwb = new ReportWrapperBean(ReportDefinitionCache.getInstance().getReportDefinition(commentData.getSourceId()));
        	}
    	}

    	// Upload, temporary document and image attachments are passed only when a form is present.
    	if(form != null)
    		return saveRootComment2(commentData, rwb, null, null, null, sessionBean, form.getTempDocumentItem(), form.getTempDocumentRevision(), form.getUpload(), form.getTempImageItem(), action, personSearchOrgId);
    	return saveRootComment2(commentData, rwb, null, null, null, sessionBean, null, null, null, null, action,personSearchOrgId);
    }

    /*
     * Saves a comment on a dashboard
     */
    public static TextEntityBean saveCommentDashboard(DBAction action, ActivityCommentModel commentData, SessionBean sessionBean, MIForm form, Integer personSearchOrgId) throws ActionErrorsException {

    	DashboardDefinitionBean db = DashboardDefinitionCache.getInstance().getDashboardDefinition(commentData.getParentContentId(), null);
    	DashboardTabForm dtf = new DashboardTabForm(db.getDashboardTab());

		// With no source id, the comment is attached to a subtab. If no subtab has sequence number
		// Const.UNO, the source id stays null.
		if(commentData.getSourceId() == null){

			// set default to first subtab
			for(ReportGroupEntityBean rgeb : db.getSubtabEntityBeans().values() ){
				if(Const.UNO.equals(rgeb.getSequenceNumber()) ){
					commentData.setSourceId(rgeb.getEntityId());
					break;
				}
			}
		}

		if(form != null)
			return saveRootComment2(commentData,null, null, null, dtf, sessionBean, form.getTempDocumentItem(), form.getTempDocumentRevision(), form.getUpload(), form.getTempImageItem(), action, personSearchOrgId);
		return saveRootComment2(commentData,null, null, null, dtf, sessionBean, null, null, null, null, action, personSearchOrgId);
    }

    /*
     * Saves a comment on a storyboard slide
     */
    public static TextEntityBean saveCommentStoryboard(DBAction action, ActivityCommentModel commentData, SessionBean sessionBean, MIForm form, Integer personSearchOrgId) throws ActionErrorsException {

    	DBAction localAction = null;
    	StoryboardManager sm = null;
    	SlideManager slm = null;
		StoryboardBean sb  = null;
		SlideBean slide  = null;
		SlideObject sob  = null;
		StoryboardObject sbo  = null;
		TextEntityBean te = null;
    	boolean sharedAction  = false;

    	try{
			// A caller-supplied action is used as is and never committed or disconnected here. A
			// locally created one is committed on success and disconnected in finally.
			if(action == null ){
				localAction = new DBAction();
				sharedAction = false;
			}
			else{
				localAction = action;
				sharedAction = true;
			}

			sm = new StoryboardManager();
			slm = new SlideManager();
			sb = sm.selectStoryboardVersionInternal(localAction, null, commentData.getParentContentId(), null);

			// With no source id, the slide whose order equals Const.UNO becomes the source. If
			// none matches, slide stays null, the next getSlideId call fails, and the catch turns
			// that into the generic save error.
			if(commentData.getSourceId() == null){
				List<SlideBean> slideList = slm.selectSlides(localAction, commentData.getParentContentId());

				for(SlideBean s : slideList){
					if(Const.UNO.equals(s.getSlideOrder()) ){
						slide = s;
						break;
					}
				}
				commentData.setSourceId(slide.getSlideId());
			}
			else{
				slide = slm.selectSlide(localAction, commentData.getSourceId(), null, commentData.getParentContentId());
			}

			sob = new SlideObject();
			sob.setSlideBean(slide);
			sbo = new StoryboardObject();
			sbo.setStoryboardBean(sb);

			if(form != null)
				te = saveRootComment2(commentData,null, sbo, sob, null, sessionBean, form.getTempDocumentItem(), form.getTempDocumentRevision(), form.getUpload(), form.getTempImageItem(), localAction, personSearchOrgId);
			else
				te = saveRootComment2(commentData,null, sbo, sob, null, sessionBean, null, null, null, null, localAction, personSearchOrgId);

			if(!sharedAction) {
				localAction.commit();
			}
    	}catch(ActionErrorsException e){
    		logger.error("Error: " + e.getErrorText(), e);
    		throw e;
    	}catch(Exception e){
    		logger.error("Error: " + e, e);
    		ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			throw new ActionErrorsException(errors);
    	}
    	finally{
    		try{
    			if(localAction != null && !sharedAction){
    				localAction.disconnect();
    				localAction = null;
    			}
    		}catch(Exception e){

    		    logger.error(e, e);
    		}
    	}
    	return te;
    }

    public static TextEntityBean saveCommentMinimal(DBAction action, ActivityCommentModel commentData, SessionBean sessionBean, MIForm form, Integer personSearchOrgId) throws ActionErrorsException {
    	if(form != null)
    		return saveRootComment2(commentData,null, null, null, null, sessionBean, form.getTempDocumentItem(), form.getTempDocumentRevision(), form.getUpload(), form.getTempImageItem(), action, personSearchOrgId);
    	return saveRootComment2(commentData,null, null, null, null, sessionBean, null, null, null, null, action, personSearchOrgId);
    }

    public static TextEntityBean saveCommentDiscussionGroup(DBAction action, ActivityCommentModel commentData, SessionBean sessionBean, MIForm form, Integer personSearchOrgId) throws ActionErrorsException {
    	if(form != null)
    		return saveRootComment2(commentData,null, null, null, null, sessionBean, form.getTempDocumentItem(), form.getTempDocumentRevision(), form.getUpload(), form.getTempImageItem(), action, personSearchOrgId);
    	return saveRootComment2(commentData,null, null, null, null, sessionBean, null, null, null, null, action, personSearchOrgId);
    }

}
