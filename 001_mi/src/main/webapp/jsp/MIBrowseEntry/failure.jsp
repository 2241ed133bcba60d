<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Browse"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- The browse page could not be prepared: the errors above say why. --%>
<p><html:link page="/MIBrowseEntry.i4">Try again</html:link> | <html:link page="/MIEntry.i4">Home</html:link></p>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
