package com.brinorix.mi.process;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.SessionBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.manager.TextEntityManager;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.data.TextEntityParameterBean;
import com.brinorix.mi.manager.DecisionResponseManager;
import com.brinorix.mi.manager.ReportHeaderManager;
import com.brinorix.mi.manager.ReportInstanceManager;
import com.brinorix.mi.manager.TextEntityParameterManager;
import com.brinorix.mi.models.activityStream.ActivityCommentModel;
import com.brinorix.mi.models.activityStream.ActivitySingleModel;
import com.brinorix.mi.models.activityStream.ActivityStreamModel;
import com.brinorix.mi.models.activityStream.CommunityMemberModel;
import com.brinorix.mi.models.activityStream.CommunityModel;
import com.brinorix.mi.models.activityStream.TaskModel;
import com.brinorix.mi.timeline.TimelineUtil;
import com.brinorix.mi.timeline.content.discussion.DiscussionGroup;
import com.brinorix.mi.timeline.process.DiscussionSaveProcess;
import com.brinorix.mi.timeline.process.TimelineSaveProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.process.TextProcess;
import com.brinorix.report.ReportContext;
import com.brinorix.report.ReportContextSessionImpl;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.EventCache;
import com.brinorix.util.PersonCache;
import com.brinorix.util.UtilString;
import com.brinorix.util.i4DateTime;
import com.brinorix.util.i4RequestRegistry;
import java.math.BigDecimal;
import java.util.Calendar;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.json.JSONArray;
import org.json.JSONObject;

public class ActivityStreamProcess {

   private static final Logger logger      = Logger.getLogger(ActivityStreamProcess.class.getName());


   public static StoryboardBean getLatestStoryboardBean(DBAction dbAction, Integer storyboardId) throws Exception {
      StoryboardBean storyboard;
      StoryboardProcess process = new StoryboardProcess();
      // The storyboard lookup falls back in order: by id with false, then by id with true, then
      // with the id passed in the third position.
      storyboard = process.loadStoryboardBean(dbAction, null, null, storyboardId, null, false);
      if(storyboard == null){
         storyboard = process.loadStoryboardBean(dbAction, null, null, storyboardId, null, true);
      }
      if(storyboard == null){
         storyboard = process.loadStoryboardBean(dbAction, null, storyboardId, null, null, null);
      }
      // When the loaded version is not OPEN, the storyboard is reloaded through its UUID, again
      // trying false before true. The result can be null.
      if(!"OPEN".equals(storyboard.getStatusCode())){
         String storyboarduuid = storyboard.getStoryboardUUID();
         storyboard = process.loadStoryboardBean(dbAction, storyboarduuid, null, null, null, false);
         if(storyboard == null){
            storyboard = process.loadStoryboardBean(dbAction, storyboarduuid, null, null, null, true);
         }
      }
      return storyboard;
   }
   
   public static ReportHeaderBean getLatestReportHeader(DBAction dbAction, Integer reportId) throws Exception {
      ReportHeaderBean header;
      ReportHeaderManager mgr = new ReportHeaderManager();
      header = mgr.selectReportHeader(dbAction, reportId);
      // A header that is neither OPEN nor PENDING is replaced by the active header with the same
      // publish UUID. If no active header exists, the draft header is used, and the result is null
      // when there is neither.
      if(!"OPEN".equals(header.getReportStatusCode()) && !"PENDING".equals(header.getReportStatusCode())){
         String puuid = header.getPublishUUID();
         header = mgr.selectActiveReportHeader(dbAction, puuid);
         if(header == null){
            header = mgr.selectDraftReportHeader(dbAction, puuid);
         }
      }
      return header;
   }
   
