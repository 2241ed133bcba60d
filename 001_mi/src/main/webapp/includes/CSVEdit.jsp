<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- CSV data: the fragment MICsvEditAjaxAction answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="CSVEdit">
<h3>CSV data</h3>
<div class="errors"><html:errors/></div>
<mi:form action="/MICsvEditAjax" multipart="true">
<mi:any label="Csv entry" value="${f.csvEntry}"/>
<mi:any label="Csv rvb" value="${f.csvRvb}"/>
<mi:any label="Csv templates" value="${f.csvTemplates}"/>
<mi:any label="Csv preview data" value="${f.csvPreviewData}"/>
<mi:any label="Csv display rows" value="${f.csvDisplayRows}"/>
<mi:any label="Csv update type" value="${f.csvUpdateType}"/>
<mi:field name="csvUpload" label="Csv upload" type="file"/>
<mi:buttons actions="uploadCsv,deleteCsvView,cancel"/>
</mi:form>
</div>
