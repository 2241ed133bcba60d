<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Admin Export Summary"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Admin Export Summary (MIAdminExportSummaryAction:success, MIPreAdminExportSummaryAction:success): what the action put in the session form MIForm and the request, and a form that posts back to /MIAdminExportSummary.i4. --%>
<mi:form action="/MIAdminExportSummary">
<mi:any label="Export prompt list" value="${f.exportPromptList}" chk="chk"/>
<mi:any label="Export items" value="${f.exportItems}"/>
<mi:buttons actions="addItems,back,close,export"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
