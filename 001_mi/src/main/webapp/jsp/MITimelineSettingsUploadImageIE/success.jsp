<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Timeline Settings Upload Image IE"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Timeline Settings Upload Image IE (MITimelineSettingsUploadImageIEAction:success): what the action put in the session form MIForm and the request, and a form that posts back to /MITimelineSettingsUploadImageIE.i4. --%>
<mi:form action="/MITimelineSettingsUploadImageIE" multipart="true">
<mi:any label="Form name" value="${requestScope['formName']}"/>
<mi:field name="formName" label="Form name"/>
<mi:buttons actions="imageSelected"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
