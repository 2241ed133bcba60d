/*
 * Handles the ajax requests made while a report view's fields and view-level filters are being
 * edited, choosing a branch by the request's action parameter. Most filter branches work on the
 * user prompt filter and the working filter field templates kept in the MIForm's view edit data,
 * so earlier requests in the same session must have set these up. A branch either returns text
 * directly, sets a view model as a request attribute and redirects to an include JSP, or forwards
 * to failure when a cached-filter refresh raises action errors. The private helpers copy request
 * prompt values into the prompt filter, resolve the prompt and values formats, and build the
 * filter entry view model.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.custom.format.OrgRefCodeFormatter;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.data.ViewLevelFilterGroupBean;
import com.brinorix.mi.data.ViewLevelFilterTemplateBean;
import com.brinorix.mi.process.CachedFilterProcess;
import com.brinorix.mi.process.MIFilterPromptProcess;
import com.brinorix.mi.process.MIViewProcess;
import com.brinorix.mi.process.ReportFilterProcess;
import com.brinorix.mi.process.ViewLevelCachedFilterContext;
import com.brinorix.mi.process.ViewLevelFiltersProcess;
import com.brinorix.mi.util.FilterContext;
import com.brinorix.mi.util.ReportFilterUtils;
import com.brinorix.mi.util.ViewLevelFilterContext;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.mi.web.viewmodels.ViewLevelFilterCachedRefreshViewModel;
import com.brinorix.mi.web.viewmodels.ViewLevelFilterEntryViewModel;
import com.brinorix.mi.web.viewmodels.ViewLevelFilterPromptViewModel;
import com.brinorix.mi.web.viewmodels.ViewLevelFilterPropertiesViewModel;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AjaxResult;
import com.brinorix.web.action.AjaxAction;

import java.util.ArrayList;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;

/**
 * This class processes ajax requests for view field lists and view-level filters.
 *
 */
public final class MIViewFieldsAjaxAction extends AjaxAction {
	@SuppressWarnings("unused")
	private static final String cvsId =
		"$Id: MIViewFieldsAjaxAction.java,v 1.17 2014/04/22 04:14:23 devuser Exp $";

	private static final Logger logger = Logger.getLogger(MIViewFieldsAjaxAction.class);

	/**
	 * The true result and the MIREPORT function code below are handed to the AjaxAction base
	 * class; MIREPORT is the same function code that MIViewInfoAction passes to
	 * AuthUtil.checkLogonFunction.
	 */
	@Override
	protected boolean checkLogon() {
		return true;
	}

	@Override
	protected String checkLogonFunction() {
		return "MIREPORT";
	}

