<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Report summary preview: every entity of the summary (request attribute reportSummary, set
     by ReportSummary.jsp) and its settings; each entity may be deleted or moved. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<mi:value bean="${f.rwb}" path="reportSummary" var="reportSummary"/>
<mi:any label="Primary metric" value="${requestScope.reportSummary.primaryMetric}"/>
<mi:any label="Secondary metrics" value="${requestScope.reportSummary.secondaryMetrics}"/>
<mi:any label="Dimensions" value="${requestScope.reportSummary.dimensions}"/>
<mi:any label="Settings" value="${requestScope.reportSummary.settings}"/>
<mi:form action="/MIReportSummaryAjax">
<mi:field name="originalIndex" label="Move from position"/>
<mi:field name="newIndex" label="to position"/>
<mi:buttons actions="moveEntity,clearSummary"/>
</mi:form>
