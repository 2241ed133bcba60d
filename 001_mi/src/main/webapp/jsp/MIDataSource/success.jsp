<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Data Source"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Data Source (MIDataSourceAction:success): what the action put in the session form MIForm and the request, and a form that posts back to /MIDataSource.i4. --%>
<mi:form action="/MIDataSource" multipart="true">
<mi:any label="Password" value="${f.password}"/>
<mi:any label="Result map" value="${f.resultMap}"/>
<h3>Rvb</h3>
<mi:edit bean="${f.rvb}" prefix="rvb."/>
<h3>Rvsb</h3>
<mi:edit bean="${f.rvsb}" prefix="rvsb."/>
<mi:any label="Search text" value="${f.searchText}"/>
<mi:any label="Text edit" value="${f.textEdit}"/>
<mi:any label="View elements" value="${f.viewElements}"/>
<mi:any label="View sql" value="${f.viewSQL}"/>
<mi:any label="Data source list" value="${f.dataSourceList}"/>
<mi:any label="Name map" value="${f.nameMap}"/>
<mi:any label="Report view list" value="${f.reportViewList}" chk="chk"/>
<mi:any label="Sub query map" value="${f.subQueryMap}"/>
<mi:any label="Composite_view_dependencies" value="${requestScope['COMPOSITE_VIEW_DEPENDENCIES']}"/>
<mi:any label="Report_view_dependencies" value="${requestScope['REPORT_VIEW_DEPENDENCIES']}"/>
<mi:field name="entryPoint" label="Entry point"/>
<mi:field name="createSourcePopupUpload" label="Create source popup upload" type="file"/>
<mi:field name="subAction" label="Sub action"/>
<mi:buttons actions="cancelDeleteSource,cancelDeleteView,cancelEditView,clearSearchViews,cloneView,confirmDeleteSource,confirmDeleteView,createSource,createView,deleteSource,deleteView,editSource,editView,searchViews,source,sourceV71,uploadBirtFile,uploadJasperFile,uploadPluginFile,view"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
