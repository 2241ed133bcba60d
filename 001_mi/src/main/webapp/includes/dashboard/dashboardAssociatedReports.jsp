<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Associated reports: the fragment MIDashboardAjaxAction (action=loadAssociatedReportPanel) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="dashboard-dashboardAssociatedReports">
<h3>Associated reports</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Current tab" value="${f.currentTab}"/>
<mi:any label="Linked reports" value="${f.linkedReports}"/>
</div>
