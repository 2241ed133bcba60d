<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Users - Delete"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Users - Delete (MIUsersAction:delete): the users chosen for deletion (rows chk of the search results), to confirm or cancel. --%>
<mi:form action="/MIUsers">
<ul>
<c:forEach var="i" items="${f.chk}"><li><input type="hidden" name="chk" value="${i}"/><c:out value="${f.searchResults[i].fullName}"/> (<c:out value="${f.searchResults[i].emailAddress}"/>)</li></c:forEach>
</ul>
<mi:buttons actions="confirmDelete,cancelDelete"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
