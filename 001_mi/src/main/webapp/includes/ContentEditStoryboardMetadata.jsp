<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Storyboard details: the fragment MIBrowseAjaxAction (action=editItemMetadata), MIReportsAjaxAction (action=editItemMetadata) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="ContentEditStoryboardMetadata">
<h3>Storyboard details</h3>
<div class="errors"><html:errors/></div>
<mi:form action="/MIReports">
<mi:any label="Edit key" value="${f.editKey}"/>
<mi:any label="Sso" value="${f.sso}"/>
<mi:any label="Tags" value="${f.tags}"/>
<mi:buttons actions="saveStoryboardMetadata"/>
</mi:form>
</div>
