<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Admin Roles - Delete"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Admin Roles - Delete (MIAdminRolesAction:delete): the roles chosen for deletion (rows chk of the role list), to confirm or cancel. --%>
<mi:form action="/MIAdminRoles">
<ul>
<c:forEach var="i" items="${f.chk}"><li><input type="hidden" name="chk" value="${i}"/><c:out value="${f.orgRoleList[i].shortDescription}"/> (<c:out value="${f.orgRoleList[i].roleCode}"/>)</li></c:forEach>
</ul>
<mi:buttons actions="confirmDelete,cancelDelete"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
