<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="View Save"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- View Save (MIPreViewSaveAction:success, MIViewSaveAction:success): what the action put in the session form MIForm and the request, and a form that posts back to /MIViewSave.i4. --%>
<mi:form action="/MIViewSave">
<mi:any label="Start" value="${f.start}"/>
<mi:buttons actions="cancel,refresh,save"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
