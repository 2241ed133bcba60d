<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- A report run as a page of its own (MIRunReportAction output, /RunReport.i4): the report's
     output alone, without the application's navigation. --%>
<!DOCTYPE html>
<html>
<head>
<meta charset="UTF-8"/>
<title>Report</title>
<link rel="stylesheet" type="text/css" href="${pageContext.request.contextPath}/css/mi.css"/>
<link rel="stylesheet" type="text/css" href="${pageContext.request.contextPath}/css/reportoutput.css"/>
</head>
<body>
<div class="errors"><html:errors/></div>
<jsp:include page="/includes/MIReportOutputTemplate.jsp"/>
</body>
</html>
