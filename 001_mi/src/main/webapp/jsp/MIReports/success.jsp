<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Reports"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- The report list (MIPreReports / MIReports): the content the user may see, favourites, the
     reports of the form with check boxes for the list actions, and the search. --%>
<c:set var="token" value="${sessionScope['org.apache.struts.action.TOKEN']}"/>
<mi:form action="/MIReports">
<div class="section">
<mi:field name="searchText" label="Search"/>
<div class="field"><label for="searchType">Type</label>
<select name="searchType" id="searchType">
<c:forEach var="t" items="ALL,REPORTS,DASHBOARDS,STORYBOARDS,DISCUSSIONGROUPS"><option<c:if test="${f.searchType == t}"> selected="selected"</c:if>><c:out value="${t}"/></option></c:forEach>
</select></div>
<mi:buttons actions="advsearch,clearSearch,refresh"/>
</div>
View: <c:forEach var="v" items="FOLDER,LIST,THUMBNAILS"><a href="${pageContext.request.contextPath}/MIReports.i4?action=displayView&amp;subAction=${v}&amp;org.apache.struts.taglib.html.TOKEN=${token}"><c:out value="${v}"/></a><c:if test="${f.reportListView == v}"> *</c:if> </c:forEach>

<h2>Content</h2>
<c:choose>
<c:when test="${not empty f.filteredContentKeys}"><mi:contentItems items="${f.contentItems}" keys="${f.filteredContentKeys}" action="/MIBrowse"/></c:when>
<c:otherwise><mi:contentItems items="${f.contentItems}" action="/MIBrowse"/></c:otherwise>
</c:choose>

<h2>Reports</h2>
<mi:table items="${f.reportList}" cols="reportName,reportDescription,categoryCode,subCategoryCode,reportStatusCode,lastModifiedDate"
	chk="reportChk" chkProp="reportId" emptyText="No reports."
	link="/MIReports.i4?action=runreport&displayReportId={reportId}&org.apache.struts.taglib.html.TOKEN=${token}"/>
<mi:buttons actions="edit,duplicate,deleteSelectedRpts,addFavourites"/>
<%-- the user's own drafts, offered for deleting --%>
<c:forEach var="r" items="${f.reportList}"><c:if test="${r.draft && r.ipLastModifier == f.ipPerson}"><c:set var="ownDraft" value="true"/></c:if></c:forEach>
<c:if test="${ownDraft}">
<div class="field"><label for="subAction">Draft to delete</label>
<select name="subAction" id="subAction"><c:forEach var="r" items="${f.reportList}"><c:if test="${r.draft && r.ipLastModifier == f.ipPerson}"><option value="${r.reportId}"><c:out value="${r.reportName} (${r.reportId})"/></option></c:if></c:forEach></select></div>
<mi:buttons actions="deleteDraftReport"/>
</c:if>

<h2>Favourites</h2>
<mi:table items="${f.favouriteList}" cols="reportName,reportDescription,categoryCode,reportStatusCode"
	emptyText="No favourites."
	link="/MIReports.i4?action=runreport&displayReportId={reportId}&org.apache.struts.taglib.html.TOKEN=${token}"/>

<h2>Recent</h2>
<mi:table items="${f.recentReports}" cols="reportName,reportDescription,categoryCode,lastModifiedDate"
	emptyText="No recent reports."
	link="/MIReports.i4?action=runreport&displayReportId={reportId}&org.apache.struts.taglib.html.TOKEN=${token}"/>
</mi:form>
<p><html:link page="/MIPreReportInit.i4" transaction="true">Create a report</html:link></p>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
