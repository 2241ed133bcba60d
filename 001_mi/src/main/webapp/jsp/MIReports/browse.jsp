<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Reports - Browse"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Reports - Browse (MIReportsAction:browse): what the action put in the session form MIForm and the request, and a form that posts back to /MIReports.i4. --%>
<mi:form action="/MIReports">
<mi:any label="Access level list" value="${f.accessLevelList}"/>
<mi:any label="Category code" value="${f.categoryCode}"/>
<mi:any label="Copy report id" value="${f.copyReportId}"/>
<mi:any label="Csv entry" value="${f.csvEntry}"/>
<mi:any label="Display report id" value="${f.displayReportId}"/>
<h3>Edit rhb</h3>
<mi:edit bean="${f.editRhb}" prefix="editRhb."/>
<mi:any label="Filtered content keys" value="${f.filteredContentKeys}"/>
<mi:any label="List type" value="${f.listType}"/>
<mi:any label="Parameter warning" value="${f.parameterWarning}"/>
<mi:any label="Prev tab id" value="${f.prevTabId}"/>
<mi:any label="Report list view" value="${f.reportListView}"/>
<mi:any label="Report search tags" value="${f.reportSearchTags}"/>
<h3>Rgb</h3>
<mi:edit bean="${f.rgb}" prefix="rgb."/>
<mi:any label="Rwb" value="${f.rwb}"/>
<mi:any label="Search results" value="${f.searchResults}"/>
<mi:any label="Search source id" value="${f.searchSourceId}"/>
<mi:any label="Search view id" value="${f.searchViewId}"/>
<mi:any label="Show access" value="${f.showAccess}"/>
<mi:any label="Sso" value="${f.sso}"/>
<mi:any label="Sub category code" value="${f.subCategoryCode}"/>
<mi:any label="Tab id" value="${f.tabId}"/>
<mi:any label="Bookmark fav list" value="${f.bookmarkFavList}"/>
<mi:any label="Content items" value="${f.contentItems}" chk="reportChk"/>
<mi:any label="Favourite list" value="${f.favouriteList}"/>
<mi:any label="Report list" value="${f.reportList}"/>
<mi:any label="Subscribe comments" value="${f.subscribeComments}"/>
<mi:any label="Tab list" value="${f.tabList}"/>
<mi:any label="Tags" value="${f.tags}"/>
<mi:any label="Bookmark id" value="${requestScope['BookmarkId']}"/>
<mi:any label="Dash id" value="${requestScope['DashId']}"/>
<mi:any label="Discussion tab" value="${requestScope['DiscussionTab']}"/>
<mi:any label="Group id" value="${requestScope['GroupId']}"/>
<mi:any label="Report id" value="${requestScope['ReportId']}"/>
<mi:field name="searchAdvanced" label="Search advanced" type="boolean"/>
<mi:field name="searchHidden" label="Search hidden" type="boolean"/>
<mi:field name="searchSecurity" label="Search security"/>
<mi:field name="searchStatus" label="Search status"/>
<mi:field name="searchText" label="Search text"/>
<mi:field name="reportSearchTags" label="Report search tags"/>
<mi:field name="rptListColWidth|" label="Rpt list col width|"/>
<mi:field name="rptListLeftWidth" label="Rpt list left width"/>
<mi:field name="rptListRightWidth" label="Rpt list right width"/>
<mi:field name="subAction" label="Sub action"/>
<mi:field name="subSubAction" label="Sub sub action"/>
<mi:buttons actions="addBookmarkFav,addCategory,addFav,addFavourites,advsearch,cancelDelete,cancelEdit,clearSearch,closeall,confirmDelete,confirmEdit,copyItem,csvPreview,deleteCom,deleteDraftReport,deleteFav,deleteFavBookmark,deleteFavourite,deleteItem,deleteRpt,deleteSelectedRpts,deleteStoryboardFav,displayView,duplicate,edit,editItem,editreport,openDashboard,openDiscussionGroup,openStoryboard,openall,refresh,removeFavourites,runReportBookmark,runStoryboard,runreport,saveColumns,saveDashboardMetadata,saveReportMetadata,saveStoryboardMetadata,showall,showsearch,sortBy,tagSearch"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
