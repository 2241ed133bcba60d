<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Report Redirect"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Report Redirect could not be done (MIReportRedirectAction:failure): the errors above say why. --%>
<p><html:link page="/MIEntry.i4">Home</html:link></p>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
