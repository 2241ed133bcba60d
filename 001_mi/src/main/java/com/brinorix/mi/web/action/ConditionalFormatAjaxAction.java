/*
 * Serves the AJAX calls of the conditional-format (alert) editor for report fields, choosing a
 * branch from the "action" request parameter and returning JSON built from the report's
 * conditional-format model. Every branch edits the ReportWrapperBean held on the MIForm in place,
 * so state carries over between requests. Stored alerts are marked EBC_DELETE while unsaved
 * EBC_INSERT ones are dropped from the list, and MIReportProcess.saveAlerts then persists the
 * whole report's alert set. Save branches record errors on the request and throw
 * ActionErrorsException. Delete branches record errors but still return JSON, and an unknown
 * action returns null.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.EntityBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportAlertBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.models.report.AdvConditionalFormatModel;
import com.brinorix.mi.models.report.AdvConditionalFormatModelSaveImpl;
import com.brinorix.mi.models.report.ConditionalFormatModel;
import com.brinorix.mi.models.report.ConditionalFormatModelSaveImpl;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.ReportFormatProcess;
import com.brinorix.mi.process.ReportFormatSaveProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AjaxResult;
import com.brinorix.web.action.AjaxAction;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

/*
 * This is the action class for conditional format ajax requests.
 * 
 */

@SuppressWarnings("deprecation")
public class ConditionalFormatAjaxAction extends AjaxAction {

	/**
	 * Logged at trace level when an instance is constructed.
	 */
	private final static String rcsVersion =
		"$Id: ConditionalFormatAjaxAction.java,v 1.15 2014/09/17 07:36:23 jdoe Exp $";
	private static final Logger logger = Logger.getLogger(ConditionalFormatAjaxAction.class.getName());

	public ConditionalFormatAjaxAction() {
		logger.trace(rcsVersion);
	}

	/**
	 * Hooks overridden from AjaxAction; the base class reads this flag and the function code
	 * below.
	 */
	protected boolean checkLogon() {
		return true;
	}

	protected String checkLogonFunction() {
		return "MIREPORT";
	}

