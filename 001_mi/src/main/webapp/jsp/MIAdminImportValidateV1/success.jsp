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
<%-- the options of the item shown, kept in the import by "index|KEY" --%>
<c:set var="key" value="${f.importIndex}|"/>
<mi:field name="importUtil.keyedSubOption(${key}SKIP)" label="Skip this item" type="boolean" value="${f.importUtil.getKeyedOption(key.concat('SKIP'))}"/>
<mi:field name="importUtil.keyedSubOption(${key}CATEGORY)" label="Category code" value="${f.importUtil.getKeyedOption(key.concat('CATEGORY'))}"/>
<mi:field name="importUtil.keyedSubOption(${key}SUBCATEGORY)" label="Subcategory code" value="${f.importUtil.getKeyedOption(key.concat('SUBCATEGORY'))}"/>
<mi:field name="importUtil.keyedSubOption(${key}URL)" label="Source URL" value="${f.importUtil.getKeyedOption(key.concat('URL'))}"/>
<mi:field name="importUtil.keyedSubOption(${key}USERNAME)" label="Source user name" value="${f.importUtil.getKeyedOption(key.concat('USERNAME'))}"/>
<mi:field name="importUtil.keyedSubOption(${key}PASSWORD1)" label="Source password" type="password"/>
<mi:field name="importUtil.keyedSubOption(${key}PASSWORD2)" label="Source password again" type="password"/>
<mi:buttons actions="back,cancelImport,next,saveSrcPassword,selectReport,summary,testConnection"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
