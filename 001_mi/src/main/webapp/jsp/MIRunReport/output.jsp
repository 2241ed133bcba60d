<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Run Report - Output"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Run Report - Output (MIRunReportAction:output): what the action put in the session form MIForm and the request, and a form that posts back to /MIRunReport.i4. --%>
<mi:form action="/MIRunReport">
<mi:any label="Display report id" value="${f.displayReportId}"/>
<mi:any label="Rwb" value="${f.rwb}"/>
<mi:field name="Authenticate" label="Authenticate"/>
<mi:field name="ClientOrg" label="Client org"/>
<mi:field name="Org" label="Org"/>
<mi:field name="Report" label="Report"/>
<mi:field name="authenticate" label="Authenticate"/>
<mi:field name="bookmarkId" label="Bookmark id"/>
<mi:field name="bookmarkUUID" label="Bookmark uuid"/>
<mi:field name="clientOrg" label="Client org"/>
<mi:field name="disablefooter" label="Disablefooter"/>
<mi:field name="disableheader" label="Disableheader"/>
<mi:field name="disablelogoff" label="Disablelogoff"/>
<mi:field name="disablesidenav" label="Disablesidenav"/>
<mi:field name="hidefooter" label="Hidefooter"/>
<mi:field name="hideheader" label="Hideheader"/>
<mi:field name="hidelogoff" label="Hidelogoff"/>
<mi:field name="hidesidenav" label="Hidesidenav"/>
<mi:field name="primaryOrg" label="Primary org"/>
<mi:field name="reportId" label="Report id"/>
<mi:field name="reportUUID" label="Report uuid"/>
<mi:field name="snapshotId" label="Snapshot id"/>
<mi:field name="snapshotUUID" label="Snapshot uuid"/>
<mi:field name="toolbar" label="Toolbar"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
