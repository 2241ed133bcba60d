<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Report Drill"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Report Drill (MIPreReportDrillAction:success): what the action put in the session form MIForm and the request, and a form that posts back. --%>
<mi:any label="Parent field map" value="${f.parentFieldMap}"/>
<mi:any label="Rab" value="${f.rab}"/>
<mi:any label="Related reports rwb" value="${f.relatedReportsRwb}"/>
<mi:any label="Source filter values" value="${f.sourceFilterValues}"/>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
