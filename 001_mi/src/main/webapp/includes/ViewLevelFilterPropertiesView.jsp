<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- View filters: the fragment MIViewFieldsAjaxAction (action=refreshFilters) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="ViewLevelFilterPropertiesView">
<h3>View filters</h3>
<div class="errors"><html:errors/></div>
<mi:any label="View level filter properties view model" value="${requestScope['ViewLevelFilterPropertiesViewModel']}"/>
</div>
