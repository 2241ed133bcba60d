<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Pre Report Data"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Pre Report Data (PreReportDataAction:success): what the action put in the session form MIForm and the request, and a form that posts back to /PreReportData.i4. --%>
<mi:form action="/PreReportData">
<mi:any label="Current rwb" value="${f.currentRwb}"/>
<mi:any label="Display report id" value="${f.displayReportId}"/>
<mi:any label="Inaccessible fields" value="${f.inaccessibleFields}"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
