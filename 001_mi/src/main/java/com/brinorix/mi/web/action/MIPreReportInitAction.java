/*
 * Starts the creation of a new report. After the logon check it requires the current role to hold
 * create rights on MIREPORT. It then hands the form, session bean and request to
 * MIReportProcess.setupNewRwbForInit to prepare the new report. Any refusal or setup error is
 * saved as request errors and sent to the failure forward.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AuthUtil;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public class MIPreReportInitAction extends Action {

	// Constants -----------------------------------------------------
	private static final String revisionId = "$Id: MIPreReportInitAction.java,v 1.33 2014/05/26 23:49:03 bwilson Exp $";

	// Attributes ----------------------------------------------------
	private static final Logger logger = Logger.getLogger(MIPreReportInitAction.class.getName());

	/*
	 * (non-Javadoc)
	 * @see org.apache.struts.action.Action#execute(org.apache.struts.action.
	 * ActionMapping, org.apache.struts.action.ActionForm,
	 * javax.servlet.http.HttpServletRequest,
	 * javax.servlet.http.HttpServletResponse)
	 */
	@Override
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
			throws Exception {

		HttpSession session = request.getSession();

		logger.info("MIPreReportInitAction entered");

		// Get the SessionBean from the Session

		SessionBean sessionBean = (SessionBean) session.getAttribute("SessionData");

		// A missing session bean is replaced by a fresh one, so the logon check below has a bean
		// to inspect and to take errors from.
		if (sessionBean == null) {
			sessionBean = new SessionBean();
		}

		// Check the user is logged on
		String logonFwd = AuthUtil.checkLogonFunction(sessionBean, request, "MIREPORT");
		if (logonFwd != null) {
			saveErrors(request, sessionBean.getErrors());
			return new ActionForward(logonFwd, false);
		}

		MIForm miForm = (MIForm) form;

		// Check the current role may create reports
		if (!sessionBean.getCurrRole().isCRUD("MIREPORT", "TN", "C")) {
			// If the role lacks the C right for MIREPORT under TN, the create error is shown and
			// no setup is done.
			ActionErrors aeErrors = new ActionErrors();
			aeErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.create"));
			saveErrors(request, aeErrors);
			saveToken(request);
			return mapping.findForward("failure");
		}

		try {
			MIReportProcess.setupNewRwbForInit(miForm, sessionBean, request);
		} catch (ActionErrorsException e) {
			saveErrors(request, e.getErrors());
			saveToken(request);
			return mapping.findForward("failure");
		}

		// A new Struts transaction token is stored in the session on the success path as well, so
		// the form that follows carries one for its submit.
		saveToken(request);

		logger.info("MIPreReportInitAction exiting");

		return mapping.findForward("success");

	}

}
