<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Refresh data: the fragment MIStoryBoardAjaxAction answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="storyboard-storyboardGlobalSettingsRefreshData">
<h3>Refresh data</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Sso" value="${f.sso}"/>
<mi:any label="Filter prompt view model" value="${requestScope['FilterPromptViewModel']}"/>
</div>
