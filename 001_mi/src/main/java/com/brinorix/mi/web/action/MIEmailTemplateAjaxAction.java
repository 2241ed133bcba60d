/*
 * Returns an HTML preview of an email template over AJAX. The AjaxAction hooks tell the base class
 * that logon is required and that the user needs the "MIREPORT" function. runAction builds the
 * HTML from the template held in the form and wraps it as a "text/html" result.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.email.EmailTemplate;
import com.brinorix.mi.email.EmailTemplateGenerator;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AjaxResult;
import com.brinorix.web.action.AjaxAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * AJAX Action for handling email preview.
 * 
 */
public class MIEmailTemplateAjaxAction extends AjaxAction {
	static Category LOG = Logger.getLogger(MIEmailTemplateAjaxAction.class.getName());

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinorix.web.action.AjaxAction#checkLogon()
	 */
	@Override
	protected boolean checkLogon() {
		// True asks the base class to require a logged-on user.
		return true;
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see com.brinorix.web.action.AjaxAction#checkLogonFunction()
	 */
	@Override
	protected String checkLogonFunction() {
		// Names the function the user must hold to run this action.
		return "MIREPORT";
	}

	@Override
	protected AjaxResult runAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws Exception {
		HttpSession session = request.getSession();
		LOG.info("MIEmailTemplateAjaxAction entered");
		SessionBean sessionBean = (SessionBean) session.getAttribute("SessionData");
		if (sessionBean == null) {
			sessionBean = new SessionBean();
		}

		MIForm myForm = (MIForm) form;
		// The preview uses the template already bound to the form; the "action" parameter is only
		// logged.
		EmailTemplate template = myForm.getEmailTemplate();

		// Get the action requested
		String action = request.getParameter("action");
		LOG.debug("==> Requested action: " + action);

		LOG.info("MIEmailTemplateAjaxAction exiting");
		// The generated HTML goes back to the base class, which sends it with this content type.
		return AjaxResult.createResult(EmailTemplateGenerator.generateEmailTemplate(template), "text/html");
	}
}
