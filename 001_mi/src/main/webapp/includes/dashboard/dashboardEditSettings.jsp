<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Dashboard settings: the fragment MIDashboardAjaxAction (action=loadDashEditPanel), MIDashboardAjaxAction (action=saveUnitSelection) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="dashboard-dashboardEditSettings">
<h3>Dashboard settings</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Current tab" value="${f.currentTab}"/>
<mi:any label="Dash drill map" value="${f.dashDrillMap}"/>
<mi:any label="Series sel report" value="${f.seriesSelReport}"/>
</div>
