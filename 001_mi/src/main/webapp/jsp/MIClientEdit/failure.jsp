<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Client Edit"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Client Edit could not be done (MIClientEditAction:failure MIPreClientEditAction:failure): the errors above say why. --%>
<p><html:link page="/MIEntry.i4">Home</html:link></p>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
