<%@ page contentType="text/html; charset=UTF-8" pageEncoding="UTF-8" %>
<%-- The import summary of a version 1 import file, shown again when a summary request came with a
     stale token (MIAdminImportSummaryAction): the page of MIPreAdminImportSummary. --%>
<jsp:include page="/jsp/MIAdminImportSummary/summaryv1.jsp"/>
