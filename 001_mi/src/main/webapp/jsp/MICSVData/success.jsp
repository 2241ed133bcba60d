<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="CSV Data"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- CSV Data (MIPreCSVDataAction:success): what the action put in the session form MIForm and the request, and a form that posts back. --%>
<mi:any label="Csv data" value="${f.csvData}"/>
<mi:any label="Csv display rows" value="${f.csvDisplayRows}"/>
<mi:any label="Csv preview data" value="${f.csvPreviewData}"/>
<mi:any label="Csv sub templates" value="${f.csvSubTemplates}"/>
<mi:any label="Csv templates" value="${f.csvTemplates}"/>
<mi:any label="Csv update type" value="${f.csvUpdateType}"/>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