   /**
    * Save community member or user.
    * 
    * @param discussionId ID of the discussion (only if it's a discussion)
    * @param communityMember the community member to save
    * @param sessionBean the current session
    */
   public static CommunityMemberModel saveCommunityMemberModel(Integer discussionId, CommunityMemberModel communityMember, SessionBean sessionBean) throws ActionErrorsException {
      //If this community member model has just been marked as deleted, lets permanently delete the discussion favorite.
      if(discussionId!=null && communityMember.getIsDeleted()){
         // A deleted discussion member only has the favourite removed. Access, block and follow
         // updates are skipped, and the caller gets null.
         DiscussionSaveProcess.deleteDiscussionFavourite(discussionId, communityMember.getPerson().getIpPerson());
         
         return null;
      }
      
      //Inner if statments handle the type of community (discussion or user)
      
      //Discussion Access Level
      if(discussionId!=null){
         // valueOf throws IllegalArgumentException when the access level is not a DiscussionAccess
         // name.
         DiscussionSaveProcess.updateDiscussionAccessLevel(discussionId, communityMember.getPerson().getIpPerson(), DiscussionGroup.DiscussionAccess.valueOf(communityMember.getAccessLevel()));
         
         //Set proper language text for corresponding access level.
         if(DiscussionGroup.DiscussionAccess.valueOf(communityMember.getAccessLevel()) == DiscussionGroup.DiscussionAccess.ADMINISTRATOR){
            communityMember.setAccessLevelName(UtilString.getResourceString("mi.text.administrator"));
         }
         else{
            communityMember.setAccessLevelName(UtilString.getResourceString("mi.text.member"));
         }
      }
      
      {
         //BEGIN: Block
         {
            if(discussionId!=null){
               // The favourite is saved only when the blocked state actually changes. Unblocking
               // sets PENDING rather than deleting the favourite.
               PersonFavouriteBean favouriteBean = MIReportProcess.loadPersonFavourite(null, communityMember.getPerson().getIpPerson(), "DISCUSSIONGROUP", "DISCUSSIONMEMBER", discussionId);
               
               //We want to block this user on this discussion.  We'll save the personFavourite 
               if(communityMember.getIsBlocked() && !"BLOCKED".equals(favouriteBean.getPortletStatusCode())){
                  favouriteBean.setPortletStatusCode("BLOCKED");
                  MIReportProcess.savePersonFavourite(null, favouriteBean, sessionBean);
               }
               //We want to remove this block.  We'll make the portletStatus "PENDING"
               else if(!communityMember.getIsBlocked() && "BLOCKED".equals(favouriteBean.getPortletStatusCode())){
                  favouriteBean.setPortletStatusCode("PENDING");
                  MIReportProcess.savePersonFavourite(null, favouriteBean, sessionBean);
               }
            }
         }
         //END: Block
         
         //BEGIN: Followers
         {
            //Remove a User's followers
            //The in follower table (if it exists, will be removed as a follower), if we're working with a user and not a discussion.
            if(discussionId==null && !communityMember.getFollowedByLoggedUser()){
               // For a user, where discussionId is null, exactly one of these two branches runs,
               // so the follow state always ends up matching getFollowedByLoggedUser.
               TimelineUtil.deleteConnection(communityMember.getPerson().getIpPerson(), null, sessionBean);
            }
            //Add a User's followers
            //They're not in follower table (or if it does exists, has been marked deleted), and we're working with a user and not a discussion.
            if(discussionId==null && communityMember.getFollowedByLoggedUser()){
               TimelineUtil.addConnection(communityMember.getPerson().getIpPerson(), null, sessionBean);
            }
         }
         //END: Followers
      }
      
      return communityMember;
   }

   
   public static void saveStreamPointer(DBAction dba, Integer textId, TextEntityBean selectedStream, Integer ipOrg) throws ActionErrorsException {
      // A DBAction supplied by the caller is neither committed nor disconnected here, because the
      // caller owns that transaction.
      boolean actionSupplied = dba != null;

      try {
         //-- dbAction 
         dba = (actionSupplied ? dba : new DBAction());
         
         TextEntityManager textEntityMgr = new TextEntityManager();
         TextProcess process = new TextProcess();
         // A zero textId, or a stream that is itself a discussion group, removes any existing
         // pointer instead of writing one. valueOf throws when the stream's source type code is
         // not a SourceTypeCode name.
         if(!Const.ZERO.equals(textId) && ActivityCommentModel.SourceTypeCode.DISCUSSIONGROUP != ActivityCommentModel.SourceTypeCode.valueOf(selectedStream.getSourceTypeCode())){
            //Check to see if a Streampointer comment exists for this feed.
            TextEntityBean streamPointer = textEntityMgr.selectTextEntity(dba, ipOrg, null, "DISCUSSIONGROUP", ActivityCommentModel.TextType.STREAMPOINTER.toString(), null, selectedStream.getTextId());
            //If a Streampointer does not exist for this feed, then we'll create a new one and save the root comment this stream is pointing to
            if(streamPointer==null){
               streamPointer = new TextEntityBean();
               streamPointer.setSourceTypeCode("DISCUSSIONGROUP");
               streamPointer.setTextTypeCode(ActivityCommentModel.TextType.STREAMPOINTER.toString());
               streamPointer.setParentTextId(selectedStream.getTextId());
               streamPointer.setRelatedContentTypeCode(selectedStream.getSourceTypeCode());
               streamPointer.setRelatedContentId(selectedStream.getSourceId());
               streamPointer.setIpOrg(ipOrg);
               streamPointer.setSourceId(textId);
            }
            else{
               streamPointer.setSourceId(textId);
            }
            
            ActionErrors saveErrors = process.saveText(dba, streamPointer.getTextId(), null, streamPointer, true);
            
            // If errors found, throw error exception with errors found
            if (saveErrors != null) {
               throw new ActionErrorsException(saveErrors);
            }
            
            // This runs only after saveText reported no errors. All STREAM parameters are deleted
            // before the insert, so the pointer ends up holding exactly one STREAMPOINTER value.
            TextEntityParameterManager textEntityParameterMgr = new TextEntityParameterManager();
            textEntityParameterMgr.deleteTextEntityParameters(dba, streamPointer.getTextId(), TextEntityParameterBean.Type.STREAM, null);
            textEntityParameterMgr.insertTextEntityParameter(dba, streamPointer.getTextId(), TextEntityParameterBean.Type.STREAM, TextEntityParameterBean.Property.STREAMPOINTER, textId.toString());            
         }
         else {
            //Check to see if a Streampointer comment exists for this feed.
            TextEntityBean streamPointer = textEntityMgr.selectTextEntity(dba, ipOrg, null, "DISCUSSIONGROUP", ActivityCommentModel.TextType.STREAMPOINTER.toString(), null, selectedStream.getTextId());
            //If a Streampointer does exist for this feed, we'll delete the comment.
            if(streamPointer!=null){
               textEntityMgr.deleteTextEntityById(dba, streamPointer.getTextId());
            }
         }
 
         //-- commit only if we're the creators 
         if (! actionSupplied) {
            dba.commit();
         }
      }
      //Error Handling
      catch (ActionErrorsException e) {
         logger.error("Error: " + e.getErrorText(), e);
         throw e;
      }
      catch (Exception e) {
         logger.error("Error: " + e, e);
         ActionErrors errors = new ActionErrors();
         errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
         throw new ActionErrorsException(errors);
      }
      finally {
         try {
            //-- disconnect only if we're the creator of the action
            if (dba != null && !actionSupplied) {
               dba.disconnect();
            }
         } 
         catch(Exception e) {
            logger.error(e, e);
         }
      }
   }

