<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Converter: the fragment MIAdvancedAjaxAction (action=addConverter), MIAdvancedAjaxAction (action=editConverter), MIAdvancedAjaxAction (action=refreshConverter) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="mi_report_advanced_converter">
<h3>Converter</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Rfcb" value="${f.rfcb}"/>
<mi:any label="Field converter list" value="${f.fieldConverterList}"/>
</div>
