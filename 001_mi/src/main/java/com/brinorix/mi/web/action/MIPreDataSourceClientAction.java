package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.process.MIClientProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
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
 * Source specific action to load the screen with options to associate client orgs with a data source
 */

public final class MIPreDataSourceClientAction extends Action {
	/** Used to test against CVS */
	private static final String revisionTag = "$Id: MIPreDataSourceClientAction.java,v 1.3 2014/05/09 04:09:09 mmoe Exp $";

	/** Category for logging */
	static Category logger = Category
			.getInstance(MIPreDataSourceClientAction.class.getName());

	/**
	 * Loads the client organisations and the client sources of the data source into the form.
	 * 
	 * @param mapping
	 *            The ActionMapping
	 * @param form
	 *            The ActionForm
	 * @param request
	 *            Interface to server request
	 * @param response
	 *            Interface to server response
	 * 
	 * @exception throws
	 *                IOException, ServletException
	 * 
	 * @return the forward to be made
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		Object doubleEverSubmittedCheck = null; // for preventing back button
												// pressed and then a save
												// actioned

		HttpSession session = request.getSession();

		logger.info("MIPreDataSourceClientAction entered");

		String action = null;

		boolean licenceProblem = false;
		LicenceControl licCtl = null;
		try {
			licCtl = LicenceControl.getInstance();
		} catch (Exception ex) {
			licenceProblem = true;
		}

		if (licCtl == null || !licCtl.isValid()) {
			licenceProblem = true;
		}

		// handle case where the SSBean is not in the session (i.e. session
		// timeout)
		SessionBean sBean = (SessionBean) session.getAttribute("SessionData");
		if (sBean == null) {
			sBean = new SessionBean();
		}

		String logon = null;
		if (licenceProblem) {
			logon = AuthUtil.checkLogon(sBean, request, true);
		} else {
			logon = AuthUtil.checkLogonFunction(sBean, request, "MIREPORT");
		}

		// Check the user is logged in
		if (logon != null) {
			this.saveErrors( request, sBean.getErrors());
			return new ActionForward( logon, false);
		}

		// Get the report form
		MIForm report = (MIForm) form;

		try {
			report.setClientOrgList(MIClientProcess.loadClientOrgs(null, report.getIpPrimaryOrg(), false));
			report.setClientSourceList(MIAdminProcess.loadClientSources(report.getRvsb().getSourceId()));
		} catch (ActionErrorsException ex) {
			this.saveErrors( request, ex.getErrors());
			this.saveToken(request);
			return (mapping.findForward("failure"));
		}
		report.setEdit(-1);

		this.saveToken(request);

		logger.info("MIPreDataSourceClientAction exiting");
		// Returns to screen
		return (mapping.findForward("success"));
	}
}
