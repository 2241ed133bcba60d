<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Data Source - Delete"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Data Source - Delete (MIDataSourceAction:deleteSource): the sources chosen for deletion, each with
     the views that use it (the form's result map), and a form that confirms or cancels on /MIDataSource.i4. --%>
<mi:form action="/MIDataSource">
<c:forEach var="e" items="${f.resultMap}">
<h3><c:out value="${e.key.sourceName}"/></h3>
<mi:table items="${e.value}" cols="key,value.viewDescription,value.viewStatusCode" emptyText="No views."/>
</c:forEach>
<mi:buttons actions="confirmDeleteSource,cancelDeleteSource"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
