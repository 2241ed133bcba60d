<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Related report: the fragment MIRelatedReportsAjaxAction (action=addCondition), MIRelatedReportsAjaxAction (action=changeConditionField), MIRelatedReportsAjaxAction (action=changeJoinType), MIRelatedReportsAjaxAction (action=delCondition), MIRelatedReportsAjaxAction (action=populatePropertiesPanel), MIRelatedReportsAjaxAction (action=promptValues), MIRelatedReportsAjaxAction (action=refreshCodisplay) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="RelatedReportsProperties">
<h3>Related report</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Rab" value="${f.rab}"/>
<mi:any label="Related reports rwb" value="${f.relatedReportsRwb}"/>
<mi:any label="Related apply conditions" value="${f.relatedApplyConditions}"/>
</div>
