<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Report summary, Dimension being edited (reportSummary.currentEntity): its properties and the
     fields it may use, saved through MIReportSummaryAjax (saveEntity). --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<mi:value bean="${f.rwb}" path="reportSummary" var="reportSummary"/>
<mi:any label="Dimension" value="${requestScope.reportSummary.currentEntity}"/>
<mi:any label="Fields" value="${requestScope.reportSummary.dimensionFieldOptions}"/>
<mi:form action="/MIReportSummaryAjax">
<mi:field name="data" label="Entity values (comma separated, URL-encoded)"/>
<mi:buttons actions="saveEntity,refreshEntityPreview,deleteEntity"/>
</mi:form>
