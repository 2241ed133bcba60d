<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Edit warning: the fragment MIStoryBoardAjaxAction answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="MIStoryboardEditWarning">
<h3>Edit warning</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Ajax message" value="${f.ajaxMessage}"/>
<mi:any label="Popup rwb" value="${f.popupRwb}"/>
<mi:any label="Users with edit access" value="${f.usersWithEditAccess}"/>
</div>
