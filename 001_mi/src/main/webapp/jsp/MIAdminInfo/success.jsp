<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Admin Info"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Admin Info (MIAdminInfoAction:success, MIPreAdminInfoAction:success): what the action put in the session form MIForm and the request, and a form that posts back to /MIAdminInfo.i4. --%>
<mi:form action="/MIAdminInfo">
<mi:buttons actions="exportXml,refresh"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
