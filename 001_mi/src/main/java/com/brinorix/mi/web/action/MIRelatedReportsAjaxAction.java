/*
 * Handles the Ajax requests of the related-reports editor, choosing a branch by the "action"
 * request parameter. populatePropertiesPanel finds an association on the form's report wrapper and
 * loads or reuses the child report. It rebuilds the association's field list from the child's
 * prompt filters and stores a duplicate of it on the form. Later actions edit that stored
 * association, miForm.getRab(). Conditional relationships keep their comma-separated condition
 * list on the field at hierarchy level -1. Most branches redirect to a JSP, while the report
 * definition, save and name-check branches return JSON or plain text.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportAssociateBean;
import com.brinorix.mi.data.ReportAssociateFieldBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.models.report.ReportDefinitionModelImpl;
import com.brinorix.mi.models.report.ReportDefinitionModelReportImpl;
import com.brinorix.mi.models.report.ReportSaveInfoModelImpl;
import com.brinorix.mi.models.report.ReportSaveInfoModelReportImpl;
import com.brinorix.mi.process.MIFilterPromptProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.ReportSaveProcess;
import com.brinorix.mi.util.DataFormatter;
import com.brinorix.mi.util.ReportLevelFilterContext;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.mi.web.viewmodels.RelatedReportsFilterPromptViewModel;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AjaxResult;
import com.brinorix.util.Const;
import com.brinorix.util.UtilComparator;
import com.brinorix.util.UtilString;
import com.brinorix.web.action.AjaxAction;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.json.JSONObject;

public final class MIRelatedReportsAjaxAction extends AjaxAction{
	
    private static final Logger logger = Logger.getLogger(MIRelatedReportsAjaxAction.class);

	/**
	 * Returns true unconditionally, so whatever the AjaxAction base does with this flag applies to
	 * every action handled here.
	 */
	protected boolean checkLogon()
    {
        return true;
    }

    protected String checkLogonFunction()
    {
        return "MIREPORT";     // If logon is required, this function required
    }
    
    /**
     * Each redirect branch returns straight away. The other branches fill results and
     * resultCategory for the createResult call at the end. An unknown action falls through and
     * yields a null text/xml result, and a missing action parameter fails at the first equals
     * call.
     */
    protected AjaxResult runAction(ActionMapping mapping,
			ActionForm form, HttpServletRequest request,
			HttpServletResponse response) throws Exception {
		String results = null;
		String resultCategory = "text/xml";
		String resultGroup = null;
		
		// The session bean stored under "SessionData" is passed on to the prompt, formatter, save
		// and name-lookup calls below.
		SessionBean sb = (SessionBean) request.getSession().getAttribute("SessionData");		
		MIForm miForm = (MIForm) form;
		String action = request.getParameter("action");
		logger.debug("==> Requested action: " + action);
		if ( action.equals("populatePropertiesPanel") )
		{
			// subAction must be a numeric association id, otherwise parseInt throws
			// NumberFormatException.
			Integer associationId = Integer.parseInt(request.getParameter("subAction"));
			ReportAssociateBean rab = null; 
			ArrayList associationList = miForm.getRwb().getRabList();
			// Linear search of the wrapper's association list. The id must match an entry, because
			// rab is dereferenced below without a null check.
			Iterator i = associationList.iterator();
			while (i.hasNext()) {
				ReportAssociateBean current = (ReportAssociateBean)i.next();
				if (current.getAssociationId().equals(associationId)) {
					rab = current;
					break;
				}
			}
			// The related wrapper cached under the child report id is reused when present;
			// otherwise the child report is loaded fresh, and any load errors are thrown as
			// ActionErrorsException.
			ReportWrapperBean relatedRwb  = miForm.getRwb().getRelatedReports().get(rab.getChildReportId()); 
			if (relatedRwb == null) {
				relatedRwb = new ReportWrapperBean();
				ActionErrors errs = MIReportProcess.loadReport(null, rab.getChildReportId(), relatedRwb);
				if(errs != null){
					throw new ActionErrorsException(errs);
				}
			}
			// Kept on the form so that changeJoinType can rebuild fields later from the same child
			// report.
			miForm.setRelatedReportsRwb(relatedRwb);
			ArrayList filters = relatedRwb.getPromptFilters();

			// Indexes the existing field mappings by child filter id so that saved parent links
			// survive the rebuild below.
			Map fieldMap = new HashMap();
			List fieldStructList = rab.getReportAssociateFields();
			for (ReportAssociateFieldBean field: (List<ReportAssociateFieldBean>)fieldStructList) {
				fieldMap.put(field.getChildFilterId(), field);
			}
			// Example: child prompt filters 5 and 7, with existing mappings for 7 and 9, give the
			// list [new bean for 5, existing bean for 7], and 9 is dropped. The rebuilt list is
			// only applied to non-conditional types; conditional types keep their current fields.
			if ((filters!=null && filters.size() != 0) || rab.getRltshpTypeCode().equals("CONDITIONALDRILL") || rab.getRltshpTypeCode().equals("CONDITIONALDIRECT")) {
				ArrayList newAssociateList = new ArrayList();
				Iterator fItr = filters.iterator();
				ReportAssociateBean newAssociate = null;
				while (fItr.hasNext()) {
					ReportFilterBean currentFilter = (ReportFilterBean) fItr.next();
					ReportAssociateFieldBean mapValue = (ReportAssociateFieldBean) fieldMap.get(currentFilter.getFilterId());
					if (mapValue == null) {
						mapValue = new ReportAssociateFieldBean();
						mapValue.setChildFilterId(currentFilter.getFilterId());
					} 
					newAssociateList.add(mapValue);
				}
				if (!rab.getRltshpTypeCode().equals("CONDITIONALDIRECT") && !rab.getRltshpTypeCode().equals("CONDITIONALDRILL")) {
					rab.setReportAssociateFields(newAssociateList);
				}
			} else {
				// No prompt filters on a non-conditional relationship means the association has no
				// field mappings at all.
				rab.setReportAssociateFields(null);
			}
			// A CONDITIONALDRILL association needs exactly one condition field. A field with child
			// filter id 0 and a non-null clause is promoted to level -1; otherwise an existing
			// level -1 field counts. When neither is found, a blank one is appended.
			if (rab!=null && rab.getRltshpTypeCode().equals("CONDITIONALDRILL")) {
				ReportAssociateFieldBean whereField = null;
				boolean hasRelated = false;
				List fields = rab.getReportAssociateFields();
				Iterator fi = fields.iterator();
				while (fi.hasNext()) {
					ReportAssociateFieldBean fsb = (ReportAssociateFieldBean) fi.next();
					if (fsb.getChildFilterId() == 0 && fsb.getSQLWhereClause()!=null) {
						whereField = fsb;
						whereField.setHierarchyLevel(-1);
						hasRelated = true;
						break;
					} else {
						if (fsb.getHierarchyLevel().equals(-1)) {
							hasRelated = true;
						}
					}
				}
				if (hasRelated==false) {
					whereField = new ReportAssociateFieldBean();
					whereField.setHierarchyLevel(new Integer(-1));
					whereField.setParentFieldId(0);
					whereField.setChildFilterId(0);
					whereField.setSQLWhereClause("");
					rab.getReportAssociateFields().add(whereField);
				}
			}			
			if (rab.getRltshpTypeCode().equals("CONDITIONALDIRECT") || rab.getRltshpTypeCode().equals("CONDITIONALDRILL")) {
				Collections.sort(rab.getReportAssociateFields(), new UtilComparator("HierarchyLevel"));
			}
			// The parent-field map is built from rab before the copy. The form holds the result of
			// rab.duplicate(), and every later action reads and edits that object through
			// miForm.getRab().
			this.buildParentFieldMap(rab, miForm);
			miForm.setRab(rab.duplicate());
			return AjaxResult.createRedirect("/includes/RelatedReportsProperties.jsp", false);
		} else if (action.equals("addCondition")) { 
			ReportAssociateBean rab = miForm.getRab();
			ReportAssociateFieldBean whereField = null;
			// the condition field is the one at hierarchy level -1
			if (rab.getReportAssociateFields()!=null && rab.getReportAssociateFields().size() > 0) {
				Iterator fi = rab.getReportAssociateFields().iterator();
				while (fi.hasNext()) {
					ReportAssociateFieldBean fsb = (ReportAssociateFieldBean) fi.next();
					if (fsb.getHierarchyLevel()!=null && fsb.getHierarchyLevel() == -1) {
						whereField = fsb;
						break;
					}
				}
			}
			applyRelatedConditions(miForm, whereField);
			if (whereField != null && whereField.getSQLWhereClause()!=null) {
				whereField.setSQLWhereClause(whereField.getSQLWhereClause() + ",");
			}
			return AjaxResult.createRedirect("/includes/RelatedReportsProperties.jsp", false);
		} else if (action.equals("delCondition")) { 
			ReportAssociateBean rab = miForm.getRab();
			ReportAssociateFieldBean whereField = null;
			// subAction is the zero-based position of the condition to remove.
			Integer indexToRemove = Integer.parseInt(request.getParameter("subAction"));
			boolean addDelim = false;

			if (rab.getReportAssociateFields()!=null && rab.getReportAssociateFields().size() > 0) {
				Iterator fi = rab.getReportAssociateFields().iterator();
				while (fi.hasNext()) {
					ReportAssociateFieldBean fsb = (ReportAssociateFieldBean) fi.next();
					if (fsb.getHierarchyLevel()!=null && fsb.getHierarchyLevel() == -1) {
						whereField = fsb;
						break;
					}
				}
			}
			// The clause is re-joined with ", " before splitting, so for example, removing index 1
			// from "a, b, c" splits it into ["a"," b"," c"] and gives "a" + "," + " c" = "a, c".
			applyRelatedConditions(miForm, whereField);
			if (whereField != null && whereField.getSQLWhereClause()!=null) {
				String mangledClause = whereField.getSQLWhereClause();
				String newClause = "";
				String components[] = mangledClause.split(",",-1);// limit -1 keeps blank components
				for (int i=0;i<components.length;i++) {
					// An index outside the component range removes nothing and only re-joins the
					// clause.
					if (i != indexToRemove) {
						if (addDelim) {
							newClause = newClause + ",";
						} else {
							addDelim = true;
						}
						newClause = newClause + components[i];
					}
					
				}
				whereField.setSQLWhereClause(newClause);
			}
			return AjaxResult.createRedirect("/includes/RelatedReportsProperties.jsp", false);
		} else if (action.equals("changeJoinType")) { 
			// subAction carries the new relationship type code.
			String type = request.getParameter("subAction");
			ReportAssociateBean rab = miForm.getRab();
			// A fresh association keeps the ids and sort order but resets the hyperlink field to 0
			// and loses every previous parent-field mapping.
			ReportAssociateBean newRab = new ReportAssociateBean();
			ReportWrapperBean relatedRwb = miForm.getRelatedReportsRwb();
			newRab.setParentReportId(rab.getParentReportId());
			newRab.setChildReportId(rab.getChildReportId());
			newRab.setRltshpTypeCode(type);
			newRab.setSortOrder(rab.getSortOrder());
			newRab.setAssociationId(rab.getAssociationId());
			newRab.setHyperlinkFieldId(0);
			// Uses the child wrapper stored by populatePropertiesPanel, so that action must run
			// first in the session.
			this.buildAssociateBean(newRab, miForm, relatedRwb);
			
			miForm.setRab(newRab);

			return AjaxResult.createRedirect("/includes/RelatedReportsProperties.jsp", false);
		} else if (action.equals("changeConditionField")) {
			ReportAssociateBean rab = miForm.getRab();
			ReportAssociateFieldBean field = null;
			for (int i=0;i<rab.getReportAssociateFields().size(); i++) {
				field = rab.getReportAssociateFields().get(i);
				if (field.getChildFilterId() != null) {
					String v = (String)miForm.getParentFieldMap().get(field.getChildFilterId().toString());
					if (v != null) {
						int delimPos = v.indexOf('|');
						if (delimPos >= 0) {
							if (v.substring(delimPos + 1).trim().length() > 0) {
								field.setParentFieldId(Integer.valueOf(v.substring(delimPos + 1)));
							}
						} else {
							//handle the primary CONDITIONALDIRECT and CONDITIONALDRILL fields
							if (field.getChildFilterId() == 0 && ("CONDITIONALDRILL".equals(rab.getRltshpTypeCode()) || "CONDITIONALDIRECT".equals(rab.getRltshpTypeCode()))) {
								// an empty value means no parent field is selected
								if (v != null && v.trim().equals("")) {
									field.setParentFieldId(0);
								} else {
									field.setParentFieldId(Integer.valueOf(v));
								}
							} else if (delimPos == -1) {
								// A bare value on any other field resets its parent to 0.
								field.setParentFieldId(0);
							}
						}
					}
				}
			}
			return AjaxResult.createRedirect("/includes/RelatedReportsProperties.jsp", false);
		} else if (action.equals("refreshCodisplay")) { 
			ReportAssociateFieldBean field = null;
			List fieldList = miForm.getRab().getReportAssociateFields();
			for (int i=0; i<fieldList.size(); i++) {
				field = (ReportAssociateFieldBean)fieldList.get(i);
				//clear out any parent references
				field.setParentFieldId(null);
			
			}
			return AjaxResult.createRedirect("/includes/RelatedReportsProperties.jsp", false);
		} else if (action.equals("promptCondition")) { 
			// subAction is pipe-delimited with at least six tokens; token 4 is the display report
			// id and token 5 the column id.
			String subAction = request.getParameter("subAction");
			String[] tokens = subAction.split("\\|");
			Integer displayReportId = Integer.parseInt(tokens[4]);
			Integer columnId = Integer.parseInt(tokens[5]);
			miForm.setDisplayReportId(displayReportId);
			MIFilterPromptProcess filterPromptProcess = new MIFilterPromptProcess();
			ActionErrors errors = filterPromptProcess.generateFilterPrompt(miForm, subAction, sb); 
			if (errors != null) {
				throw new ActionErrorsException(errors);
			}
			// The related-report condition prompt always uses the INLIST operator, whatever the
			// generated filter had.
			miForm.getFilter().setColumnOperator("INLIST");
			// The prompt JSP reads its view model from the "FilterPromptViewModel" request
			// attribute.
			request.setAttribute("FilterPromptViewModel",RelatedReportsFilterPromptViewModel.createInstance(miForm, sb, columnId));
			return AjaxResult.createRedirect("/includes/MIFilterPrompt.jsp", false);
		} else if (action.equals("promptFilterSelect") || "promptValues".equals(action)) {
			String subAction = request.getParameter("subAction");
			String[] tokens = subAction.split("\\|");
			Integer columnId = Integer.parseInt(tokens[5]);
			ReportFilterPrompt reportFilterPrompt = null;
			boolean validDialog = true;

			// A GET of promptValues only returns the prompt values for the column and leaves the
			// condition clause untouched.
			if ("promptValues".equals(action) && "GET".equals(request.getMethod())) {
				reportFilterPrompt = new ReportFilterPrompt(request, miForm, sb);
				return reportFilterPrompt.reportPromptValuesAction(false, true, RelatedReportsFilterPromptViewModel.createInstance(miForm, sb, columnId));
			}

			ReportAssociateBean rab = miForm.getRab();
			ReportAssociateFieldBean whereField = null;
			if (rab.getReportAssociateFields()!=null && rab.getReportAssociateFields().size() > 0) {
				Iterator fi = rab.getReportAssociateFields().iterator();
				while (fi.hasNext()) {
					ReportAssociateFieldBean fsb = (ReportAssociateFieldBean) fi.next();
					if (fsb.getHierarchyLevel()!=null && fsb.getHierarchyLevel() == -1) {
						whereField = fsb;
						break;
					}
				}
			}
			
			if ("promptValues".equals(action)) {
				reportFilterPrompt = new ReportFilterPrompt(request, miForm, sb);
				// For promptValues, the dialog state is applied to the form first, and the
				// selections are only written to the clause if shouldPersistSelections allows it.
				reportFilterPrompt.applyModelState();
				validDialog = reportFilterPrompt.shouldPersistSelections();
			} else {
				String[] checkboxes = request.getParameterValues("chk");
				if (checkboxes == null) {
					// No values selected
					miForm.setChk(null);
					// With no checkbox submitted, the condition field is set to a placeholder of
					// empty entries, and the update below is skipped because chk is now null.
					whereField.setSQLWhereClause(" , , ");
				}
			}

			if (miForm.getChk() != null && validDialog) {
		        ReportFilterBean filterBean = miForm.getFilter();
		        ReportWrapperBean rwb = miForm.getRwb();
		        ReportFieldTemplateBean template = null;
		        // The value template comes from the filter when it has a nonzero id, and otherwise
		        // from the form's prompt template id. It may stay null.
		        if (filterBean.getFilterId()!=null && !Const.ZERO.equals(filterBean.getFilterId())) {
		        	template = rwb.getTemplateForFilter(filterBean.getFilterId());
		        }
		        if (template == null && miForm.getPromptTemplateId()!=null && !Const.ZERO.equals(miForm.getPromptTemplateId())) {
		        	template = rwb.getReportFieldTemplates().get(miForm.getPromptTemplateId());
		        }
		        ReportFieldBean reportField = rwb.getFields().get(columnId);
		        DataFormatter formatter = new DataFormatter(new ReportLevelFilterContext(rwb), template,reportField,false,null,sb.getPersonSearchIpOrg());
		        // Each selected value is appended with ", " after it, so ["A","B"] gives the
		        // clause "A, B, " with a trailing separator.
		        List rawList = new MIFilterPromptProcess().getListOfSelected(miForm, formatter, 2, miForm.getChk());
		        StringBuilder newClause = new StringBuilder();
		        final String delim = ", ";
		        Iterator fi = rawList.iterator();
		        while (fi.hasNext()) {
		        	String val = (String) fi.next();
		        	newClause.append(val);
		        	newClause.append(delim);
		        }
		        whereField.setSQLWhereClause(newClause.toString());
			}
			return AjaxResult.createRedirect("/includes/RelatedReportsProperties.jsp", false);
		} else if (action.equals("promptFilterReverseSort")) {
			// An absent chk parameter clears earlier selections before the list order is reversed
			// and the prompt is redrawn.
			if (request.getParameter("chk") == null) {
				miForm.setChk(null);
			}
			String subAction = request.getParameter("subAction");
			String[] tokens = subAction.split("\\|");
			Integer columnId = Integer.parseInt(tokens[5]);
			new MIFilterPromptProcess().reverseList(miForm);
			request.setAttribute("FilterPromptViewModel",RelatedReportsFilterPromptViewModel.createInstance(miForm, sb, columnId));
			return AjaxResult.createRedirect("/includes/MIFilterPrompt.jsp", false);
		} else if (action.equals("loadReportDefinition")) {
			
			// org.json's bean constructor turns the model's public getters into JSON properties.
			ReportDefinitionModelReportImpl reportDefinition = new ReportDefinitionModelReportImpl(miForm.getRwb(), sb, miForm);
			
			results = new JSONObject(reportDefinition).toString();
			resultCategory = "application/json";
		} else if (action.equals("loadReportSaveInfo")) {

			ReportSaveInfoModelReportImpl saveInfo = new ReportSaveInfoModelReportImpl(miForm.getRwb(), sb);
			results = new JSONObject(saveInfo).toString();
			resultCategory = "application/json";
		} else if (action.equals("saveReport")) {
			String status = request.getParameter("status");
			
			// The saveAs flag is true only when saveType is exactly "saveAs". Both payloads are
			// parsed from JSON request parameters before saving.
			ActionErrors errors = ReportSaveProcess.saveReport(miForm, sb, status, 
					ReportDefinitionModelImpl.fromJSON(request.getParameter("reportJson")),
					ReportSaveInfoModelImpl.fromJSON(request.getParameter("saveJson")),
					"saveAs".equals(request.getParameter("saveType")));
			throwErrors(errors);
			
			results = "";
			// Only activation and approval requests tell the client to run the report next; any
			// other status returns an empty body.
			if ("activate".equals(status) || "requestApproval".equals(status)) {
				JSONObject obj = new JSONObject();
				obj.put("submitAction", "runreport");
				results = obj.toString();
			}
			
			resultCategory = "application/json";
		} else if (action.equals("checkReportName")) {
			boolean nameExists = false;
			String newReportName = request.getParameter("reportName");
			
			// A blank name is never reported as a conflict.
			if (!UtilString.isNullOrEmpty(newReportName)) {
				newReportName = newReportName.trim();
				List currentReportIds = new ArrayList();
				ReportWrapperBean rwb = miForm.getRwb();
				// The current report and its nonzero parent are excluded, so renaming within the
				// same report family does not count as a clash.
				currentReportIds.add(rwb.getReportId());
				Integer parentReportId = rwb.getReportHeader().getParentReportId();
				if (parentReportId != null && ! Const.ZERO.equals(parentReportId)) {
					currentReportIds.add(parentReportId);
				}
				Integer conflictingReportId = MIReportProcess.findExistingReportIdByName(null, sb.getPersonSearchIpOrg(), newReportName, currentReportIds);
				if (conflictingReportId != null) {
					nameExists = true;
				}
			}
			resultCategory = "text/plain";
			results = nameExists ? "exists" : "";
		} 
		return  AjaxResult.createResult(results, resultCategory);
    }


	/**
	 * Builds the form's map from child filter id (as a string) to the selected parent, in the
	 * value formats parsed by changeConditionField. CONDITIONALDIRECT fields and the
	 * CONDITIONALDRILL condition field map to a bare parent id, and each of these needs a non-null
	 * parent. Other fields map to "TYPE|" when the parent is null or zero, or to "TYPE|id"
	 * otherwise. Example: CODISPLAY, child 5, parent 12 gives "5" mapped to "FIELD|12".
	 */
	private void buildParentFieldMap(ReportAssociateBean rab, MIForm miForm) {
		String type = null;
		Map fieldMap = new HashMap();
		// Types not named here leave type null, which is written into the value as "null|".
		if ("CONDITIONALDIRECT".equals(rab.getRltshpTypeCode()) || "CODISPLAY".equals(rab.getRltshpTypeCode()) || "DIRECTLINK".equals(rab.getRltshpTypeCode())) {
			type = "FIELD";
		} else if ("CODISPLAYFILTER".equals(rab.getRltshpTypeCode()) || "TABBEDFILTER".equals(rab.getRltshpTypeCode()) || "TABBED".equals(rab.getRltshpTypeCode())) {
			type = "FILTER";
		}
		
		List fields = rab.getReportAssociateFields();
		// A null field list yields an empty map rather than an exception.
		Iterator fi = (fields == null ? new ArrayList() : fields).iterator();
		while (fi.hasNext()) {
			ReportAssociateFieldBean field = (ReportAssociateFieldBean)fi.next();
			// For drill types the prefix is chosen per field: a clause equal to "FILTER" marks a
			// filter mapping, and anything else marks a field mapping.
			if ("DRILL".equals(rab.getRltshpTypeCode())||"CONDITIONALDRILL".equals(rab.getRltshpTypeCode())) { 
				if ("FILTER".equals(field.getSQLWhereClause())) {
					type = "FILTER";
				} else {
					type = "FIELD";
				}
			}
			if ( 
					(field.getChildFilterId() == 0 && field.getHierarchyLevel() == -1 && "CONDITIONALDRILL".equals(rab.getRltshpTypeCode()))
					|| 
					"CONDITIONALDIRECT".equals(rab.getRltshpTypeCode())
			   ) {
					 fieldMap.put(field.getChildFilterId().toString(), Integer.toString(field.getParentFieldId().intValue()));
			} else if (field.getParentFieldId() == null || Const.ZERO.equals(field.getParentFieldId())) {
				fieldMap.put(field.getChildFilterId().toString(), type + "|");
			} else {
				fieldMap.put(field.getChildFilterId().toString(),type + "|" + field.getParentFieldId());
			}
		}
		miForm.setParentFieldMap(fieldMap);
	}

	/**
	 * Mutates and returns rab; the caller ignores the return value. It makes one blank mapping per
	 * child prompt filter, except for CONDITIONALDIRECT, which gets none from the filters.
	 */
	private ReportAssociateBean buildAssociateBean(ReportAssociateBean rab, MIForm miForm, ReportWrapperBean relatedRwb) {
		ArrayList filters = relatedRwb.getPromptFilters();
		if (filters!=null && filters.size() != 0 && !rab.getRltshpTypeCode().equals("CONDITIONALDIRECT")) {
			ArrayList newAssociateList = new ArrayList();
			Iterator fItr = filters.iterator();
			ReportAssociateFieldBean newAssociate = null;
			while (fItr.hasNext()) {
				ReportFilterBean currentFilter = (ReportFilterBean) fItr.next();
				newAssociate = new ReportAssociateFieldBean();
				newAssociate.setChildFilterId(currentFilter.getFilterId());
				newAssociateList.add(newAssociate);
			}
			rab.setReportAssociateFields(newAssociateList);
		} else {
			rab.setReportAssociateFields(null);
		}
		String tmpRltshpTypeCode = rab.getRltshpTypeCode();
		// tabbed and co-display links with prompt filters become their FILTER variants
		if ((tmpRltshpTypeCode.equals("TABBED") || tmpRltshpTypeCode.equals("CODISPLAY")) && filters.size() > 0) {
			rab.setRltshpTypeCode(tmpRltshpTypeCode + "FILTER");
		}
		// Both conditional types get a blank condition field at level -1, creating the list first
		// if the filter step left it null.
		if (rab.getRltshpTypeCode().equals("CONDITIONALDRILL") || rab.getRltshpTypeCode().equals("CONDITIONALDIRECT")) {
			ReportAssociateFieldBean whereField = new ReportAssociateFieldBean();
			whereField.setHierarchyLevel(new Integer(-1));
			whereField.setParentFieldId(0);
			whereField.setChildFilterId(0);
			whereField.setSQLWhereClause("");
			if (rab.getReportAssociateFields() == null) {
				rab.setReportAssociateFields(new ArrayList());
			}
			rab.getReportAssociateFields().add(whereField);
		}
		buildParentFieldMap(rab, miForm);	
		if (rab.getRltshpTypeCode().equals("CONDITIONALDIRECT") || rab.getRltshpTypeCode().equals("CONDITIONALDRILL")) {
			Collections.sort(rab.getReportAssociateFields(), new UtilComparator("HierarchyLevel"));
		}
		return rab;
	}

	/**
	 * Joins the form's submitted conditions with ", " and overwrites the clause. ["x","y","z"]
	 * gives "x, y, z", and a null array gives an empty clause. whereField must be non-null.
	 */
	private void applyRelatedConditions(MIForm miForm, ReportAssociateFieldBean whereField) {
		StringBuilder newClause = new StringBuilder();
		if (miForm.getRelatedApplyConditions() != null) {
			String[] ra = miForm.getRelatedApplyConditions();
			for (int i = 0; i < ra.length; i++) {
				newClause.append(ra[i]);
				if (i < ra.length - 1) {
					newClause.append(", ");
				}
			}
		}
		whereField.setSQLWhereClause(newClause.toString());
	}
}
