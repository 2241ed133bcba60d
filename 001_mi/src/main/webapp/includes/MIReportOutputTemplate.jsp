<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- The output of the report on display (MIForm.currentRwb where it is the report of displayReportId, else rwb): its title, why it did not
     run where it did not, the image of its chart (once drawn) and its rows. isPrint=true leaves out the links. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<c:set var="rpt" value="${not empty f.currentRwb && f.currentRwb.reportId == f.displayReportId ? f.currentRwb : f.rwb}"/>
<div class="report">
<mi:value bean="${rpt}" path="reportHeader.reportId" var="outputReportId"/>
<h2><mi:value bean="${rpt}" path="reportHeader.reportName"/></h2>
<p><mi:value bean="${rpt}" path="reportHeader.reportDescription"/></p>
<mi:value bean="${rpt}" path="runError" var="outputRunError"/>
<c:if test="${not empty outputRunError && outputRunError != 'RUN_NOERROR'}">
<p class="errors"><mi:value bean="${outputRunError}" path="messageKey" var="outputRunErrorKey"/>
<c:choose><c:when test="${not empty outputRunErrorKey}"><bean:message key='<%= String.valueOf(request.getAttribute("outputRunErrorKey")) %>'/></c:when><c:otherwise><c:out value="${outputRunError}"/></c:otherwise></c:choose></p>
</c:if>
<mi:value bean="${rpt}" path="defaultChartId" var="outputChartId"/>
<c:if test="${not empty outputReportId && not empty outputChartId && outputChartId != 0}">
<%-- the chart is drawn as the output's HTML is made: its components, built with the output page's render options --%>
<% com.brinorix.report.ReportContext outputContext = ((com.brinorix.mi.web.form.MIForm) session.getAttribute("MIForm")).getReportContextMap().get(String.valueOf(request.getAttribute("outputReportId")));
if (outputContext != null) com.brinorix.report.component.ReportComponent.create(outputContext, new com.brinorix.report.render.options.ReportOutputRenderOptions(session, outputContext)); %>
<p><img src="${pageContext.request.contextPath}/MIReportImage.i4?reportId=${outputReportId}&amp;reportSection=0&amp;multiChartId=${outputChartId}" alt=""/></p>
</c:if>
<mi:resultSet report="${rpt}"/>
<c:if test="${param.isPrint != 'true'}">
<p><a href="${pageContext.request.contextPath}/MIPreReportOutput.i4">Refresh</a></p>
</c:if>
</div>
