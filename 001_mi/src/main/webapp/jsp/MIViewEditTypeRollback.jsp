<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="View Edit Type Rollback"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- View Edit Type Rollback ((global):MIViewEditTypeRollback): what the action put in the session form MIForm and the request, and a form that posts back to /MIViewEditType.i4. --%>
<mi:form action="/MIViewEditType">
<mi:any label="Cache schedule" value="${f.cacheSchedule}"/>
<mi:any label="Cache view" value="${f.cacheView}"/>
<mi:any label="Cache view key" value="${f.cacheViewKey}"/>
<mi:any label="Result map" value="${f.resultMap}"/>
<mi:any label="Search results" value="${f.searchResults}"/>
<mi:any label="Tab list" value="${f.tabList}"/>
<mi:any label="Name map" value="${f.nameMap}"/>
<mi:any label="Report id" value="${requestScope['ReportId']}"/>
<mi:field name="entryPoint" label="Entry point"/>
<mi:field type="hidden" name="editType" value="ROLLBACK"/>
<mi:buttons actions="cancel,edit"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
