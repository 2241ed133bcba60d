<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- My reports: the fragment MIDashboardAjaxAction (action=deleteBookmarkFav), MIDashboardAjaxAction (action=deleteDraftReport), MIDashboardAjaxAction (action=deleteDraftStoryboard), MIDashboardAjaxAction (action=deleteFav), MIReportsAjaxAction (action=deleteBookmarkFav), MIReportsAjaxAction (action=deleteDraftReport), MIReportsAjaxAction (action=deleteDraftStoryboard), MIReportsAjaxAction (action=deleteFav) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="MIMyReports">
<h3>My reports</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Favourite list" value="${f.favouriteList}"/>
<mi:any label="Bookmark fav list" value="${f.bookmarkFavList}"/>
<mi:any label="Recent reports" value="${f.recentReports}"/>
</div>
