<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Report bookmarks: the fragment MIDashboardAjaxAction (action=checkReportBookmarks) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="MIDashRptBookmarks">
<h3>Report bookmarks</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Dash report" value="${requestScope['DashReport']}"/>
<mi:any label="Bookmark fav list" value="${f.bookmarkFavList}"/>
</div>
