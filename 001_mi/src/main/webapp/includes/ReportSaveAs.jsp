<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Save as: the fragment MIReportOutputAjaxAction (action=preSaveAs) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="ReportSaveAs">
<h3>Save as</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Current rwb" value="${f.currentRwb}"/>
<mi:any label="Tags" value="${f.tags}"/>
<mi:any label="Bookmark privacy list" value="${f.bookmarkPrivacyList}"/>
</div>
