<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Change password: the fragment MITimelineSettingsAjaxAction (action=preChangePassword) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="timeline-SettingsChangePassword">
<h3>Change password</h3>
<div class="errors"><html:errors/></div>
<mi:form action="/MITimelineSettingsAjax">
<mi:field name="currentPassword" label="Current password" type="password"/>
<mi:field name="newPassword" label="New password" type="password"/>
<mi:field name="newPassword2" label="New password2" type="password"/>
<mi:buttons actions="updatePassword"/>
</mi:form>
</div>
