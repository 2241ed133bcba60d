package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.process.MIReportSummaryProcess;
import com.brinorix.mi.reportsummary.ReportSummary;
import com.brinorix.mi.reportsummary.ReportSummaryDimension;
import com.brinorix.mi.reportsummary.ReportSummaryEntityInterface;
import com.brinorix.mi.reportsummary.ReportSummaryPrimaryMetric;
import com.brinorix.mi.reportsummary.ReportSummarySecondaryMetric;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AjaxResult;
import com.brinorix.util.LanguageInfo;
import com.brinorix.util.SessionUtil;
import com.brinorix.util.UtilString;
import com.brinorix.web.action.AjaxAction;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Category;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * 
 * Action class used for calls to Report Summary page.
 * 
 *
 */
public class MIReportSummaryAjaxAction extends AjaxAction {
	
	// log4j logger setup
	static Category log = Category.getInstance(MIReportSummaryAjaxAction.class.getName());

	@Override
	protected boolean checkLogon() {
		return true;
	}

	@Override
	protected String checkLogonFunction() {
		return "MIREPORT";
	}

	/**
	 * Each action changes the ReportSummary held on the form's wrapper and then redirects to
	 * ReportSummary.jsp. Some actions return text instead, prefixed "validation" or "refresh".
	 * action must not be null, because equals is called on it.
	 */
	@Override
	protected AjaxResult runAction(ActionMapping mapping,ActionForm form, HttpServletRequest request,HttpServletResponse response)
	throws Exception {
		ActionErrors myErrors = null;
		SessionBean sessionData = null;
		HttpSession hSession = request.getSession();

		log.info("MIReportSummaryAjaxAction entered");

		sessionData = (SessionBean)hSession.getAttribute("SessionData");

		if (sessionData == null) {
			sessionData = new SessionBean();
		}

		//Get the form bean and then the ReportWrapper and ReportSummary beans:
		MIForm rmForm = (MIForm)form;
		// The form must already hold a wrapper with a summary; neither is checked for null.
		ReportWrapperBean rwb = rmForm.getRwb();
		ReportSummary reportSummary = rwb.getReportSummary();
		// Read before any action changes it. "refreshEntityPreview" uses this earlier value to
		// decide whether an entity is being edited.
		ReportSummaryEntityInterface currentEntity = reportSummary.getCurrentEntity();
		
		String action = request.getParameter("action");
		log.debug("==> Requested action: " + action);

		String forwardUrl = "/includes/reportSummary/ReportSummary.jsp";

		//Before we process any of the actions, remove the cached preview image:
		rwb.getImages().remove("reportSummaryEntityPreview");

		// The page is worked out again from the current entity on every call. A page chosen by
		// "changePage" is therefore replaced on the next request unless an entity is set.
		updateCurrentPage(reportSummary);

		//Process the initial page request:
		if(action.equals("init")) {
			//Set the current page to the preview page and the current entity to null:	
			reportSummary.setCurrentEntity(null);
			updateCurrentPage(reportSummary);
			//Load the lists used by the fields:
			myErrors = reloadReportSummary(rmForm,rwb,sessionData);
			if(myErrors != null){
				saveErrors(request,sessionData.getErrors()); 	
				return AjaxResult.createRedirect(forwardUrl, false);
			}
		}else if(action.equals("changePage")) {
			//Get the page to redirect to:
			String page = request.getParameter("page");
			//Set the current page to the requested one and set the current entity to null:
			reportSummary.setCurrentEntity(null);
			// Only a bare name is used, e.g. "Settings" gives "ReportSummarySettings.jsp". A name
			// containing a slash, a backslash or ".." falls back to the preview page, because the
			// entity was just cleared.
			if(page != null && page.indexOf('/') < 0 && page.indexOf('\\') < 0 && !page.contains("..")) {
				reportSummary.setCurrentPage("ReportSummary" + page + ".jsp");
			} else {
				updateCurrentPage(reportSummary);
			}
		}else if(action.equals("editPrimaryMetric")){
			//Set the current page to primary metric page and the current entity to record being edited:
			reportSummary.setCurrentEntity(reportSummary.getPrimaryMetric());
			//Refresh the preview image:
			if(reportSummary.getCurrentEntity() != null) {
				myErrors = MIReportSummaryProcess.refreshEntityPreview(reportSummary.getCurrentEntity(),rmForm,sessionData);
				if(myErrors != null) {
					saveErrors(request,sessionData.getErrors()); 	
					return AjaxResult.createRedirect(forwardUrl, false);
				}
			}
			// The page changes only after a successful preview. On error the page stays as worked
			// out at the start of the call.
			reportSummary.setCurrentPage("ReportSummaryPrimaryMetric.jsp");
		}else if(action.equals("editDimension")) {
			//Set the current page to dimension page and the current entity to record being edited:
			//Get the sequence of the current entity from the page:
			Integer sequence = Integer.parseInt(request.getParameter("seq"));
			// A missing or non-numeric seq makes parseInt throw. Unlike the primary metric,
			// dimensions and secondary metrics go through cloneEntity before editing.
			reportSummary.setCurrentEntity(reportSummary.getDimensions().get(sequence).cloneEntity());
			//Refresh the preview image:
			myErrors = MIReportSummaryProcess.refreshEntityPreview(reportSummary.getCurrentEntity(),rmForm,sessionData);
			if(myErrors != null) {
				saveErrors(request,sessionData.getErrors());
				return AjaxResult.createRedirect(forwardUrl, false);
			}
			reportSummary.setCurrentPage("ReportSummaryDimension.jsp");
		}else if(action.equals("editSecondaryMetric")) {
			//Set the current page to secondary metric page and the current entity to record being edited:
			//Get the sequence of the current entity from the page:
			Integer sequence = Integer.parseInt(request.getParameter("seq"));
			reportSummary.setCurrentEntity(reportSummary.getSecondaryMetrics().get(sequence).cloneEntity());
			//Refresh the preview image:
			myErrors = MIReportSummaryProcess.refreshEntityPreview(reportSummary.getCurrentEntity(),rmForm,sessionData);
			if(myErrors != null) {
				saveErrors(request,sessionData.getErrors());
				return AjaxResult.createRedirect(forwardUrl, false);
			}
			reportSummary.setCurrentPage("ReportSummarySecondaryMetric.jsp");
		}else if(action.equals("saveEntity")) {
			//Get the data for the item being edited from the ajax call:
			String[] data = request.getParameter("data").split(",");

			//URLdecode the string array:
			data = urlDecodeAll(data);

			//Validate the data:
			String vldResult = MIReportSummaryProcess.validateEntity(data, rwb, true);
			// A non-null message is returned as the response text, and nothing is saved.
			if(vldResult != null) {
				return AjaxResult.createResult(vldResult, "text/html");
			}

			//Save the data for the current entity:
			myErrors = MIReportSummaryProcess.processEntity(data, rwb, true);
			if(myErrors != null){
				saveErrors(request,sessionData.getErrors());
				return AjaxResult.createRedirect(forwardUrl, false);
			}
			//Set the current page to the preview page and the current entity to null:
			reportSummary.setCurrentEntity(null);
			updateCurrentPage(reportSummary);
			
			//Reload the report summary to pick up the changes:
			myErrors = reloadReportSummary(rmForm,rwb,sessionData);
			if(myErrors != null) {
				saveErrors(request,sessionData.getErrors());
				return AjaxResult.createRedirect(forwardUrl, false);
			}
		}else if(action.equals("saveSettings")) {
			//Get the data for the current settings from the ajax call:
			String[] data = request.getParameter("data").split(",");

			//URLdecode the string array:
			data = urlDecodeAll(data);

			//Save the data for the current settings:
			myErrors = MIReportSummaryProcess.saveSettings(data,rwb);
			if(myErrors != null) {
				saveErrors(request,sessionData.getErrors());
				return AjaxResult.createRedirect(forwardUrl, false);
			}
			
			// Table reports ("REPORT" template) cannot use the side layout. The message is
			// returned with the "validation" prefix.
			if("REPORT".equals(rwb.getReportHeader().getReportTemplateCode()) && "SIDE".equals(reportSummary.getLayoutFormat().getSelectedValue())) {
				//Report summaries are not allowed to be displayed to the side for table reports.
				return AjaxResult.createResult("validation"+UtilString.getResourceString("mi.text.reportsummary.settings.tableonly"), "text/html");
			}
				
			//Set the current page to the preview page and the current entity to null:
			reportSummary.setCurrentEntity(null);
			updateCurrentPage(reportSummary);
			//Reload the report summary:
			myErrors = MIReportSummaryProcess.loadReportSummary(null, rwb.getReportDefinition());
			if(myErrors != null) {
				saveErrors(request,sessionData.getErrors());
				return AjaxResult.createRedirect(forwardUrl, false);
			}
			//Make sure the entity previews are up to date:
			try {
				// refreshEntityPreviews reports errors by throwing, unlike the other process
				// calls, which return them.
				MIReportSummaryProcess.refreshEntityPreviews(rmForm,sessionData);
			}catch(ActionErrorsException ex) {
				saveErrors(request,sessionData.getErrors());
				return AjaxResult.createRedirect(forwardUrl, false);
			}
		}else if(action.equals("deleteEntity")) {
			//Delete the entity from the database:
			myErrors = MIReportSummaryProcess.deleteEntity(null, rwb.getReportId(), rwb.getReportSummary());
			if(myErrors != null) {
				saveErrors(request,sessionData.getErrors());
				return AjaxResult.createRedirect(forwardUrl, false);
			}
			//Reload the report summary to pick up the new order:
			myErrors = MIReportSummaryProcess.loadReportSummary(null, rwb.getReportDefinition());
			if(myErrors != null) {
				saveErrors(request,sessionData.getErrors());
				return AjaxResult.createRedirect(forwardUrl, false);
			}
			//Set the current page to the preview page and the current entity to null:
			reportSummary.setCurrentEntity(null);
			updateCurrentPage(reportSummary);
			//Make sure the entity previews are up to date:
			try {
				MIReportSummaryProcess.refreshEntityPreviews(rmForm,sessionData);
			}catch(ActionErrorsException ex) {
				saveErrors(request,sessionData.getErrors());
				return AjaxResult.createRedirect(forwardUrl, false);
			}
		}else if(action.equals("clearSummary")) {
			//Delete all of the entities from the database:
			myErrors = MIReportSummaryProcess.deleteSummary(rwb);
			// After the delete, the wrapper gets a new empty ReportSummary. The local
			// reportSummary still points to the old one for the rest of this call.
			if(myErrors != null) {
				saveErrors(request,sessionData.getErrors());
				return AjaxResult.createRedirect(forwardUrl, false);
			}
			//Create a new report summary on the form:
			rmForm.getRwb().setReportSummary(new ReportSummary());
			//Reload the report summary:
			myErrors = reloadReportSummary(rmForm,rwb,sessionData);
			if(myErrors != null){
				saveErrors(request,sessionData.getErrors());
				return AjaxResult.createRedirect(forwardUrl, false);
			}
		}else if(action.equals("moveEntity")) {
			//Move the provided entity to its new position:
			Integer newIndex = Integer.parseInt(request.getParameter("newIndex"));
			Integer originalIndex = Integer.parseInt(request.getParameter("originalIndex"));
			myErrors = MIReportSummaryProcess.reorderEntities(newIndex, originalIndex, reportSummary);
			if(myErrors != null){
				saveErrors(request,sessionData.getErrors());
				return AjaxResult.createRedirect(forwardUrl, false);
			}		
		}else if(action.equals("refreshEntityPreview")) {
			//Create a preview image for the entity which is currently being edited (if there is one):
			//Get the data for the current entity from the ajax call:
			String[] data = request.getParameter("data").split(",");

			//URLdecode the string array:
			data = urlDecodeAll(data);
			
			//Default image to use as the preview:
			String imageUrl = "images/report_draft.png";

			//Create a preview of this item if one is being edited and the data supplied is valid:
			if(currentEntity != null) {
				//Validate the data.
				if(MIReportSummaryProcess.validateEntity(data, rwb, true) == null) {
					//The data is valid so process it:
					myErrors = MIReportSummaryProcess.refreshEntityPreview(reportSummary.getCurrentEntity(),rmForm,sessionData);
					// The error is saved but not returned, so the response still carries an image
					// URL.
					if(myErrors != null) {
						saveErrors(request,sessionData.getErrors()); 	
					}

				}
				
				//Regardless of whether the entity was processed, check the cache. This way if the entity was not processed because it
				//is invalid, the preview will still be picked up (but it will not reflect the invalid data):
				String id = currentEntity.getEntityId() != null ? currentEntity.getEntityId().toString() : "";
				// The cache key is "reportSummaryEntityPreview" followed by the entity id, e.g. id
				// 42 gives "reportSummaryEntityPreview42". An entity with no id uses the key with
				// no suffix.
				if(rwb.getImages().get("reportSummaryEntityPreview" + id) != null) {
					//Add a timestamp and the cache key to the image URL so a fresh image is requested:
					String encodedUrl = SessionUtil.encodeURL("MIReportImage.i4", response);
					// The uid timestamp makes each URL different, so the browser cannot reuse an
					// older cached image.
					imageUrl = encodedUrl + "?uid=" + System.currentTimeMillis() + "&reportId=" + rwb.getReportHeader().getReportId() 
								+ "&img=reportSummaryEntityPreview" +  id;
				}
			}
			
			// With no entity being edited, or no cached preview, the default draft image is
			// returned.
			return AjaxResult.createResult("refresh" + imageUrl, "text/html");
		}

		log.info("MIReportSummaryAjaxAction exiting");

		// forward to calling action or page
		return AjaxResult.createRedirect(forwardUrl, false);
	}
	
