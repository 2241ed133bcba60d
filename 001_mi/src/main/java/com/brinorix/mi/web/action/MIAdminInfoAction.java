package com.brinorix.mi.web.action;

import com.brinorix.data.PDFBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.process.MIAdminProcess;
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
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Action for the system information page. It handles refresh, download of the information as XML,
 * and top navigation.
 */
public final class MIAdminInfoAction extends Action {

	private static final String versionId = "$Id: MIAdminInfoAction.java,v 1.2 2011/08/25 00:51:51 jdoe Exp $";

	/**
	 * Logger instance.
	 */
	static Category log=Category.getInstance(MIAdminInfoAction.class.getName());
	
	/**
	 * Process the specified HTTP request, and create the corresponding HTTP response (or forward to another web
	 * component that will create it). Return an <code>ActionForward</code> instance describing where and how control
	 * should be forwarded, or <code>null</code> if the response has already been completed.
	 *
	 * @param mapping  The ActionMapping used to select this instance
	 * @param form     The ActionForm bean for this request (if any)
	 * @param request  The HTTP request we are processing
	 * @param response The HTTP response we are creating
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		// Extract attributes we will need
		ActionErrors errors = null;
		HttpSession session = request.getSession();
		String action = null;

		log.info("MIAdminInfoAction entered");
		
        // A missing session bean is replaced with an empty one, and the SYSTEMINFO function is
        // required.
        SessionBean sessionBean = (SessionBean) session.getAttribute("SessionData");
        if (sessionBean == null)
            sessionBean = new SessionBean();
        // Determine if we are logged on
        String redirect = AuthUtil.checkLogonFunction(sessionBean, request, "SYSTEMINFO");
        if (redirect != null) {
            saveErrors(request, sessionBean.getErrors());
            return (new ActionForward(redirect, false));
        }

		// Make sure there is a token
		if (!isTokenValid(request)) {
			errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.transaction.token"));
			saveErrors(request, errors);
			resetToken(request);
			saveToken(request);
			return (new ActionForward(mapping.getInput()));
		}

		// ==================================================================
		// DETERMINE THE ACTION TO PERFORM
		// ==================================================================
		MIForm theForm = (MIForm) form;
		// The action parameter must be present. A missing one throws NullPointerException at the
		// first comparison.
		action = request.getParameter("action");
		log.debug("==> Requested action: " + action);
		if (action.equals("refresh")) {
			action = "MIAdminInfo";
		} else if (action.equals("exportXml")) {
			// Export the system information as an XML file
			byte[] pdfData = null;

			String xml = null;
			try {
				xml = MIAdminProcess.createSysInfoXml(getServlet().getServletContext(), session, request);
			} catch (ActionErrorsException e) {
				// Errors from building the XML are shown on the success page, and a new token is
				// issued.
				errors = e.getErrors();
				saveErrors(request, errors);
				saveToken(request);
				return (mapping.findForward("success"));
			}

			// Now get Document
			pdfData = xml.getBytes("UTF-8");

			// Send the data
			PDFBean pdfBean = new PDFBean("sysinfo.xml", pdfData);
			pdfBean.setAttachment(true);
			pdfBean.setContentType("text/xml");
			request.setAttribute("PDFBean", pdfBean);
			// No new token is issued here. isTokenValid(request) does not clear the session token,
			// so the page that asked for the download can still submit with its current token.
			return (mapping.findForward("PDFoutput"));

		} else if (action.startsWith("topNav")) {
			// The form bean is removed from the session. The "topNav..." value is then used as the
			// forward name.
			session.removeAttribute(mapping.getName());
		}

		// ==================================================================
		// CLEAN UP RESOURCES AND FORWARD TO THE APPROPRIATE DESTINATION
		// ==================================================================

		// Issue a new transaction token
		saveToken(request);

		log.info("MIAdminInfoAction exiting with action: " + action);

		// Forward control to the specified URI
		return (mapping.findForward(action));

	} // execute
}
