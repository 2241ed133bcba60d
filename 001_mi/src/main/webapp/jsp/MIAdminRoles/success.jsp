<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Admin Roles"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Admin Roles (MIAdminRolesAction:success): what the action put in the session form MIForm and the request, and a form that posts back to /MIAdminRoles.i4. --%>
<mi:form action="/MIAdminRoles">
<mi:any label="Orb" value="${f.orb}"/>
<mi:any label="Org role list" value="${f.orgRoleList}" chk="chk"/>
<mi:field name="subAction" label="Sub action"/>
<mi:buttons actions="add,cancelDelete,confirmDelete,copy,delete,edit,editRole"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
