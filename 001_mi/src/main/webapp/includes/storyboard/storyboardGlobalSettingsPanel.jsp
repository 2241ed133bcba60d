<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Settings: the fragment MIStoryBoardAjaxAction answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="storyboard-storyboardGlobalSettingsPanel">
<h3>Settings</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Sso" value="${f.sso}"/>
<mi:any label="Filter prompt view model" value="${requestScope['FilterPromptViewModel']}"/>
</div>
