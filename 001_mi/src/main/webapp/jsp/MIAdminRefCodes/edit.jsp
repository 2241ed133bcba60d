<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Admin Ref Codes - Edit"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Admin Ref Codes - Edit (MIAdminRefCodesAction:edit): what the action put in the session form MIForm and the request, and a form that posts back to /MIAdminRefCodes.i4. --%>
<mi:form action="/MIAdminRefCodes">
<mi:any label="Adhoc ml codes" value="${f.adhocMlCodes}"/>
<h3>Orcub</h3>
<mi:edit bean="${f.orcub}" prefix="orcub."/>
<mi:any label="Ref code list" value="${f.refCodeList}"/>
<mi:any label="Ref code type" value="${f.refCodeType}"/>
<mi:any label="Ref code version" value="${f.refCodeVersion}"/>
<mi:any label="Search type" value="${f.searchType}"/>
<mi:any label="Temp orcub" value="${f.tempOrcub}"/>
<h3>Temp orcub ml</h3>
<mi:edit bean="${f.tempOrcubML}" prefix="tempOrcubML."/>
<mi:any label="All ml codes" value="${f.allMlCodes}"/>
<mi:any label="Check toggle status" value="${f.checkToggleStatus}"/>
<mi:any label="Codes" value="${f.codes}"/>
<mi:any label="Codes hash" value="${f.codesHash}"/>
<mi:any label="Ml codes" value="${f.mlCodes}"/>
<mi:any label="Ml codes hash" value="${f.mlCodesHash}"/>
<mi:any label="Org reference code list" value="${f.orgReferenceCodeList}"/>
<mi:any label="R ccategories" value="${f.RCCategories}"/>
<mi:any label="R cdynamic filters" value="${f.RCDynamicFilters}"/>
<mi:any label="R cfilter ref types" value="${f.RCFilterRefTypes}"/>
<mi:any label="R creport ref types" value="${f.RCReportRefTypes}"/>
<mi:any label="R csub categories" value="${f.RCSubCategories}"/>
<mi:any label="R cview categories" value="${f.RCViewCategories}"/>
<mi:any label="Ref code combo map" value="${f.refCodeComboMap}"/>
<mi:any label="Ref code translation list" value="${f.refCodeTranslationList}"/>
<mi:field name="editRefCode" label="Edit ref code"/>
<mi:field name="editRefTypeCode" label="Edit ref type code"/>
<mi:field name="language" label="Language"/>
<mi:field name="refCodeName" label="Ref code name"/>
<mi:field name="refTab" label="Ref tab"/>
<mi:field name="subAction" label="Sub action"/>
<mi:buttons actions="addMultiLanguage,addOrgRefCode,advancedEditor,cancel,cancelDelete,cancelML,cancelNewCode,changeTab,chooseLanguage,confirmDelete,delete,deleteML,newCode,openView,refresh,save,saveML,saveNewCode,setRcub"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
