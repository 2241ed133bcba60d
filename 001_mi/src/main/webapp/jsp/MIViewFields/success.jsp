<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="View Fields"/>
<%-- The columns the view offers as fields (of its table, SQL ...): read when the page shows a view
     whose columns the form does not hold yet. --%>
<%
	com.brinorix.mi.web.form.MIForm viewForm = (com.brinorix.mi.web.form.MIForm) session.getAttribute("MIForm");
	java.util.List<com.brinorix.mi.data.ReportFieldTemplateBean> columns = viewForm.getAvailableFields();
	Integer viewId = viewForm.getRvb().getViewId();
	if (viewId != null && (columns.isEmpty() || !viewId.equals(columns.get(0).getViewId()))) {
		org.apache.struts.action.ActionErrors loadErrors = com.brinorix.mi.process.MIViewProcess.loadViewFields(viewForm,
				(com.brinorix.data.SessionBean) session.getAttribute("SessionData"));
		if (loadErrors != null) request.setAttribute(org.apache.struts.Globals.ERROR_KEY, loadErrors);
	}
	// the parameters of the field's formatter (decimal places, prefix, date format ...): key "class|parameter" to its name
	String formatterClass = viewForm.getRftb().getCustomDataType();
	com.brinorix.mi.interfaces.CustomFormatter formatter = formatterClass == null ? null : com.brinorix.mi.util.CustomFormatterList.getInstance().getCustomFormatter(formatterClass);
	java.util.Map<String, String> formatterParameters = new java.util.LinkedHashMap<String, String>();
	if (formatter != null && formatter.getParameters() != null) {
		for (com.brinorix.mi.interfaces.UserInputParameters.Parameter p : formatter.getParameters()) {
			formatterParameters.put(formatterClass + "|" + p.getUniqueKey(), p.getDisplayName());
		}
	}
	pageContext.setAttribute("formatterParameters", formatterParameters);
	// the converters to choose for the field (class to name) and the parameters of the one chosen: key "class|parameter" to its name
	java.util.Map<String, String> converters = new java.util.LinkedHashMap<String, String>();
	for (com.brinorix.mi.interfaces.Converter c : com.brinorix.mi.util.ConverterList.getInstance().getConverters()) {
		converters.put(c.getClass().getName(), c.getName());
	}
	pageContext.setAttribute("converters", converters);
	String converterClass = viewForm.getRfcb().getClassName();
	com.brinorix.mi.interfaces.Converter converter = converters.containsKey(converterClass) ? com.brinorix.mi.util.ConverterList.getInstance().getConverter(converterClass) : null;
	java.util.Map<String, String> converterParameters = new java.util.LinkedHashMap<String, String>();
	if (converter != null && converter.getParameters() != null) {
		for (com.brinorix.mi.interfaces.UserInputParameters.Parameter p : converter.getParameters()) {
			converterParameters.put(converterClass + "|" + p.getUniqueKey(), p.getDisplayName());
		}
	}
	pageContext.setAttribute("converterParameters", converterParameters);
