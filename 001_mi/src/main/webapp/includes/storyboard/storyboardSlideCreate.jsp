<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- New slide: the fragment MIStoryBoardAjaxAction answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="storyboard-storyboardSlideCreate">
<h3>New slide</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Sso" value="${f.sso}"/>
</div>
