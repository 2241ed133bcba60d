<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Save dashboard: the fragment MIDashboardAjaxAction (action=loadDashEditPanel), MIDashboardAjaxAction (action=refreshDashSave) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="dashboard-dashboardEditSave">
<h3>Save dashboard</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Current tab" value="${f.currentTab}"/>
<mi:any label="Access level list" value="${f.accessLevelList}"/>
</div>
