/*
 * Prepares the page for adding CSV data to a view. After the MIREPORT function check,
 * CSVViewProcess loads the CSV upload settings into the MIForm. The current view's category code
 * is then copied onto the form, and a token is saved before forwarding to "success".
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.process.CSVViewProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AuthUtil;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public final class MIPreViewAddCSVAction extends Action {

	private final static String revisionId = "$Id: MIPreViewAddCSVAction.java,v 1.3 2014/10/16 06:55:49 jdoe Exp $";
	private static Logger logger = Logger.getLogger(MIPreViewAddCSVAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {

		HttpSession session = request.getSession();

		logger.info("MIPreViewAddCSVAction entered");

		SessionBean sessionBean = (SessionBean) session.getAttribute("SessionData");
		// A new empty bean is used when the session has none, so the check below still has a bean
		// to test.
		if (sessionBean == null) {
			sessionBean = new SessionBean();
		}

		String forward = AuthUtil.checkLogonFunction(sessionBean, request, "MIREPORT");
		if (forward != null) {
			saveErrors(request, sessionBean.getErrors());
			return (new ActionForward(forward, false));
		}

		MIForm miForm = (MIForm) form;

		CSVViewProcess.loadCsvUploadSettings(sessionBean, miForm);
		
		// Runs after the settings load, so the form's category code ends up as the view's own
		// category whatever the load set.
		miForm.setCategoryCode(miForm.getRvb().getCategoryCode());

		// Stores a transaction token for the CSV upload submission.
		saveToken(request);

		logger.info("MIPreViewAddCSVAction exiting");

		return mapping.findForward("success");
	}
}
