<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Report details: the fragment MIReportsAjaxAction (action=cancelMetaData), MIReportsAjaxAction (action=clearThumbnail), MIReportsAjaxAction (action=editMetaData), MIReportsAjaxAction (action=refreshMetaData), MIReportsAjaxAction (action=updateListSelection) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="MIReportListInfo">
<h3>Report details</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Edit rhb" value="${f.editRhb}"/>
<mi:any label="Cmb" value="${f.cmb}"/>
<mi:any label="Select list" value="${f.selectList}"/>
</div>
