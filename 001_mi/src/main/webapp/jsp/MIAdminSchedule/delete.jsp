<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Admin Schedule - Delete"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Admin Schedule - Delete (MIAdminScheduleAction:delete): the schedules chosen for deletion (rows chk of the schedule list), to confirm or cancel. --%>
<mi:form action="/MIAdminSchedule">
<ul>
<c:forEach var="i" items="${f.chk}"><li><input type="hidden" name="chk" value="${i}"/><c:out value="${f.reportViewSchedules[i].taskScheduleDescription}"/></li></c:forEach>
</ul>
<mi:buttons actions="confirmDelete,cancelDelete"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
