<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Export PDF: the fragment MIStoryBoardAjaxAction answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="storyboard-storyboardExportPdf">
<h3>Export PDF</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Sso" value="${f.sso}"/>
<mi:any label="Popup rwb" value="${f.popupRwb}"/>
</div>
