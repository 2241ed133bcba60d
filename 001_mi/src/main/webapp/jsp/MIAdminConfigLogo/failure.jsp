<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Admin Config Logo"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Admin Config Logo could not be done (MIAdminConfigLogoAction:failure): the errors above say why. --%>
<p><html:link page="/MIEntry.i4">Home</html:link></p>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
