<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Title: the fragment MIStoryBoardAjaxAction answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="storyboard-addTitleSubtitle">
<h3>Title</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Sso" value="${f.sso}"/>
<mi:any label="Current slide id" value="${f.currentSlideId}"/>
<mi:any label="Initial slide sub title" value="${f.initialSlideSubTitle}"/>
</div>
