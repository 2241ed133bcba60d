<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="View Conditions"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- View Conditions (MIPreViewConditionsAction:success): what the action put in the session form MIForm and the request, and a form that posts back. --%>
<mi:any label="Rvrb" value="${f.rvrb}"/>
<mi:any label="Selected element" value="${f.selectedElement}"/>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
