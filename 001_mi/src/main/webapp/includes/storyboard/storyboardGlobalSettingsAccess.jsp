<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Access: the fragment MIStoryBoardAjaxAction answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="storyboard-storyboardGlobalSettingsAccess">
<h3>Access</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Sso" value="${f.sso}"/>
<mi:any label="Temp access list" value="${f.tempAccessList}"/>
</div>
