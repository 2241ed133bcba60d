<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Dash Redirect"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Dash Redirect could not be done (MIDashRedirectAction:failure): the errors above say why. --%>
<p><html:link page="/MIEntry.i4">Home</html:link></p>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
