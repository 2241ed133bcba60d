<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- PDF options: the fragment MIDashboardAjaxAction (action=loadPdfPopupDashboard) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="MIReportPdfoptions">
<h3>PDF options</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Popup rwb" value="${f.popupRwb}"/>
<mi:any label="Format map" value="${f.formatMap}"/>
</div>
