<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="View SQL"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- View SQL (MIPreViewSQLAction:success, MIViewSQLAction:success): what the action put in the session form MIForm and the request, and a form that posts back to /MIViewSQL.i4. --%>
<mi:form action="/MIViewSQL">
<mi:any label="Result map" value="${f.resultMap}"/>
<mi:any label="Sql error" value="${f.sqlError}"/>
<mi:any label="Available tables" value="${f.availableTables}"/>
<mi:field name="viewSQL" label="SQL" type="textarea"/>
<mi:field name="subAction" label="Sub action"/>
<mi:buttons actions="MIAdminConsole,MIDataSource,MIViewSQL,back,cancel,close,next,refresh,toggleFolder,validateSQL"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
