<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Report Info"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Report Info (MIPreReportInfoAction:success): what the action put in the session form MIForm and the request, and a form that posts back to /MIReportInfo.i4. --%>
<mi:form action="/MIReportInfo">
<mi:any label="Report info access list" value="${requestScope['ReportInfoAccessList']}"/>
<mi:field name="reportId" label="Report id"/>
<mi:buttons actions="sql"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
