<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Crystal"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Crystal (MICrystalAction:success): what the action put in the session form MIForm and the request, and a form that posts back to /MICrystal.i4. --%>
<mi:form action="/MICrystal" multipart="true">
<mi:field name="upload" label="Upload" type="file"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
