<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Distribution errors: the fragment MIDistributeAjaxAction (action=emailReport) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="DistributeErrors">
<h3>Distribution errors</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Broadcast result" value="${f.broadcastResult}"/>
<mi:any label="Result map" value="${f.resultMap}"/>
</div>