   public static void setupBookmarkSnapshot(MIForm mform, SessionBean sessionBean, HttpServletRequest request,
         String contentType, Integer instanceId, String reportMapKey) throws ActionErrorsException {

      DBAction dba = null;
      ReportWrapperBean reportWrapperBean = null;

      try {
         ReportInstanceManager reportInstanceMgr = new ReportInstanceManager();
         // This method always opens its own DBAction and disconnects it in finally, without
         // committing.
         dba = new DBAction();

         //Create ReportContext to load report instance
         ReportContext reportContext = (ReportContext)mform.getReportContextMap().get(reportMapKey);

         //Create report context for snapshot/bookmark if it doesn't exist
         if(reportContext == null){
            //Populate report wrapper bean
            reportWrapperBean = MIReportProcess.loadReport(dba, reportInstanceMgr.selectReportInstance(dba, instanceId).getReportId(), sessionBean.getPersonSearchIpOrg());
            if( reportWrapperBean != null ) {
               MIReportProcess.loadRelatedReports( dba, reportWrapperBean, sessionBean, true );
            }

            //Create ReportContext
            reportContext = new ReportContextSessionImpl(reportWrapperBean, request.getRemoteHost(),ReportRunner.RunMode.Report, sessionBean);
            mform.getReportContextMap().put(reportMapKey, reportContext);
         }

         //Set bookmark Id or snapshot Id according to content type
         if("SNAPSHOT".equals(contentType)){
            reportContext.getReport().setLastRunBookmarkId(Const.ZERO);
            reportContext.getReport().setNextRunInstance(instanceId);
            reportContext.getReport().setResultSet(null);
         }else{
            reportContext.getReport().setLastRunBookmarkId(instanceId);
            reportContext.getReport().setLastRunInstance(null);
            reportContext.getReport().setResultSet(null);
         }

         //setup Filters with selected bookmarks' values
         BookmarkProcess.setupReportForBookmark(dba, reportContext.getReport(), instanceId);

         //Redo report check on filter values to set filter date ranges
         ReportFilterProcess.checkFilterValues(reportContext.getReport(), sessionBean);

         //Set report state dirty
         reportContext.reportStateUpdated();

      }catch (ActionErrorsException e) {
         logger.error("Error: " + e.getErrorText(), e);
         throw e;
      }catch (Exception e) {
         logger.error("Error: " + e, e);
         ActionErrors errors = new ActionErrors();
         errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
         throw new ActionErrorsException(errors);
      }finally {
         try {
            if (dba != null) {
               dba.disconnect();
            }
         }catch(Exception e) {
            logger.error(e, e);
         }
      }
   }

