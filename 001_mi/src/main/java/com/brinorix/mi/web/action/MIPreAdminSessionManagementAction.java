package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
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
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Implementation of <strong>Action </strong> that 
 * Sets up the form for session management.
 *
 */

public final class MIPreAdminSessionManagementAction extends Action 
{

	private static final String versionTag=
		"$Id: MIPreAdminSessionManagementAction.java,v 1.3 2011/04/21 04:31:41 rsmith Exp $";
	
	/**
     * Logging instance to write logging statements to.
     */
    static Category logger = Category.getInstance(MIPreAdminSessionManagementAction.class.getName());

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
		MIForm theForm = null;
		HttpSession session = request.getSession();
		logger.info("MIPreAdminSessionManagementAction entered");
		
		SessionBean sb = (SessionBean)session.getAttribute("SessionData");
		// With no session bean, an empty one lets the logon check reject the request instead of
		// failing on null.
		if (sb==null) {sb = new SessionBean(); }

		String msg = AuthUtil.checkLogonFunction(sb,request,"ORGCONFIG");
		if (msg!=null)
		{
			saveErrors(request,sb.getErrors());
			return (new ActionForward(msg,false));		
		}

		theForm = (MIForm)form;
		// These clear fields the form may still hold from an earlier request, so stale values are
		// neither shown nor resubmitted on this page.
		theForm.setUpload(null);
		theForm.setData(null);
		theForm.setResultMap(null);
		// The results are nulled before the reload. If loadSessions throws, the form therefore
		// holds no list rather than the previous one.
		theForm.setSearchResults(null);
		
		// The null first argument, "SESSION" and "FRONTEND" are passed as they stand. No
		// ActionErrors come back, so this action has no failure forward.
		theForm.setSearchResults(MIAdminProcess.loadSessions(null,"SESSION", "FRONTEND"));

		saveToken(request);
		logger.info("MIPreAdminSessionManagementAction exiting");
		return (mapping.findForward("success"));

	}
}
