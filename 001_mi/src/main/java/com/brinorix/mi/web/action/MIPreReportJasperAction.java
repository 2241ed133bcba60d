/*
 * Prepares a Jasper report definition for editing once the user passes the MIREPORT logon check.
 * When the report header has no stored document yet, the uploaded file is saved first. The
 * JasperDesign is then loaded and, if present, validated. Only for a fresh upload whose design has
 * no missing images does the action set the external security code, save the header, load the
 * Jasper parameters and move to the preview page. Every failing step saves its errors and a new
 * token and forwards to "failure".
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.process.MIJasperProcess;
import com.brinorix.mi.process.ReportHeaderProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.Const;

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

public final class MIPreReportJasperAction extends Action {

	private final static String rcsVersion = "$Id: MIPreReportJasperAction.java,v 1.6 2013/12/17 03:04:34 jdoe Exp $";
	static Category logger = Category.getInstance(MIPreReportJasperAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws IOException, ServletException {

		// Stays "success" unless the fresh-upload path below reaches its end, where it becomes
		// "reportpreview".
		String forward = "success";
		ActionErrors errors = null;
		ReportHeaderBean rhb;

		HttpSession session = request.getSession();
		logger.info("MIPreReportJasperAction entered");

		// Restrict access to this servlet
		SessionBean sb = (SessionBean) session.getAttribute("SessionData");

		// An empty bean stands in for a missing session bean, so the logon check below receives a
		// bean rather than null.
		if (sb == null) {
			sb = new SessionBean();
		}

		// A non-null result is the page to forward to. The session's errors are copied to the
		// request so that page can show them.
		String logonForward = AuthUtil.checkLogonFunction(sb, request, "MIREPORT");
		if (logonForward != null) {
			saveErrors(request, sb.getErrors());
			return new ActionForward(logonForward, false);
		}

		MIForm miForm = (MIForm) form;

		ReportWrapperBean rwb = miForm.getRwb();
		rhb = rwb.getReportHeader();
		// setData becomes true only when a file was uploaded in this request and the loaded design
		// reports no missing images.
		Boolean newUpload = false;
		Boolean setData = false;

		// A null or Const.ZERO document id means no file is stored for this report, so an upload
		// is required. A report that already has a document skips straight to loading the design.
		if (rhb.getXMLDocumentId() == null || Const.ZERO.equals(rhb.getXMLDocumentId())) {
			// Check the file exists
			if (miForm.getUpload() == null) {
				errors = new ActionErrors();
				errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.noselection"));
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}
			// A null result means the file was saved. Any other result is shown on the failure
			// page.
			errors = MIJasperProcess.saveExternalFile(miForm);
			if (errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}

			// Discard form data
			miForm.setUpload(null);
			// Cleared only after a successful save. On either failure above, the upload and
			// comment stay on the form.
			miForm.setComment(null);

			newUpload = true;
		}

		// Only expand the report properties on entry
		miForm.getToggleStatus().put("divReportProperties", "OPEN");

		// Load the JasperDesign
		miForm.setEditRwb(miForm.getRwb());
		// Runs for existing reports as well as new uploads.
		errors = MIJasperProcess.loadJasperDesign(miForm);
		if (errors != null) {
			saveErrors(request, errors);
			saveToken(request);
			return mapping.findForward("failure");
		}

		// The design may be null after loading, in which case the validation step is skipped.
		if (miForm.getJasperDesign() != null) {
			errors = MIJasperProcess.checkJasperDesign(miForm);
			if (errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}
		}

		if (newUpload) {
			// Example: a new upload whose design has missing images leaves setData false, so the
			// action ends at "success" without saving the header.
			setData = !miForm.isJasperMissingImages();
		}
		
		if (setData) {
			// With the email option, any security code other than UNSECURE, USERLOGIN or
			// USERVALIDATE, null included, becomes USERLOGIN; for example, NOACCESS becomes
			// USERLOGIN. Without the email option, the code is forced to NOACCESS.
			if (miForm.isEmailOption()) {
				// Check email allows external URL
				if (!"UNSECURE".equals(rwb.getReportHeader().getExternalSecurityCode())
						&& !"USERLOGIN".equals(rwb.getReportHeader().getExternalSecurityCode())
						&& !"USERVALIDATE".equals(rwb.getReportHeader().getExternalSecurityCode())) {
					rwb.getReportHeader().setExternalSecurityCode("USERLOGIN");
				}
			} else {
				rwb.getReportHeader().setExternalSecurityCode("NOACCESS");
			}

			if (!"reportentry".equals(forward)) {
				// Re-checks the document id after the upload. If it is still unset, the error is
				// shown on the "success" page rather than "failure".
				if (rhb.getXMLDocumentId() == null || Const.ZERO.equals(rhb.getXMLDocumentId())) {
					errors = new ActionErrors();
					errors.add("org.apache.struts.action.GLOBAL_MESSAGE",
							new ActionError("error.reports.jasper.file"));
					saveErrors(request, errors);
					saveToken(request);
					return mapping.findForward("success");
				}

				// Save the record
				errors = ReportHeaderProcess.saveReportHeader(miForm);
				if (errors != null) {
					saveErrors(request, errors);
					saveToken(request);
					return mapping.findForward("failure");
				}

				// Load the Jasper parameters for the report definition
				errors = MIJasperProcess.loadJasperParameters(null, rwb.getReportDefinition());
				if (errors != null) {
					saveErrors(request, errors);
					saveToken(request);
					return mapping.findForward("failure");
				}

				// Clear prompt filter option values
				rwb.resetPromptFilters();

				forward = "reportpreview";
			}
		}

		saveToken(request);

		logger.info("MIPreReportJasperAction exiting");
		// Reached when setData is false, with forward "success", or after the preview path, with
		// "reportpreview".
		return mapping.findForward(forward);
	}
}
