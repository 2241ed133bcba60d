<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Admin Import - Warn"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Admin Import - Warn (MIAdminImportAction:warn): what the action put in the session form MIForm and the request, and a form that posts back to /MIAdminImport.i4. --%>
<mi:form action="/MIAdminImport" multipart="true">
<mi:any label="Corp tab list" value="${f.corpTabList}"/>
<mi:any label="Import index" value="${f.importIndex}"/>
<mi:any label="Map items" value="${f.mapItems}"/>
<mi:any label="Themes for selection" value="${f.themesForSelection}"/>
<mi:any label="Warning key" value="${requestScope['WarningKey']}"/>
<mi:field name="upload" label="Upload" type="file"/>
<mi:buttons actions="close,import,upload"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