	/**
	 * Process the specified ajax request and return the result to send back, or <code>null</code>
	 * if there is no response text.
	 *
	 * @param mapping The ActionMapping used to select this instance
	 * @param form The optional ActionForm bean for this request (if any)
	 * @param request The HTTP request we are processing
	 * @param response The HTTP response we are creating
	 *
	 * @exception Exception Exception from action
	 *
	 */
	@Override
	protected AjaxResult runAction(
		ActionMapping mapping,
		ActionForm form,
		HttpServletRequest request,
		HttpServletResponse response)
		throws Exception {

		// Read under the same session key that MIViewInfoAction uses; only some branches use it,
		// for browser info or to build view models.
		SessionBean sessionBean = (SessionBean) request.getSession().getAttribute(
				"SessionData");
		// Stays null unless a branch fills it; a null value makes the method return null at the
		// end, which is also what happens for an action that matches no branch.
		String response_text = null;
		// The default content type is used by the two field-list branches; the branches that
		// answer with plain text set text/plain themselves.
		String type = "text/html";
		MIForm miForm = (MIForm) form;
		// --- Get action parameter
		String action = request.getParameter("action");

		// --- Process request parameters
		logger.debug("==> Requested action: " + action);

		if (action.equals("toggleFolder")) {
			String subAction = request.getParameter("subAction");
			String fCode = null;

			// A subAction beginning with "origin" has those six characters removed, so "origin42"
			// gives "42"; any other subAction leaves fCode null, and the field list is generated
			// with a null code.
			if (subAction.startsWith("origin")) {
				fCode = subAction.substring(6);
			}

			response_text = MIViewProcess.generateUnattachedFieldListForCategory(miForm,
					fCode);
		} else if (action.equals("toggleCategory")) {
			String subAction = request.getParameter("subAction");
			Object target = null;
			// Takes the text after the first '|', so "cat|F7" gives "F7"; with no '|' the index is
			// -1 and the whole subAction is kept.
			String fCode = subAction.substring(subAction.indexOf('|') + 1);
			// The data source is looked up by the view's source id; if no entry is found, isOlap
			// stays false and the field list is built as non-OLAP.
			ReportViewSourceBean rvsb = miForm.getDataSourceList().
				get(miForm.getRvb().getSourceId());
			boolean isOlap = false;
			if (rvsb != null) {
				isOlap = "XMLAOLAP".equals(rvsb.getConnectionMethodCode());
			}
			response_text = MIViewProcess.generateAttachedFieldListForCategory(miForm,
					isOlap, sessionBean.getBrowserInfo(), fCode);

		} else if (action.equals("setFilter")) {
			return AjaxResult.createRedirect("/includes/MIViewFieldList.jsp", false);
		} else if ("userPromptFilterSetOperator".equals(action)) {
			// subAction is expected as "operator|filterId", so "EQUAL|12" gives operator EQUAL for
			// filter 12; a non-numeric id makes parseInt throw.
			String[] actParts = request.getParameter("subAction").split("\\|");
			Integer filterId = Integer.parseInt(actParts[1]);
			String operator = actParts[0];
			
			ReportFilterBean rfb = miForm.getViewEditData().getUserPromptFilter();
			// The operator is set only when the id matches the current prompt filter, but the
			// reply is "OK" in either case.
			if (null != rfb && filterId.equals(rfb.getFilterId())) {
				rfb.setColumnOperator(operator);
			}
			
			response_text = "OK";
			type = "text/plain";
		} else if ("refreshFilterEntry".equals(action) || "refreshFilters".equals(action)) {
			// Only refreshFilters first copies the request's prompt values into the prompt filter;
			// refreshFilterEntry rebuilds the view from the stored state alone.
			if ("refreshFilters".equals(action)) {
				applyPromptValues(miForm, request);
			}
			// A copy of the form's template bean is stored in the working templates under its
			// group id, replacing any entry already held for that group, before the prompt
			// filter's template is looked up.
			ViewLevelFilterTemplateBean rftb = new ViewLevelFilterTemplateBean(miForm.getRftb());
			miForm.getViewEditData().getWorkingFilterFieldTemplates().put(rftb.getGroupId(), rftb);

			ReportFilterBean userPromptFilter = miForm.getViewEditData().getUserPromptFilter();
			ViewLevelFilterTemplateBean filterFieldBean =
				miForm.getViewEditData().getWorkingFilterFieldTemplates().getField(userPromptFilter.getFieldTemplateId());
			ViewLevelFilterGroupBean rfgb = new ViewLevelFilterGroupBean(miForm.getTemplateMap().get(filterFieldBean.
				getGroupId()));
			boolean isProcedure = "PROCEDURE".equals(miForm.getRvb().getViewTypeCode());
			boolean isThirdParty = "THIRDPARTY".equals(miForm.getRvsb().getConnectionMethodCode());
			// The view's source id is passed for both source parameters of the properties view
			// model.
			request.setAttribute("ViewLevelFilterPropertiesViewModel", new ViewLevelFilterPropertiesViewModel(miForm,
					sessionBean, rfgb, filterFieldBean, userPromptFilter, miForm.getRvb().getSourceId(), miForm.getRvb().getSourceId(), isProcedure, isThirdParty));

			return AjaxResult.createRedirect("/includes/ViewLevelFilterPropertiesView.jsp", false);
		} else if (action.equals("refreshCachedFilters")) {
			// If the refresh raises action errors, they are printed and saved to the request, a
			// token is saved, and the failure forward is returned instead of the refresh view.
			try {
				new CachedFilterProcess(ViewLevelFilterContext.createInstanceForViewEditing(miForm),
					new ViewLevelCachedFilterContext(miForm.getRvb())).refreshCachedFilters();
			} catch (ActionErrorsException actionErrKeys) {
				actionErrKeys.printStackTrace();
				this.saveErrors(request, actionErrKeys.getErrors());
				saveToken(request);
				return AjaxResult.createForward("failure");
			}
			
			request.setAttribute("FilterCachedFilterRefreshViewModel", ViewLevelFilterCachedRefreshViewModel
					.createInstance(miForm, sessionBean));

			return AjaxResult.createRedirect("/includes/MIMenuFilterRefresh.jsp", false);
		} else if (action.equals("refreshCachedFiltersEntry")) {
			// The order matters here: the prompt and values formats are resolved into the form's
			// format map, the formats and the request's prompt values are saved on the filter, the
			// filter is saved, and only then are the cached filters refreshed and the entry view
			// rebuilt. Errors from the refresh are not caught in this branch.
			ReportFilterBean userPromptFilter = miForm.getViewEditData().getUserPromptFilter();
			ViewLevelFilterTemplateBean filterFieldBean =
				miForm.getViewEditData().getWorkingFilterFieldTemplates().getField(userPromptFilter.getFieldTemplateId());
			
			resolveFilterPromptFormat(miForm, userPromptFilter, filterFieldBean.getBean());
			ViewLevelFiltersProcess.saveFilterFormats(userPromptFilter, filterFieldBean, miForm.getViewEditData().getWorkingFilters().getFormatValues(userPromptFilter));
			ReportFilterProcess.setPromptValueData(userPromptFilter, ViewLevelFilterContext.createInstanceForViewEditing(miForm), request, true);
			ReportFilterProcess.saveReportFilter(userPromptFilter);
			
			new CachedFilterProcess(ViewLevelFilterContext.createInstanceForViewEditing(miForm),
			new ViewLevelCachedFilterContext(miForm.getRvb())).refreshCachedFilters();
			return showFilterEntry(miForm, sessionBean, request);
		} else if (action.equals("addDefaultListEntry")) {
			// Values already entered in the request are applied first, so they are kept when the
			// entry view is shown again with the extra row.
			applyPromptValues(miForm, request);
			ReportFilterBean userPromptFilter = miForm.getViewEditData().getUserPromptFilter();

			if (null != userPromptFilter) {
				ArrayList<String> listElements = userPromptFilter.getListElements();

				if (null != listElements) {
					// Appends a blank element, which adds one empty row to the default list;
					// nothing happens when there is no prompt filter or its list is null.
					listElements.add("");
					userPromptFilter.setListElements(listElements);
				}
			}

			return showFilterEntry(miForm, sessionBean, request);
		} else if ("deleteDefaultListEntry".equals(action)) {
			applyPromptValues(miForm, request);
			// subAction holds the zero-based row index; an index outside the list removes nothing,
			// so idx 3 on a list of 3 elements leaves it as it was, and a non-numeric value makes
			// parseInt throw.
			int idx = Integer.parseInt(request.getParameter("subAction"));

			ReportFilterBean userPromptFilter = miForm.getViewEditData().getUserPromptFilter();

			if (null != userPromptFilter) {
				ArrayList<String> listElements = userPromptFilter.getListElements();

				if (null != listElements) {
					if (idx >= 0 && idx < listElements.size()) {
						listElements.remove(idx);
					}

					userPromptFilter.setListElements(listElements);
				}
			}

			return showFilterEntry(miForm, sessionBean, request);
		} else if (action.equals("promptCondition")) {
			// The request's values are applied before the prompt is generated for the operator and
			// format taken from subAction.
			applyPromptValues(miForm, request);
			applyPromptCondition(miForm, request, sessionBean);
			request.setAttribute("FilterPromptViewModel", ViewLevelFilterPromptViewModel
					.createInstance(miForm, sessionBean));

			return AjaxResult.createRedirect("/includes/MIFilterPrompt.jsp", false);
		} else if (action.equals("promptFilterSelect") || "promptValues".equals(action)) {
			// A GET for promptValues only returns the prompt content built from a fresh view model
			// and changes no filter state.
			if ("promptValues".equals(action) && "GET".equals(request.getMethod())) {
				return new ReportFilterPrompt(request, miForm, sessionBean).getPrompts(ViewLevelFilterPromptViewModel
						.createInstance(miForm, sessionBean));
			}
			
			if ("promptValues".equals(action)) {
				ReportFilterPrompt filterPrompter = new ReportFilterPrompt(request, miForm, sessionBean);
				filterPrompter.applyModelState();
				// When the prompt reports that its selections should not be kept, an empty result
				// is returned and the prompt result is not generated.
				if(!filterPrompter.shouldPersistSelections()) {
					return AjaxResult.emptyResult();
				}
			} else {
				// if called and no checkbox was checked, no chk param is present
				if (request.getParameterValues("chk") == null) {
					// Clearing chk stops an earlier request's checked boxes from being counted as
					// selected now.
					miForm.setChk(null);
				}
			}

			MIFilterPromptProcess p = new MIFilterPromptProcess();
			ReportFilterBean userPromptFilter = miForm.getViewEditData().getUserPromptFilter();
			p.generateFilterPromptResult(miForm,
				ViewLevelFilterContext.createInstanceForViewEditing(miForm),
				userPromptFilter,
				miForm.getViewEditData().getWorkingFilterFieldTemplates().getField(userPromptFilter.getFieldTemplateId()).getBean());
			// The prompt result is stored on the form, so the reply is an empty plain-text body.
			response_text = "";
			type = "text/plain";
		} else if (action.equals("promptFilterReverseSort")) {
			// if called and no checkbox was checked, no chk param is present
			if (request.getParameter("chk") == null) {
				miForm.setChk(null);
			}

			MIFilterPromptProcess p = new MIFilterPromptProcess();
			ReportFilterBean userPromptFilter = miForm.getViewEditData().getUserPromptFilter();
			p.reverseList(miForm,
				ViewLevelFilterContext.createInstanceForViewEditing(miForm),
				userPromptFilter,
				miForm.getViewEditData().getWorkingFilterFieldTemplates().getField(userPromptFilter.getFieldTemplateId()).getBean());
			request.setAttribute("FilterPromptViewModel", ViewLevelFilterPromptViewModel
					.createInstance(miForm, sessionBean));
			return AjaxResult.createRedirect("/includes/MIFilterPrompt.jsp", false);
		} else if (action.equals("editFilterValuesQuery")) {
			ReportFilterBean userPromptFilter = miForm.getViewEditData().getUserPromptFilter();
			ViewLevelFilterTemplateBean filterFieldBean =
				miForm.getViewEditData().getWorkingFilterFieldTemplates().getField(userPromptFilter.getFieldTemplateId());
			ViewLevelFilterGroupBean rfgb = new ViewLevelFilterGroupBean(miForm.getTemplateMap().get(filterFieldBean.
				getGroupId()));
			
			// The filter formats are saved before the custom query editor is set up, so the editor
			// works from the current formats.
			ViewLevelFiltersProcess.saveFilterFormats(userPromptFilter, filterFieldBean, miForm.getViewEditData().getWorkingFilters().getFormatValues(userPromptFilter));

			// saveFilterValuesQuery reads this id later through intValue, so this edit branch must
			// run before a save.
			miForm.setMenuFilterId(userPromptFilter.getFilterId());
			ReportFilterUtils.setupFilterCustomQueryEdit(miForm, sessionBean,
				ViewLevelFilterContext.createInstanceForViewEditing(miForm),
				userPromptFilter,
				"ViewFilterJSAPI", true);
			request.setAttribute("FilterEntryViewModel", new ViewLevelFilterEntryViewModel(miForm, sessionBean, rfgb, filterFieldBean,
					userPromptFilter));

			return AjaxResult.createRedirect("/includes/MIMenuFilterEntry.jsp", false);
		} else if (action.equals("testFilterValuesQuery")) {
			// Runs the SQL from the form against the form's source, using the access filter code
			// from the view-editing context, and stores the result map on the form; the entry view
			// is then rebuilt to show it.
			FilterContext cont = ViewLevelFilterContext.createInstanceForViewEditing(miForm);
			miForm.setResultMap(ReportFilterUtils.testFilterCustomQuery(miForm.getSql(),
				miForm.getSourceId(),
				cont.getAccessFilterCode(),
				miForm.getSourceFilterValues(),
				miForm.getClientReferenceId()));

			ReportFilterBean userPromptFilter = miForm.getViewEditData().getUserPromptFilter();
			ViewLevelFilterTemplateBean filterFieldBean =
				miForm.getViewEditData().getWorkingFilterFieldTemplates().getField(userPromptFilter.getFieldTemplateId());
			ViewLevelFilterGroupBean rfgb = new ViewLevelFilterGroupBean(miForm.getTemplateMap().get(filterFieldBean.
				getGroupId()));
			request.setAttribute("FilterEntryViewModel", new ViewLevelFilterEntryViewModel(miForm, sessionBean, rfgb, filterFieldBean,
					userPromptFilter));

			return AjaxResult.createRedirect("/includes/MIMenuFilterEntry.jsp", false);
		} else if (action.equals("cancelFilterValuesQuery")) {
			// Ends the custom query edit without saving the SQL.
			ReportFilterUtils.endEditFilterCustomQuery(miForm);
			response_text = "";
			type = "text/plain";
		} else if (action.equals("saveFilterValuesQuery")) {
			// Saves the form's SQL for the filter id that editFilterValuesQuery stored on the
			// form, then ends the edit.
			ReportFilterProcess.saveCustomQuerySQL(
				null,
				miForm.getIpPrimaryOrg(),
				miForm.getIpPerson(),
				miForm.getMenuFilterId().intValue(),
				ViewLevelFilterContext.createInstanceForViewEditing(miForm),
				miForm.getSql());

			ReportFilterUtils.endEditFilterCustomQuery(miForm);
			response_text = "";
			type = "text/plain";
		}

		// Cannot do anything on a null response...
		if (response_text == null) {
			return null;
		}

		return AjaxResult.createResult(response_text, type);
	}

