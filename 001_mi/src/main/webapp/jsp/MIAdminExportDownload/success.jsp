<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Admin Export Download"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Admin Export Download (MIAdminExportDownloadAction:input, MIPreAdminExportDownloadAction:success): what the action put in the session form MIForm and the request, and a form that posts back to /MIAdminExportDownload.i4. --%>
<mi:form action="/MIAdminExportDownload">
<mi:buttons actions="close,saveFile"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
