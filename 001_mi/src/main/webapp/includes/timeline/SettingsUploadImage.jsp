<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Profile image: the fragment MITimelineSettingsAjaxAction (action=imageSelected), MITimelineSettingsAjaxAction (action=preUploadImage) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="timeline-SettingsUploadImage">
<h3>Profile image</h3>
<div class="errors"><html:errors/></div>
<mi:form action="/MITimelineSettingsAjax" multipart="true">
<mi:any label="Profile image" value="${sessionScope.TimelineForm.profileImage}"/>
<mi:field name="imageUpload" label="Image upload" type="file"/>
<mi:buttons actions="imageSelected"/>
</mi:form>
</div>
