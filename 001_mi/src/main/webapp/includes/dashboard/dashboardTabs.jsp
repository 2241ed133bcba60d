<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Dashboards: the fragment MIDashboardAjaxAction (action=loadDashboardTabBar), MIDashboardAjaxAction (action=moveLeft), MIDashboardAjaxAction (action=moveRight) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="dashboard-dashboardTabs">
<h3>Dashboards</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Tab list" value="${f.tabList}"/>
<mi:any label="Tab id" value="${f.tabId}"/>
</div>
