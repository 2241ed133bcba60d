package com.brinorix.mi.process;
import com.brinorix.data.AccessLevelBean;
import com.brinorix.data.SessionBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.manager.AccessLevelManager;
import com.brinorix.manager.EventManager;
import com.brinorix.manager.TextEntityManager;
import com.brinorix.mi.data.TextEntityParameterBean;
import com.brinorix.mi.manager.TextEntityParameterManager;
import com.brinorix.mi.models.activityStream.ActivityCommentModel;
import com.brinorix.mi.models.activityStream.TaskModel;
import com.brinorix.mi.models.activityStream.TaskModelImpl;
import com.brinorix.mi.timeline.content.discussion.DiscussionGroup;
import com.brinorix.mi.timeline.process.TimelineSaveProcess;
import com.brinorix.mi.util.background.ExecutionQueue;
import com.brinorix.mi.util.background.NotificationQueueItem;
import com.brinorix.process.TextProcess;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.DBAction;
import com.brinorix.util.KeyValuePair;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilString;
import com.brinorix.util.i4DateTime;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.json.JSONException;
import org.json.JSONObject;
import org.json.JSONTokener;

public class ActivityStreamProcess {
    
	private static final Logger logger = Logger.getLogger(ActivityStreamProcess.class.getName());
			
	/**
	 * Builds the oEmbed lookup for a link and applies its data to tx. Returns false when the link
	 * cannot form a valid URI, and then tx is left untouched.
	 */
	private static boolean fetchVimeoEmbed(String myuseurl, TextEntityBean tx){
		String oembedServerName = "vimeo.com";
		String oembedPath = "/api/oembed.json";
		try {
			StringBuilder oembedQuery = new StringBuilder("url=");
	        oembedQuery.append(myuseurl);
	        // The multi-argument URI constructor quotes characters that are illegal in a query, so
	        // the raw link is passed in without encoding it first.
	        URI oembedURI = new URI("http", oembedServerName, oembedPath, oembedQuery.toString(), "");
			
	        return applyOEmbedData(oembedURI.toURL(), tx);        		

		}catch(URISyntaxException urise){
			//malformed link: no embed data
		}catch(MalformedURLException mue){
			//malformed link: no embed data
		}
		return false;
	}
	
	
	/**
	 * Returns true only for a 200 response whose JSON has a title. On any other status, or on an
	 * I/O or JSON error, the error is logged and tx is not changed. All setters run after parsing
	 * is done, so tx is either fully updated or left as it was.
	 */
	private static boolean applyOEmbedData(URL oembedURL, TextEntityBean tx) {
		String TITLE=  "title";
		String THUMBNAIL_URL = "thumbnail_url";
		String THUMBNAIL_WIDTH = "thumbnail_width";
		String THUMBNAIL_HEIGHT = "thumbnail_height";
		String title = null;
		String thumbnail_url = null;
		Integer thumbnail_width = null;
		Integer thumbnail_height = null;
		boolean found=false;
    	try {
    		HttpURLConnection con = (HttpURLConnection) oembedURL
                     .openConnection();

    		if (con.getResponseCode() == 200){
    			InputStream is = con.getInputStream();
        		JSONTokener tokenizer = new JSONTokener(is);
        		JSONObject oembedData = new JSONObject(tokenizer);
        		is.close();

        		// A missing title throws JSONException, so a response without a title counts as
        		// not found.
        		title = oembedData.getString(TITLE);
        		// The thumbnail width and height are read only when a thumbnail URL exists. If
        		// they are missing alongside it, the whole lookup fails.
        		if (oembedData.has(THUMBNAIL_URL)){
        			thumbnail_url = oembedData.getString(THUMBNAIL_URL);
        			thumbnail_width = oembedData.getInt(THUMBNAIL_WIDTH);
        			thumbnail_height = oembedData.getInt(THUMBNAIL_HEIGHT);
        		}
       		
        	 // When there is no thumbnail, the three thumbnail fields are set to null, which
        	 // clears any earlier values on tx.
        	 tx.setRelatedURLTitle(title);           	 
        	 tx.setRelatedURLThumbnailURL(thumbnail_url);
        	 tx.setRelatedURLThumbnailWidth(thumbnail_width);
        	 tx.setRelatedURLThumbnailHeight(thumbnail_height);  	 
        	 found=true;		
    		}
    		con.disconnect();
		} catch (IOException e) {
			logger.error("Error while retrieving oEmbed data: " + e, e);
		} catch (JSONException e) {
			logger.error("Error while processing oEmbed data: " + e, e);
    	}
		return found;
	}
	
