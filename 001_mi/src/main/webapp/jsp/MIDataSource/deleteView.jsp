<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Data Source - Delete View"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Data Source - Delete View (MIDataSourceAction:deleteView): the views chosen for deletion, each
     with the reports that use it (the form's result map), the views reached through reports on
     reports (REPORT_VIEW_DEPENDENCIES) and the composite views built on them
     (COMPOSITE_VIEW_DEPENDENCIES), and a form that confirms or cancels on /MIDataSource.i4. --%>
<mi:form action="/MIDataSource">
<c:forEach var="e" items="${f.resultMap}">
<h3><c:out value="${e.key.viewDescription}"/></h3>
<mi:table items="${e.value}" emptyText="No reports."/>
</c:forEach>
<mi:any label="Report view dependencies" value="${requestScope['REPORT_VIEW_DEPENDENCIES']}"/>
<mi:any label="Composite view dependencies" value="${requestScope['COMPOSITE_VIEW_DEPENDENCIES']}"/>
<mi:buttons actions="confirmDeleteView,cancelDeleteView"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
