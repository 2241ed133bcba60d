package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.process.MIEmailTemplateProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.OrgCache;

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
import org.apache.struts.action.ActionMessages;

/**
 * This action manages the email templates.
 * 
 */
public final class MIEmailTemplateAction extends Action {
	private static final String VERSION_ID = "$Id: MIEmailTemplateAction.java,v 1.4 2013/10/22 02:55:44 rroe Exp $";

	/**
	 * Standard logging setup.
	 */
	static Category LOG = Category.getInstance(MIEmailTemplateAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		// The actionErrors holds list of errors to be displayed by jsps
		ActionErrors actionErrors = null;

		HttpSession session = request.getSession();

		LOG.info("MIEmailTemplateAction entered");

		// Check that user has logged on
		SessionBean sessionBean = (SessionBean) session.getAttribute("SessionData");
		if (sessionBean == null) {
			sessionBean = new SessionBean();
		}

		// The following method checks BOTH that the user has logged on and that
		// the user has authority to access this function. If not, this method
		// returns the string representing the forward. Otherwise, it returns null.
		String returnedForward = AuthUtil.checkLogonFunction(sessionBean, request, "MIREPORT");

		if (returnedForward != null) {
			saveErrors(request, sessionBean.getErrors());
			return new ActionForward(returnedForward, false);
		}

		MIForm miForm = (MIForm) form;

		// Get the action requested
		String action = request.getParameter("action");
		LOG.debug("==> Requested action: " + action);

		if (action.equals("saveConfirm")) {
			// save template for this organisation
			actionErrors = saveTemplate(miForm, miForm.getIpOrg());
			if (actionErrors != null) {
				// set the action errors on the request so jsp can
				// access
				saveErrors(request, actionErrors);
				return mapping.findForward("failure");
			}

			// apply config if copy across checkbox checked
			boolean applyClientConfig = Boolean.parseBoolean(request.getParameter("applyClientConfigRad"));
			if (applyClientConfig) {
				String[] chk = miForm.getChk();
				for (String element : chk) {
					actionErrors = saveTemplate(miForm, Integer.parseInt(element));
					if (actionErrors != null) {
						saveErrors(request, actionErrors);
						return mapping.findForward("failure");
					}
				}
			}

			return mapping.findForward("MIAdminConsole");
		} else if (action.equals("cancelConfirm")) {
			return mapping.findForward("success");
		} else if (action.equals("save")) {
			// Check if org is client org and ask the user if the setup
			// should be applied
			try {
				if (isClientOrgApplicable(miForm)) {
					return mapping.findForward("confirm");
				}
			} catch (ActionErrorsException e) {
				// set the action errors on the request so jsp can access
				saveErrors(request, e.getErrors());
				return mapping.findForward("failure");
			}

			// save template for this organisation
			actionErrors = saveTemplate(miForm, miForm.getIpOrg());
			if (actionErrors != null) {
				// set the action errors on the request so jsp can
				// access
				saveErrors(request, actionErrors);
				return mapping.findForward("failure");
			}
			return mapping.findForward("MIAdminConsole");
		}

		// Generate the transaction token.
		saveToken(request);

		LOG.info("MIEmailTemplateAction exiting");
		return mapping.findForward(action);
	}

	private ActionErrors saveTemplate(MIForm form, Integer organisationId) {
		return MIEmailTemplateProcess.saveEmailTemplate(form, organisationId);
	}

	/**
	 * Is the organization a client organization with client organizations to
	 * apply the setup to.
	 * 
	 * @param form the form holding the organisation
	 * @return true if the setup can be applied to client organizations
	 * @throws ActionErrorsException
	 */
	private boolean isClientOrgApplicable(MIForm form) throws ActionErrorsException {

		if (!form.getIpPrimaryOrg().equals(form.getIpOrg())) {
			return false;
		}

		try {
			String clientOrg = OrgCache.getInstance().getOrgParm(form.getIpPrimaryOrg(), "CLIENTORGS");
			if (!"YES".equals(clientOrg))
				return false;
		} catch (Exception e) {
			LOG.error("Error: " + e, e);
			throw new ActionErrorsException(ActionMessages.GLOBAL_MESSAGE, new ActionError("error.process"), e);
		}

		if (form.getClientOrgList().size() == 0) {
			return false;
		}

		return true;
	}
}
