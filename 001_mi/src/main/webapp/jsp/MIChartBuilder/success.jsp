<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Chart Builder"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Chart Builder (MIChartBuilderAction:success, MIPreChartBuilderAction:success): what the action put in the session form MIForm and the request, and a form that posts back to /MIChartBuilder.i4. --%>
<mi:form action="/MIChartBuilder">
<mi:any label="Csv entry" value="${f.csvEntry}"/>
<mi:any label="Csv rvb" value="${f.csvRvb}"/>
<mi:any label="Current rwb" value="${f.currentRwb}"/>
<mi:any label="Report id" value="${requestScope['ReportId']}"/>
<mi:field name="subAction" label="Sub action"/>
<mi:buttons actions="charts,close,csvData,csvPreview,data,delete,filters,mdx,navigateTo,openProfilePage,output,relatedReports,runreport,sql,undoChanges"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
