/*
 * Handles the final "save" step of the Add CSV wizard. It copies the settings from the "json"
 * parameter onto the form, picks the file to parse, parses it, and forwards to the "MICsvPreview"
 * tab. A file uploaded earlier through csvUpload is used when present. Otherwise the normal upload
 * must have a non-blank name, a positive size and no Excel extension. Any rejection or parse error
 * clears the upload and shows the errors on the "success" page. "cancel" goes back to
 * "MIViewDrag".
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.models.LoadCSVModelImpl;
import com.brinorix.mi.process.CSVParseProcess;
import com.brinorix.mi.process.CSVViewProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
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

public final class MIViewAddCSVAction extends Action {

	private static final String revisionId = "$Id: MIViewAddCSVAction.java,v 1.5 2014/10/16 06:55:49 devuser3 Exp $";
	private static final Logger log = Logger.getLogger(MIViewAddCSVAction.class.getName());

	public ActionForward execute(ActionMapping mapping, ActionForm form,
			HttpServletRequest request, HttpServletResponse response)
			throws IOException, ServletException {

		SessionBean sb = null;
		HttpSession session = request.getSession();
		log.info("MIViewAddCSVAction entered");

		// Is a valid session established?
		sb = (SessionBean) session.getAttribute("SessionData");
		if (sb == null) {
			sb = new SessionBean();
		}

		String redirect = null;
		// The user must be logged on and hold the MIREPORT function; a non-null result is the page
		// to redirect to.
		redirect = AuthUtil.checkLogonFunction(sb, request, "MIREPORT");
		if (redirect != null) {
			// "SessionData" is not valid, store error and display login page.
			saveErrors(request, sb.getErrors());
			return new ActionForward(redirect, false);
		}

		// A mismatched token means the form was resubmitted or posted out of order; it is refused
		// and a new token is issued.
		if (!isTokenValid(request)) {
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(
					"error.transaction.token"));
			saveErrors(request, errors);
			resetToken(request);
			saveToken(request);
			return (new ActionForward(mapping.getInput()));
		}

		// Allocate form data
		MIForm formMi = (MIForm) form;

		String action = request.getParameter("action");

		log.debug("==> Requested action: " + action);
		// Any action other than "cancel" or "save" is passed through unchanged as the forward
		// name.
		if (action.equals("cancel")) {
			action = "MIViewDrag";
		} else if (action.equals("save")) {
			// Set the upload form with any selected information provided by the 'Add CSV' wizard
			CSVViewProcess.applyCsvUploadSettings(formMi, LoadCSVModelImpl.fromJSON(request.getParameter("json")));
			
			// csvUpload holds a file sent earlier by the Ajax upload step of the wizard; when it
			// is null, the file must come from the normal form upload.
			if (formMi.getCsvUpload() == null) {
				// The file name is trimmed before its length is checked, so a name of only spaces
				// counts as missing; a size of zero is rejected too.
				if ((formMi.getUpload() == null)
						|| (formMi.getUpload().getFileName() == null)
						|| (formMi.getUpload().getFileName().trim().length() <= 0)
						|| (formMi.getUpload().getFileSize() <= 0)) {
					// Invalid file
					formMi.setUpload(null);
					ActionErrors errors = new ActionErrors();
					errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(
							"error.excel.readingfile"));
					saveErrors(request, errors);
					saveToken(request);
					return (mapping.findForward("success"));
				}
				// Reject Excel files
				String fileName = formMi.getUpload().getFileName();
				// The extension check ignores case, so "Data.XLSX" is rejected just like
				// "data.xlsx".
				if (fileName.toLowerCase().endsWith(".xls")
						|| fileName.toLowerCase().endsWith(".xlsx")) {
					formMi.setUpload(null);
					ActionErrors errors = new ActionErrors();
					errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError(
							"error.excel.xlsformat"));
					saveErrors(request, errors);
					saveToken(request);
					return (mapping.findForward("success"));
				}
			} else {				
				// Use the previously uploaded CSV file
				formMi.setUpload(formMi.getCsvUpload());
			}
			
			// Parse the uploaded .csv
			try {
				// The file is parsed as a "SPREADSHEET" source for the view's source id and
				// category. On failure and on success alike, upload is cleared afterwards, so the
				// form keeps the file only in csvUpload.
				CSVParseProcess.parseCSVFile(formMi, formMi.getRvb()
						.getSourceId(), formMi.getRvb().getCategoryCode(),
						"SPREADSHEET", sb);
			} catch (ActionErrorsException e) {
				formMi.setUpload(null);
				saveErrors(request, e.getErrors());
				saveToken(request);
				return (mapping.findForward("success"));
			}
			// Otherwise proceed to view the CSV Preview tab
			formMi.setUpload(null);
			// Set edit type and mode.
			formMi.setCsvEntry(MIForm.CSVEditEntry.VIEW);
			// Marks the preview as a new CSV, not an update to an existing one, and opens it in
			// view mode.
			formMi.setCsvUpdateType(MIForm.CSVUpdateType.NEW);
			action = "MICsvPreview";
		}

		// Save the form requested
		saveToken(request);
		log.info("MIViewAddCSVAction exiting with action: " + action);
		// Both "save" and "cancel" save a new token before the forward.
		return mapping.findForward(action);
	}
}