   public static boolean hasPollingStarted(DBAction dba, SessionBean sessionBean, Integer textId) throws ActionErrorsException {

      boolean hasPollingStarted = false;

      boolean actionSupplied = dba != null;

      try {
         //-- create DBAction
         dba = (actionSupplied ? dba : new DBAction());

         List decisionResponseList = DecisionResponseManager.selectDecisionResponses(dba, textId, "TEXTENTITY", "VOTE", null, null, null);

         // Any VOTE response recorded against the comment means polling has started. A null or
         // empty list means it has not.
         if( decisionResponseList != null && decisionResponseList.size()> 0){
            hasPollingStarted = true;
         }
      }
      //Error Handling
      catch (ActionErrorsException e) {
         logger.error(e.getErrorText(), e);
         throw e;
      }
      catch (Exception e) {
         logger.error("Error: " + e, e);
         e.printStackTrace();
         ActionErrors errors = new ActionErrors();
         errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
         throw new ActionErrorsException(errors);
      }
      finally {
         try {
            //-- disconnect only if we're the creator of the action
            if (dba != null && !actionSupplied) {
               dba.disconnect();
            }
         }
         catch (Exception e) {
            logger.error(e, e);
         }
      }
      return hasPollingStarted;
   }

   /**
    * Generates a list of PersonSearchBeans from a list of activitySingle models.
    * @param activityModels (type: list of activitySingle models)
    * @return Map<personId, personSearchBean of community member>
    */
   public static Map<Integer, PersonSearchBean> generateCommunityListFromModels(List<ActivitySingleModel> activityModels) throws ActionErrorsException{
      // The map is keyed by person id, so a person reached through several models or groups
      // appears once, and later puts replace earlier ones. An empty model list gives an empty map.
      Map<Integer, PersonSearchBean> communityMap = new HashMap<Integer, PersonSearchBean>();
      PersonCache personCache = PersonCache.getInstance();
      
      for(ActivitySingleModel activitySingle : activityModels){
         //This makes sure all the people from the accessLevel list are accounted for (not deleted)
         if(activitySingle.getAssociatedIpPeople()!=null){
            for(PersonSearchBean personSearchBean : activitySingle.getAssociatedIpPeople().values()){
               //If person has the deleted flag, do nothing.
               if (personSearchBean.isDeleted()){
                  continue;
               }
               else if("PERSON".equals(personSearchBean.getSubjectType())){
                  communityMap.put(personSearchBean.getIpPerson(), personSearchBean);  
               }
               else{
                  //This is a group, grab every person ID in this group and then convert to PersonSearchBean and add to map.
                  List<Integer> groupMembers = MIGroupProcess.getAccessGroupPeople(null, personSearchBean.getIpPerson());
                  // Any subject type other than PERSON is treated as a group and replaced by its
                  // members.
                  if(groupMembers!=null){
                     for(Integer personId : groupMembers){
                        communityMap.put(personId, personCache.getPerson(personId));
                     }  
                  }
               }
            }  
         }
         
         //This makes sure all the comment owners are included.
         if(activitySingle.getIpPerson()!=null){
            PersonSearchBean commentPerson = personCache.getPerson(activitySingle.getIpPerson());
            //If a person from the current list was deleted since saved, or if caught any missed filters. Ignore that person.
            if(commentPerson==null || commentPerson.isDeleted()){
               // This skips only the comment owner, which is the last step for each model.
               continue;
            }
            //Finally add to userList map.
            communityMap.put(commentPerson.getIpPerson(), commentPerson);
         }
      }

      return communityMap;
   }