    /**
     * Opens and commits its own connection. The caller's model is changed in place: it becomes a
     * root comment with no parent. Any failure other than ActionErrorsException is logged and
     * rethrown as the generic save error.
     */
    public static TextEntityBean turnCommentIntoOwnPost(ActivityCommentModel model, SessionBean sb) throws ActionErrorsException{
    	DBAction action= null;
    	TextEntityBean tx= null;
    	try{
    		action= new DBAction();
    		// Runs before the model is changed or anything is saved. If this throws, the model
    		// keeps its original type and parent.
    		checkDiscussionAccess(action, sb, model.getSourceTypeCode(), model.getSourceId());
    		//switch text_type_code to ROOT_COMMENT and set parent_text_id to null
    		model.setTextTypeCode(ActivityCommentModel.TextType.ROOT_COMMENT);
    		model.setCommentParentId(null);
    		
    		//save the new comment
    		tx= saveComment(model, sb, null, action, null, null, null, null, model.getActivityText(), sb.getPersonSearchIpOrg());
    		action.commit();
    	} catch (ActionErrorsException aee) {
			logger.error("Error: " + aee.getErrorText(), aee);
			throw aee;
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			throw new ActionErrorsException(errors);
		} finally {
			try {
				if (action != null) {
					action.disconnect();
				}
			} catch (Exception se) {
				logger.error(se, se);
			}
		}
    	return tx;
    }
    	
    /**
     * Only the owner of the top-level item can accept a reply as its resolution. For anyone else
     * this returns without an error and commits nothing.
     */
    public static void turnReplyIntoAcceptedResolution(ActivityCommentModel model, SessionBean sb) throws ActionErrorsException{
    	DBAction action= null;
    	try{
    		action=new DBAction();
    		TextEntityBean comment= TextProcess.loadText(action, model.getCommentId());
    		TextEntityBean parent= TextProcess.loadText(action, model.getCommentParentId());
    		// If the parent is itself a reply (its parent id is non-null and non-zero), move up
    		// one level so that the ownership check and the acceptance use the top item. Only one
    		// level is climbed.
    		if (parent.getParentTextId() != null && parent.getParentTextId() != 0)
    		{
    			parent = TextProcess.loadText(action, parent.getParentTextId());
    		}
    		if(!sb.getPrsnBean().getIpPerson().equals(parent.getIpPerson()))
    		{
    			//only the owner of the parent item may accept a resolution
    			return;
    		}
    		TimelineSaveProcess.acceptDecisionResolution(parent, comment, sb, action, false, true);

    		action.commit();
    	}catch (ActionErrorsException aee) {
			logger.error("Error: " + aee.getErrorText(), aee);
			throw aee;
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			throw new ActionErrorsException(errors);
		} finally {
			try {
				if (action != null) {
					action.disconnect();
				}
			} catch (Exception se) {
				logger.error(se, se);
			}
		}
    }	
    
