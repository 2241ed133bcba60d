<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Dashboard Info"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Dashboard Info (MIPreDashboardInfoAction:success): what the action put in the session form MIForm and the request, and a form that posts back. --%>
<mi:any label="Dashboard tab form" value="${requestScope['DashboardTabForm']}"/>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
