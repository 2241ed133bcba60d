<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- History: the fragment MIStoryBoardAjaxAction answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="storyboard-storyboardHistoryPanel">
<h3>History</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Sso" value="${f.sso}"/>
</div>
