<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Functions and converters: the fragment MIAdvancedAjaxAction (action=getTooltipSteps) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="mi_report_advanced_list">
<h3>Functions and converters</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Field converter list" value="${f.fieldConverterList}"/>
<mi:any label="Analytical fields" value="${f.analyticalFields}"/>
</div>
