<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Dashboard layout: the fragment MIDashboardAjaxAction (action=addSubtab), MIDashboardAjaxAction (action=changeEditSubtab), MIDashboardAjaxAction (action=changeStyle), MIDashboardAjaxAction (action=deleteSubtab), MIDashboardAjaxAction (action=loadDashEditPanel), MIDashboardAjaxAction (action=moveEntity) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="dashboard-dashboardEditLayout">
<h3>Dashboard layout</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Current tab" value="${f.currentTab}"/>
</div>
