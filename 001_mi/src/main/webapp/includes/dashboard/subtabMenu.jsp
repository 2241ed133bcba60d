<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Sub tab menu: the fragment MIDashboardAjaxAction (action=reloadSubtabBar) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="dashboard-subtabMenu">
<h3>Sub tab menu</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Current tab" value="${f.currentTab}"/>
</div>
