/*
 * Prepares the SSRS report editing page after the MIREPORT logon check. It clears the upload and
 * comment held on the form and opens the report properties section. It then makes the current
 * report the one being edited and loads the SSRS reports for the report header's source before
 * forwarding to "success".
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.process.MISSRSProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AuthUtil;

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

public final class MIPreReportSSRSAction extends Action {

	private final static String rcsVersion = "$Id: MIPreReportSSRSAction.java,v 1.2 2012/10/24 00:38:39 bjones Exp $";
	static Category logger = Category.getInstance(MIPreReportSSRSAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {

		HttpSession session = request.getSession();
		logger.info("MIPreReportSSRSAction entered");

		// Restrict access to this servlet
		SessionBean sb = (SessionBean) session.getAttribute("SessionData");

		// An empty bean replaces a missing one, so the logon check receives a bean rather than
		// null.
		if (sb == null) {
			sb = new SessionBean();
		}

		String forward = AuthUtil.checkLogonFunction(sb, request, "MIREPORT");
		if (forward != null) {
			saveErrors(request, sb.getErrors());
			return new ActionForward(forward, false);
		}

		MIForm miForm = (MIForm) form;

		// Discard form data
		miForm.setUpload(null);
		miForm.getToggleStatus().put("divReportProperties", "OPEN");
		miForm.setComment(null);

		// Load the available SSRS reports
		miForm.setEditRwb(miForm.getRwb());
		// The list is looked up by the source id in the report header. This action has no failure
		// forward, so once logon passes it ends at "success".
		miForm.setSsrsReports(MISSRSProcess.getSSRSReports(null, miForm.getRwb().getReportHeader().getSourceId()));

		saveToken(request);

		logger.info("MIPreReportSSRSAction exiting");
		return mapping.findForward("success");
	}
}