	@Override
	protected AjaxResult runAction(ActionMapping mapping, ActionForm form, HttpServletRequest request,
		HttpServletResponse response) throws Exception {
		logger.info("ConditionalFormatAjaxAction entered");

		String resultString = null;
		String mimeType = null;
		String fieldIdString = null;
		Integer fieldId = null;
		SessionBean sessionData = (SessionBean) request.getSession().getAttribute("SessionData");
		String action = request.getParameter("action");
		logger.debug("Requested action: " + action);
		ActionErrors errors = null;
		MIForm miForm = (MIForm) form;
		// The report held on the form; all branches read and change this object.
		ReportWrapperBean rwb = miForm.getRwb();

		if ("loadConditionalFormat".equals(action)) {
			fieldId = null;

			try {
				fieldIdString = request.getParameter("fieldId");
				// A missing or non-numeric fieldId (e.g. "abc") throws NumberFormatException,
				// which is caught and leaves fieldId null.
				fieldId = Integer.valueOf(fieldIdString);
			} catch (Exception ex) {
				fieldId = null;
			}

			// Remove the advanced alerts of non-measure pivot fields
			resetPivotFieldAlerts(rwb, fieldId);

			// Builds the model after the pivot reset, so deleted alerts are already applied.
			resultString = createConditionalFormatJson(rwb, sessionData, fieldId);
			mimeType = "application/json";
		} else if ("saveConditionalFormat".equals(action)) {
			boolean clearAlertList = false;
			String fieldToSetString = null;
			Integer fieldToSet = null;

			String jsonString = request.getParameter("json");
			fieldId = null;

			try {
				fieldIdString = request.getParameter("fieldId");
				fieldId = Integer.valueOf(fieldIdString);
			} catch (Exception ex) {
				fieldId = null;
			}

			// Parses the client's edited settings from the "json" parameter.
			ConditionalFormatModel model = ConditionalFormatModelSaveImpl.fromJSON(jsonString);
			ReportFormatSaveProcess formatProcess = new ReportFormatSaveProcess(rwb, sessionData, fieldId);

			// Declare reportField bean.
			ReportFieldBean reportField = rwb.getFields().get(fieldId);

			// Save model.
			if (fieldId != null) {
				// A fieldId of 0 selects the report-wide options branch instead of a single field.
				if (fieldId != 0) {
					// isSave on the returned model decides whether to persist now or only keep the
					// choices for display.
					ConditionalFormatModel cfm2 = formatProcess.applyConditionalFormats(model);
					if (cfm2.isSave()) {
						// Only SIMPLEALERT settings are persisted here; other types leave errors
						// null.
						if ("SIMPLEALERT".equals(cfm2.getAlertType())) {
							errors =
								MIReportProcess.saveSimpleAlerts(rwb, rwb.getAlertsForField(fieldId), fieldId,
									cfm2.getAlertDisplayType(), cfm2.getAlertFormatCode(),
									cfm2.getAlertValueTypeCode(), cfm2.getAlertCompareFieldId());
						}
						if (errors != null) {
							saveErrors(request, errors);
							throw new ActionErrorsException(errors);
						}
					} else {
						// With no saved alert, a temporary alert carrying the chosen settings is
						// added so the returned model shows them; it is flagged EBC_DELETE, and
						// clearAlertList records that it must be removed again.
						if ((reportField.getAlerts() == null) || (reportField.getAlerts().size() == 0)) {
							ReportAlertBean alert = new ReportAlertBean();
							alert.setAlertType(cfm2.getAlertType());
							alert.setFormatCode(cfm2.getAlertFormatCode());
							alert.setDisplayType(cfm2.getAlertDisplayType());
							alert.setValueTypeCode(cfm2.getAlertValueTypeCode());
							alert.setEBChangeStat(EntityBean.EBC_DELETE);
							reportField.getAlerts().add(alert);
							clearAlertList = true;
							logger.debug("Created temp ReportAssociateBean");
						}
					}
				} else {
					// Save options & if save button save changes
					formatProcess.applyGeneralConditionalFormatOptions(model);
					// Report-wide options are followed by saving the title formats with false as
					// the second argument.
					errors = ReportFormatProcess.saveTitleFormats(rwb, false);
					if (errors != null) {
						saveErrors(request, errors);
						throw new ActionErrorsException(errors);
					}
				}
			}

			try {
				fieldToSetString = request.getParameter("newFieldSelected");
				// The field the client switched to; the JSON returned describes this field, not
				// the one just saved.
				fieldToSet = Integer.valueOf(fieldToSetString);
			} catch (Exception ex) {
				fieldToSet = null;
			}

			// Remove the advanced alerts of non-measure pivot fields
			resetPivotFieldAlerts(rwb, fieldToSet);

			// Return json of newly selected field.
			JSONObject jo = createConditionalFormatObject(rwb, sessionData, fieldToSet);
			logger.debug("fieldId: " + fieldId + ", newFieldId: " + fieldToSet);
			// The temporary alert is cleared only when the client stays on the same field. It
			// happens after the JSON object is built, so the response still contains its values;
			// if the client switched fields, it stays on the old field's list.
			if ((fieldId != null) && (fieldToSet != null) && (fieldId.equals(fieldToSet)) && clearAlertList) {
				logger.debug("clearing alert list");
				reportField.getAlerts().clear();
			}
			// org.json reads the bean's getters when the JSONObject is constructed, so clearing
			// the list above does not change this text.
			resultString = jo.toString();
			mimeType = "application/json";
		} else if ("saveAdvConditionalFormat".equals(action)) {
			String jsonString = request.getParameter("json");
			// -1 marks "no index given"; the initial 0 is overwritten at once.
			Integer conditionalIndex = 0;
			fieldId = null;
			conditionalIndex = -1;

			try {
				// If either parse fails fieldId becomes 0, e.g. fieldId "12" with an empty
				// conditionalIndex gives 0 and nothing is applied.
				fieldId = Integer.parseInt(request.getParameter("fieldId"));
				conditionalIndex = Integer.parseInt(request.getParameter("conditionalIndex"));
			} catch (Exception e1) {
				fieldId = 0;
			}

			if ((fieldId != 0) && (conditionalIndex >= 0)) {
				AdvConditionalFormatModel model = AdvConditionalFormatModelSaveImpl.fromJSON(jsonString);
				// Save the adv conditional options & if save button save changes
				ReportFormatSaveProcess formatProcess = new ReportFormatSaveProcess(rwb, sessionData, fieldId);
				formatProcess.applyAdvConditionalFormats(model, conditionalIndex);
				// With dontSave=true the edit stays in memory and the edited alert is held on the
				// form instead of being persisted.
				if (!"true".equals(request.getParameter("dontSave"))) {
					// Saves the alerts of every field of the report, not just this one.
					ActionErrors saveErrors = MIReportProcess.saveAlerts(null, rwb, rwb.getAllAlerts());
					if (saveErrors != null) {
						saveErrors(request, saveErrors);
						throw new ActionErrorsException(saveErrors);
					} else {
						// Clear the alert held on the form
						miForm.setAlert(null);
					}
				} else {
					miForm.setAlert(rwb.getAlertsForField(fieldId).get(conditionalIndex));
				}
			}

			// With saveOnly=true the client already has the model, so the literal "noModel" is
			// returned as text/html.
			if (!"true".equals(request.getParameter("saveOnly"))) {
				resultString = createConditionalFormatJson(rwb, sessionData, fieldId);
				mimeType = "application/json";
			} else {
				// Do nothing model has already been created and passed to the
				// server
				resultString = "noModel";
				mimeType = "text/html";
			}
		} else if ("deleteAdvConditionalFormat".equals(action)) {
			// Parse errors are not caught here and leave the action with an exception.
			fieldId = Integer.parseInt(request.getParameter("fieldId"));
			Integer conditionalIndex = Integer.parseInt(request.getParameter("conditionalIndex"));
			ArrayList<ReportAlertBean> alerts = rwb.getAlertsForField(fieldId);

			// An index past the end changes nothing, but the save below still runs.
			if (conditionalIndex < alerts.size()) {
				ReportAlertBean alert = alerts.get(conditionalIndex);
				// Unsaved alerts are dropped, stored ones are marked for deletion
				if (alert.getEBChangeStat() == EntityBean.EBC_INSERT) {
					// intValue picks List.remove(int) by position; passing the Integer would call
					// remove(Object) instead.
					alerts.remove(conditionalIndex.intValue());
				} else {
					alert.setEBChangeStat(EntityBean.EBC_DELETE);
				}
			}
			// Errors are recorded on the request but not thrown, so the refreshed model is still
			// returned.
			ActionErrors saveErrors = MIReportProcess.saveAlerts(null, rwb, rwb.getAllAlerts());
			if (saveErrors != null) {
				saveErrors(request, saveErrors);
			}
			resultString = createConditionalFormatJson(rwb, sessionData, fieldId);
			mimeType = "application/json";
		} else if ("deleteAllAdvConditionalFormat".equals(action)) {
			fieldId = Integer.parseInt(request.getParameter("fieldId"));
			ArrayList<ReportAlertBean> alerts = rwb.getAlertsForField(fieldId);
			ReportAlertBean alert;

			// Walking backwards keeps removals from shifting entries not yet visited; with sizes
			// 3, removing index 2 leaves 0 and 1 in place.
			for (int i = alerts.size() - 1; i >= 0; i--) {
				alert = alerts.get(i);
				if (alert.getEBChangeStat() == EntityBean.EBC_INSERT) {
					alerts.remove(i);
				} else {
					alert.setEBChangeStat(EntityBean.EBC_DELETE);
				}
			}
			ActionErrors saveErrors = MIReportProcess.saveAlerts(null, rwb, rwb.getAllAlerts());
			if (saveErrors != null) {
				saveErrors(request, saveErrors);
			}
			resultString = createConditionalFormatJson(rwb, sessionData, fieldId);
			mimeType = "application/json";
		} else {
			return null;
		}

		return AjaxResult.createResult(resultString, mimeType);
	}

