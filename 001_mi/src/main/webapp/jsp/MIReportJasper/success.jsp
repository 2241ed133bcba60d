<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Report Jasper"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Report Jasper (MIPreReportJasperAction:success, MIReportJasperAction:success): what the action put in the session form MIForm and the request, and a form that posts back to /MIReportJasper.i4. --%>
<mi:form action="/MIReportJasper" multipart="true">
<mi:any label="Comment" value="${f.comment}"/>
<mi:any label="Edit rwb" value="${f.editRwb}"/>
<mi:field name="upload" label="Upload" type="file"/>
<mi:buttons actions="next,refresh,replace,reportentry,submit,topNavLogoff,uploadImages"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
