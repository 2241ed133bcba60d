<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Report details: the fragment MIReportOutputAjaxAction (action=loadReportMetadata) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="MIReportEditMetadata">
<h3>Report details</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Current rwb" value="${f.currentRwb}"/>
<mi:any label="Tags" value="${f.tags}"/>
</div>
