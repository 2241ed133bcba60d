<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="View Add CSV"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- View Add CSV (MIPreViewAddCSVAction:success, MIViewAddCSVAction:success): what the action put in the session form MIForm and the request, and a form that posts back to /MIViewAddCSV.i4. --%>
<mi:form action="/MIViewAddCSV" multipart="true">
<mi:any label="Category code" value="${f.categoryCode}"/>
<mi:any label="Csv entry" value="${f.csvEntry}"/>
<mi:any label="Csv update type" value="${f.csvUpdateType}"/>
<mi:field name="csvUpload" label="Csv upload" type="file"/>
<mi:field name="upload" label="Upload" type="file"/>
<mi:field name="json" label="Json"/>
<mi:buttons actions="cancel,save"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
