<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Image settings: the fragment MIStoryBoardAjaxAction answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="storyboard-StoryboardImageSettings">
<h3>Image settings</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Sso" value="${f.sso}"/>
<mi:any label="Current slide id" value="${f.currentSlideId}"/>
<mi:any label="Ajax message" value="${f.ajaxMessage}"/>
</div>
