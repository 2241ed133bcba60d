<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Report BIRT"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Report BIRT (MIPreReportBIRTAction:success, MIReportBIRTAction:success): what the action put in the session form MIForm and the request, and a form that posts back to /MIReportBIRT.i4. --%>
<mi:form action="/MIReportBIRT" multipart="true">
<mi:any label="Comment" value="${f.comment}"/>
<mi:any label="Edit rwb" value="${f.editRwb}"/>
<mi:any label="Jasper map" value="${f.jasperMap}"/>
<mi:field name="upload" label="Upload" type="file"/>
<mi:buttons actions="next,refresh,replace,reportentry,submit,topNavLogoff,uploadImages"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
