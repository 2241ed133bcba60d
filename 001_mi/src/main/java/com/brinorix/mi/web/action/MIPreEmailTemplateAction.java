package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.process.MIClientProcess;
import com.brinorix.mi.process.MIEmailTemplateProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AuthUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Category;
import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 *
 * PageLoad handler for Email template config page
 */
public final class MIPreEmailTemplateAction extends Action {

	private static final String cvsVersion = "$Id: MIPreEmailTemplateAction.java,v 1.3 2013/10/14 04:14:44 tbrown Exp $";

	static Category log = Logger.getLogger(MIPreEmailTemplateAction.class.getName());

	/**
	 * Requires ORGCONFIG, then loads the client org list and the email template into the form.
	 */
	@Override
	public ActionForward execute
	(ActionMapping mapping,
	 ActionForm form,
	 HttpServletRequest request,
	 HttpServletResponse response)

	throws IOException, ServletException {

	// Extract attributes and parameters we will jeed
		String af = null;
		HttpSession session = request.getSession();

		// Nothing changes this, so success always ends on the "success" forward.
		String forward = "success";

		log.info("MIPreEmailTemplateAction entered");

		// Check Permissions - If not allowed to see page we will be logged
		// on or popup error
		af = null;
		// Get Session Bean
		SessionBean sBean = (SessionBean) session.getAttribute("SessionData");
		if (sBean == null)
			sBean = new SessionBean();

		af = AuthUtil.checkLogonFunction(sBean, request, "ORGCONFIG");

		// If invalid
		if (af != null) {
			// Login or Popup Error
			saveErrors(request, sBean.getErrors());
			return (new ActionForward(af, false));
		}
		
		// check role
		if (sBean.getCurrRole().hasFunction("THEMES")) {
			// do nothing
		} else {
			// check create, update and delete permissions
			if (!(sBean.getCurrRole().isCRUD("THEMES", "C") || sBean.getCurrRole().isCRUD("THEMES", "U") || sBean.getCurrRole().isCRUD("THEMES", "D"))) {
				// if none of the above then don't render page error
				ActionErrors errors = new ActionErrors();
				// This branch is reached by a role without THEMES that has no create, update or
				// delete on THEMES either. That role goes to the MIREPORT forward with an error. A
				// role with any of these falls through and the page loads.
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.theme.noaccess"));
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("MIREPORT");
			}
		}

		MIForm mForm = (MIForm) form;

		String action = request.getParameter("action");
		// The action parameter is only logged and does not change the flow.
		log.debug("==> Requested action: " + action);

		try {
			// The client org list is loaded before the template. Its errors arrive in the
			// exception and are shown on the failure page.
			mForm.setClientOrgList(MIClientProcess.loadClientOrgs(null, mForm.getIpPrimaryOrg(), false));
		} catch (ActionErrorsException e) {
			log.error(e, e);
			saveErrors(request, e.getErrors());
			saveToken(request);
			return (mapping.findForward("failure"));
		}
		
		ActionErrors errors = null;
		if ((errors = MIEmailTemplateProcess.loadEmailTemplate(mForm)) != null) {
			saveErrors(request, errors);
			saveToken(request);
			return (mapping.findForward("failure"));
		}
		
		// Create user page refresh token
		saveToken(request);

		log.info("MIPreEmailTemplateAction exiting");
		return (mapping.findForward(forward));
    }
}
