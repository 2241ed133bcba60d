<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Report menu: the fragment MIReportOutputAjaxAction (action=refreshMenuLinks) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="MIReportMenuLinks">
<h3>Report menu</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Current rwb" value="${f.currentRwb}"/>
</div>
