package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.process.MIClientProcess;
import com.brinorix.mi.process.MIImageProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.UtilComparator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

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
 * Implementation of <strong>Action </strong> that
 * prepares the form for editing report styles
 *
 */

public final class MIPreAdminStylesAction extends Action 
{

	private static final String versionTag=
		"$Id: MIPreAdminStylesAction.java,v 1.6 2013/11/26 05:52:50 mlee Exp $";
	
	/**
     * Logging instance to write logging statements to.
     */
    static Category logger = Category.getInstance(MIPreAdminStylesAction.class.getName());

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
		logger.info("MIPreAdminConfigAction entered");

		SessionBean sb = (SessionBean)session.getAttribute("SessionData");
		if (sb==null) { sb = new SessionBean(); }
		String msg = AuthUtil.checkLogonFunction(sb,request,"ORGCONFIG");
		if (msg!=null)
		{
			saveErrors(request,sb.getErrors());
			return (new ActionForward(msg,false));		
		}

		theForm = (MIForm)form;
		
		//load report styles
		ActionErrors errors = MIAdminProcess.loadReportStyles(theForm);
		if (errors!=null)
		{
			saveErrors(request,errors);
			saveToken(request);
			return (mapping.findForward("failure"));
		}

		//load the client org list
		try
		{
			// If the client orgs cannot be loaded, the request goes to failure before any sorting
			// or image loading.
			theForm.setClientOrgList(MIClientProcess.loadClientOrgs(null, theForm.getIpPrimaryOrg(), false));
		}
		catch (ActionErrorsException ae)
		{
			saveErrors(request,ae.getErrors());
			saveToken(request);
			return (mapping.findForward("failure"));
		}
		// Org names are compared ignoring case, so "beta" sorts before "Zeta".
		UtilComparator uc = new UtilComparator("OrgName");
		uc.setCaseSensitive(false);
		// The list held by the form is sorted in place, so the list set above must be modifiable.
		Collections.sort(theForm.getClientOrgList(),uc);
		
		//clear fields
		theForm.setUpload(null);
		// Upload and tab are cleared after the loads succeed. A failed load leaves them as they
		// were.
		theForm.setTab(null);
		
		//load up images too
		ArrayList images = new ArrayList();
		// Images are loaded for the logged-on user's org and the person search org with type
		// IMAGE. loadImages fills the local list in place and returns null on success.
		errors = MIImageProcess.loadImages(null,sb.getOrgBean().getIpOrg(), sb.getPersonSearchIpOrg(), "IMAGE", null, images);
		if (errors!=null)
		{
			saveErrors(request,errors);
			saveToken(request);
			return (mapping.findForward("failure"));
		}
		// No result is checked for the report markers. The background images reach the form only
		// after a successful image load.
		MIAdminProcess.loadReportMarkers(theForm);
		theForm.setFormatBgImages(images);

		saveToken(request);
		logger.info("MIPreAdminConfigAction exiting");
		return (mapping.findForward("success"));

	}
}
