<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Report Filter Value"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Report Filter Value (MIReportFilterValueAction:success): what the action put in the session form MIForm and the request, and a form that posts back to /MIReportFilterValue.i4. --%>
<mi:form action="/MIReportFilterValue">
<mi:any label="Allow user prompt" value="${f.allowUserPrompt}"/>
<h3>Edit filter</h3>
<mi:edit bean="${f.editFilter}" prefix="editFilter."/>
<h3>Filter</h3>
<mi:edit bean="${f.filter}" prefix="filter."/>
<mi:any label="Format map" value="${f.formatMap}"/>
<mi:field name="alert" label="Alert"/>
<mi:field name="index" label="Index"/>
<mi:field name="operator" label="Operator"/>
<mi:field name="refresh" label="Refresh"/>
<mi:field name="subAction" label="Sub action"/>
<mi:field name="type" label="Type"/>
<mi:buttons actions="addListEntry,deleteListEntry,submit"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
