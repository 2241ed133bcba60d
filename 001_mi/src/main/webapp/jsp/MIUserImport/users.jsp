<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="User Import - Users"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- User Import - Users (MIUserImportAction:users): what the action put in the session form MIForm and the request, and a form that posts back to /MIUserImport.i4. --%>
<mi:form action="/MIUserImport" multipart="true">
<mi:any label="Upload results" value="${requestScope['UploadResults']}"/>
<mi:field name="upload" label="Upload" type="file"/>
<mi:buttons actions="cancel,upload"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
