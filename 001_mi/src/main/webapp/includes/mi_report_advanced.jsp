<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Advanced: the fragment MIAdvancedAjaxAction (action=getTooltipSteps) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="mi_report_advanced">
<h3>Advanced</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Rftb" value="${f.rftb}"/>
<mi:any label="Rfb" value="${f.rfb}"/>
<mi:any label="Analytical group" value="${f.analyticalGroup}"/>
<mi:any label="Fn name" value="${f.fnName}"/>
</div>
