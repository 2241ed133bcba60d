<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Video: the fragment MIStoryBoardAjaxAction answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="storyboard-addVideoPopup">
<h3>Video</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Sso" value="${f.sso}"/>
<mi:any label="Current slide id" value="${f.currentSlideId}"/>
</div>