	/**
	 * Helper method for displaying filter entry.
	 */
	private AjaxResult showFilterEntry(MIForm miForm, SessionBean sessionBean, HttpServletRequest request) throws Exception {
		// Rebuilds the filter entry view for the current prompt filter: its template is found by
		// field template id, and its group is wrapped from the form's template map by the
		// template's group id.
		ReportFilterBean userPromptFilter = miForm.getViewEditData().getUserPromptFilter();
		ViewLevelFilterTemplateBean filterFieldBean =
			miForm.getViewEditData().getWorkingFilterFieldTemplates().getField(userPromptFilter.getFieldTemplateId());
		ViewLevelFilterGroupBean rfgb = new ViewLevelFilterGroupBean(miForm.getTemplateMap().get(filterFieldBean.
			getGroupId()));
		request.setAttribute("FilterEntryViewModel", new ViewLevelFilterEntryViewModel(miForm, sessionBean, rfgb, filterFieldBean,
				userPromptFilter));

		return AjaxResult.createRedirect("/includes/MIMenuFilterEntry.jsp", false);
	}

	/**
	 * To resolve custom data type field to a format.
	 *
	 * @param miForm MIForm
	 * @param rfb Filter bean
	 * @param fieldBean field bean
	 * @throws ActionErrorsException Error
	 */
	private void resolveFilterPromptFormat(MIForm miForm, ReportFilterBean rfb, ReportFieldTemplateBean fieldBean)
		throws ActionErrorsException {
		// Reads the current prompt and values choices, checks them against the field, and writes
		// the corrected pair back into the same format map.
		String promptCode = miForm.getFormatMap().get("FILTERPROMPT");
		String valuesCode = miForm.getFormatMap().get("FILTERVALUES");

		// When no prompt has been chosen, a field with the OrgRefCodeFormatter custom type
		// defaults to a dropdown of org reference codes, and any other field defaults to direct
		// entry with no values source.
		if (promptCode == null) {
			if (OrgRefCodeFormatter.class.getName().equals(fieldBean.getCustomDataType())) {
				promptCode = "DROPDOWN";
				valuesCode = "ORGREFCODE";
			} else {
				promptCode = "DIRECT";
				valuesCode = null;
			}
		} else if ("DROPDOWN".equals(promptCode)) {
			// Builds the list of values sources this field allows, in order; the first entry is
			// the fallback for a choice that is not allowed.
			ArrayList<String> values = new ArrayList<String>();
			if (OrgRefCodeFormatter.class.getName().equals(fieldBean.getCustomDataType())) {
				values.add("ORGREFCODE");
			}
			// access filter values only for equality or list operators
			if ((fieldBean.getAccessFilterCode() != null)
				&& (fieldBean.getAccessFilterCode().trim().length() > 0)
				&& !"CLIENTREFID".equals(fieldBean.getAccessFilterCode())
				&& ("EQUAL".equals(rfb.getColumnOperator())
					|| "INLIST".equals(rfb.getColumnOperator()))) {
				values.add("ACCESSFILTER");
			}

			if (("DATE".equals(fieldBean.getConvertedDataType())
				|| "TIMESTAMP".equals(fieldBean.getConvertedDataType()))
			    && (rfb.canUseSingleDatePredef() || rfb.canUseBetweenDatePredef())) {
				values.add("PREDEF");
			}
			if ("DIMENSION".equals(fieldBean.getFieldTypeCode())) {
				values.add("CACHED");
				values.add("CACHED_ONDEMAND");
			}
			values.add("QUERY");
			values.add("QUERY_ONDEMAND");

			// check to make sure the selected values is still within the available
			if (!values.contains(valuesCode)) {
				valuesCode = values.get(0);
			}
		} else if (!"NUMERIC_SLIDER".equals(promptCode)
		    && !"NUMERIC_RANGE".equals(promptCode)) {
			promptCode = "DIRECT";
			valuesCode = null;
		}

		// A null values code is stored as well, which replaces any earlier FILTERVALUES entry.
		miForm.getFormatMap().put("FILTERPROMPT", promptCode);
		miForm.getFormatMap().put("FILTERVALUES", valuesCode);
	}

