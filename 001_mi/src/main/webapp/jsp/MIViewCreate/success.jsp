<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="View Create"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- View Create (MIPreViewCreateAction:success): what the action put in the session form MIForm and the request, and a form that posts back. --%>
<mi:any label="Rvb" value="${f.rvb}"/>
<mi:any label="Search text" value="${f.searchText}"/>
<mi:any label="Text edit" value="${f.textEdit}"/>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
