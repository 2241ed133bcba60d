<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Timeline Settings"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Timeline Settings (MIPreTimelineSettingsAction:success, MITimelineSettingsAction:success): what the action put in the session form TimelineForm and the request, and a form that posts back to /MITimelineSettings.i4. --%>
<c:set var="tf" value="${sessionScope.TimelineForm}"/>
<mi:form action="/MITimelineSettings">
<mi:any label="Section status map" value="${tf.sectionStatusMap}"/>
<mi:any label="Storyboard bean" value="${tf.storyboardBean}"/>
<mi:any label="Current password" value="${tf.currentPassword}"/>
<mi:any label="New password" value="${tf.newPassword}"/>
<mi:any label="New password2" value="${tf.newPassword2}"/>
<mi:any label="Timeline settings saved" value="${requestScope['TimelineSettingsSaved']}"/>
<mi:any label="Password changed" value="${requestScope['passwordChanged']}"/>
<mi:any label="Password incorrect" value="${requestScope['passwordIncorrect']}"/>
<mi:field name="subAction" label="Sub action"/>
<mi:buttons actions="deleteProfileImage,save,savePassword,saveProfileImage,switchTab,timeline"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
