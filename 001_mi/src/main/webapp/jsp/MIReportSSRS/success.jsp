<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Report SSRS"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Report SSRS (MIPreReportSSRSAction:success, MIReportSSRSAction:input): what the action put in the session form MIForm and the request, and a form that posts back to /MIReportSSRS.i4. --%>
<mi:form action="/MIReportSSRS">
<mi:any label="Comment" value="${f.comment}"/>
<mi:any label="Edit rwb" value="${f.editRwb}"/>
<mi:any label="Rwb" value="${f.rwb}"/>
<mi:field name="subAction" label="Sub action"/>
<mi:buttons actions="close,continue"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
