<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Time unit: the fragment MIDashboardAjaxAction (action=loadDateTimeUnitSelection) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="dashboard-dashboardUnitSelection">
<h3>Time unit</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Current tab" value="${f.currentTab}"/>
</div>
