<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Report details: the fragment MIBrowseAjaxAction (action=editItemMetadata), MIReportsAjaxAction (action=editItemMetadata) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="ContentEditReportMetadata">
<h3>Report details</h3>
<div class="errors"><html:errors/></div>
<mi:form action="/MIReports">
<mi:any label="Edit key" value="${f.editKey}"/>
<mi:any label="Edit rhb" value="${f.editRhb}"/>
<mi:any label="Tags" value="${f.tags}"/>
<mi:field name="editRhb.reportName" label="Report name"/>
<mi:field name="editRhb.reportDescription" label="Report description"/>
<mi:buttons actions="saveReportMetadata"/>
</mi:form>
</div>
