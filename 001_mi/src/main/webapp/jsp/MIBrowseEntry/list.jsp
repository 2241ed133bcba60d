<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Browse"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- The browse page (MIBrowseEntry, list and folder layout): the content items the search found
     (filteredContentKeys of the form's contentItems); each opens through MIBrowse. --%>
<c:set var="token" value="${sessionScope['org.apache.struts.action.TOKEN']}"/>
<mi:form action="/MIReports">
<mi:field name="searchText" label="Search"/>
<div class="field"><label for="searchType">Type</label>
<select name="searchType" id="searchType">
<c:forEach var="t" items="ALL,REPORTS,DASHBOARDS,STORYBOARDS,DISCUSSIONGROUPS"><option<c:if test="${f.searchType == t}"> selected="selected"</c:if>><c:out value="${t}"/></option></c:forEach>
</select></div>
<mi:buttons actions="advsearch,clearSearch"/>
</mi:form>
<p>Layout: <c:forEach var="v" items="FOLDER,LIST,THUMBNAILS"><a href="${pageContext.request.contextPath}/MIBrowse.i4?action=displayView&amp;subAction=${v}&amp;org.apache.struts.taglib.html.TOKEN=${token}"><c:out value="${v}"/></a><c:if test="${f.reportListView == v}"> *</c:if> </c:forEach></p>
<mi:contentItems items="${f.contentItems}" keys="${f.filteredContentKeys}" action="/MIBrowse"/>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
