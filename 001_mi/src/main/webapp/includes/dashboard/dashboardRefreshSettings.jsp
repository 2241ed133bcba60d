<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Refresh settings: the fragment MIDashboardAjaxAction (action=loadDashEditPanel) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="dashboard-dashboardRefreshSettings">
<h3>Refresh settings</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Current tab" value="${f.currentTab}"/>
<mi:any label="Auto update schedule" value="${f.autoUpdateSchedule}"/>
<mi:any label="Auto update enabled" value="${f.autoUpdateEnabled}"/>
</div>
