<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Admin Groups - Delete"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Admin Groups - Delete (MIAdminGroupsAction:delete): the groups chosen for deletion (rows chk of the group list), to confirm or cancel. --%>
<mi:form action="/MIAdminGroups">
<ul>
<c:forEach var="i" items="${f.chk}"><li><input type="hidden" name="chk" value="${i}"/><c:out value="${f.groups[i].shortDescription}"/></li></c:forEach>
</ul>
<mi:buttons actions="confirmDelete,cancelDelete"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
