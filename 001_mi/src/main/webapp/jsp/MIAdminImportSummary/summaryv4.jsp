<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Admin Import Summary - Summaryv4"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Admin Import Summary - Summaryv4 (MIPreAdminImportSummaryAction:summaryv4): what the action put in the session form MIForm and the request, and a form that posts back to /MIAdminImportSummary.i4. --%>
<mi:form action="/MIAdminImportSummary">
<mi:any label="Result map" value="${f.resultMap}"/>
<mi:any label="Imp cat" value="${f.impCat}"/>
<mi:any label="Imp sub cat" value="${f.impSubCat}"/>
<mi:any label="Import index" value="${f.importIndex}"/>
<mi:field name="subAction" label="Sub action"/>
<mi:buttons actions="cancel,import,item"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
