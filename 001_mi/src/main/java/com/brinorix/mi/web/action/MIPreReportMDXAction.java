/*
 * Prepares the form for editing an MDX report after the MIREPORT logon check. It loads the cubes
 * for the report's source, points the edit wrapper at the current report and copies the header's
 * SQL text into the form. A failed cube load saves its errors and forwards to "failure"; otherwise
 * the action forwards to "success".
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
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

public final class MIPreReportMDXAction extends Action {

	private final static String rcsVersion = "$Id: MIPreReportMDXAction.java,v 1.5 2014/10/03 04:51:19 asmith Exp $";
	private final static Logger logger = Logger.getLogger(MIPreReportMDXAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {

		ActionErrors errors = null;

		HttpSession session = request.getSession();
		logger.info("MIPreReportMDXAction entered");

		// Restrict access to this servlet
		SessionBean sb = (SessionBean) session.getAttribute("SessionData");

		if (sb == null) {
			// An empty bean replaces a missing one, so the logon check receives a bean rather than
			// null.
			sb = new SessionBean();
		}

		// A non-null result is the page to forward to, and it carries the session's errors.
		String forward = AuthUtil.checkLogonFunction(sb, request, "MIREPORT");
		if (forward != null) {
			saveErrors(request, sb.getErrors());
			return new ActionForward(forward, false);
		}

		MIForm miForm = (MIForm) form;

		// Load the cube for the report
		errors = MIReportProcess.loadCubes(miForm, miForm.getRwb().getSource(), false);
		// A null result means the cubes loaded; any errors are shown on the failure page.
		if (errors != null) {
			saveErrors(request, errors);
			saveToken(request);
			return mapping.findForward("failure");
		}

		miForm.setAvailableTables(null);
		miForm.setEditRwb(miForm.getRwb());

		miForm.setSql(miForm.getRwb().getReportHeader().getSQLText());
		// Edit mode is on only when the report has no query text. Null, empty or all-whitespace
		// text such as "  " gives true; any other text gives false.
		miForm.setEditSql(miForm.getSql() == null || miForm.getSql().trim().length() == 0);

		saveToken(request);

		logger.info("MIPreReportMDXAction exiting");
		return mapping.findForward("success");
	}
}
