<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Category"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Category is closed (MICategoryAction:cancel): the window that opened it goes on. --%>
<p>Done.</p>
<p><html:link page="/MIEntry.i4">Home</html:link></p>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
