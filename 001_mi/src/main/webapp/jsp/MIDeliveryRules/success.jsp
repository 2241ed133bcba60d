<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Delivery Rules"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Delivery Rules (MIPreDeliveryRulesAction:success): what the action put in the session form MIForm and the request, and a form that posts back. --%>
<mi:any label="Filter" value="${f.filter}"/>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
