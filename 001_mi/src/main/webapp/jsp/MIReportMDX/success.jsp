<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Report MDX"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Report MDX (MIPreReportMDXAction:success, MIReportMDXAction:success): what the action put in the session form MIForm and the request, and a form that posts back to /MIReportMDX.i4. --%>
<mi:form action="/MIReportMDX">
<mi:any label="Available tables" value="${f.availableTables}"/>
<mi:any label="Edit rwb" value="${f.editRwb}"/>
<mi:any label="Edit sql" value="${f.editSql}"/>
<mi:any label="Current open" value="${f.currentOpen}"/>
<mi:any label="Display" value="${f.display}"/>
<mi:any label="Search results" value="${f.searchResults}"/>
<mi:any label="Result map" value="${f.resultMap}"/>
<mi:field name="sql" label="Sql"/>
<mi:field name="sqlError" label="Sql error" type="boolean"/>
<mi:field name="currentOpen" label="Current open"/>
<mi:field name="display" label="Display"/>
<mi:buttons actions="cancelEdit,editMDX,next,refresh,reportentry,saveMDX,search,topNavLogoff,validateMDX"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
