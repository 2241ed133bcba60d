<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="View Virtual"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- View Virtual is closed (MIViewVirtualAction:close): the window that opened it goes on. --%>
<p>Done.</p>
<p><html:link page="/MIEntry.i4">Home</html:link></p>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
