<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Report Filter"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Report Filter (MIPreReportFilterAction:success, MIReportFilterAction:success): what the action put in the session form MIForm and the request, and a form that posts back to /MIReportFilter.i4. --%>
<mi:form action="/MIReportFilter">
<mi:any label="Current rwb" value="${f.currentRwb}"/>
<mi:any label="Discussion warning" value="${f.discussionWarning}"/>
<mi:any label="Display report id" value="${f.displayReportId}"/>
<mi:any label="Edit rwb" value="${f.editRwb}"/>
<mi:any label="Format map" value="${f.formatMap}" chk="reportChk"/>
<mi:any label="Param filter list" value="${f.paramFilterList}"/>
<mi:any label="Param format map" value="${f.paramFormatMap}"/>
<mi:any label="Source filter values" value="${f.sourceFilterValues}"/>
<mi:any label="Source id" value="${f.sourceId}"/>
<mi:any label="Swb" value="${f.swb}"/>
<mi:any label="Date range type" value="${f.dateRangeType}"/>
<mi:any label="Constraint list" value="${f.constraintList}"/>
<mi:any label="Link dates" value="${f.linkDates}"/>
<mi:any label="Linked filters operators" value="${f.linkedFiltersOperators}"/>
<mi:field name="filter-" label="Filter-"/>
<mi:field name="index" label="Index"/>
<mi:field name="paramFilterId" label="Param filter id"/>
<mi:field name="propFilterId" label="Prop filter id"/>
<mi:field name="subAction" label="Sub action"/>
<mi:field name="type" label="Type"/>
<mi:field name="val1" label="Val1"/>
<mi:field name="val2" label="Val2"/>
<mi:field name="val3" label="Val3"/>
<mi:buttons actions="back,changeOp,changeParamOp,dateRangeOff,dateRangeRefresh,delete,disablePeriodTraversal,down,next,presetOff,presetRefresh,refresh,refreshFilter,refreshParamFilter,reportentry,reportpreview,selectValue,switchQuery,topNavLogoff,up,updateLinkDate,updateLinkedFilterOperator"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
