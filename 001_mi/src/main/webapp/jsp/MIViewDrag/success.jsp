<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="View Drag"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- View Drag (MIPreViewDragAction:success): what the action put in the session form MIForm and the request, and a form that posts back. --%>
<mi:any label="Available tables" value="${f.availableTables}"/>
<mi:any label="Display" value="${f.display}"/>
<mi:any label="Rvsb" value="${f.rvsb}"/>
<mi:any label="Selected element" value="${f.selectedElement}"/>
<mi:any label="Showing table data" value="${f.showingTableData}"/>
<mi:any label="Template fields" value="${f.templateFields}"/>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
