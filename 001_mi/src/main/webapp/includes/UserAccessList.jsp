<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Users with access: the fragment MIDashboardAjaxAction (action=addUserAccess), MIDashboardAjaxAction (action=deleteMemberAccess), MIUserAccessListAjaxAction (action=accessListPopup), MIUserAccessListAjaxAction (action=addUser), MIUserAccessListAjaxAction (action=changePermission), MIUserAccessListAjaxAction (action=deleteUser), MIUserAccessListAjaxAction (action=loadAll) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="UserAccessList">
<h3>Users with access</h3>
<div class="errors"><html:errors/></div>
<mi:form action="/MIUserAccessListAjax">
<mi:any label="User access entity description" value="${f.userAccessEntityDescription}"/>
<mi:any label="Access level list" value="${f.accessLevelList}"/>
<mi:any label="Temp access list" value="${f.tempAccessList}"/>
<mi:field name="subAction" label="Sub action"/>
<mi:buttons actions="addUser,deleteUser,loadAll"/>
</mi:form>
</div>
