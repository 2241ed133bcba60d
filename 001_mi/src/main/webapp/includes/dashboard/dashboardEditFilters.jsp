<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Dashboard filters: the fragment MIDashboardAjaxAction (action=addFilterGroup), MIDashboardAjaxAction (action=deleteFilterGroup), MIDashboardAjaxAction (action=loadDashEditPanel), MIDashboardAjaxAction (action=moveFilter), MIDashboardAjaxAction (action=saveAnalyticFilters), MIDashboardAjaxAction (action=saveFilterProperties) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="dashboard-dashboardEditFilters">
<h3>Dashboard filters</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Current tab" value="${f.currentTab}"/>
<mi:any label="Filter info" value="${f.filterInfo}"/>
</div>
