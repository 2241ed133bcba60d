<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Report Output Print"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Report Output Print (MIReportOutputPrintAction:success): the report on display, printable (without its links), what the action put in the session form MIForm and the request, and a form that posts back to /MIReportOutputPrint.i4. --%>
<jsp:include page="/includes/MIReportOutputTemplate.jsp"><jsp:param name="isPrint" value="true"/></jsp:include>
<mi:form action="/MIReportOutputPrint">
<mi:any label="Current rwb" value="${f.currentRwb}"/>
<mi:any label="Display report id" value="${f.displayReportId}"/>
<mi:any label="Rwb" value="${f.rwb}"/>
<mi:field name="reportId" label="Report id"/>
<mi:field name="type" label="Type"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
