package com.brinorix.mi.web.action;

import com.brinorix.data.ScheduleWrapperBean;
import com.brinorix.data.SessionBean;
import com.brinorix.data.TaskScheduleBean;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AuthUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Category;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * MIAdminScheduleAction.java
 */
public class MIAdminScheduleAction extends Action {
	
	/**
	 * The Log4J Logger object used for logging this class
	 */
	static Category log = Category.getInstance(MIAdminScheduleAction.class.getName());
	
	/**
	 * The execute method will be called to process all MIAdminScheduleAction HTTP requests.
	 * @param mapping ActionMapping drriving the Action
	 * @param form ActionForm :=  is the bean for all MI application forms
	 * @param request HttpServletRequest to this action
	 * @param response HttpServletResponse to this action
	 * @return ActionForward returned to Struts based upon request and rules
	 * @throws IOException if an I/O error occurs
	 * @throws ServletException if an exception occurs processing appliction actions
	 * 
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response) throws IOException, ServletException {		
	    // Set local variables
	    ActionForward af = null;
		HttpSession session = request.getSession();
		log.info("MIAdminScheduleAction entered");
	    // Lets check to make sure we have a User  
		SessionBean sb = (SessionBean)session.getAttribute("SessionData");
		if (sb == null) {
			sb = new SessionBean();
		}
		// Ok lets just check if the user is logged-on and has access to this function
		String forwardTo = AuthUtil.checkLogonFunction(sb, request, "ORGCONFIG");
		if (forwardTo != null) {
			saveErrors(request, sb.getErrors());
			af = new ActionForward (forwardTo, false);
			return af;
		}
        // Check the Token (form duplication)
        if (!isTokenValid(request)) {
        	ActionErrors errors = new ActionErrors();
        	errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.transaction.token"));
        	saveErrors(request, errors);
            resetToken(request);
            saveToken(request);
            // Return to begining of function pathway (menu/view/home)
            String token = mapping.getInput();
            af = new ActionForward (token);
            return af;
        }
		// Now lets handle the application function.
	    MIForm mForm = (MIForm) form; 				// Get the High Level Form bean
	    String actionName = request.getParameter("action"); // Get Requested Action (Save, Add..)
	    log.debug("==> Requested action: " + actionName);
	    // Schedule Actions; unhandled actions forward to a mapping of the same name
	    String forwardName = actionName;
	    if (actionName.equals("confirmDelete")) {
	    	// Delete These Items
	    	TaskScheduleBean whole = null;
	    	for (int i = 0; i < mForm.getChk().length; i++) {
		    	int chkIndex = Integer.parseInt(mForm.getChk()[i]);
		    	whole = mForm.getReportViewSchedules().get(chkIndex);
		    	// Pass this to the Admin Process to check (save) update
		    	ActionErrors errors = MIAdminProcess.deleteSchedule(whole, sb);
		    	if (errors != null) {
		    		// report the error
		            saveErrors(request, errors);
		            saveToken(request);
		            af = mapping.findForward("failure");
		            return af;
		    	}
	    	}
	    	ActionErrors errors = MIAdminProcess.loadSchedules(mForm, sb);
	    	if (errors != null) {
		            saveErrors(request, errors);
		            saveToken(request);
		            af = mapping.findForward("failure");
		            return af;		    		
	    	}
	    	mForm.setReloadDashboard(true);
	    	// Clear chk so we are back in normal editing (as we were)
	    	mForm.setChk(null);
	        forwardName = "success";
	    } else if (actionName.equals("cancelDelete")) {
	    	// Clear chk so we are back in normal editing (as we were)
	    	mForm.setChk(null);
	    	ActionErrors errors = MIAdminProcess.loadSchedules(mForm, sb);
	    	if (errors != null) {
		            saveErrors(request, errors);
		            saveToken(request);
		            af = mapping.findForward("failure");
		            return af;		    		
	    	}
	        forwardName = "success";
	    } else if (actionName.equals("delete")) {
	    	// Request Updates the submitted values FIRST.
	    	 String[] chk = null;
			if (mForm.getSubAction() != null && mForm.getSubAction().length() > 0) {
	    		chk = mForm.getSubAction().split("\\|");
	    	}
	    	if (chk == null || chk.length == 0) {
	    			ActionErrors errors = new ActionErrors();
	    			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.noselection"));
	    			saveErrors(request, errors);
	    			saveToken(request);
	    			af = mapping.findForward("success");
	    			return af;
	    	}
	    	mForm.setChk(chk);
	    } else if (actionName.equals("edit")) {
	    	// Get the item selected for single edit
	    	int editIndex = Integer.parseInt(request.getParameter("subAction"));
	    	// Get the chosen item schedule
	    	TaskScheduleBean whole = mForm.getReportViewSchedules().get(editIndex);
	    	// Get the wrapper
	    	ScheduleWrapperBean swb = new ScheduleWrapperBean(whole);
	    	// Copy the selected data into the form for editing
	    	mForm.setSwb(swb);	    	
	    	forwardName = "MIAdminScheduleEdit";
	    } 
	    // Lets save the token (in-case we were processing a submit request)
	    saveToken(request);
	    log.info("MIAdminScheduleAction exiting with action: " + forwardName);
	    af = mapping.findForward(forwardName);
		return af;
		
	}
	
}
