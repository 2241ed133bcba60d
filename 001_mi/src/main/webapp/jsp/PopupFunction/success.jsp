<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Popup Function"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- A function of a pop-up window the user may not use (MIAdminGroupsMembersAction): the errors above say why. --%>
<p><a href="javascript:window.close();">Close</a></p>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
