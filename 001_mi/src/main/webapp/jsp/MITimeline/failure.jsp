<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Timeline"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Timeline could not be done (MITimelineAction:failure): the errors above say why. --%>
<p><html:link page="/MIEntry.i4">Home</html:link></p>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
