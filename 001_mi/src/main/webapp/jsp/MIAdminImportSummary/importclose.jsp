<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Import"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- The import has run (MIAdminImportSummaryAction import): the content is in place. --%>
<p>The content has been imported.</p>
<p><html:link page="/MIAdmin.i4?action=MIAdminConsole" transaction="true">Administration</html:link> |
<html:link page="/MIPreAdminImport.i4" transaction="true">Import more</html:link></p>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
