<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="View Field Change"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- View Field Change could not be done (MIViewFieldChangeAction:failure): the errors above say why. --%>
<p><html:link page="/MIEntry.i4">Home</html:link></p>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
