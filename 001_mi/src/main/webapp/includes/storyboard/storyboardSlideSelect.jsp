<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Slides: the fragment MIStoryBoardAjaxAction answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="storyboard-storyboardSlideSelect">
<h3>Slides</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Sso" value="${f.sso}"/>
<mi:any label="Current slide id" value="${f.currentSlideId}"/>
<mi:any label="Filter prompt view model" value="${requestScope['FilterPromptViewModel']}"/>
</div>
