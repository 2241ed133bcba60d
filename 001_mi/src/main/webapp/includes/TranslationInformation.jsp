<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Translation information: the fragment MITranslationAjaxAction (action=translationInformation) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="TranslationInformation">
<h3>Translation information</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Translation languages" value="${f.translationLanguages}"/>
<mi:any label="Translation changed status" value="${f.translationChangedStatus}"/>
<mi:any label="Translation config" value="${f.translationConfig}"/>
</div>
