<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Content item: the fragment MIBrowseAjaxAction (action=loadItem), MIBrowseAjaxAction (action=saveDashboardMetadata), MIBrowseAjaxAction (action=saveReportMetadata), MIBrowseAjaxAction (action=saveStoryboardMetadata) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="ContentItem">
<h3>Content item</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Content item id" value="${requestScope['ContentItemId']}"/>
<mi:any label="Edit key" value="${f.editKey}"/>
</div>
