<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Admin Export Download"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Admin Export Download could not be done (MIAdminExportDownloadAction:failure): the errors above say why. --%>
<p><html:link page="/MIEntry.i4">Home</html:link></p>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
