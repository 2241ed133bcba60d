<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Admin Import Summary Close"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Admin Import Summary Close (MIAdminImportSummaryCloseAction:success): what the action put in the session form MIForm and the request, and a form that posts back to /MIAdminImportSummaryClose.i4. --%>
<mi:form action="/MIAdminImportSummaryClose">
<mi:buttons actions="close"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
