<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Dashboard filters: the fragment MIDashboardAjaxAction (action=reloadEditFilterList) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="dashboard-dashboardEditFilterList">
<h3>Dashboard filters</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Current tab" value="${f.currentTab}"/>
</div>
