<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Dashboard Info"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Dashboard Info (MIPreDashboardInfoAction:success): what the action put in the session form MIForm and the request, and a form that posts back. --%>
<c:set var="tab" value="${requestScope['DashboardTabForm']}"/>
<mi:any label="Dashboard" value="${tab.rgb}" cols="shortDescription,longDescription,categoryCode,subCategoryCode,statusCode,lastModifiedGMTDateTime"/>
<mi:any label="Content" value="${tab.entityList}" cols="entityTypeCode,entityId,portletStatusCode"/>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
