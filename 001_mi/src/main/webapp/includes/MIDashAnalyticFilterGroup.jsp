<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Filter group: the fragment MIDashboardAjaxAction (action=loadFilterGroupHtml) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="MIDashAnalyticFilterGroup">
<h3>Filter group</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Current tab" value="${f.currentTab}"/>
<mi:any label="Group id" value="${param['groupId']}"/>
</div>
