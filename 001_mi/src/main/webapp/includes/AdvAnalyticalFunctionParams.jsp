<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Function parameters: the fragment MIAdvancedAjaxAction (action=refreshFunction) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="AdvAnalyticalFunctionParams">
<h3>Function parameters</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Fn name" value="${f.fnName}"/>
<mi:any label="Af class name" value="${f.afClassName}"/>
<mi:any label="Analytical params" value="${f.analyticalParams}"/>
<mi:any label="Analytical fields" value="${f.analyticalFields}"/>
<mi:any label="Rftb" value="${f.rftb}"/>
</div>
