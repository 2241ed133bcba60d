<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Admin Session Management"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Admin Session Management (MIAdminSessionManagementAction:success, MIPreAdminSessionManagementAction:success): what the action put in the session form MIForm and the request, and a form that posts back to /MIAdminSessionManagement.i4. --%>
<mi:form action="/MIAdminSessionManagement">
<mi:any label="Result map" value="${f.resultMap}"/>
<mi:any label="Search results" value="${f.searchResults}" chk="chk"/>
<mi:buttons actions="delete,refresh"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
