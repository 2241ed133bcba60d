<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Manage Filter Periods"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Manage Filter Periods (MIPreManageFilterPeriodsAction:success): what the action put in the session form MIForm and the request, and a form that posts back. --%>
<mi:any label="Active periods" value="${f.chk}"/>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
