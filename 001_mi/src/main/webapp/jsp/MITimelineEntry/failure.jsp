<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Timeline Entry"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Timeline Entry could not be done (MITimelineEntryAction:failure): the errors above say why. --%>
<p><html:link page="/MIEntry.i4">Home</html:link></p>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
