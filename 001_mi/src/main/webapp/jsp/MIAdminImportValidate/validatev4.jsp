<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Admin Import Validate - Validatev4"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Admin Import Validate - Validatev4 (MIPreAdminImportValidateAction:validatev4): what the action put in the session form MIForm and the request, and a form that posts back. --%>
<mi:any label="Result map" value="${f.resultMap}"/>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
