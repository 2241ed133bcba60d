<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Run Dashboard"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Run Dashboard could not be done (MIRunDashboardAction:failure): the errors above say why. --%>
<p><html:link page="/MIEntry.i4">Home</html:link></p>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
