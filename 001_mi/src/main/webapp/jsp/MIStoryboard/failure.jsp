<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Storyboard"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Storyboard could not be done (MIStoryboardAction:failure): the errors above say why. --%>
<p><html:link page="/MIEntry.i4">Home</html:link></p>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
