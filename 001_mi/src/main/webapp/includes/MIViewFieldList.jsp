<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- View fields: the fragment MIViewFieldsAjaxAction (action=setFilter) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="MIViewFieldList">
<h3>View fields</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Rvb" value="${f.rvb}"/>
<mi:any label="Template map" value="${f.templateMap}"/>
<mi:any label="Category toggle" value="${f.categoryToggle}"/>
<mi:any label="Origin toggle" value="${f.originToggle}"/>
</div>
