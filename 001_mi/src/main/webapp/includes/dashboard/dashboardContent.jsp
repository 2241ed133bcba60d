<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Dashboard: the fragment MIDashboardAjaxAction (action=addReportBookmark), MIDashboardAjaxAction (action=changeSubtab), MIDashboardAjaxAction (action=changeTab), MIDashboardAjaxAction (action=close), MIDashboardAjaxAction (action=moveReport), MIDashboardAjaxAction (action=refreshDashTab) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="dashboard-dashboardContent">
<h3>Dashboard</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Current tab" value="${f.currentTab}"/>
<mi:any label="Tab id" value="${f.tabId}"/>
<mi:any label="Tab help items" value="${f.tabHelpItems}"/>
</div>