    /**
     * Accepts a resolution on a discussion item.
     * @param sourceId - the text id of the discussion item
     * @param assignedId - the text id of the comment that is being accepted
     * @param action - nullable; when null a connection is opened and committed here
     * @param closeTask - when the item is a task, set its status to closed
     * @param createEvent - passed on when saving the accepted resolution
     * @return the task, when the discussion item is a task; otherwise null
     * @throws ActionErrorsException 
     */
    public static TaskModel acceptResolution(Integer sourceId, Integer assignedId, SessionBean sb, DBAction action, boolean closeTask, boolean createEvent) throws ActionErrorsException {
        TaskModel task = null;
        boolean isMethodAction = true;
        try {
        	 if(action==null){
        		 action= new DBAction();
        		 isMethodAction= false;
        	 }
        	 
        	 TextEntityBean assignedComment= TextProcess.loadText(action, assignedId);
        	 TextEntityBean decision= TextProcess.loadText(action, sourceId);
        	 checkDiscussionAccess(action, sb, decision.getSourceTypeCode(), decision.getSourceId());
        	 // A null text type code means the item is not a task. An unknown code makes valueOf
        	 // throw, and the catch below turns that into the generic save error.
        	 boolean isTask = decision.getTextTypeCode()==null? false: ActivityCommentModel.TextType.TASK.equals(ActivityCommentModel.TextType.valueOf(decision.getTextTypeCode()));  
        	 // The final flag is the opposite of isTask. Tasks get their follow-up from closeTask
        	 // below instead.
        	 TimelineSaveProcess.acceptDecisionResolution(decision, assignedComment, sb, action, createEvent, isTask?false:true);
        	 
        	 if(isTask){//this is a task thus we need to update the task status to closed
        		 // For tasks, the notification and event come from closeTask, not from the
        		 // resolution e-mail below.
        		 task= closeTask(action, sourceId, decision, sb, closeTask);
        	 }else{
        		 //we need to send an e-mail alerting the resolution has been accepted
        		 Map vals = new HashMap();
        		 vals.put("FROMNAME", sb.getPrsnBean().getFormattedFullName());
        		 vals.put("TYPE", "RESOLUTIONACCEPTED");
        		 vals.put("EXTERNALURL", OrgCache.getInstance().getExternalURL(sb.getOrgBean().getIpOrg()));

        		 Set recipients= new HashSet();
        		 // Only the author of the accepted comment is notified.
        		 recipients.add(assignedComment.getIpPerson());
        		 
        		 NotificationQueueItem i =  new NotificationQueueItem(recipients, UtilString.getResourceString("mi.text.task.notification.email"), vals, null);
    			 ExecutionQueue.getInstance().enqueueItem(i);
        	 }
        	 if(!isMethodAction){
				 action.commit();
			 }
        } catch (ActionErrorsException aee) {
            logger.error("Error: " + aee.getErrorText(), aee);
            throw aee;
        } catch (Exception e) {
            logger.error("Error: " + e, e);
            ActionErrors errors = new ActionErrors();
            errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
            throw new ActionErrorsException(errors);
        } finally {
            try {
                if (action != null && !isMethodAction) {
                    action.disconnect();
                }
            } catch (Exception se) {
                logger.error(se, se);
            }
        }
        return task;
    }
    
    /**
     * Sets the status to CLOSED only when closeTask is true. The TASKCLOSED event and the close
     * date are still written when it is false.
     */
    private static TaskModel closeTask(DBAction action, Integer textId, TextEntityBean decision, SessionBean sb, boolean closeTask) throws Exception{
    	TextEntityParameterManager tepm = new TextEntityParameterManager();    		      
    	if(closeTask){
    		tepm.updateTextEntityParameter(action, textId, TextEntityParameterBean.Type.TASK, TextEntityParameterBean.Property.TASKSTATUS, TaskModel.TaskStatus.CLOSED.toString());
    	}
    	// Reads the parameters after the status update, so the returned model shows the new
    	// status.
    	Map paramMap= tepm.selectTextEntityProperties(action, decision.getTextId(), TextEntityParameterBean.Type.TASK);
    	TaskModel model= new TaskModelImpl(paramMap, sb, decision, action);
    	// No mail is sent when the current user created the task. Otherwise the assigned recipient
    	// is notified, not the creator.
    	if(!sb.getPrsnBean().getIpPerson().equals(model.getTaskCreator().getRecipientId())){    		
			Map vals = new HashMap();
			vals.put("FROMNAME", sb.getPrsnBean().getFormattedFullName());
			vals.put("TYPE", "TASKACCEPT");
			vals.put("EXTERNALURL", OrgCache.getInstance().getExternalURL(sb.getOrgBean().getIpOrg()));
			Set t= new HashSet();
			t.add(model.getTaskAssignedRecipient().getRecipientId());
			NotificationQueueItem i =  new NotificationQueueItem(t, UtilString.getResourceString("mi.text.task.notification.email"), vals, null);
			ExecutionQueue.getInstance().enqueueItem(i);		
    	}
		/*****log to event table*****/ 
     	EventManager.createEvent(action, "TASK", "TASKCLOSED", (Map)null, textId, null, null, null, null);
    	/******finally add closing date*********/
	     i4DateTime dt= new i4DateTime("GMT");
	     // The close date is inserted in GMT rather than updated, so each close adds its own row.
	     tepm.insertTextEntityParameter(action, textId, TextEntityParameterBean.Type.TASK, 
					TextEntityParameterBean.Property.TASKCLOSEGMTDATETIME, dt.toString());
		return model;
    }
    
