<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Dashboard access: the fragment MIDashboardAjaxAction (action=loadDashEditPanel) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="MIDashEditMenuSecurity">
<h3>Dashboard access</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Access level list" value="${f.accessLevelList}"/>
<mi:any label="Current tab" value="${f.currentTab}"/>
</div>
