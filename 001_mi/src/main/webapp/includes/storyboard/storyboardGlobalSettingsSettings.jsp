<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Settings: the fragment MIStoryBoardAjaxAction answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="storyboard-storyboardGlobalSettingsSettings">
<h3>Settings</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Sso" value="${f.sso}"/>
<mi:any label="Available themes" value="${f.availableThemes}"/>
</div>
