<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Report summary settings: layout, dividers, dashboard display, colour and sparklines, saved
     through MIReportSummaryAjax (saveSettings). --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<mi:value bean="${f.rwb}" path="reportSummary" var="reportSummary"/>
<mi:form action="/MIReportSummaryAjax">
<mi:any label="Settings" value="${requestScope.reportSummary.settings}"/>
<mi:field name="data" label="Layout, dividers, dashboard display, colour, sparkline (comma separated)"/>
<mi:buttons actions="saveSettings"/>
</mi:form>
