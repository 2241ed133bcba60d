<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Data Source Create"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Data Source Create ((global):MIDataSourceCreate): what the action put in the session form MIForm and the request, and a form that posts back to /MIDataSourceEditV71.i4. --%>
<mi:form action="/MIDataSourceEditV71">
<mi:any label="Csv entry" value="${f.csvEntry}"/>
<mi:any label="Csv update type" value="${f.csvUpdateType}"/>
<mi:any label="Default view id" value="${f.defaultViewId}"/>
<mi:any label="Availability" value="${f.availability}"/>
<mi:any label="Available tables" value="${f.availableTables}"/>
<h3>Rvsb</h3>
<mi:edit bean="${f.rvsb}" prefix="rvsb."/>
<mi:field name="rvsb.ipOrg" label="Organisation"/>
<mi:field name="rvsb.databasePath" label="Database path (schema)"/>
<mi:any label="Access level list" value="${f.accessLevelList}"/>
<mi:any label="Data source list" value="${f.dataSourceList}"/>
<mi:any label="Isolation levels" value="${f.isolationLevels}"/>
<mi:any label="Olap catalogs" value="${f.olapCatalogs}"/>
<mi:any label="Olap data sources" value="${f.olapDataSources}"/>
<mi:any label="Result map" value="${f.resultMap}"/>
<mi:any label="Schema list" value="${f.schemaList}"/>
<mi:any label="Search results" value="${f.searchResults}"/>
<mi:field name="password" label="Password" type="password"/>
<mi:field name="password2" label="Password2" type="password"/>
<mi:field name="broadcastChk" label="Broadcast chk"/>
<mi:field name="maxRowRadio" label="Max row radio"/>
<mi:field name="subscribeChk" label="Subscribe chk"/>
<mi:buttons actions="MIAdminConsole,cancel,cancelChanges,cancelPassword,changePassword,destroy,next,refresh,refreshConnMethod,refreshDatabaseType,savePassword,saveclose,setUnavailable,testConnection"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
