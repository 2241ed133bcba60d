<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Dashboard details: the fragment MIBrowseAjaxAction (action=editItemMetadata), MIReportsAjaxAction (action=editItemMetadata) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="ContentEditDashboardMetadata">
<h3>Dashboard details</h3>
<div class="errors"><html:errors/></div>
<mi:form action="/MIReports">
<mi:any label="Edit key" value="${f.editKey}"/>
<mi:any label="Rgb" value="${f.rgb}"/>
<mi:any label="Tags" value="${f.tags}"/>
<mi:field name="rgb.shortDescription" label="Short description"/>
<mi:field name="rgb.longDescription" label="Long description"/>
<mi:buttons actions="saveDashboardMetadata"/>
</mi:form>
</div>
