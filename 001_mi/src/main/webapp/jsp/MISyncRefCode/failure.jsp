<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Sync Ref Code"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Sync Ref Code could not be done (MISyncRefCodeAction:failure): the errors above say why. --%>
<p><html:link page="/MIEntry.i4">Home</html:link></p>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
