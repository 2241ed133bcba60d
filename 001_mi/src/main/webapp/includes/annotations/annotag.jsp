<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Annotation tags: the fragment MIReportOutputAjaxAction (action=addNewAnnoTag) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="annotations-annotag">
<h3>Annotation tags</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Tag list" value="${f.tagList}"/>
<mi:any label="Tag exists" value="${requestScope['tagExists']}"/>
<mi:any label="Anno tag display" value="${f.annoTagDisplay}"/>
</div>
