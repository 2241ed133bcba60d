<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Advanced analytical function: the fragment MIAdvancedAjaxAction (action=getAdvancedAnalyticFunctionPageJS), MIChartBuilderAjaxAction (action=getAdvancedAnalyticFunctionPageJS), MIReportOutputAjaxAction (action=getAdvancedAnalyticFunctionPageJS) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="AdvAnalyticalFunctionJS">
<h3>Advanced analytical function</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Adv analytical function view model" value="${f.advAnalyticalFunctionViewModel}"/>
<mi:any label="Fn name" value="${f.fnName}"/>
<mi:any label="Af class name" value="${f.afClassName}"/>
</div>
