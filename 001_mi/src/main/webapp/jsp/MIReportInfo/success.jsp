<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Report Info"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Report Info (MIPreReportInfoAction:success): the report the action loaded (session ReportInfoRWB), what it put in the request, and a form that posts back to /MIReportInfo.i4. --%>
<h2><mi:value bean="${sessionScope.ReportInfoRWB}" path="reportHeader.reportName"/></h2>
<p><mi:value bean="${sessionScope.ReportInfoRWB}" path="reportHeader.reportDescription"/></p>
<mi:form action="/MIReportInfo">
<mi:any label="Report info access list" value="${requestScope['ReportInfoAccessList']}"/>
<mi:field name="reportId" label="Report id" bean="${sessionScope.ReportInfoRWB.reportHeader}"/>
<mi:buttons actions="sql"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
