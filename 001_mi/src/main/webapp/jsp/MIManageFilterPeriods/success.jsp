<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Manage Filter Periods"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Manage Filter Periods (MIPreManageFilterPeriodsAction:success): what the action put in the session form MIForm and the request, and a form that posts back. --%>
<mi:any label="Active periods" value="${f.chk}"/>
<c:set var="periods">[<c:forEach var="p" items="${f.chk}" varStatus="s">"${p}"<c:if test="${not s.last}">,</c:if></c:forEach>]</c:set>
<form method="post" action="${pageContext.request.contextPath}/MIAdminConsoleAjax.i4">
<input type="hidden" name="modelType" value="DateFilterPeriod"/><input type="hidden" name="_method" value="PUT"/>
<mi:field name="collection" type="textarea" label="Active periods (list of period keys)" value="${periods}"/>
<div class="buttons"><button type="submit">Save</button></div>
</form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
