<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="View Activate"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- View Activate could not be done (MIViewActivateAction:failure): the errors above say why. --%>
<p><html:link page="/MIEntry.i4">Home</html:link></p>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
