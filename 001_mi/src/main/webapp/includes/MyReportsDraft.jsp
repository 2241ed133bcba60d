<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Drafts: the fragment MIDashboardAjaxAction (action=deleteDraftReport), MIDashboardAjaxAction (action=deleteDraftStoryboard) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="MyReportsDraft">
<h3>Drafts</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Report list" value="${f.reportList}"/>
<mi:any label="Storyboards" value="${f.storyboards}"/>
</div>
