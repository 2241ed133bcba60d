<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Admin Map - Delete"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Admin Map - Delete (MIAdminMapAction:delete): the maps and images chosen for deletion (rows chk of the list), to confirm. --%>
<mi:form action="/MIAdminMap">
<ul>
<c:forEach var="i" items="${f.chk}"><li><input type="hidden" name="chk" value="${i}"/><c:out value="${f.mapItems[i].imageName}"/></li></c:forEach>
</ul>
<mi:buttons actions="confirmDelete"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