	/**
	 * Description: Function which works out the page to display according to the type of entity
	 * being edited.
	 * @param reportSummary
	 */
	private void updateCurrentPage(ReportSummary reportSummary){
		String page = null;
		// A null entity, or one of any other type, gives the preview page.
		if(reportSummary.getCurrentEntity() instanceof ReportSummaryPrimaryMetric) {
			page = "ReportSummaryPrimaryMetric.jsp";
		}else if(reportSummary.getCurrentEntity() instanceof ReportSummarySecondaryMetric) {
			page = "ReportSummarySecondaryMetric.jsp";
		}else if(reportSummary.getCurrentEntity() instanceof ReportSummaryDimension) {
			page = "ReportSummaryDimension.jsp";
		}else {
			page = "ReportSummaryPreview.jsp";
		}
		reportSummary.setCurrentPage(page);
	}
	
	/**
	 * Function which reloads the report summary and reloads the styles and entity previews
	 * onto the form.
	 * @param mform
	 * @param rwb
	 * @param sessionData
	 * @return the errors, or null if there were none
	 */
	private ActionErrors reloadReportSummary(MIForm mform, ReportWrapperBean rwb, LanguageInfo sessionData) {
		// Stops at the first error. A failure from refreshEntityPreviews is caught and returned,
		// not thrown.
		ActionErrors errors = null;
		errors = MIAdminProcess.loadReportStyles(mform);
		if(errors != null) {
			return errors;
		}
		errors = MIReportSummaryProcess.loadReportSummary(null, rwb.getReportDefinition());
		if(errors != null) {
			return errors;
		}
		try {
			MIReportSummaryProcess.refreshEntityPreviews(mform,sessionData);
		}catch(ActionErrorsException ex) {
			errors = ex.getErrors();
		}
		
		return errors;
	}
	
	/**
	 * Function to decode a UTF-8 encoded string array.
	 * @param encodedString
	 * @return the decoded array
	 * @throws UnsupportedEncodingException 
	 */
	private String[] urlDecodeAll(String[] encodedString) throws UnsupportedEncodingException {
		// Must run after splitting on commas so encoded commas stay inside their values. For
		// example, "a%2Cb,c" splits to "a%2Cb" and "c", then decodes to "a,b" and "c". The array
		// is changed in place, and "+" decodes to a space.
		for(int i = 0; i < encodedString.length; i++) {
			encodedString[i] = URLDecoder.decode(encodedString[i], "UTF-8");
		}
		return encodedString;
	}
	
}
