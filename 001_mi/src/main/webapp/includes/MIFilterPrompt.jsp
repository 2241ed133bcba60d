<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Filter values: the fragment MIDashboardAjaxAction (action=promptCondition), MIRelatedReportsAjaxAction (action=promptCondition), MIRelatedReportsAjaxAction (action=promptFilterReverseSort), MIReportFilterAjaxAction (action=promptCondition), MIReportFilterAjaxAction (action=promptFilterReverseSort), MIStoryBoardAjaxAction, MIViewFieldsAjaxAction (action=promptCondition), MIViewFieldsAjaxAction (action=promptFilterReverseSort) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="MIFilterPrompt">
<h3>Filter values</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Filter prompt view model" value="${requestScope['FilterPromptViewModel']}"/>
<mi:any label="Filter value list" value="${f.filterValueList}"/>
<mi:any label="Prompt filter id" value="${f.promptFilterId}"/>
<mi:any label="Prompt field" value="${f.promptField}"/>
</div>
