<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Clients"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Clients (MIPreClientsAction:success): what the action put in the session form MIForm and the request, and a form that posts back. --%>
<mi:any label="Client org list" value="${f.clientOrgList}"/>
<mi:any label="Page start" value="${f.pageStart}"/>
<mi:any label="Search results" value="${f.searchResults}"/>
<mi:any label="Search text" value="${f.searchText}"/>
<mi:any label="User client list" value="${f.userClientList}"/>
<mi:any label="User psb" value="${f.userPsb}"/>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
