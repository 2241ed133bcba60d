<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Dashboard drill links: the fragment MIDashboardAjaxAction (action=closeAnalyticChildReport), MIDashboardAjaxAction (action=loadDashEditPanel), MIDashboardAjaxAction (action=refreshAnalyticSetup), MIDashboardAjaxAction (action=resetAnalyticLinks), MIDashboardAjaxAction (action=saveAnalyticLink), MIDashboardAjaxAction (action=selectAnalyticChildReport), MIDashboardAjaxAction (action=selectAnalyticParentReport), MIDashboardAjaxAction (action=toggleBrushLinks), MIDashboardAjaxAction (action=toggleLinkDrill), MIDashboardAjaxAction (action=toggleTimeSlider) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="MIDashboardAnalytic">
<h3>Dashboard drill links</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Dash drill map" value="${f.dashDrillMap}"/>
<mi:any label="Dash child drill map" value="${f.dashChildDrillMap}"/>
<mi:any label="Rab" value="${f.rab}"/>
</div>