	/**
	 * Returns the serialized text; the save branch uses the object form below so it can adjust the
	 * alert list after the snapshot is taken.
	 */
	private String createConditionalFormatJson(ReportWrapperBean rwb, SessionBean sessionData, Integer fieldId) {
		ConditionalFormatModel model = rwb.createConditionalFormatModel(sessionData, fieldId);
		return new JSONObject(model).toString();
	}

	private JSONObject createConditionalFormatObject(ReportWrapperBean rwb, SessionBean sessionData, Integer fieldId) {
		ConditionalFormatModel model = rwb.createConditionalFormatModel(sessionData, fieldId);
		return new JSONObject(model);
	}

	/**
	 * For a pivot report field that is not a measure, mark all alerts other
	 * than simple alerts for deletion and save the alerts.
	 * 
	 * @throws ActionErrorsException if saving the alerts fails
	 */
	private void resetPivotFieldAlerts(ReportWrapperBean rwb, Integer fieldIdToSet) throws ActionErrorsException {
		// Only applies to pivot reports
		if (!"PIVOT".equals(rwb.getReportHeader().getDataOutputCode())) {
			// Non-pivot reports keep all their alerts.
			return;
		}

		// A null or unknown field id finds no field and changes nothing.
		ReportFieldBean field = rwb.getFields().get(fieldIdToSet);
		if (field == null) {
			return;
		}

		// Measure fields keep every alert type.
		if ("MEASURE".equals(field.getOutputLocationCode())
			|| "ROWMEASURE".equals(field.getOutputLocationCode())) {
			return;
		}

		boolean alertModified = false;
		List<ReportAlertBean> alertList = rwb.getAlertsForField(fieldIdToSet);
		for (ReportAlertBean alert : alertList) {
			if ("SIMPLEALERT".equals(alert.getAlertType())) {
				continue;
			}

			alert.setEBChangeStat(EntityBean.EBC_DELETE);
			alertModified = true;
		}

		// Saves only when an alert was actually marked, and throws without recording the errors on
		// the request.
		if (alertModified) {
			ActionErrors errors = null;
			errors = MIReportProcess.saveAlerts(null, rwb, rwb.getAllAlerts());
			if (errors != null) {
				throw new ActionErrorsException(errors);
			}
		}
	}
}
