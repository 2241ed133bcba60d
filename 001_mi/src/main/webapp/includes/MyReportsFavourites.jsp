<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Favourites: the fragment MIDashboardAjaxAction (action=deleteBookmarkFav), MIDashboardAjaxAction (action=deleteFav) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="MyReportsFavourites">
<h3>Favourites</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Favourite list" value="${f.favouriteList}"/>
<mi:any label="Bookmark fav list" value="${f.bookmarkFavList}"/>
<mi:any label="Content favourite list" value="${f.contentFavouriteList}"/>
</div>
