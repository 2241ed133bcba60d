<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Admin Import Validate V4"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Admin Import Validate V4 (MIAdminImportValidateV4Action:success): what the action put in the session form MIForm and the request, and a form that posts back to /MIAdminImportValidateV4.i4. --%>
<mi:form action="/MIAdminImportValidateV4">
<mi:any label="Imp cat" value="${f.impCat}"/>
<mi:any label="Imp sub cat" value="${f.impSubCat}"/>
<mi:any label="Items to import" value="${f.importUtil.importObjects}"/>
<mi:any label="Import index" value="${f.importIndex}"/>
<mi:any label="Result map" value="${f.resultMap}"/>
<mi:any label="Meta data button message" value="${requestScope['MetaDataButtonMessage']}"/>
<mi:field name="impCat" label="Imp cat"/>
<mi:field name="subAction" label="Sub action"/>
<mi:buttons actions="back,cancelImport,item,metaDataButton,next,refresh,saveSrcPassword,selectReport,summary,testConnection"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
