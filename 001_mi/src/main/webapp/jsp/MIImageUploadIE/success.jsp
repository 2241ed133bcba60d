<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Image Upload IE"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Image Upload IE (MIPreImageUploadIEAction:success): what the action put in the session form MIForm and the request, and a form that posts back. --%>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
