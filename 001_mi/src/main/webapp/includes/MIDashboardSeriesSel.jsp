<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Series selection: the fragment MIDashboardAjaxAction (action=closeSeriesSelLink), MIDashboardAjaxAction (action=loadDashEditPanel), MIDashboardAjaxAction (action=saveSeriesSelLink), MIDashboardAjaxAction (action=seriesSelDefaultSelect), MIDashboardAjaxAction (action=seriesSelMasterSelect), MIDashboardAjaxAction (action=setSelectionSeries) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="MIDashboardSeriesSel">
<h3>Series selection</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Series sel report" value="${f.seriesSelReport}"/>
<mi:any label="Series sel master" value="${f.seriesSelMaster}"/>
<mi:any label="Series sel default" value="${f.seriesSelDefault}"/>
<mi:any label="Series map" value="${f.seriesMap}"/>
</div>
