<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Run Report"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Run Report could not be done (MIRunReportAction:failure): the errors above say why. --%>
<p><html:link page="/MIEntry.i4">Home</html:link></p>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
