<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Welcome"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- The entry page could not be prepared (the errors above say why): offer the places a user
     may still go. --%>
<ul class="menu">
<li><html:link page="/MIEntry.i4">Try again</html:link></li>
<li><html:link page="/MIPreReports.i4">Reports</html:link></li>
<li><html:link page="/MIBrowseEntry.i4">Browse content</html:link></li>
<li><html:link page="/MIAdmin.i4?action=MIAdminConsole" transaction="true">Administration</html:link></li>
</ul>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
