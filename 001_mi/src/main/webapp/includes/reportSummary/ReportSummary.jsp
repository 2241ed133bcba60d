<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- The report summary editor (MIReportSummaryAjaxAction): the summary of the report being edited
     (MIForm.rwb.reportSummary), showing its current page (Preview, Settings, PrimaryMetric,
     SecondaryMetric or Dimension), with the page links. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<mi:value bean="${f.rwb}" path="reportSummary" var="reportSummary"/>
<mi:value bean="${requestScope.reportSummary}" path="currentPage" var="reportSummaryPage"/>
<div class="fragment" id="ReportSummary">
<h3>Report summary</h3>
<div class="errors"><html:errors/></div>
<p>
<a href="${pageContext.request.contextPath}/MIReportSummaryAjax.i4?action=changePage&amp;page=Preview">Preview</a> |
<a href="${pageContext.request.contextPath}/MIReportSummaryAjax.i4?action=changePage&amp;page=Settings">Settings</a> |
<a href="${pageContext.request.contextPath}/MIReportSummaryAjax.i4?action=editPrimaryMetric">Primary metric</a> |
<a href="${pageContext.request.contextPath}/MIReportSummaryAjax.i4?action=editSecondaryMetric">New secondary metric</a> |
<a href="${pageContext.request.contextPath}/MIReportSummaryAjax.i4?action=editDimension">New dimension</a>
</p>
<c:choose>
<c:when test="${reportSummaryPage == 'ReportSummarySettings.jsp'}"><jsp:include page="/includes/reportSummary/ReportSummarySettings.jsp"/></c:when>
<c:when test="${reportSummaryPage == 'ReportSummaryPrimaryMetric.jsp'}"><jsp:include page="/includes/reportSummary/ReportSummaryPrimaryMetric.jsp"/></c:when>
<c:when test="${reportSummaryPage == 'ReportSummarySecondaryMetric.jsp'}"><jsp:include page="/includes/reportSummary/ReportSummarySecondaryMetric.jsp"/></c:when>
<c:when test="${reportSummaryPage == 'ReportSummaryDimension.jsp'}"><jsp:include page="/includes/reportSummary/ReportSummaryDimension.jsp"/></c:when>
<c:otherwise><jsp:include page="/includes/reportSummary/ReportSummaryPreview.jsp"/></c:otherwise>
</c:choose>
</div>