	/**
	 * To apply the request's prompt values to the user prompt filter bean.
	 *
	 * @param miForm Form data
	 * @param request HttpServletRequest
	 * @throws Exception exception
	 */
	private void applyPromptValues(MIForm miForm, HttpServletRequest request) throws Exception {
		// Copies the prompt values from the request onto the current user prompt filter, using a
		// view-editing filter context built from the form.
		ReportFilterProcess.setPromptValueData(miForm.getViewEditData().getUserPromptFilter(), ViewLevelFilterContext.createInstanceForViewEditing(miForm), request, true);
	}

	/**
	 * To apply condition of prompt.
	 *
	 * @param miForm Form data
	 * @param request HttpServletRequest
	 * @param sessionBean Session data
	 * @throws com.brinorix.util.ActionErrorsException Exception
	 * @throws Exception Exception
	 */
	private void applyPromptCondition(MIForm miForm,
		HttpServletRequest request,
		SessionBean sessionBean)
		throws ActionErrorsException, Exception {
		String subAction = request.getParameter("subAction");
		String operator = "";
		String format = "";
		// The -1 limit keeps trailing empty fields, so "EQUAL||||||||" still gives 9 parts and
		// format reads as "" instead of being skipped. Part 0 is the operator and part 8 is the
		// format; the parts between them are not read here.
		String[] params = subAction.split("\\|", -1);

		if (params.length > 0) {
			operator = params[0];
		}

		if (params.length >= 9) {
			format = params[8];
		}

		MIFilterPromptProcess p = new MIFilterPromptProcess();
		ReportFilterBean userPromptFilter = miForm.getViewEditData().getUserPromptFilter();
		p.generateFilterPrompt(miForm,
			sessionBean,
			userPromptFilter,
			miForm.getViewEditData().getWorkingFilterFieldTemplates().getField(userPromptFilter.getFieldTemplateId()).getBean(),
			ViewLevelFilterContext.createInstanceForViewEditing(miForm),
			null, operator, format);
	}
}
