<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Data Source Filter Records"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Data Source Filter Records (MIDataSourceFilterRecordsAction:success): what the action put in the session form MIForm and the request, and a form that posts back to /MIDataSourceFilterRecords.i4. --%>
<mi:form action="/MIDataSourceFilterRecords">
<mi:any label="Page start" value="${f.pageStart}"/>
<mi:any label="Existing filters" value="${f.existingFilters}"/>
<mi:buttons actions="back,next"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
