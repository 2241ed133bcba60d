package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.process.MIClientProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AuthUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Category;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Implementation of <strong>Action </strong> 
 *
 */

public class MIPreAdminScheduleAction extends Action 
{

	/**
     * Logging instance to write logging statements to.
     */
    static Category logger = Category.getInstance(MIPreAdminScheduleAction.class.getName());

	/**
	 * Perform the logic required by this Action.
	 *
	 * @param mapping The <code>ActionMapping</code> used to select this instance
	 * @param form The <code>ActionForm</code> (optional) bean for this request 
	 * @param request The HTTP request we are processing
	 * @param response The HTTP response we are creating
	 * 
	 * @exception IOException if an input/output error occurs
	 * @exception ServletException if a servlet exception occurs
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException 
	{
		ActionErrors errors;
		MIForm theForm = null;
		HttpSession session = request.getSession();
		logger.info("MIPreAdminScheduleAction entered");

		// The session may hold no SessionBean yet. An empty bean stands in so the logon check
		// below can reject the request and redirect, rather than failing on null.
		SessionBean sb = (SessionBean)session.getAttribute("SessionData");
		if (sb==null) 
		{
			sb = new SessionBean(); 
		}
		// A non-null result is a path to forward to when the user is not logged on or lacks
		// ORGCONFIG. The errors shown there come from the session bean, not from this action.
		String msg = AuthUtil.checkLogonFunction(sb,request,"ORGCONFIG");
		if (msg!=null)
		{
			saveErrors(request,sb.getErrors());
			return (new ActionForward(msg,false));		
		}

		theForm = (MIForm)form;
		
		//load the schedules
		errors = MIAdminProcess.loadSchedules(theForm,sb);
		// A failed schedule load stops the action here, so the client org list is never loaded. A
		// token is still saved so the failure page can submit.
		if (errors!=null)
		{
			saveErrors(request,errors);
			saveToken(request);
			return (mapping.findForward("failure"));
		}

		//load the client org list
		try
		{
			// The client org list is loaded with a null first argument and false for the flag. Any
			// ActionErrorsException goes to the same failure forward as a failed schedule load.
			theForm.setClientOrgList(MIClientProcess.loadClientOrgs(null, theForm.getIpPrimaryOrg(), false));
		}
		catch (ActionErrorsException ae)
		{
			saveErrors(request,ae.getErrors());
			saveToken(request);
			return (mapping.findForward("failure"));
		}

		//clear check boxes, default order
		theForm.setChk(null);
		// Resetting sort and search means every entry to this page starts from the default order
		// and an unfiltered list, whatever the form held before.
		theForm.setSortCol(null);
		theForm.setSortDir(true);
		theForm.setSearchText(null);
		theForm.setSearchType(null);
		theForm.setSearchStatus(null);
		// The new token is checked when the schedule page is next submitted.
		saveToken(request);

		logger.info("MIPreAdminScheduleAction exiting");
		return (mapping.findForward("success"));

	}
}
