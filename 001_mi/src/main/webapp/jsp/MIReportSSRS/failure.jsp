<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Report SSRS"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Report SSRS could not be done (MIReportSSRSAction:failure): the errors above say why. --%>
<p><html:link page="/MIEntry.i4">Home</html:link></p>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