    /**
     * Rejects a resolution on a discussion item. When the item is a task and closeTask is set,
     * the task is set back to in progress; when it is not a task, the owner of the parent is notified.
     * @param comment - the discussion item whose resolution is rejected
     * @param parent - the item whose owner is notified of the rejection
     * @param action - nullable; when null a connection is opened and committed here
     * @param pendingTextId - the text id of the pending resolution comment
     * @return task - nullable
     * @throws ActionErrorsException 
     */
    public static TaskModel rejectResolution(TextEntityBean comment, TextEntityBean parent, SessionBean sb, DBAction action, boolean closeTask, Integer pendingTextId) throws ActionErrorsException{
    	boolean isMethodAction = true;
    	TaskModel task= null;
    	try{
    		if(action==null){
    			action=new DBAction();
    			isMethodAction= false;
    		}
    		
    		checkDiscussionAccess(action, sb, comment.getSourceTypeCode(), comment.getSourceId());    		
    		boolean isTask = comment.getTextTypeCode()==null? false: ActivityCommentModel.TextType.TASK.equals(ActivityCommentModel.TextType.valueOf(comment.getTextTypeCode()));    		
    		// The final flag is the opposite of isTask, as in acceptResolution.
    		TimelineSaveProcess.rejectDecisionResolution(comment, parent, sb, action, pendingTextId, isTask?false:true);
    		
			if(isTask && closeTask){
				// The task argument is null here and is replaced by the model built inside.
				task= rejectTaskResolution(action, comment, sb, task);
			}else if(!isTask){
				//we need to send an e-mail alerting parent has rejected resolution
	       		 Map vals = new HashMap();
	    		 vals.put("FROMNAME", sb.getPrsnBean().getFormattedFullName());
	    		 vals.put("TYPE", "RESOLUTIONREJECTED");
	    		 vals.put("EXTERNALURL", OrgCache.getInstance().getExternalURL(sb.getOrgBean().getIpOrg()));
	
	    		 Set recipients= new HashSet();
	    		 // Only the owner of parent is notified, and only for items that are not tasks.
	    		 recipients.add(parent.getIpPerson());
	    		 
					NotificationQueueItem i =  new NotificationQueueItem(recipients, UtilString.getResourceString("mi.text.comment.notification.email"), vals, null);
					ExecutionQueue.getInstance().enqueueItem(i);

			}
			if(!isMethodAction){ 
				  
	   			 action.commit();
			}
    	}catch (ActionErrorsException aee) {
			logger.error("Error: " + aee.getErrorText(), aee);
			throw aee;
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
			throw new ActionErrorsException(errors);
		} finally {
			try {
				if (action != null && !isMethodAction) {										
					action.disconnect();
				}
			} catch (Exception se) {
				logger.error(se, se);
			}
		}
		return task;
    }
    
