/*
 * Serves the AJAX calls of the CSV upload popup, choosing a branch from the "action" request
 * parameter. "loadModel" serializes a LoadCSVModelReportImpl built from the form and session.
 * "uploadFile" hands the upload held on the form to CSVViewProcess and returns its JSON.
 * "makeSourceWritable" checks UPDATE access and database writability, marks the source writable,
 * refreshes the form's cached source list, points the report header at the source and returns a
 * rebuilt model. Unknown actions return null.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.models.LoadCSVModelReportImpl;
import com.brinorix.mi.process.CSVViewProcess;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AjaxResult;
import com.brinorix.web.action.AjaxAction;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

/*
 * This is the action class for CSV upload ajax requests.
 * 
 */

@SuppressWarnings("deprecation")
public class CreateCSVUploadAjaxAction extends AjaxAction {

	/**
	 * Version string kept as a constant; it is not read in this class.
	 */
	private final static String rcsVersion =
		"$Id: CreateCSVUploadAjaxAction.java,v 1.3 2014/05/13 04:13:33 asmith Exp $";
	private static final Logger logger = Logger.getLogger(CreateCSVUploadAjaxAction.class.getName());

	protected boolean checkLogon() {
		return true;
	}

	protected String checkLogonFunction() {
		return "MIREPORT";
	}

	@Override
	protected AjaxResult runAction(ActionMapping mapping, ActionForm form, HttpServletRequest request,
		HttpServletResponse response) throws Exception {
		logger.info("CreateCSVUploadAjaxAction entered");

		String resultString = null;
		String mimeType = null;
		// Session state is read from the "SessionData" attribute.
		SessionBean sessionData = (SessionBean) request.getSession().getAttribute("SessionData");
		MIForm miForm = (MIForm) form;
		String action = request.getParameter("action");
		logger.debug("Requested action: " + action);

		if (action.equals("loadModel")) {
			LoadCSVModelReportImpl model = new LoadCSVModelReportImpl(miForm, sessionData);
			resultString = (new JSONObject(model)).toString();
			mimeType = "application/json";
		} else if (action.equals("uploadFile")) {
			// The pending upload stored on the form is passed along with the request.
			JSONObject jo =
				CSVViewProcess.uploadCSVFile(sessionData, miForm, request, miForm.getCreateSourcePopupUpload());

			// A failed upload is discarded from the form so a later call does not reuse it.
			if ("failure".equals(jo.get("result"))) {
				miForm.setCreateSourcePopupUpload(null); // if failure, discard the uploaded file
			}
			resultString = jo.toString();
			mimeType = "application/json";
		} else if (action.equals("makeSourceWritable")) {
			// A missing or non-numeric sourceId throws NumberFormatException out of the action.
			Integer sourceId = Integer.valueOf(request.getParameter("sourceId"));

			// Without UPDATE access the request fails with a global error before anything changes.
			if (!sessionData.checkSourceAccess(sourceId, "UPDATE")) {
				throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError(
					"error.reports.source.noaccess.edit"));
			}

			// The source comes from the list cached on the form, not from a fresh lookup.
			ReportViewSourceBean source = miForm.getDataSourceList().get(sourceId);

			// The read-only error names the source so the client can show which database refused
			// writes.
			if (!MIAdminProcess.canWriteToDataSourceDB(source, null)) {
				throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError(
					"error.database.readonly", new String[]{source.getSourceName()}));
			}

			source = MIAdminProcess.updateDataSourceWritable(null, sourceId, true, false);
			// A null result leaves the cached entry unchanged; otherwise the updated bean replaces
			// it under its id.
			if (source != null) {
				miForm.getDataSourceList().put(source.getSourceId(), source);
			}

			// The report now uses this source, so the model built next reflects it.
			miForm.getRwb().getReportHeader().setSourceId(sourceId);

			LoadCSVModelReportImpl model = new LoadCSVModelReportImpl(miForm, sessionData);
			resultString = (new JSONObject(model)).toString();
			mimeType = "application/json";
		} else {
			return null;
		}

		return AjaxResult.createResult(resultString, mimeType);
	}
}
