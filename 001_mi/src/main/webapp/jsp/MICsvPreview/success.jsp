<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Csv Preview"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Csv Preview (MICsvPreviewAction:success, MIPreCsvPreviewAction:success): what the action put in the session form MIForm and the request, and a form that posts back to /MICsvPreview.i4. --%>
<mi:form action="/MICsvPreview">
<mi:any label="Access level list" value="${f.accessLevelList}"/>
<mi:any label="Csv display rows" value="${f.csvDisplayRows}"/>
<mi:any label="Csv view" value="${f.csvRvb}" cols="viewDescription,viewName,viewStatusCode"/>
<h3>Preview</h3>
<mi:table items="${f.csvPreviewData}" maxRows="${f.csvDisplayRows}"/>
<mi:any label="Csv templates" value="${f.csvTemplates}"/>
<mi:buttons actions="close,data,finish"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