    /**
     * Sets the task back to INPROGRESS and reloads its parameters, so the returned model shows
     * that status.
     */
    private static TaskModel rejectTaskResolution(DBAction action, TextEntityBean tx , SessionBean sb, TaskModel task) throws Exception{
    	TextEntityParameterManager tpmm = new TextEntityParameterManager();  		      
    	tpmm.updateTextEntityParameter(action, tx.getTextId(), TextEntityParameterBean.Type.TASK, TextEntityParameterBean.Property.TASKSTATUS, TaskModel.TaskStatus.INPROGRESS.toString());
		/*******prepare for a task update****/
		Map paramMap= tpmm.selectTextEntityProperties(action, tx.getTextId(), TextEntityParameterBean.Type.TASK);
		task= new TaskModelImpl(paramMap, sb, tx, action);

		// Report approval tasks are reset without mailing the assignee. The TASKRESOLUTIONREJECTED
		// event is logged either way.
		if(task!=null && !(TaskModel.TaskType.REPORTAPPROVAL.toString().equals(task.getTaskType()))){
			Map vals = new HashMap();			
    		vals.put("FROMNAME", sb.getPrsnBean().getFormattedFullName());
    		vals.put("TYPE", "TASKREJECT");
    		vals.put("EXTERNALURL", OrgCache.getInstance().getExternalURL(sb.getOrgBean().getIpOrg()));

    		Set recipients= new HashSet();
    		recipients.add(task.getTaskAssignedRecipient().getRecipientId());
    		 
			NotificationQueueItem i =  new NotificationQueueItem(recipients, UtilString.getResourceString("mi.text.task.notification.email"), vals, null);
			ExecutionQueue.getInstance().enqueueItem(i);
		}
		/*****log to event table*****/	
    	EventManager.createEvent(action, "TASK", "TASKRESOLUTIONREJECTED", (Map)null, tx.getTextId(), null, null, null, null);
    	return task;
    }
    
    
   /**
    * Changes the assigned person and/or the status of a task. When a new assignee is given (and the user
    * may manage public tasks), the assignee is validated, given read access to a restricted item if needed,
    * and notified. When a status is given, it is stored and, if it changed, an event is logged.
    * @param textId -this is the source of the discussion
    * @param status - nullable - if used can only be key value that is defined in the TaskModel class
    * @param personSearchId - nullable - if used set the assigned recipient of the task in the text entity parameter table
    * @param action - nullable; when null a connection is opened and committed here
    * @return the updated task
    * @throws ActionErrorsException 
    */
		public static TaskModel updateTaskStatusAndAssigned(Integer textId, SessionBean sb, TaskModel.TaskStatus status, Integer personSearchId, DBAction action) throws ActionErrorsException {
		    Map paramMap;
		    boolean isMethodAction = true;
		    TaskModel task= null;
		    try {
				TextEntityParameterManager tpmm = new TextEntityParameterManager();
			    TextEntityManager tmm = new TextEntityManager();
			    AccessLevelManager accessman= new AccessLevelManager();
			    new TextProcess();
		    	 if(action==null){
		    		 action= new DBAction();
		    		 isMethodAction= false;
		    	 }
		    	 
		    	 TextEntityBean tx= tmm.selectTextEntityById(action, textId);
				 checkDiscussionAccess(action, sb, tx.getSourceTypeCode(), tx.getSourceId());
				 TextEntityParameterBean param= null;
				 /*****starting with the personSearchId -if not null, that means an update to the assigned personSearchId is to occur****/
				 paramMap= tpmm.selectTextEntityProperties(action, textId, TextEntityParameterBean.Type.TASK);
				 if(personSearchId!=null && sb.hasFunction("TASKPUBLIC")){
					 // The stored task type must be a valid TaskType name, or valueOf throws and
					 // the call ends with the generic save error.
					 TaskModel.TaskType type = TaskModel.TaskType.valueOf(((TextEntityParameterBean)paramMap.get(TextEntityParameterBean.Property.TASKTYPE)).getValue());
					 TaskModel.TaskContentType contentType = null;
					 param= (TextEntityParameterBean)paramMap.get(TextEntityParameterBean.Property.TASKCONTENTTYPE);
					 // A missing or empty content type is passed on as null.
					 if(param!=null && !(UtilString.isNullOrEmpty(param.getValue())))
					 {
						 contentType = TaskModel.TaskContentType.valueOf(param.getValue());
					 }
					 checkTaskAssignPermission(action, type, contentType, personSearchId);
					 tpmm.updateTextEntityParameter(action, textId, TextEntityParameterBean.Type.TASK, TextEntityParameterBean.Property.TASKIPASSIGNED, personSearchId.toString());
					 updateTextEntityLastUTCDate(action, tx.getTextId());
					 //we need to add user to entity if not appropriate permissions 
					 if("RESTRICTED".equals(tx.getAccessCode()) && !generatePrivateCommentPeople(action, textId).containsKey(personSearchId)){
					      AccessLevelBean alb= new AccessLevelBean();
					      alb.setEntityId(textId);
						  alb.setEntityTypeCode("COMMENT");
						  alb.setAccessLevelCode("READ");
						  alb.setAccessSubjectCode("PERSON");
						  alb.setAccessGroupId(personSearchId);
						  accessman.insertAccessLevel(action, alb);
					}
					 // This receives the parameters as they were before the new assignee was
					 // stored. The reply notice goes out only when it reports a new recipient.
					 boolean newRecipient = ActivityStreamProcess.notifyTaskReassigned(paramMap, action, textId, personSearchId);
					 if(newRecipient){
						 notifyCommentReply(action, sb, textId, personSearchId, paramMap, null);
					 }
			    }		    
				/***Now its time to update the status; if any ****/
	
				 if(status!=null){
					 tpmm.updateTextEntityParameter(action, textId, TextEntityParameterBean.Type.TASK, TextEntityParameterBean.Property.TASKSTATUS, status.toString());
					 
					 param= (TextEntityParameterBean)paramMap.get(TextEntityParameterBean.Property.TASKSTATUS);
					 // An event, close date and last-date update happen only when a previous
					 // status was stored and differs from the new one. A first-time status or an
					 // unchanged status is written with no event.
					 if(param !=null && !status.toString().equals(param.getValue())){
						   String event=null;
					    	// Maps each status to an event name: INPROGRESS to TASKINPROGRESS,
					    	// REVIEW to TASKRESOLVED, REJECTED to TASKREJECTED, and both CLOSED
					    	// and APPROVED to TASKCLOSED. Any other status logs no event but still
					    	// updates the last date.
					    	if(TaskModel.TaskStatus.INPROGRESS==status){			    		
					    		event = "TASKINPROGRESS";				    		
						    }else if(TaskModel.TaskStatus.REVIEW==status){						    	
						    	event = "TASKRESOLVED";
						    }else if(TaskModel.TaskStatus.REJECTED==status){
						    	event = "TASKREJECTED";
						    	
						    }else if(TaskModel.TaskStatus.CLOSED==status||TaskModel.TaskStatus.APPROVED==status){
						    	event = "TASKCLOSED";
						    	
						    }
						   if(event!=null){
						     /*****log to event table*****/ 
						     EventManager.createEvent(action, "TASK", event, (Map)null, textId, null, null, null, null);	
						   }
						   
						  // Every change into CLOSED or APPROVED inserts another close date row.
						  if(TaskModel.TaskStatus.CLOSED==status||TaskModel.TaskStatus.APPROVED==status){
							 /******finally add closing date*********/
						     i4DateTime dt= new i4DateTime("GMT");
						     tpmm.insertTextEntityParameter(action, textId, TextEntityParameterBean.Type.TASK, TextEntityParameterBean.Property.TASKCLOSEGMTDATETIME, dt.toString());
						  }
						  updateTextEntityLastUTCDate(action, tx.getTextId());
					  }
				}			
				 /*******prepare for a task update****/	
	    		tx= TextProcess.loadText(action, textId);
				paramMap= tpmm.selectTextEntityProperties(action, tx.getTextId(), TextEntityParameterBean.Type.TASK);
				task= new TaskModelImpl(paramMap, sb, tx, action);
				
				
				 if(!isMethodAction){  
					 action.commit();
				 }
		    } catch (ActionErrorsException aee) {
		        logger.error("Error: " + aee.getErrorText(), aee);
		        throw aee;
		    } catch (Exception e) {
		        logger.error("Error: " + e, e);
		        ActionErrors errors = new ActionErrors();
		        errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.save"));
		        throw new ActionErrorsException(errors);
		    } finally {
		        try {
		            if (action != null && !isMethodAction) {										
		                action.disconnect();
		            }
		        } catch (Exception se) {
		            logger.error(se, se);
		        }
		    }
			return task;
		}
		
		
		public enum ActivityStreamPage{REPORT, STORYBOARD, DASHBOARD, BROWSE, TIMELINE, TASKMANAGEMENT, DISCUSSION};
		/**
		 * Entries are added in a fixed order: GENERAL, NEWCONTENT (with its content options),
		 * CHANGEREQUEST, DELETECONTENT, NEWUSER, DATAQUALITY. CHANGEREQUEST is included only on
		 * report, dashboard and storyboard pages, so the list has 5 or 6 entries. Each entry holds
		 * "value" and "description".
		 */
		public static List<Map<String,Object>> getTaskTypes(ActivityStreamPage page){
			List<Map<String,Object>> taskTypes = new ArrayList<Map<String,Object>>();
			Map<String,Object> general = new HashMap<String, Object>();
				general.put("value", TaskModel.TaskType.GENERAL.toString());
				general.put("description", UtilString.getResourceString("mi.text.task.general"));
				taskTypes.add(general);
			//now set up the new content request with sub options
			
			//the content types that can be requested, as key and value
			Map<String, Object> newContentType = new HashMap<String, Object>();
			newContentType.put("value", TaskModel.TaskType.NEWCONTENT.toString());
			newContentType.put("description", UtilString.getResourceString("mi.text.task.new.content.request"));
			List<KeyValuePair> contentOptions = new ArrayList<KeyValuePair>();
			contentOptions.add(new KeyValuePair(TaskModel.TaskContentType.REPORT.toString(),UtilString.getResourceString("mi.text.report")));
			contentOptions.add(new KeyValuePair(TaskModel.TaskContentType.DASHBOARD.toString(),UtilString.getResourceString("mi.text.dashboard")));
			contentOptions.add(new KeyValuePair(TaskModel.TaskContentType.STORYBOARD.toString(),UtilString.getResourceString("mi.text.storyboard")));
			contentOptions.add(new KeyValuePair(TaskModel.TaskContentType.VIEW.toString(),UtilString.getResourceString("mi.text.view")));
			contentOptions.add(new KeyValuePair(TaskModel.TaskContentType.DATASOURCE.toString(),UtilString.getResourceString("mi.text.datasource")));			
			// Only the new content entry carries "options", a list of KeyValuePair of content type
			// name and label.
			newContentType.put("options", contentOptions);
			taskTypes.add(newContentType);
			/*********change requests only on report, dashboard and storyboard pages****************/
			if(ActivityStreamPage.REPORT == page || ActivityStreamPage.DASHBOARD==page|| ActivityStreamPage.STORYBOARD ==page){
				Map<String,Object> change = new HashMap<String, Object>();
				change.put("value", TaskModel.TaskType.CHANGEREQUEST.toString());
				change.put("description", UtilString.getResourceString("mi.text.task.change.request"));
				taskTypes.add(change);
			}
			Map<String,Object> delete = new HashMap<String, Object>();
			delete.put("value", TaskModel.TaskType.DELETECONTENT.toString());
			delete.put("description", UtilString.getResourceString("mi.text.task.delete.content"));
			taskTypes.add(delete);
			
			Map<String,Object> newUser = new HashMap<String, Object>();
			newUser.put("value", TaskModel.TaskType.NEWUSER.toString());
			newUser.put("description", UtilString.getResourceString("mi.text.task.new.user"));
			taskTypes.add(newUser);
			
			Map<String,Object> dq = new HashMap<String, Object>();
			dq.put("value", TaskModel.TaskType.DATAQUALITY.toString());
			dq.put("description", UtilString.getResourceString("mi.text.task.data.quality"));
			taskTypes.add(dq);
			return taskTypes;
		}
		
