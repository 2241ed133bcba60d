<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Admin Groups"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Admin Groups (MIAdminGroupsAction:success): what the action put in the session form MIForm and the request, and a form that posts back to /MIAdminGroups.i4. --%>
<mi:form action="/MIAdminGroups">
<mi:any label="Agb" value="${f.agb}"/>
<mi:any label="Groups" value="${f.groups}" chk="chk"/>
<mi:field name="subAction" label="Sub action"/>
<mi:buttons actions="cancelDelete,confirmDelete,create,delete,edit,members,view"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
