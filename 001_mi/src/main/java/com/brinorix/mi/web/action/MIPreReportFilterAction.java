package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.process.DiscussionProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.ReportFilterProcess;
import com.brinorix.mi.process.ReportFormatProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.pool.DBConnectionManager;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.UtilArray;
import com.brinorix.util.UtilComparator;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Category;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This action class sets up the requisite attributes for editing the report
 * filters
 * 
 * 
 */

public final class MIPreReportFilterAction extends MIReportFilterActionBase {
	// Constants -----------------------------------------------------
	private static final String revisionId = "$Id: MIPreReportFilterAction.java,v 1.48 2013/12/11 00:58:19 asmith Exp $";

	// Attributes ----------------------------------------------------
	static Category logger = Category.getInstance(MIPreReportFilterAction.class.getName());

	// -------------------------------------------------- Struts Execute Method
	/**
	 * Execute method forms part of the Struts interface, handling the request and
	 * returning the appropriate view.
	 */
	public ActionForward execute(ActionMapping mapping, ActionForm form, HttpServletRequest request,
			HttpServletResponse response)
			throws IOException, ServletException {

		String validAction = null;
		HttpSession session = request.getSession();
		MIForm FORM = (MIForm) form;

		// Get the SessionBean
		SessionBean SESSION = (SessionBean) session.getAttribute("SessionData");
		if (SESSION == null)
			SESSION = new SessionBean();

		// Check the user is logged on
		String logonFwd = AuthUtil.checkLogonFunction(SESSION, request, "MIREPORT");
		if (logonFwd != null) {
			saveErrors(request, SESSION.getErrors());
			return new ActionForward(logonFwd, false);
		}

		// check edit access unless this is an ad hoc report
		ReportHeaderBean rhb = FORM.getRwb().getReportHeader();
		if (!"ADHOC".equals(rhb.getRoleCode())) {
			String actionSubcategory = rhb.getSubCategoryCode();
			if (actionSubcategory == null || actionSubcategory.trim().length() == 0)
				actionSubcategory = "INDEX";
			if (!(SESSION.hasKBAccess(FORM.getIpOrg(), "REPORT", rhb.getCategoryCode(), actionSubcategory, "UPDATE"))) {
				ActionErrors errors = new ActionErrors();
				errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.noaccess.edit"));
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("MIREPORT");
			}
		}

		logger.debug("Entering Report Filters");

		ReportWrapperBean rwb = FORM.getRwb();
		FORM.setEditRwb(rwb);

		// Load the filters for the report definition
		ActionErrors aeErrors = MIReportProcess.loadFilters(null, rwb.getReportDefinition());
		if (aeErrors != null) {
			saveErrors(request, aeErrors);
			saveToken(request);
			return mapping.findForward("failure");
		}
		rwb.resetPromptFilters();

		// Reset selection variables
		FORM.setReportChk(null);
		FORM.setParamChk(null);
		FORM.setSwb(null);
		FORM.setDisplayReportId(rwb.getReportHeader().getReportId());

		// Save the current report
		FORM.setCurrentRwb(rwb);

		// Reset format map
		FORM.setFormatMap(null);
		FORM.setParamFormatMap(null);

		// Use the client source id where one exists
		FORM.setSourceId(rhb.getSourceId());

		try {
			ReportViewSourceBean client;
			client = MIReportProcess.getClientSource(FORM.getIpOrg(), rhb.getSourceId());
			if (client != null)
				FORM.setSourceId(client.getSourceId());

		} catch (ActionErrorsException e) {
			aeErrors = e.getErrors();
			saveErrors(request, aeErrors);
			saveToken(request);
			return mapping.findForward("failure");
		}

		// Sort and store the linked filters for use in the bean
		Object[] filters = rwb.getParamFilters().values().toArray();
		UtilArray.sortArray(filters, new UtilComparator("SortOrder"));
		FORM.setParamFilterList(new ArrayList<Object>(Arrays.asList(filters)));

		// Load linked filters
		loadLinkedFilterData(FORM, SESSION, rwb);

		// If there are linked filters then set them up for display,
		// otherwise set up the non-linked filters
		if (FORM.getParamFilterList().size() > 0) {
			// Set default selection
			FORM.setParamChk(new String[] { "0" });
			FORM.setReportChk(null);

			ReportFilterBean rfb = rwb.getParamFilterList().get(0);
			ReportFieldTemplateBean rft = rwb.getReportFieldTemplates().get(
					rfb.getFieldTemplateId());
			ArrayList<ArrayList<Object>> values = null;
			Integer numToLoad = new Integer(0);
			Integer toLoadSQL = new Integer(0);
			if ("INTEGER".equals(rft.getDataTypeCode())) {
				try {
					toLoadSQL = new Integer(new Integer(rft.getSQLClause()).intValue() * 2);
				}
				catch (Exception e) {
					toLoadSQL = new Integer(0);
				}
				numToLoad = new Integer(0);

			}
			// Load the format map for the first linked filter
			FORM.setParamFormatMap(ReportFormatProcess.loadParamFilterFormatMap(rwb, rfb.getFilterId(), values, SESSION));
		}
		else if (rwb.getReportFilterList().size() > 0) {

			// Set default selection
			FORM.setReportChk(new String[] { "0" });
			FORM.setParamChk(null);

			ReportFilterBean rfb = rwb.getReportFilterList().get(0);

			ArrayList<ReportFormatBean> values = new ArrayList<ReportFormatBean>();

			// Load the format map for the first report filter
			FORM.setFormatMap(ReportFormatProcess.loadFilterFormatMap(rwb, rfb.getFilterId(), values, SESSION));
			rwb.setReportFormatList(values);
		}

		// Load report formats
		aeErrors = ReportFormatProcess.loadReportFormats(rwb);
		if (aeErrors != null) {
			saveErrors(request, aeErrors);
			saveToken(request);
			return mapping.findForward("failure");
		}

		// Load source list - DB values may change
		try {
			FORM.setSourceFilterValues(ReportFilterProcess.loadSourceFilterValues(null, FORM.getIpPerson()));

		} catch (ActionErrorsException e) {
			saveErrors(request, e.getErrors());
			saveToken(request);
			return mapping.findForward("failure");
		}

		// Warn about discussions
		try {
			FORM.setDiscussionWarning(DiscussionProcess.getDiscussionReportCount(FORM.getRwb().getReportHeader().getReportId()) > 0);
		} catch (ActionErrorsException e) {
			saveErrors(request, e.getErrors());
			saveToken(request);
			return mapping.findForward("failure");
		}

		// Check external connections
		try {
			DBConnectionManager.getInstance().getDbType(FORM.getSourceId());
		}
		catch (Exception e) {
			aeErrors = new ActionErrors();
			aeErrors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.connection.failed"));
			saveErrors(request, aeErrors);
			return mapping.findForward("failure");
		}

		validAction = "success";

		logger.debug("Exiting Report Filters");

		return mapping.findForward(validAction);
	}
}
