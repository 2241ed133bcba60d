package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.data.TaskScheduleBean;
import com.brinorix.mi.models.ScheduleManagementModelSessionImpl;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.servlet.TaskScheduler;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AjaxResult;
import com.brinorix.web.action.AjaxAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

/***
 * AJAX Action used to run operations on the Schedule Management tab, such as loading, running, pausing and resuming scheduled tasks
 */
public class MIAdminScheduleAjaxAction extends AjaxAction {

	private static final String versionId = "$Id: MIAdminScheduleAjaxAction.java,v 1.1 2014/10/13 01:50:31 tdoe Exp $";
	
	
	/** The Log4J Logger object used for logging this class */
	private static final Logger log = Logger.getLogger(MIAdminScheduleAjaxAction.class.getName());
	
	
	public MIAdminScheduleAjaxAction() {
		// Output the RCS version to the log when loaded
		log.trace(versionId);
	}

	/***
	 * Run the method requested by the originating AJAX request of a client page.
	 */
	@Override
	protected AjaxResult runAction(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws Exception {
	
	    log.info("MIAdminScheduleAjaxAction entered");
	    
	    HttpSession session = request.getSession();
	    
		// Lets check to make sure we have a User 
		SessionBean sb = (SessionBean)session.getAttribute("SessionData");
	
		MIForm mForm = (MIForm) form; // Get the High Level Form bean
		
		// Retrieve the requested model action
	    String reqAction = request.getParameter("action");
	    log.debug("Requested action: " + reqAction);
	    JSONObject jsonResult = null;
	    
	    // Load the information unique to the Schedule Management tab in the Admin Console
	    if (reqAction.equals("loadScheduleManagement")) {
	    	
	    	ActionErrors error = MIAdminProcess.loadSchedules(mForm, sb);
	        throwErrors(error);
	        jsonResult = new JSONObject(new ScheduleManagementModelSessionImpl(sb,mForm));
	        
	        AjaxResult result = AjaxResult.createResult(jsonResult.toString(), "application/json");
			return result;
	        
	    } else if (reqAction.equals("runTask")) {
	    	
	    	int taskId = Integer.parseInt(request.getParameter("taskId"));
	        
	    	TaskScheduleBean tsb = mForm.getReportViewSchedules().get(taskId);
	    	
	    	// Add the task to the queue for the task scheduler and return
	    	try {
				TaskScheduler.getInstance().addTaskToQueue(tsb);
			} catch (Exception e) {
				log.error(e, e);
				ActionErrors error = new ActionErrors();
				error.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
	    		throwErrors(error);
			}
	    	return AjaxResult.emptyResult();
	    	
	    } else if (reqAction.equals("bulkRun")) {
	    	
	    	String taskIds[] = request.getParameterValues("taskIds[]");
	    	
	    	if (taskIds != null ) {
		    	TaskScheduler ts = TaskScheduler.getInstance();
		    	TaskScheduleBean tsb;
		    	for (int i = 0; i < taskIds.length; i++) {

			    	int taskId = Integer.parseInt(taskIds[i]);
			    	tsb = mForm.getReportViewSchedules().get(taskId);
			    	
			    	// Add the task to the queue for the task scheduler and return
			    	try {
						ts.addTaskToQueue(tsb);
					} catch (Exception e) {
						log.error(e, e);
						ActionErrors error = new ActionErrors();
						error.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
			    		throwErrors(error);
					}
		    	}
	    	}
	    	return AjaxResult.emptyResult();
	    	
	    }  else if (reqAction.equals("pauseTask")){
	    	
	    	int taskId = Integer.parseInt(request.getParameter("taskId"));
	    	TaskScheduleBean tsb = mForm.getReportViewSchedules().get(taskId);
	    	
	    	tsb.setScheduleIsOn(false);
	    	ActionErrors error = MIAdminProcess.saveTaskSchedule(tsb);
	    	throwErrors(error);
	    	
	    	return AjaxResult.emptyResult();
	    	
	    } else if (reqAction.equals("resumeTask")){
	    	
	    	int taskId = Integer.parseInt(request.getParameter("taskId"));
	    	TaskScheduleBean tsb = mForm.getReportViewSchedules().get(taskId);
	    	
	    	tsb.setScheduleIsOn(true);
	    	ActionErrors error = MIAdminProcess.saveTaskSchedule(tsb);
	    	throwErrors(error);
	    	
	    	return AjaxResult.emptyResult();
	    	
	    }
	    
		return null;
	}

	@Override
	protected boolean checkLogon() {
		return true;
	}

	@Override
	protected String checkLogonFunction() {
		return "ORGCONFIG";
	}

}
