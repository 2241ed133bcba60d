package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.LicenceControl;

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
 * Action to set up the CSV upload page
 * 
 *
 */
public final class MIPreCSVUploadIEAction extends Action 
{

	static Category logger = Category.getInstance(MIPreCSVUploadIEAction.class.getName());
	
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
		HttpSession session = request.getSession();
		logger.info("MIPreCSVUploadIEAction entered");

		// noLicence becomes 1 if getInstance throws, returns null, or reports the licence as
		// invalid.
		LicenceControl lc = null;
		int noLicence = 0;
		try
		{
			lc = LicenceControl.getInstance();
		}
		catch (Exception ex)
		{
			noLicence = 1;
		}
		if (lc==null || !lc.isValid())
		{
			noLicence=1;
		}
		SessionBean sb = (SessionBean)session.getAttribute("SessionData");
		if (sb==null) { sb = new SessionBean(); }
		String msg = null;
		// Without a valid licence only a plain logon is checked, passing true. With a licence, the
		// MIREPORT function is also required.
		if (noLicence!=0)
		{
			msg = AuthUtil.checkLogon(sb,request,true);
		}
		else
		{
			msg = AuthUtil.checkLogonFunction(sb,request,"MIREPORT");
		}

		if (msg!=null)
		{
			saveErrors(request,sb.getErrors());
			return (new ActionForward(msg,false));		
		}

		// This action saves no token and leaves the form untouched, so the page it leads to works
		// from whatever the form already holds.
		logger.info("MIPreCSVUploadIEAction exiting");
        return (mapping.findForward("success"));
	}
}
