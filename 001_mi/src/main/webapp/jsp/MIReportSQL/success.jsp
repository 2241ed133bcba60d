<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Report SQL"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Report SQL (MIPreReportSQLAction:success, MIReportSQLAction:success): what the action put in the session form MIForm and the request, and a form that posts back to /MIReportSQL.i4. --%>
<mi:form action="/MIReportSQL">
<mi:any label="Available tables" value="${f.availableTables}"/>
<mi:any label="Edit rwb" value="${f.editRwb}"/>
<mi:any label="Filter info" value="${f.filterInfo}"/>
<mi:any label="Real view" value="${f.realView}"/>
<mi:any label="Current open" value="${f.currentOpen}"/>
<mi:any label="Display" value="${f.display}"/>
<mi:any label="Search results" value="${f.searchResults}"/>
<mi:any label="Result map" value="${f.resultMap}"/>
<mi:field name="editSql" label="Edit sql" type="boolean"/>
<mi:field name="searchString" label="Search string"/>
<mi:field name="sql" label="Sql"/>
<mi:field name="sqlError" label="Sql error" type="boolean"/>
<mi:field name="currentOpen" label="Current open"/>
<mi:field name="display" label="Display"/>
<mi:field name="subAction" label="Sub action"/>
<mi:buttons actions="cancelEdit,clearValid,editSQL,next,refresh,reportentry,resetFilters,saveSQL,search,toggleFolder,topNavLogoff,validateSQL"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
