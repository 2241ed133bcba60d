/*
 * Handles Ajax requests from the CSV upload editor of a report view, choosing a branch by the
 * "action" request parameter. State passes between requests on the MIForm: "init" records the
 * entry point and update type and loads either a spreadsheet view into csvRvb or a regular view
 * into rvb, and later "uploadCsv" and "deleteCsvView" pick the view by that stored entry point.
 * "uploadCsv" parses the file, checks its columns against the view's cached field templates
 * through describeTypeMismatch, and stores the templates and preview data on the form. Failures
 * are saved as request errors and answered with a redirect to the CSVEdit include page.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ViewElementWrapperBean;
import com.brinorix.mi.process.CSVParseProcess;
import com.brinorix.mi.process.CSVViewProcess;
import com.brinorix.mi.process.MIViewProcess;
import com.brinorix.mi.process.ReportHeaderProcess;
import com.brinorix.mi.util.CsvReportFieldTemplateComparator;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.mi.web.form.MIForm.CSVEditEntry;
import com.brinorix.mi.web.form.MIForm.CSVUpdateType;
import com.brinorix.process.PersonProcess;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AjaxResult;
import com.brinorix.util.RefCodeList;
import com.brinorix.web.action.AjaxAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

public class MICsvEditAjaxAction extends AjaxAction {
	private static final String cvsRevisionId = "$Id: MICsvEditAjaxAction.java,v 1.20 2014/10/16 06:55:48 asmith Exp $";

	private static final Logger log = Logger.getLogger(MICsvEditAjaxAction.class.getName());

	/**
	 * The AjaxAction base class reads these two overrides: this one answers true, and the next
	 * names MIREPORT as the function to check.
	 */
	@Override
	protected boolean checkLogon() {
		return true;
	}

	@Override
	protected String checkLogonFunction() {
		return "MIREPORT";
	}

	@Override
	protected AjaxResult runAction(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {

		// A missing "SessionData" attribute gets a fresh SessionBean here, but it is not stored
		// back in the session, so it lasts only for this request.
		SessionBean sessiondata = null;

		HttpSession session = request.getSession();

		String nextAction = null;

		log.info("MICsvEditAjaxAction entered");
		/* Get session data (created or reloaded) */
		sessiondata = (SessionBean) session.getAttribute("SessionData");

		if (sessiondata == null) {
			sessiondata = new SessionBean();
		}

		MIForm miForm = (MIForm) form;

		String action = request.getParameter("action");
		log.debug("==> Requested action: " + action);

		String sourceText = null;

		// Every error path and the final fall-through redirect here, so the editor page shows the
		// saved errors.
		String resultForward = "/includes/CSVEdit.jsp";

		if (action.equals("init")) {
			CSVViewProcess.loadCsvUploadSettings(sessiondata, miForm);
			// Only the exact value "OVERWRITE" selects overwrite; a missing or different value
			// means append.
			if ("OVERWRITE".equals(request.getParameter("updateType"))) {
				miForm.setCsvUpdateType(CSVUpdateType.OVERWRITE);
			} else { // Append
				miForm.setCsvUpdateType(CSVUpdateType.APPEND);
			}

			String entryPoint = request.getParameter("origin");

			CSVEditEntry entry = null;
			try {
				// valueOf throws on a null or unknown origin; the exception is logged and the
				// entry stays null, which sends the request down the regular-view branch below and
				// makes "cancel" fall through to the redirect.
				entry = CSVEditEntry.valueOf(entryPoint);
			} catch (Exception ex) {
				log.warn("Invalid entry point: " + entryPoint);
			}
			miForm.setCsvEntry(entry);
			ReportViewBean rvb;
			if (entry == CSVEditEntry.VIEW) {
				// A missing or non-numeric viewId makes parseInt throw; that exception is not
				// caught here and leaves runAction.
				ActionErrors errors = MIViewProcess.loadSpreadsheetView(null, null, miForm,
						Integer.parseInt(request.getParameter("viewId")));
				if (errors != null) {
					saveErrors(request, errors);
					return AjaxResult.createRedirect(resultForward, false);
				}
				// The three loads run in order on the spreadsheet view, and each stops the request
				// at its first error, so later loads never see a half-loaded view.
				ActionErrors errors2 = MIViewProcess.loadTableViewUsage(null, miForm.getCsvRvb(), miForm);
				if (errors2 != null) {
					saveErrors(request, errors2);
					return AjaxResult.createRedirect(resultForward, false);
				}
				rvb = miForm.getCsvRvb();

				// Load the instance tables and view "security" of it's parent
				ActionErrors errors3 = MIViewProcess.loadViewSecurityList(miForm, rvb.getViewId());
				if (errors3 != null) {
					saveErrors(request, errors3);
					return AjaxResult.createRedirect(resultForward, false);
				}
			} else {
				ActionErrors errors = MIViewProcess.loadView(null, null, miForm,
						Integer.parseInt(request.getParameter("viewId")));
				if (errors != null) {
					saveErrors(request, errors);
					return AjaxResult.createRedirect(resultForward, false);
				}
				rvb = miForm.getRvb();

				// The result map is cleared first so that reports of a previously loaded view do
				// not stay mixed in with this view's reports.
				miForm.getResultMap().clear();
				ActionErrors errors2 = MIViewProcess.loadViewReports(rvb, miForm.getResultMap(), miForm.getSubQueryMap());
				if (errors2 != null) {
					saveErrors(request, errors2);
					return AjaxResult.createRedirect(resultForward, false);
				}
				ActionErrors errors3 = MIViewProcess.loadViewSecurity(miForm);
				if (errors3 != null) {
					saveErrors(request, errors3);
					return AjaxResult.createRedirect(resultForward, false);
				}
			}
			try {
				PersonSearchBean createdOwner = new PersonSearchBean();
				// A failed name lookup is only printed; the form keeps whatever user list it
				// already had.
				createdOwner.setFullName(PersonProcess.loadFullName(null, rvb.getIpCreator()));
				PersonSearchBean updatedOwner = new PersonSearchBean();
				updatedOwner.setFullName(PersonProcess.loadFullName(null, rvb.getIpCreator()));

				List<PersonSearchBean> personList = new ArrayList<PersonSearchBean>();
				personList.add(createdOwner);
				personList.add(updatedOwner);

				miForm.setUserList(personList);
			} catch (ActionErrorsException ex) {
				ex.printStackTrace();
			}
		} else if (action.equals("deleteCsvView")) {

			Map<ReportViewBean, List<ReportHeaderBean>> viewlist = new HashMap<ReportViewBean, List<ReportHeaderBean>>();
			// The entry point stored by "init" decides whether a spreadsheet table view is dropped
			// or a regular view is marked DELETED together with its reports.
			if (miForm.getCsvEntry() == CSVEditEntry.VIEW) {
				ActionErrors errors2 = MIViewProcess.deleteCsvTableView(null, miForm, sessiondata);
				if (errors2 != null) {
					saveErrors(request, errors2);
					return AjaxResult.createRedirect(resultForward, false);
				}

				// Drop local cache, so the deleted table is removed
				miForm.setAvailableTables(null);
				// With the cached table list set to null, this call reloads the builder tables, so
				// the deleted table no longer appears in the list.
				ActionErrors errs = MIViewProcess.loadViewBuilderTables(miForm, sessiondata);
				if (errs != null) {
					saveErrors(request, errs);
					return AjaxResult.createRedirect(resultForward, false);
				}

				miForm.setCsvRvb(null);
				miForm.setReloadDashboard(true);
				miForm.setReloadReports(true);
			} else {
				// The status is set on the form's view before saveView, so the save writes the
				// DELETED status.
				miForm.getRvb().setViewStatusCode("DELETED");
				ActionErrors errors2 = MIViewProcess.loadViewReports(miForm.getRvb(), viewlist, null);

				if (errors2 != null) {
					saveErrors(request, errors2);
					return AjaxResult.createRedirect(resultForward, false);
				}

				// Obtain reports before saving the view
				List<ReportHeaderBean> rb = viewlist.get((miForm.getRvb()));

				ActionErrors errors = MIViewProcess.saveView(null, miForm, sessiondata);
				if (errors != null) {
					saveErrors(request, errors);
					return AjaxResult.createRedirect(resultForward, false);
				}

				miForm.setRvb(null);

				// Detach the current report from the deleted view
				miForm.getRwb().getReportHeader().setViewId(null);

				// Each report is saved on its own; the first failed save stops the loop, and
				// reports saved before it stay DELETED. The favourites reload flag is set only
				// when at least one report was saved.
				for (ReportHeaderBean row : rb) {
					row.setReportStatusCode("DELETED");
					errors = ReportHeaderProcess.saveReportHeader(row, miForm.getIpPerson());
					if (errors != null) {
						saveErrors(request, errors);
						return AjaxResult.createRedirect(resultForward, false);
					}
					// On next load of favourites reports and dashboard have to
					// be reloaded
					miForm.setReloadFavourites(true);
				}
			}
			nextAction = "success";
		} else if (action.equals("uploadCsv")) {
			String subAction = miForm.getSubAction();
			if ("OVERWRITE".equals(subAction)) {
				miForm.setCsvUpdateType(CSVUpdateType.OVERWRITE);
			} else { // Append
				miForm.setCsvUpdateType(CSVUpdateType.APPEND);
			}

			// The view is chosen by the entry point stored during "init", so "init" has to run
			// before an upload.
			ReportViewBean rvb = null;

			if (miForm.getCsvEntry() == CSVEditEntry.VIEW) {
				rvb = miForm.getCsvRvb();
			} else {
				rvb = miForm.getRvb();
			}

			try {
				// A missing upload, a blank file name or a file size of zero or less all clear the
				// upload and give the same reading error.
				if (miForm.getUpload() == null || miForm.getUpload().getFileName() == null
						|| miForm.getUpload().getFileName().trim().length() <= 0 || miForm.getUpload().getFileSize() <= 0) {
					miForm.setUpload(null);
					ActionErrors errors = new ActionErrors();
					errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.excel.readingfile"));
					saveErrors(request, errors);
					return AjaxResult.createRedirect(resultForward, false);
				}

				String fileName = miForm.getUpload().getFileName();
				// The extension test is case-insensitive, so "DATA.XLSX" is refused just as
				// "data.xlsx" is.
				if (fileName.toLowerCase().endsWith(".xls") || fileName.toLowerCase().endsWith(".xlsx")) {
					ActionErrors errors = new ActionErrors();
					errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.excel.xlsformat", null));
					saveErrors(request, errors);
					return AjaxResult.createRedirect(resultForward, false);
				} else {
					try {
						CSVParseProcess.parseCSVFileForUpdate(miForm, rvb, true);
						if (miForm.getCsvData().size() == 1) {
							// 1 row means CR or LF is used as row delimiter
							CSVParseProcess.parseCSVFileForUpdate(miForm, rvb, false);
							// The second parse (argument false) runs only when the first one
							// produced exactly one row, and it sets the query sequence of the view
							// to zero.
							rvb.setQuerySequence(0);
						}
					} catch (ActionErrorsException aee) {
						saveErrors(request, aee.getErrors());
						return AjaxResult.createRedirect(resultForward, false);
					}
				}

				// Look up the view's child elements, creating one if none exists
				ViewCache viewCache = ViewCache.getInstance();
				Map<String, ViewElementWrapperBean> mapDefinitions = viewCache.getChildElements(null, null, rvb.getViewId());

				// When the view has no child element, one is created and the cache is read again,
				// so a view without a child can still take its first upload.
				if (mapDefinitions.size() == 0) {
					CSVViewProcess.createSpreadsheetViewChildElement(null, null, rvb);
					// Reload the child elements after creating one
					mapDefinitions = viewCache.getChildElements(null, null, rvb.getViewId());
				}

				// Any count other than one raises an ActionErrorsException, which the outer catch
				// turns into the generic file-reading error.
				if (mapDefinitions.size() != 1) {
					log.error("Expected 1 child element, found " + mapDefinitions.size());
					throw new ActionErrorsException("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError(
							"error.process"));
				}

				ViewElementWrapperBean vewb = mapDefinitions.values().iterator().next();

				List<ReportFieldTemplateBean> reportFieldDefinitions = new ArrayList<ReportFieldTemplateBean>();
				List<ReportFieldTemplateBean> reportSubFieldDefinitions = new ArrayList<ReportFieldTemplateBean>();
				// Date, timestamp and numeric conversion fields are held apart, so only the plain
				// fields are counted and compared with the file's columns. For example, a view
				// with five plain and two conversion fields passes the count check when the form
				// holds five CSV templates.
				for (ReportFieldTemplateBean field : vewb.getReportFieldTemplates().values()) {
					if (CSVViewProcess.isDateConversionField(field) || CSVViewProcess.isTimestampConversionField(field)
							|| CSVViewProcess.isNumericConversionField(field)) {
						reportSubFieldDefinitions.add(field);
					} else {
						reportFieldDefinitions.add(field);
					}
				}

				CsvReportFieldTemplateComparator reportFieldTemplateComparator = new CsvReportFieldTemplateComparator();
				Collections.sort(reportFieldDefinitions, reportFieldTemplateComparator);

				// Check if columncount in csv file is similiar to columncount
				// in view
				List<ReportFieldTemplateBean> previousCsvFieldTemplates = miForm.getCsvTemplates();
				if (reportFieldDefinitions.size() != previousCsvFieldTemplates.size()) {
					ActionErrors errors = new ActionErrors();
					errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.excel.columncount"));
					saveErrors(request, errors);
					return AjaxResult.createRedirect(resultForward, false);
				}

				// Now check if datatypes matches
				String validationFailureFields = null;
				// The column lists are compared position by position after the sort, and the count
				// check above makes both lists the same length. All mismatches are joined with ",
				// " into one error message.
				for (int i = 0; i < previousCsvFieldTemplates.size(); i++) {
					ReportFieldTemplateBean sourceField = reportFieldDefinitions.get(i);
					ReportFieldTemplateBean targetField = previousCsvFieldTemplates.get(i);
					String mismatchDescription = describeTypeMismatch(sourceField, targetField);
					if (mismatchDescription != null) {
						if (validationFailureFields == null) {
							validationFailureFields = mismatchDescription;
						} else {
							validationFailureFields += ", " + mismatchDescription;
						}
					}
				}
				if (validationFailureFields != null) {
					ActionErrors errors = new ActionErrors();
					errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.excel.typemismatch",
							validationFailureFields));
					saveErrors(request, errors);
					return AjaxResult.createRedirect(resultForward, false);
				}

				// Store the CSV definitions on the form
				miForm.setCsvRvb(rvb);

				// The conversion fields are appended after the sorted plain fields, so the list of
				// sub-templates keeps the plain columns first.
				reportFieldDefinitions.addAll(reportSubFieldDefinitions);
				miForm.setCsvSubTemplates(reportFieldDefinitions);

				Map<Integer, ReportFieldTemplateBean> viewFields = viewCache.getReportFieldTemplates(null, rvb.getViewId(), null,
						false);

				List<ReportFieldTemplateBean> list = new ArrayList<ReportFieldTemplateBean>(viewFields.values());
				Collections.sort(list, reportFieldTemplateComparator);
				// The CSV templates on the form are replaced with all of the view's cached fields
				// in comparator order; this happens only after validation has passed.
				miForm.setCsvTemplates(list);

				CSVViewProcess.recreateConversionData(miForm);
				CSVParseProcess.recreatePreviewData(miForm);
			} catch (Exception e) {
				log.error("Error: " + e, e);
				ActionErrors errors = new ActionErrors();
				errors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.excel.readingfile"));
				saveErrors(request, errors);
				return AjaxResult.createRedirect(resultForward, false);
			}
			nextAction = "success";
			sourceText = "text/html";
			// A successful upload returns right away, so it skips the exit log and the redirect at
			// the end.
			return AjaxResult.createResult(nextAction, sourceText);
		} else if (action.equals("cancel")) {
			if (miForm.getCsvEntry() != null) {
				return AjaxResult.createForward(miForm.getCsvEntry().getCloseForward());
			}
		}

		log.info("MICsvEditAjaxAction exiting");
		return AjaxResult.createRedirect(resultForward, false);
	}

	/**
	 * Returns null when the two columns are compatible, or a label such as the target's short
	 * description followed by "(source type -> target type)". Each DATATYPE code is mapped through
	 * the PRIMARY/DATATYPE/NATIVETYPE relationship, and value2 of the first match is used.
	 */
	private String describeTypeMismatch(ReportFieldTemplateBean source, ReportFieldTemplateBean target) {
		RefCodeList instance = null;

		try {
			instance = RefCodeList.getInstance();
		} catch (Exception ex) {
			log.error("Error: " + ex, ex);
			// If the reference list cannot be obtained, the method answers null, so the caller
			// treats the pair as matching.
			return null;
		}

		List<RefCodeUtilBean> sourceIncidence = instance.getRltshpList("PRIMARY", "DATATYPE", "NATIVETYPE",
				source.getDataTypeCode());
		// An unmapped code becomes the empty string, so two unmapped codes are equal and count as
		// a match, while one unmapped code against a mapped one is a mismatch.
		String sourceDataType = (sourceIncidence.size() == 0 ? "" : sourceIncidence.get(0).getValue2());
		List<RefCodeUtilBean> targetIncidence = instance.getRltshpList("PRIMARY", "DATATYPE", "NATIVETYPE",
				target.getDataTypeCode());
		String targetDataType = (targetIncidence.size() == 0 ? "" : targetIncidence.get(0).getValue2());

		// Return NULL on success, or a descriptive text if datatypes differ.
		// If source is TEXT, we can handle a mismatch to any target.
		if (sourceDataType.equals("TEXT") || sourceDataType.equals(targetDataType)) {
			return null;
		}

		return target.getShortDescription() + " (" + instance.getRefCodeDesc("DATATYPE", source.getDataTypeCode()) + " -> "
				+ instance.getRefCodeDesc("DATATYPE", target.getDataTypeCode()) + ")";
	}
}