		public static List<Map<String, Object>> getStreamOptionsList(Map<Integer, DiscussionGroup> stream, SessionBean sb){
			List<Map<String, Object>> streamOptions = new ArrayList<Map<String,Object>>();
			// Without DISCUSSIONGROUPS, the result is an empty list, with no placeholder entry
			// either.
			if(!sb.hasFunction("DISCUSSIONGROUPS"))
			{
				return streamOptions;
			}
			for(DiscussionGroup dgb: stream.values()){
				Map<String, Object> option = new HashMap<String, Object>();
				option.put("value", dgb.getGroupId());
				option.put("description", dgb.getDgb().getGroupName());
				streamOptions.add(option);
			}
			// Sorts by description, ignoring case. A null description sorts as an empty string and
			// so comes first. For example, "beta" and "Alpha" sort as "Alpha", "beta".
			Collections.sort(streamOptions, new Comparator<Map<String, Object>>() {
				@Override
				public int compare(Map<String, Object> left, Map<String, Object> right) {
					String desA = left.get("description")!=null? (String)left.get("description"): "";
					String desB = right.get("description")!=null? (String)right.get("description"): "";
					return desA.toLowerCase().compareTo(desB.toLowerCase());
				}
			});
			Map<String, Object> no = new HashMap<String, Object>();
			no.put("value", 0);
			no.put("description", UtilString.getResourceString("mi.text.activity.stream.select"));
			// Inserted at index 0 after sorting, so the placeholder with value 0 always stays
			// first.
			streamOptions.add(0,no);
			return streamOptions;
		}
}
