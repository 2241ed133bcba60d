<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Search: the fragment ReportSearchAjaxAction (action=initHtml) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="ReportSearchList">
<h3>Search</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Report search list form" value="${sessionScope['ReportSearchListForm']}"/>
</div>
