<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Translation Export"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Translation Export (MIPreTranslationExportAction:success, MITranslationExportAction:success): what the action put in the session form MIForm and the request, and a form that posts back to /MITranslationExport.i4. --%>
<mi:form action="/MITranslationExport">
<mi:any label="Result map" value="${f.resultMap}"/>
<mi:any label="Search text" value="${f.searchText}"/>
<mi:field name="refTypeRadio" label="Ref type radio"/>
<mi:buttons actions="clearSearchReports,close,exportTranslation,next,searchReports,uploadFile"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
