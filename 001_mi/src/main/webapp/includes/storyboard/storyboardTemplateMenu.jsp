<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Templates: the fragment MIStoryBoardAjaxAction answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="storyboard-storyboardTemplateMenu">
<h3>Templates</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Sso" value="${f.sso}"/>
<mi:any label="Report list" value="${f.reportList}"/>
<mi:any label="Filter prompt view model" value="${requestScope['FilterPromptViewModel']}"/>
</div>
