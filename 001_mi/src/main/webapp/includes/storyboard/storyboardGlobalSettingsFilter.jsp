<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Filters: the fragment MIStoryBoardAjaxAction answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="storyboard-storyboardGlobalSettingsFilter">
<h3>Filters</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Sso" value="${f.sso}"/>
<mi:any label="Filter prompt view model" value="${requestScope['FilterPromptViewModel']}"/>
</div>
