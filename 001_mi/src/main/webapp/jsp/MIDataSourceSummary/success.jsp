<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Data Source Summary"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Data Source Summary (MIDataSourceSummaryAction:success, MIPreDataSourceSummaryAction:success): what the action put in the session form MIForm and the request, and a form that posts back to /MIDataSourceSummary.i4. --%>
<mi:form action="/MIDataSourceSummary">
<mi:any label="Tab" value="${f.tab}"/>
<mi:any label="View elements" value="${f.viewElements}"/>
<mi:any label="View sql" value="${f.viewSQL}"/>
<mi:any label="Availability" value="${f.availability}"/>
<mi:any label="Available tables" value="${f.availableTables}"/>
<mi:any label="Search results" value="${f.searchResults}"/>
<mi:any label="Report id" value="${requestScope['ReportId']}"/>
<mi:field name="subAction" label="Sub action"/>
<mi:buttons actions="MIAdminConsole,back,changeTab,close,runReport,view"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
