<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Filter properties: the fragment MIDashboardAjaxAction (action=addAFListElementDef), MIDashboardAjaxAction (action=deleteAFListElementDef), MIDashboardAjaxAction (action=loadFilterProperties) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="MIDashFilterProperties">
<h3>Filter properties</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Filter" value="${f.filter}"/>
<mi:any label="Edit filter" value="${f.editFilter}"/>
<mi:any label="Filter value list" value="${f.filterValueList}"/>
</div>