%>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- View Fields (MIViewFieldsAction:success): what the action put in the session form MIForm and the request, and a form that posts back to /MIViewFields.i4. --%>
<mi:form action="/MIViewFields">
<mi:any label="Additive radio" value="${f.additiveRadio}"/>
<mi:any label="Arg date" value="${f.argDate}"/>
<mi:any label="Arg index" value="${f.argIndex}"/>
<mi:any label="Arg values" value="${f.argValues}" chk="chk"/>
<mi:any label="Col groups" value="${f.colGroups}"/>
<mi:any label="Column keys" value="${f.columnKeys}"/>
<mi:any label="Constraint map" value="${f.constraintMap}"/>
<mi:any label="Csv entry" value="${f.csvEntry}"/>
<mi:any label="Edit col group" value="${f.editColGroup}"/>
<mi:any label="Field converter list" value="${f.fieldConverterList}"/>
<mi:any label="Field parameter map" value="${f.fieldParameterMap}"/>
<mi:any label="Filter group source filter" value="${f.filterGroupSourceFilter}"/>
<mi:any label="Format parameter map" value="${f.formatParameterMap}"/>
<h3>Gpb</h3>
<mi:edit bean="${f.gpb}" prefix="gpb."/>
<h3>Gpfrb</h3>
<mi:edit bean="${f.gpfrb}" prefix="gpfrb."/>
<mi:any label="Group available" value="${f.groupAvailable}"/>
<mi:any label="Multi edit same type" value="${f.multiEditSameType}"/>
<mi:any label="Olap field values" value="${f.olapFieldValues}"/>
<mi:any label="Result map" value="${f.resultMap}"/>
<mi:any label="Rfb" value="${f.rfb}"/>
<h3>Rfcb</h3>
<div class="field"><label for="rfcb.className">Converter</label> <select name="rfcb.className" id="rfcb.className"><option value=""></option>
<c:forEach var="c" items="${converters}"><option value="<c:out value="${c.key}"/>"<c:if test="${f.rfcb.className == c.key}"> selected="selected"</c:if>><c:out value="${c.value}"/></option></c:forEach></select></div>
<c:forEach var="p" items="${converterParameters}">
<mi:field name="fieldParameter(${p.key})" label="${p.value}" value="${empty f.fieldParameterMap[p.key] ? '' : f.fieldParameterMap[p.key]}"/>
</c:forEach>
<h3>Rftb</h3>
<mi:edit bean="${f.rftb}" prefix="rftb."/>
<c:forEach var="p" items="${formatterParameters}">
<mi:field name="formatParameter(${p.key})" label="${p.value}" value="${empty f.formatParameterMap[p.key] ? '' : f.formatParameterMap[p.key]}"/>
</c:forEach>
<mi:any label="Rwb" value="${f.rwb}"/>
<mi:any label="Saved field id" value="${f.savedFieldId}"/>
<mi:any label="Sql error" value="${f.sqlError}"/>
<mi:any label="Available fields" value="${f.availableFields}"/>
<mi:any label="Constraint list" value="${f.constraintList}"/>
<mi:any label="Name map" value="${f.nameMap}"/>
<mi:any label="Sub query map" value="${f.subQueryMap}"/>
<mi:any label="Template hierarchies" value="${f.templateHierarchies}"/>
<mi:any label="Template map" value="${f.templateMap}"/>
<mi:any label="Report id" value="${requestScope['ReportId']}"/>
<mi:field name="allowBulkFormat" label="Allow bulk format" type="boolean"/>
<mi:field name="argColName" label="Arg col name"/>
<mi:field name="argSysDateOff" label="Arg sys date off"/>
<mi:field name="argSysDateOp" label="Arg sys date op"/>
<mi:field name="argSysDatePeriod" label="Arg sys date period"/>
<mi:field name="argType" label="Arg type"/>
<mi:field name="argValue" label="Arg value"/>
<mi:field name="columnKey" label="Column key"/>
<mi:field name="drillRadio" label="Drill radio" type="boolean"/>
<mi:field name="fnName" label="Fn name"/>
<mi:field name="multiEdit" label="Multi edit" type="boolean"/>
<mi:field name="refTypeRadio" label="Ref type radio"/>
<mi:field name="tempCatCode" label="Temp cat code"/>
<mi:field name="filterGroupSourceFilter" label="Filter group source filter"/>
<mi:field name="filtergroupaccesstab" label="Filtergroupaccesstab"/>
<mi:field name="paramdays" label="Paramdays"/>
<mi:field name="paramop" label="Paramop"/>
<mi:field name="rftb.allowUserEntryFilterSuggestions" label="Rftb.allow user entry filter suggestions"/>
<mi:field name="rftb.calculationPermitted" label="Rftb.calculation permitted"/>
<mi:field name="rftb.displayPermitted" label="Rftb.display permitted"/>
<mi:field name="rftb.drillAnywherePermitted" label="Rftb.drill anywhere permitted"/>
<mi:field name="rftb.groupingPermitted" label="Rftb.grouping permitted"/>
<mi:field name="rftb.restrictBySourceFilter" label="Rftb.restrict by source filter"/>
<mi:field name="rftb.sortPermitted" label="Rftb.sort permitted"/>
<mi:field name="subAction" label="Sub action"/>
<mi:buttons actions="MIAdminConsole,access,activateandsave,addCategory,addColGroup,addFilter,addcalc,addparam,allowformat,back,calcValues,calcdefinition,calcformula,calcinitial,cancel,cancelArgument,cancelColGroup,cancelConverter,cancelDelete,cancelcalc,changeFormat,close,confirmDelete,constraint,converters,csvPreview,definition,delete,deleteColGroup,deleteConverter,deleteField,deleteReport,edit,editArgument,editColGroup,editConverter,editField,fieldparamdefinition,fieldparamformat,filtergroupcacheproperties,filterproperties,finish,format,hierarchy,insertField,moveField,movedown,moveup,next,refresh,refreshRefCode,runReport,save,saveArgument,saveColGroup,saveConverter,selectConverter,selectMethod,testFormula,updateOlapDateFormat,updateOlapFormat,uploadGeoPack,usage"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
