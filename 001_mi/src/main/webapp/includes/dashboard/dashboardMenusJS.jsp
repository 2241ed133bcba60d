<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Dashboard menus: the fragment MIDashboardAjaxAction (action=refreshDashboardMenus) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="dashboard-dashboardMenusJS">
<h3>Dashboard menus</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Current tab" value="${f.currentTab}"/>
</div>
