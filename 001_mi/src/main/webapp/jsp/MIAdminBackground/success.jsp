<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Admin Background"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Admin Background (MIAdminBackgroundAction:input): what the action put in the session form MIForm and the request, and a form that posts back to /MIAdminBackground.i4. --%>
<mi:form action="/MIAdminBackground">
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