   public static void markInsightful(Boolean isInsightful, Integer ipPerson, Integer textId, SessionBean sessionBean) throws ActionErrorsException{
      // Access is checked before either change, and the change is recorded with the "WEB" source.
      checkModificationAccess(null,  sessionBean, textId);

      if (isInsightful) {
         markInsightful(null, ipPerson, textId, sessionBean, "WEB");
      }
      else {
         unmarkInsightful(null, ipPerson,textId ,sessionBean, "WEB");
      }
   }
   
   public static void castVote(Integer textId, String vote, SessionBean sessionBean) throws ActionErrorsException{
      // Access is checked before the vote is cast.
      checkModificationAccess(null,  sessionBean, textId);
      TimelineSaveProcess.castDecisionVote(textId, sessionBean, vote, null);
   }
   
   public static JSONObject flagComment(Integer textId, Boolean isFlagged, String flagComment, String recipientsJson, SessionBean sessionBean) throws Exception{
      checkModificationAccess(null,  sessionBean, textId);
      Set<Integer> recipients = new HashSet<Integer>();

      // Recipients are collected in a set, so a person named directly and again through a group
      // counts once. Entries without subjectType or recipientId are skipped.
      if(!UtilString.isNullOrEmpty(recipientsJson)) {
         //JSON Parse our list of recipients
         JSONArray sendMessageToList = new JSONArray(recipientsJson);
         for( int x = 0; x < sendMessageToList.length(); x++) {
            JSONObject tempObject = sendMessageToList.getJSONObject(x);
            if(tempObject == null || !tempObject.has("subjectType") || !tempObject.has("recipientId")){
               continue;
            }
            // if sendto is group add group members...
            if ("GROUP".equals(tempObject.get("subjectType"))) {
               List<Integer> activityPersonList = MIGroupProcess.getAccessGroupPeople(null, tempObject.getInt("recipientId"));
               //--Adds the group's person IDs to the recipients.
               if(activityPersonList != null)
                  recipients.addAll(activityPersonList);
            }
            // ... otherwise add person
            else{
               recipients.add(tempObject.getInt("recipientId"));
            }
         }
      }
      else {
         // Mark comment as flagged in context of loggedPerson
         recipients.add(sessionBean.getPrsnBean().getIpPerson());
      }
      if(isFlagged){
         Set<Integer> flagResult = ContentProcess.flagContent("COMMENT", textId, recipients, sessionBean, flagComment);
         // Only the people in the set returned by flagContent are notified. An empty result sends
         // nothing.
         if(flagResult.size() > 0){
            notifyPeopleOfDiscussionFlagged(flagResult, sessionBean);
         }
      }
      else {
         ContentProcess.unflagContent("COMMENT", textId, recipients, sessionBean);
      }

      // When explicit recipients are given, the returned flag is true only if the logged-in person
      // is among them, whatever was requested. Flagging for others alone returns false, and
      // unflagging a list that includes the logged-in person returns true.
      if(!UtilString.isNullOrEmpty(recipientsJson)) {
         isFlagged = false;
         if(recipients.contains(sessionBean.getPrsnBean().getIpPerson())){
            isFlagged = true;
         }
      }
      // Each explicit recipient is given PERSON access to the comment, also when unflagging.
      if(!UtilString.isNullOrEmpty(recipientsJson)) {
         for( Integer personId : recipients) {
            addAccessLevelPerson(null, "PERSON", personId, textId, true);
         }
      }

      JSONObject returnJsonObject = new JSONObject();
      returnJsonObject.put("flagged", isFlagged);
      return returnJsonObject;
   }
   
