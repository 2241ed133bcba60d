<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="View Edit"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- View Edit could not be done (MIPreViewEditAction:failure): the errors above say why. --%>
<p><html:link page="/MIEntry.i4">Home</html:link></p>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
