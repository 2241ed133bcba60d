<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="View Edit Type"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- View Edit Type (MIViewEditTypeAction:success): what the action put in the session form MIForm and the request, and a form that posts back to /MIViewEditType.i4. --%>
<mi:form action="/MIViewEditType">
<mi:any label="Tab list" value="${f.tabList}"/>
<mi:any label="Name map" value="${f.nameMap}"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
