<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Admin Export"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Admin Export (MIPreAdminExportAction:success): what the action put in the session form MIForm and the request, and a form that posts back. --%>
<mi:any label="Corp tab list" value="${f.corpTabList}"/>
<mi:any label="Export items" value="${f.exportItems}"/>
<mi:any label="Export prompt list" value="${f.exportPromptList}"/>
<mi:any label="Export type" value="${f.exportType}"/>
<mi:any label="Search text" value="${f.searchText}"/>
<mi:any label="Storyboards" value="${f.storyboards}"/>
<%-- The content to export, each item as TYPE|ID|NAME; the choice goes to the summary of its dependencies. --%>
<mi:form action="/MIPreAdminExportSummary">
<h3>Content to export</h3>
<ul class="choices">
<c:forEach var="s" items="${f.dataSourceList}"><li><label><input type="checkbox" name="exportChoice" value="SOURCE|${s.value.sourceId}|<c:out value="${s.value.sourceName}"/>"/> Data source <c:out value="${s.value.sourceName}"/></label></li></c:forEach>
<c:forEach var="r" items="${f.searchResults}"><li><label><input type="checkbox" name="exportChoice" value="REPORT|${r.reportId}|<c:out value="${r.reportName}"/>"/> Report <c:out value="${r.reportName}"/></label></li></c:forEach>
<c:forEach var="t" items="${f.themesForSelection}"><li><label><input type="checkbox" name="exportChoice" value="THEME|${t.themeId}|<c:out value="${t.themeName}"/>"/> Theme <c:out value="${t.themeName}"/></label></li></c:forEach>
<c:forEach var="b" items="${f.storyboards}"><li><label><input type="checkbox" name="exportChoice" value="STORYBOARD|${b.storyboardId}|<c:out value="${b.title}"/>"/> Storyboard <c:out value="${b.title}"/></label></li></c:forEach>
</ul>
<button type="submit">Next</button>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
