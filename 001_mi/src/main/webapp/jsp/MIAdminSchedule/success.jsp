<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Admin Schedule"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Admin Schedule (MIAdminScheduleAction:success, MIPreAdminScheduleAction:success): what the action put in the session form MIForm and the request, and a form that posts back to /MIAdminSchedule.i4. --%>
<mi:form action="/MIAdminSchedule">
<mi:any label="Swb" value="${f.swb}"/>
<mi:any label="Client org list" value="${f.clientOrgList}"/>
<mi:any label="Search status" value="${f.searchStatus}"/>
<mi:any label="Search text" value="${f.searchText}"/>
<mi:any label="Search type" value="${f.searchType}"/>
<mi:any label="Sort col" value="${f.sortCol}"/>
<mi:any label="Sort dir" value="${f.sortDir}"/>
<mi:any label="Report view schedules" value="${f.reportViewSchedules}" chk="chk"/>
<mi:field name="subAction" label="Sub action"/>
<mi:buttons actions="cancelDelete,confirmDelete,delete,edit"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
