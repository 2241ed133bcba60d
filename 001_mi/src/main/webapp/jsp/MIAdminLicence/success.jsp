<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Admin Licence"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Admin Licence (MIAdminLicenceAction:success, MIPreAdminLicenceAction:success): what the action put in the session form MIForm and the request, and a form that posts back to /MIAdminLicence.i4. --%>
<mi:form action="/MIAdminLicence" multipart="true">
<mi:any label="Result map" value="${f.resultMap}"/>
<mi:field name="upload" label="Upload" type="file"/>
<mi:buttons actions="cancel,clear,confirm,upload"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
