<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Title slide: the fragment MIAdminSlideThemesAjaxAction, MIStoryBoardAjaxAction answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="storyboard-TitleSlide">
<h3>Title slide</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Sso" value="${f.sso}"/>
<mi:any label="Current slide id" value="${f.currentSlideId}"/>
<mi:any label="Editing theme" value="${f.editingTheme}"/>
</div>
