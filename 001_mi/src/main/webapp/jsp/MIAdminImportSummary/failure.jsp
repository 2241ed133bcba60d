<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Admin Import Summary"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Admin Import Summary could not be done (MIAdminImportSummaryAction:failure): the errors above say why. --%>
<p><html:link page="/MIEntry.i4">Home</html:link></p>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