   public static JSONObject loadMoreActivities(ActivityStreamModel activityStreamModel, SessionBean sessionBean, Integer daysOfActivity) throws Exception{
      List<ActivitySingleModel> newModels = null;
      
      // The earliest archived event date sets the lower limit when there is one; otherwise the
      // earliest live event date does.
      BigDecimal minDate = EventCache.getInstance().getMinEventArchiveDate() != null ? 
            EventCache.getInstance().getMinEventArchiveDate() : EventCache.getInstance().getMinEventDate();

      // Walks back one window of daysOfActivity days at a time until a window yields activity.
      // With daysOfActivity 7, the first pass searches from earliestRecord minus 7 days up to
      // earliestRecord, the next from minus 14 up to minus 7, and so on.
      do {
         BigDecimal lastDate = i4DateTime.getAsYYMMDDhhmmss(i4DateTime.getAsCalendar(activityStreamModel.getEarliestRecord(), "GMT"));

         Calendar calLast = i4DateTime.getAsCalendar(activityStreamModel.getEarliestRecord(), "GMT");
         calLast.add(Calendar.DAY_OF_YEAR, -daysOfActivity);
         BigDecimal newDate = i4DateTime.getAsYYMMDDhhmmss(calLast);
         activityStreamModel.setEarliestRecord(newDate);
         
         //If the early date falls below the minimum date for the events then we are done
         if(lastDate.compareTo(minDate) == -1 || (activityStreamModel.getContentCreationDate() != null && lastDate.compareTo(activityStreamModel.getContentCreationDate()) == -1)){
            break;
         }
         newModels = getActivityModels(activityStreamModel.getContentId(), activityStreamModel.getParentContentId(), sessionBean, newDate, lastDate, activityStreamModel.getContentType());
      }
      while(newModels == null || newModels.isEmpty());
      
      CommunityModel communityModel = activityStreamModel.getCommunityPersonList();
      
      //While adding the new activities to the overall list of activities, we want to check if they introduced
      //any new people into our discussion. If so, we need to add them into our local communityPersonList
      //and return it in the JSON result.
      
      JSONObject returnObject = new JSONObject();
      returnObject.put("earliestRecord", activityStreamModel.getEarliestRecord());
      // newModels is null only when the very first window already fell below the limit. An empty
      // list left by earlier passes is still returned, together with the unchanged community.
      if(newModels != null){
         returnObject.put("newModels", newModels);
         Map<Integer, PersonSearchBean> newPeopleMap = ActivityStreamProcess.generateCommunityListFromModels(newModels);
         
         if(!newPeopleMap.isEmpty()){
            communityModel.addMembers(newPeopleMap, sessionBean);
         }
         returnObject.put("communityModel", new JSONObject(communityModel));   
      }
      return returnObject;
   }

