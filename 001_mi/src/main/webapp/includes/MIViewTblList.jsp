<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Tables: the fragment MIViewDragAjaxAction (action=filterTables), MIViewDragAjaxAction (action=setFilter), MIViewDragAjaxAction (action=updateTablesPage) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="MIViewTblList">
<h3>Tables</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Available tables" value="${f.availableTables}"/>
<mi:any label="Tables index" value="${f.tablesIndex}"/>
<mi:any label="Tables displayed" value="${f.tablesDisplayed}"/>
<mi:any label="Filter view tables" value="${f.filterViewTables}"/>
</div>
