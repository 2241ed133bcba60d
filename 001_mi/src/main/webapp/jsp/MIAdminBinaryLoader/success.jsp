<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Admin Binary Loader"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Admin Binary Loader (MIAdminBinaryLoaderAction:success): what the action put in the session form MIForm and the request, and a form that posts back to /MIAdminBinaryLoader.i4. --%>
<mi:form action="/MIAdminBinaryLoader" multipart="true">
<mi:field name="upload" label="Upload" type="file"/>
<mi:buttons actions="uploadFile"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
