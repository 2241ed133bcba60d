<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Admin Map - Details"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Admin Map - Details (MIAdminMapAction:details): what the action put in the session form MIForm and the request, and a form that posts back to /MIAdminMap.i4. --%>
<mi:form action="/MIAdminMap">
<mi:any label="Map items" value="${f.mapItems}" chk="chk"/>
<mi:any label="Selected element" value="${f.selectedElement}"/>
<h3>Selected map</h3>
<mi:edit bean="${f.selectedMap}" prefix="selectedMap."/>
<mi:field name="subAction" label="Sub action"/>
<mi:buttons actions="add,confirmDelete,copy,delete,edit,filterImagesShown,load"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
