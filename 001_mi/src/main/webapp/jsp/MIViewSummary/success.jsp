<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="View Summary"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- View Summary (MIPreViewSummaryAction:success, MIViewSummaryAction:success): what the action put in the session form MIForm and the request, and a form that posts back to /MIViewSummary.i4. --%>
<mi:form action="/MIViewSummary">
<h3>Parent view</h3>
<mi:edit bean="${f.parentView}" prefix="parentView."/>
<mi:field name="rowLimit" label="Row limit (for DataTab, refreshData)"/>
<div class="field"><label for="searchSourceId">Data source to move the view to (for validate, updateSource)</label>
<select name="searchSourceId" id="searchSourceId">
<c:forEach var="s" items="${f.dataSourceList}"><option value="${s.key}"<c:if test="${f.searchSourceId == s.key}"> selected="selected"</c:if>><c:out value="${s.value.sourceName}"/></option></c:forEach>
</select></div>
<mi:any label="Start" value="${f.start}"/>
<mi:field name="start.y" label="Test date year (for saveMetadata)"/>
<mi:field name="start.m" label="Test date month"/>
<mi:field name="start.d" label="Test date day"/>
<h3>Cache schedule</h3>
<div class="field"><label for="cacheSchedule.tsb.frequencyTypeCode">Frequency</label>
<select name="cacheSchedule.tsb.frequencyTypeCode" id="cacheSchedule.tsb.frequencyTypeCode">
<c:forEach var="t" items="MANUAL,MINUTES,DAILY,WEEKLY,FORTNIGHTLY,MONTHLY,ENDOFMONTH,QUARTERLY,BIANNUAL"><option value="${t}"<c:if test="${f.cacheSchedule.tsb.frequencyTypeCode == t}"> selected="selected"</c:if>><c:out value="${t}"/></option></c:forEach>
</select></div>
<mi:edit bean="${f.cacheSchedule}" prefix="cacheSchedule."/>
<h3>Cache view</h3>
<div class="field"><label for="cacheView.sourceId">Data source of the cache</label>
<select name="cacheView.sourceId" id="cacheView.sourceId">
<c:forEach var="s" items="${f.dataSourceList}"><option value="${s.key}"<c:if test="${f.cacheView.sourceId == s.key}"> selected="selected"</c:if>><c:out value="${s.value.sourceName}"/></option></c:forEach>
</select></div>
<div class="field"><label for="cacheView.resultUpdateCode">Update</label>
<select name="cacheView.resultUpdateCode" id="cacheView.resultUpdateCode">
<c:forEach var="t" items="MANUAL,SCHEDULED"><option value="${t}"<c:if test="${f.cacheView.resultUpdateCode == t}"> selected="selected"</c:if>><c:out value="${t}"/></option></c:forEach>
</select></div>
<mi:edit bean="${f.cacheView}" prefix="cacheView." cols="viewName,businessDescription,changeDesc,technicalDescription,viewDescription,accessCode,categoryCode,defaultFilterCode,impactTestCode,resultBuildCode,testSQLCode,timeDimensionRequiredCode,translationStatusCode,viewStatusCode,viewTypeCode,querySequenceType"/>
<mi:field name="cacheViewKey" label="Cache view key (incremental build)"/>
<mi:any label="Entry point" value="${f.entryPoint}"/>
<mi:any label="View SQL" value="${f.viewSQL}"/>
<mi:any label="Reports on the view" value="${f.resultMap}" cols="key.viewId,key.viewDescription,key.viewStatusCode,value.reportId,value.reportName,value.reportStatusCode"/>
<mi:any label="Data sample" value="${f.searchResults}"/>
<mi:any label="Data source list" value="${f.dataSourceList}"/>
<mi:any label="Name map" value="${f.nameMap}"/>
<mi:any label="Report view list" value="${f.reportViewList}"/>
<mi:any label="Sub query reports" value="${f.subQueryMap}" cols="key.reportName,value.reportId,value.reportName,value.reportStatusCode"/>
<mi:any label="Template map" value="${f.templateMap}"/>
<mi:any label="Translation languages" value="${f.translationLanguages}"/>
<mi:any label="Report id" value="${requestScope['ReportId']}"/>
<mi:field name="subAction" label="Sub action (report id for runReport)"/>
<mi:buttons actions="SQLTab,DataTab,ReportsTab,ColumnsTab,JoinsTab,ElementsTab,StatsTab,SecurityTab,CacheTab"/>
<mi:buttons actions="activate,edit,rollback,back,next,validate,saveMetadata,refreshData,refreshComposite,runReport,testReport,createReport,updateSource,PDFDocumentation,DOCDocumentation"/>
<mi:buttons actions="preCache,createCache,cancelCache,refreshCached,deleteCached"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
