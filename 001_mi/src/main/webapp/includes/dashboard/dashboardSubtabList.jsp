<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Sub tabs: the fragment MIDashboardAjaxAction, MIDashboardAjaxAction (action=updateSubtabName) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="dashboard-dashboardSubtabList">
<h3>Sub tabs</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Current tab" value="${f.currentTab}"/>
</div>
