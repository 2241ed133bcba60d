<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Linked data: the fragment MIDashboardAjaxAction (action=addLinkedReportResultField), MIDashboardAjaxAction (action=removeLinkedReportResultField) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="LinkedDataSetup">
<h3>Linked data</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Current linked data setup view model" value="${f.currentLinkedDataSetupViewModel}"/>
<mi:any label="Linked data targets" value="${f.linkedDataTargets}"/>
<mi:any label="Linked data view models" value="${f.linkedDataViewModels}"/>
</div>
