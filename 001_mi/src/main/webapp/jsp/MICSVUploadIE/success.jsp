<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="CSV Upload IE"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- CSV Upload IE (MICSVUploadIEAction:success, MIPreCSVUploadIEAction:success): what the action put in the session form MIForm and the request, and a form that posts back to /MICSVUploadIE.i4. --%>
<mi:form action="/MICSVUploadIE">
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
