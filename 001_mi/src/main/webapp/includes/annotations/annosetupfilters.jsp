<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Annotation filters: the fragment MIReportOutputAjaxAction (action=selectAnnoLinkFilter), MIReportOutputAjaxAction (action=setAnnoFilterValue) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="annotations-annosetupfilters">
<h3>Annotation filters</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Anno filter link" value="${f.annoFilterLink}"/>
<mi:any label="Anno filter possible val" value="${f.annoFilterPossibleVal}"/>
<mi:any label="Anno filter val" value="${f.annoFilterVal}"/>
</div>
