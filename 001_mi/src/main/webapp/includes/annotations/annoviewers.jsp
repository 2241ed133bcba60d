<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Annotation viewers: the fragment MIReportOutputAjaxAction (action=addPersonAnno), MIReportOutputAjaxAction (action=annoDelPerson), MIReportOutputAjaxAction (action=resetAnnoVisTo), MIReportOutputAjaxAction (action=setAnnoVisTo) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="annotations-annoviewers">
<h3>Annotation viewers</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Anno vis to" value="${f.annoVisTo}"/>
<mi:any label="Anno vis to groups" value="${f.annoVisToGroups}"/>
</div>