   /**
    * Checks if the incoming user is able delete an existing task
    */
   public static boolean canUserDeleteTask(SessionBean sessionBean, TextEntityBean referenceComment, TaskModel taskWrapperBean){
      // The comment's author or a DISCUSSIONADMIN may delete a task. SYSTEM-sourced tasks may also
      // be deleted by a SYSTEMTASKADMIN.
      boolean taskDeletable = sessionBean.getPrsnBean().getIpPerson().equals((referenceComment.getIpPerson())) || sessionBean.hasFunction("DISCUSSIONADMIN");
      if(ActivityCommentModel.SourceTypeCode.SYSTEM == ActivityCommentModel.SourceTypeCode.valueOf(referenceComment.getSourceTypeCode()) && sessionBean.hasFunction("SYSTEMTASKADMIN")){
         taskDeletable = true;
      }
      //Nobody is allowed to change report approvals once they have been created.
      if(TaskModel.TaskType.REPORTAPPROVAL.equals(TaskModel.TaskType.valueOf(taskWrapperBean.getTaskType()))) {
         // REPORTAPPROVAL tasks override every permission granted above.
         taskDeletable = false;
      }
      return taskDeletable;
   }

   /**
    * Checks if the incoming user is able to edit an existing task
    */
   public static boolean canUserEditTask(SessionBean sessionBean, TextEntityBean referenceComment, TaskModel taskWrapperBean){
      // Only the author may edit a task, and no admin function grants editing.
      boolean taskEditable = sessionBean.getPrsnBean().getIpPerson().equals(referenceComment.getIpPerson());

      if(TaskModel.TaskStatus.CLOSED == TaskModel.TaskStatus.valueOf(taskWrapperBean.getTaskStatus())
            || TaskModel.TaskStatus.REJECTED == TaskModel.TaskStatus.valueOf(taskWrapperBean.getTaskStatus())
            || TaskModel.TaskType.REPORTAPPROVAL == TaskModel.TaskType.valueOf(taskWrapperBean.getTaskType())) {
         // Closed, rejected and report-approval tasks are never editable, not even by the author.
         taskEditable = false;
      }

      return taskEditable;
   }
   
   /**
    * Marks all of the tasks attached to the given content as deleted, optionally only those of one task type
    * and only those that are still active.
    * 
    * @param dbAction DBAction to use for this operation
    * @param sourceType The source type of the content to mark all tasks deleted for
    * @param contentId ID of the particular content for which all tasks will be marked deleted
    * @param sessionBean Session used to determine the organisation; the current session is used if null
    * @param taskType Only tasks of this type are deleted, if not null
    * @param activeTasksOnly Skip tasks that are closed, rejected or approved
    * @throws ActionErrorsException
    */
   public static void markAllTasksDeletedForContent(DBAction dbAction, ActivityCommentModel.SourceTypeCode sourceType, Integer contentId, SessionBean sessionBean, TaskModel.TaskType taskType, boolean activeTasksOnly) throws ActionErrorsException {
      DBAction dba = null;
      logger.debug("Entering markAllTasksDeletedForContent()");
      boolean actionSupplied = dbAction != null;
      try {
         //-- dbAction
         dba = (actionSupplied ? dbAction : new DBAction());
         
         //Create TextEntityManager to load text entity beans to delete
         TextEntityManager textEntityMgr = new TextEntityManager();
         TextEntityParameterManager textEntityParameterMgr = new TextEntityParameterManager();
         
         //Determine viewing user to determine which comments to delete
         if(sessionBean == null){
            i4RequestRegistry reg = i4RequestRegistry.getInstance();        
            sessionBean = reg.getCurrentSessionBean();
            // Without a session there is no organisation to select tasks in, so nothing is
            // deleted. The finally block still disconnects a DBAction created here, without a
            // commit.
            if(sessionBean == null){
               //If no current user for session found, simply return without deletion
               return;
            }
         }
         
         Map<Integer, TextEntityBean> taskMap = textEntityMgr.selectTextEntitiesForTasks(dba, contentId, sourceType.toString(), sessionBean.getPersonSearchIpOrg(), null, null, null, null);
         Map<Integer, Map<TextEntityParameterBean.Property, TextEntityParameterBean>> properties = textEntityParameterMgr.selectTextEntityPropertiesForTextIds(dba, TextEntityParameterBean.Type.TASK, taskMap.keySet());
         //Each task is marked deleted through its root comment
         stuff: for(TextEntityBean bean : taskMap.values()) {
            Map<TextEntityParameterBean.Property, TextEntityParameterBean> propertiesForThisText = properties.get(bean.getTextId());

            //filter by task type
            if(taskType != null) {
               TextEntityParameterBean taskTypeBean = propertiesForThisText.get(TextEntityParameterBean.Property.TASKTYPE);
               // When a type filter is given, a task missing the TASKTYPE property is skipped.
               if(taskTypeBean == null || TaskModel.TaskType.valueOf(taskTypeBean.getValue()) != taskType) {
                  continue stuff;
               }
            }

            //filter by task status
            if(activeTasksOnly) {
               TextEntityParameterBean taskStatusBean = propertiesForThisText.get(TextEntityParameterBean.Property.TASKSTATUS);
               // With activeTasksOnly, tasks with no status or with a CLOSED, REJECTED or APPROVED
               // status are left untouched.
               if(taskStatusBean == null || TaskModel.TaskStatus.valueOf(taskStatusBean.getValue()) == TaskModel.TaskStatus.CLOSED
                     || TaskModel.TaskStatus.valueOf(taskStatusBean.getValue()) == TaskModel.TaskStatus.REJECTED
                     || TaskModel.TaskStatus.valueOf(taskStatusBean.getValue()) == TaskModel.TaskStatus.APPROVED) {
                  continue stuff;
               }
            }

            // Every deletion shares dba, so when the DBAction was created here, all of them are
            // committed together at the end.
            markRootCommentDeleted(dba, null, bean.getTextId(), sessionBean, false);
         }
         
         //commit only if we're the creators
         if (!actionSupplied) {
            dba.commit();
         }  
      }catch (Exception e) {
         // Every failure, including an ActionErrorsException, becomes a generic save error.
         logger.error("Error: " + e);
         e.printStackTrace();
         ActionErrors errors = new ActionErrors();
         errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
         throw new ActionErrorsException(errors);
      }finally {
         try {
            //disconnect only if we're the creator of the action
            if (dba != null && !actionSupplied) {
               dba.disconnect();
            }
         }catch(Exception e) {
            logger.error(e);
         }
      }
      logger.debug("markAllTasksDeletedForContent() completed successfully");
   }
   
