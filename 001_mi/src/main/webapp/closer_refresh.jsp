<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Closes a popup window after its work is done (MIReportFilterValueAction submit). With
     closeAction=refresh the window that opened it is reloaded first. --%>
<!DOCTYPE html>
<html>
<head><meta charset="UTF-8"/><title>Done</title></head>
<body>
<p>Done. <a href="${pageContext.request.contextPath}/MIEntry.i4">Continue</a></p>
<script type="text/javascript">
<c:if test="${param.closeAction == 'refresh'}">if (window.opener && !window.opener.closed) { window.opener.location.reload(); }</c:if>
if (window.opener) { window.close(); }
</script>
</body>
</html>
