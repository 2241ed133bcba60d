<%@ tag body-content="scriptless" pageEncoding="UTF-8" trimDirectiveWhitespaces="true" %>
<%@ attribute name="action" required="true" rtexprvalue="true" %>
<%@ attribute name="multipart" required="false" rtexprvalue="true" type="java.lang.Boolean" %>
<%@ attribute name="formId" required="false" rtexprvalue="true" %>
<%@ taglib uri="http://java.sun.com/jsp/jstl/core" prefix="c" %>
<%-- A form that posts to an action path (e.g. /MIAdminRoles), with the transaction token of the session. --%>
<form method="post" action="${pageContext.request.contextPath}${action}.i4"<c:if test="${multipart}"> enctype="multipart/form-data"</c:if><c:if test="${not empty formId}"> id="${formId}"</c:if>>
<c:if test="${not empty sessionScope['org.apache.struts.action.TOKEN']}"><input type="hidden" name="org.apache.struts.taglib.html.TOKEN" value="<c:out value="${sessionScope['org.apache.struts.action.TOKEN']}"/>"/></c:if>
<jsp:doBody/>
</form>
