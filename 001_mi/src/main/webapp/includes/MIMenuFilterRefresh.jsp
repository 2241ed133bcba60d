<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Cached filter refresh: the fragment MIViewFieldsAjaxAction (action=refreshCachedFilters) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="MIMenuFilterRefresh">
<h3>Cached filter refresh</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Filter cached filter refresh view model" value="${requestScope['FilterCachedFilterRefreshViewModel']}"/>
</div>
