<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Search results: the fragment MISearchBoxAjaxAction (action=search) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="SearchBoxResults">
<h3>Search results</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Search box results" value="${f.searchBoxResults}"/>
</div>
