package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.util.BrowseContentLocator;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AuthUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.Globals;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Implementation of <strong>Action </strong> 
 *
 */

public final class MIPreBrowseAction extends Action
{

	private static final String versionTag=
		"$Id: MIPreBrowseAction.java,v 1.13 2013/03/14 02:38:33 kbrown Exp $";
	
	/**
     * Logging instance to write logging statements to.
     */
    private static Logger logger = Logger.getLogger(MIPreBrowseAction.class.getName());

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
		ActionErrors errors;
		HttpSession session = request.getSession();
		logger.info("MIPreBrowseAction entered");

		SessionBean sb = (SessionBean)session.getAttribute("SessionData");
		if (sb==null) 
		{
			sb = new SessionBean(); 
		}
		
		//check logon and report access
		String msg = AuthUtil.checkLogonFunction(sb,request,"MIREPORT");
		if (msg!=null)
		{
			saveErrors(request,sb.getErrors());
			return (new ActionForward(msg,false));		
		}

		theForm = (MIForm)form;
		
		//move any errors stored in the session to the request
		errors = (ActionErrors)session.getAttribute(Globals.ERROR_KEY);
		if (errors!=null)
		{
			saveErrors(request,errors);
			session.removeAttribute(Globals.ERROR_KEY);
		}
		
		//Clear the Edit key
		theForm.setEditKey(null);
		
		//store a content locator for browsing in the session
		session.setAttribute("ContentItemLocator", new BrowseContentLocator(theForm,sb.getYfMobile()));
		
		//save a token for submit detection
		saveToken(request);

		logger.info("MIPreBrowseAction exiting");
        // Both the success and the logon-failure paths leave any session errors in place, because
        // they are moved only after the logon check.
        return (mapping.findForward("success"));

	}
}
