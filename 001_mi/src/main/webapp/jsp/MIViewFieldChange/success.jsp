<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="View Field Change"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- View Field Change (MIViewFieldChangeAction:input): what the action put in the session form MIForm and the request, and a form that posts back to /MIViewFieldChange.i4. --%>
<mi:form action="/MIViewFieldChange">
<mi:any label="Result map" value="${f.resultMap}"/>
<mi:any label="View field changes" value="${f.viewFieldChanges}"/>
<mi:any label="View field missing" value="${f.viewFieldMissing}"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
