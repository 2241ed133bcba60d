<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="View Activate"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- View Activate (MIPreViewActivateAction:success, MIViewActivateAction:input): what the action put in the session form MIForm and the request, and a form that posts back to /MIViewActivate.i4. --%>
<mi:form action="/MIViewActivate">
<mi:any label="Result map" value="${f.resultMap}"/>
<mi:buttons actions="cancel,confirm"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
