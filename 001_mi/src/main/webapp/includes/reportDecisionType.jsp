<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Decision: the fragment MIStoryBoardAjaxAction answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="reportDecisionType">
<h3>Decision</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Filter prompt view model" value="${requestScope['FilterPromptViewModel']}"/>
<mi:any label="Popup rwb" value="${f.popupRwb}"/>
<mi:any label="Ajax message" value="${f.ajaxMessage}"/>
</div>
