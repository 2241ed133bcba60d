<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Report Search"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Report Search (MIReportSearchAction:success): what the action put in the session form MIForm and the request, and a form that posts back to /MIReportSearch.i4. --%>
<mi:form action="/MIReportSearch">
<mi:any label="Filter category" value="${f.filterCategory}"/>
<mi:any label="Filter gis" value="${f.filterGIS}"/>
<mi:any label="Filter sub category" value="${f.filterSubCategory}"/>
<mi:any label="Page start" value="${f.pageStart}"/>
<mi:any label="Return action" value="${f.returnAction}"/>
<mi:any label="Wms search" value="${f.wmsSearch}"/>
<mi:table items="${f.searchResults}" cols="reportName,reportDescription,categoryCode,subCategoryCode" emptyText="No reports."/>
<mi:field name="searchString" label="Search string"/>
<mi:field name="filterGis" label="Filter gis"/>
<mi:field name="return" label="Return"/>
<mi:field name="showWMS" label="Show wms"/>
<mi:buttons actions="back,filter,filterWms,forward,reportTab,wmsTab"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
