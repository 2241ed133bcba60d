<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Admin Groups Members"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Admin Groups Members is closed (MIAdminGroupsMembersAction:close): the window that opened it goes on. --%>
<p>Done.</p>
<p><html:link page="/MIEntry.i4">Home</html:link></p>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
