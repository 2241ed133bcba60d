<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Item: the fragment ReportSearchAjaxAction (action=loadItemInfo) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="ReportSearchItemInfo">
<h3>Item</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Content id" value="${requestScope['ContentId']}"/>
</div>
