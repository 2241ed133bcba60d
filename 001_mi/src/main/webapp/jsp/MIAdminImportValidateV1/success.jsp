<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Admin Import Validate V1"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Admin Import Validate V1 (MIAdminImportValidateV1Action:success): what the action put in the session form MIForm and the request, and a form that posts back to /MIAdminImportValidateV1.i4. --%>
<mi:form action="/MIAdminImportValidateV1">
<mi:any label="Imp cat" value="${f.impCat}"/>
<mi:any label="Imp sub cat" value="${f.impSubCat}"/>
<mi:any label="Items to import" value="${f.importUtil.importObjects}"/>
<mi:any label="Import index" value="${f.importIndex}"/>
<mi:any label="Result map" value="${f.resultMap}"/>
<mi:field name="impCat" label="Imp cat"/>
<mi:buttons actions="back,cancelImport,next,saveSrcPassword,selectReport,summary,testConnection"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
