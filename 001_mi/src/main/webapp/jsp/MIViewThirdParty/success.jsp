<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="View Third Party"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- View Third Party (MIPreViewThirdPartyAction:success): what the action put in the session form MIForm and the request, and a form that posts back. --%>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
