<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Admin Groups Members"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Admin Groups Members (MIPreAdminGroupsMembersAction:success): what the action put in the session form MIForm and the request, and a form that posts back to /MIAdminGroupsMembers.i4. --%>
<mi:form action="/MIAdminGroupsMembers">
<mi:any label="Agb" value="${f.agb}"/>
<mi:buttons actions="cancel"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
