<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Birt Image"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Birt Image could not be done (MIBirtImageAction:failure): the errors above say why. --%>
<p><html:link page="/MIEntry.i4">Home</html:link></p>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
