<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Report Init"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Report Init (MIPreReportInitAction:success, MIReportInitAction:success): what the action put in the session form MIForm and the request, and a form that posts back to /MIReportInit.i4. --%>
<mi:form action="/MIReportInit" multipart="true">
<mi:any label="Csv entry" value="${f.csvEntry}"/>
<mi:any label="Csv update type" value="${f.csvUpdateType}"/>
<mi:any label="Default view id" value="${f.defaultViewId}"/>
<mi:field name="csvUpload" label="Csv upload" type="file"/>
<mi:field name="upload" label="Upload" type="file"/>
<mi:field name="csvJson" label="Csv json"/>
<mi:field name="json" label="Json"/>
<mi:buttons actions="cancel,continue,createDataSource,createView,csvContinue"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
