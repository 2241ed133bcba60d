/*
 * Prepares the page for creating a new view. After the MIREPORT function check, users whose
 * current role lacks DATAVIEW are sent back to report entry. For others the data sources are
 * loaded. If the role has create rights on neither DATAVIEW nor DATASOURCEADMIN, a no-access error
 * is shown on the "success" page. Otherwise groups are loaded and the view bean is cleared before
 * forwarding to MIViewInitial. Load failures forward to "failure".
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AuthUtil;

import java.io.IOException;

import javax.servlet.ServletException;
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

public final class MIPreViewCreateAction extends Action {
	private final static String revisionId = "$Id: MIPreViewCreateAction.java,v 1.1 2014/03/07 00:45:37 asmith Exp $";

	private static final Logger logger = Logger.getLogger(MIPreViewCreateAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {

		ActionErrors errors = null;
		HttpSession session = request.getSession();
		logger.info("MIPreViewCreateAction entered");

		SessionBean sessionBean = (SessionBean) session.getAttribute("SessionData");
		// A new empty bean is used when the session has none, so the check below still has a bean
		// to test.
		if (sessionBean == null) {
			sessionBean = new SessionBean();
		}

		String forward = null;
		forward = AuthUtil.checkLogonFunction(sessionBean, request, "MIREPORT");
		if (forward != null) {
			saveErrors(request, sessionBean.getErrors());
			return (new ActionForward(forward, false));
		}

		// Check if the user has access to views
		if (!sessionBean.getCurrRole().hasFunction("DATAVIEW")) {
			logger.info("User does not have access to Views");
			return mapping.findForward("reportentry");
		} else {
			MIForm miForm = (MIForm) form;

			/**
			 * Load the list of data sources
			 */
			errors = MIReportProcess.loadDataSources(miForm, sessionBean);
			// Data sources load before the create-rights test, so the form holds them even when
			// creation is refused.
			if (errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				return (mapping.findForward("failure"));
			}

			// Clears report and view selections and search text left on the form by earlier pages.
			miForm.setReportChk(null);
			miForm.setChk(null);
			miForm.setSearchText(null);

			// Either create right is enough. For example, a role with "C" on DATASOURCEADMIN but
			// not on DATAVIEW still reaches the group load.
			if (!sessionBean.getCurrRole().isCRUD("DATAVIEW", "C")
					&& !sessionBean.getCurrRole().isCRUD("DATASOURCEADMIN",
							"C")) {
				// The refusal goes to "success" with a global error message, unlike load failures,
				// which go to "failure".
				ActionErrors accessErrors = new ActionErrors();
				accessErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.view.noaccess.create"));
				saveErrors(request, accessErrors);
				saveToken(request);
				return mapping.findForward("success");
			} else {
				/**
				 * Load the groups
				 */
				errors = MIReportProcess.loadGroups(null, miForm);
				if (errors != null) {
					saveErrors(request, errors);
					saveToken(request);
					return (mapping.findForward("failure"));
				}

				// Clears the view bean and sets textEdit to -1 before the initial view page is
				// shown.
				miForm.setRvb(null);
				miForm.setTextEdit(-1);
			}
			saveToken(request);
		}

		logger.info("MIPreViewCreateAction exiting");

		return mapping.findForward("MIViewInitial");
	}
}
