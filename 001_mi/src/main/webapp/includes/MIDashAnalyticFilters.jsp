<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Dashboard filters: the fragment MIDashboardAjaxAction, MIDashboardAjaxAction (action=addAFListElement), MIDashboardAjaxAction (action=deleteAFListElement), MIDashboardAjaxAction (action=refreshAnalyticFilters), MIDashboardAjaxAction (action=suggestionsPrefetch) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="MIDashAnalyticFilters">
<h3>Dashboard filters</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Current tab" value="${f.currentTab}"/>
<mi:any label="Filter info" value="${f.filterInfo}"/>
</div>
