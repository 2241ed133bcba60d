<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Filter entry: the fragment MIViewFieldsAjaxAction (action=editFilterValuesQuery), MIViewFieldsAjaxAction (action=saveFilterValuesQuery), MIViewFieldsAjaxAction (action=testFilterValuesQuery) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="MIMenuFilterEntry">
<h3>Filter entry</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Filter entry view model" value="${requestScope['FilterEntryViewModel']}"/>
<mi:any label="Menu filter id" value="${f.menuFilterId}"/>
<mi:any label="Result map" value="${f.resultMap}"/>
<mi:any label="Filter sql" value="${f.filterSql}"/>
</div>
