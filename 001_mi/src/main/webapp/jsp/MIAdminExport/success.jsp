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
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
