<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Report Format"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Report Format (MIReportFormatAction:success, MIPreReportFormatAction:success): what the action put in the session form MIForm and the request, and a form that posts back to /MIReportFormat.i4. --%>
<mi:form action="/MIReportFormat">
<h3>Alert</h3>
<mi:edit bean="${f.alert}" prefix="alert."/>
<h3>Edit filter</h3>
<mi:edit bean="${f.editFilter}" prefix="editFilter."/>
<mi:any label="Editing filter" value="${f.editingFilter}"/>
<h3>Filter</h3>
<mi:edit bean="${f.filter}" prefix="filter."/>
<mi:any label="Format field id" value="${f.formatFieldId}"/>
<mi:any label="Format map" value="${f.formatMap}" chk="chk"/>
<mi:any label="Format parameter map" value="${f.formatParameterMap}"/>
<mi:any label="Alert list" value="${f.alertList}"/>
<mi:field name="selectedMeasure" label="Selected measure"/>
<mi:field name="subAction" label="Sub action"/>
<mi:buttons actions="addAlert,addListItem,alertFilterAdd,alertFilterDelete,alertFilterDown,alertFilterEdit,alertFilterUp,alertFilterUpdate,cancelColumn,changeformat,clearAlert,closeAlerts,deleteAlert,deleteListItem,editAlert,newAlert,preAddAlert,refreshAlertFilter,refreshAlerts,selectColumn,setValue,updateAlert"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
