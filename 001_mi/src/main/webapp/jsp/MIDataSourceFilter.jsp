<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Data Source Filter"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Data Source Filter ((global):MIDataSourceFilter): what the action put in the session form MIForm and the request, and a form that posts back to /MIDataSourceFilterRecords.i4. --%>
<mi:form action="/MIDataSourceFilterRecords">
<mi:any label="Alb" value="${f.alb}"/>
<mi:any label="Client sources" value="${f.clientSources}"/>
<mi:any label="Source id" value="${f.sourceId}"/>
<mi:any label="Availability" value="${f.availability}"/>
<mi:any label="Available tables" value="${f.availableTables}"/>
<mi:any label="Password" value="${f.password}"/>
<mi:any label="Password2" value="${f.password2}"/>
<mi:any label="Rvsb" value="${f.rvsb}"/>
<mi:any label="Page start" value="${f.pageStart}"/>
<mi:any label="Existing filters" value="${f.existingFilters}"/>
<mi:buttons actions="back,next"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
