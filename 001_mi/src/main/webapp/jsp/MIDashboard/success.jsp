<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Dashboard"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- The dashboard page (MIPreDashboard): the user's dashboard tabs (MIForm.tabList), each opening
     through /MIPreDashboard.i4?tabId=, and the content of the current tab (MIForm.currentTab). --%>
<h2>Dashboards</h2>
<mi:table items="${f.tabList}" cols="rgb.shortDescription,rgb.longDescription,rgb.categoryCode,rgb.statusCode,hidden"
	link="/MIPreDashboard.i4?tabId={rgb.groupId}" emptyText="No dashboards."/>
<c:set var="tab" value="${f.currentTab}"/>
<c:if test="${empty tab && not empty f.tabId}">
<c:forEach var="t" items="${f.tabList}"><c:if test="${t.rgb.groupId == f.tabId}"><c:set var="tab" value="${t}"/></c:if></c:forEach>
</c:if>
<c:if test="${not empty tab}">
<h2><mi:value bean="${tab}" path="rgb.shortDescription"/></h2>
<p><mi:value bean="${tab}" path="rgb.longDescription"/></p>
<mi:table items="${tab.entityList}" cols="entityTypeCode,entityId,portletStatusCode"
	link="/RunReport.i4?reportId={entityId}" emptyText="This dashboard holds no content."/>
</c:if>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
