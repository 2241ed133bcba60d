<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Translation import: the fragment MITranslationAjaxAction (action=stepTwoImport) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="TranslationExport">
<h3>Translation import</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Translation languages" value="${f.translationLanguages}"/>
<mi:any label="Translation reports" value="${f.translationReports}"/>
<mi:any label="Translation tabs" value="${f.translationTabs}"/>
<mi:any label="Translation view" value="${f.translationView}"/>
<mi:any label="Translation ref code" value="${f.translationRefCode}"/>
</div>
