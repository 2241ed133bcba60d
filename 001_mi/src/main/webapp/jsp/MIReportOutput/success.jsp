<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Report"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- The report output page (MIPreReportOutput, MIReportOutput): the report on display, and the
     buttons of the output page that post to /MIReportOutput.i4 (run, exports, refresh, edit, ...).
     Run refreshes the report's instance 0; edit opens the editing step of the report's family. --%>
<jsp:include page="/includes/MIReportOutputTemplate.jsp"/>
<mi:form action="/MIReportOutput">
<mi:field name="subAction" type="hidden" value="0"/>
<mi:buttons actions="instanceRefresh"/>
</mi:form>
<mi:form action="/MIReportOutput">
<mi:field name="displayReportId" type="hidden"/>
<c:set var="editFamily" value="${sessionScope.MIForm.rwb.reportHeader.actionFamilyCode}"/>
<mi:field name="subAction" type="hidden" value="${editFamily == 'SQL' ? 'MIReportSQL' : editFamily == 'MDX' ? 'MIReportMDX' : editFamily == 'JASPER' ? 'MIReportJasper' : editFamily == 'BIRT' ? 'MIReportBIRT' : editFamily == 'SSRS' ? 'MIReportSSRS' : 'reportfields'}"/>
<mi:buttons actions="refresh,runreport,btnExportCSV,btnExportXLS,btnExportText,exportPdf,createDoc,edit,duplicate,approveReport,rejectReport,close"/>
<h3>CSV export</h3>
<mi:field name="csvOption|INCLUDEHEADINGS" label="Include headings" type="boolean" value="true"/>
<mi:field name="csvOption|QUOTECOMMAS" label="Quote commas" type="boolean" value="true"/>
<mi:field name="csvOption|ESCAPEQUOTES" label="Escape quotes" type="boolean" value="true"/>
<mi:field name="csvOption|CHARSET" label="Character set" value="UTF-8"/>
<h3>PDF export</h3>
<mi:field name="pdfOption|USEDEFAULTS" label="Use the defaults" type="boolean" value="true"/>
<mi:field name="pdfOption|PAGESIZE" label="Page size" value="A4"/>
<mi:field name="pdfOption|ORIENTATION" label="Orientation" value="PORTRAIT"/>
<mi:field name="xlsOption|KEEPFORMATTING" label="Keep formatting (XLS)" type="boolean" value="true"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
