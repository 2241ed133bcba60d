<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="View Summary"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- View Summary (MIPreViewSummaryAction:success, MIViewSummaryAction:success): what the action put in the session form MIForm and the request, and a form that posts back to /MIViewSummary.i4. --%>
<mi:form action="/MIViewSummary">
<h3>Parent view</h3>
<mi:edit bean="${f.parentView}" prefix="parentView."/>
<mi:any label="Row limit" value="${f.rowLimit}"/>
<mi:any label="Search source id" value="${f.searchSourceId}"/>
<mi:any label="Start" value="${f.start}"/>
<h3>Cache schedule</h3>
<mi:edit bean="${f.cacheSchedule}" prefix="cacheSchedule."/>
<h3>Cache view</h3>
<mi:edit bean="${f.cacheView}" prefix="cacheView."/>
<mi:any label="Cache view key" value="${f.cacheViewKey}"/>
<mi:any label="Entry point" value="${f.entryPoint}"/>
<mi:any label="Result map" value="${f.resultMap}"/>
<mi:any label="Search results" value="${f.searchResults}"/>
<mi:any label="Data source list" value="${f.dataSourceList}"/>
<mi:any label="Name map" value="${f.nameMap}"/>
<mi:any label="Report view list" value="${f.reportViewList}"/>
<mi:any label="Sub query map" value="${f.subQueryMap}"/>
<mi:any label="Template map" value="${f.templateMap}"/>
<mi:any label="Translation languages" value="${f.translationLanguages}"/>
<mi:any label="Report id" value="${requestScope['ReportId']}"/>
<mi:field name="subAction" label="Sub action"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
