<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Report Image"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Report Image could not be done (MIReportImageAction:failure): the errors above say why. --%>
<p><html:link page="/MIEntry.i4">Home</html:link></p>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