   /**
    * Marks a single comment deleted, will not alter related comments in any way.  If using this function on a root comment you should probably be using markRootCommentDeleted()
    * 
    * @param dbAction Database action to use for all DB operations
    * @param textId Text Id of the comment to mark deleted, used when no bean is given
    * @param textEntityBean The comment to mark deleted; loaded from textId if null
    * @return errors from the update, or null on success
    */
   public static ActionErrors markCommentDeleted(DBAction dbAction, Integer textId, TextEntityBean textEntityBean) {
      DBAction dba = null;
      
      logger.debug("Entering markCommentDeleted()");
      boolean actionSupplied = true;
      try {
         
         if (dbAction == null){
            dba = new DBAction();
            actionSupplied = false;
         }else{
            dba=dbAction;
         }

         //Instantiate a new TextProcess class.
         TextProcess textProcess = new TextProcess();

         // Load comment from source data which sourceType will be "DISCUSSIONGROUP"
         if(textEntityBean==null){
            // A supplied bean is used as it is, and textId is then ignored.
            textEntityBean = new TextEntityBean();
            TextProcess.loadText(textEntityBean, textId, dba);
         }

         //Update StatusCode to "Deleted"
         textEntityBean.setStatusCode("DELETED");

         // Only the status changes; related comments are not touched.
         ActionErrors errors = TextProcess.updateTextEntity(dba, textEntityBean);
         if (errors != null) {
            // Update errors are returned before the commit, so a DBAction created here is
            // disconnected without committing. Exceptions are also returned as errors rather than
            // thrown.
            return errors;
         }

         if(!actionSupplied){
            dba.commit();
         }

      } catch (Exception e) {
         logger.error("Error: " + e);
         e.printStackTrace();
         ActionErrors errors = new ActionErrors();
         errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
         return errors;
      } finally {
         try {
            //disconnect only if we're the creator of the action
            if (dba != null && !actionSupplied) {
               dba.disconnect();
            }
         }catch(Exception e) {
            logger.error(e);
         }
      }
      
      logger.debug("markCommentDeleted() completed successfully");
      return null;
   }
   
}
