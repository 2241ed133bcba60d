<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Timeline"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Timeline (MIPreTimelineAction:success): what the action put in the session form MIForm and the request, and a form that posts back to /MITimeline.i4. --%>
<mi:form action="/MITimeline">
<mi:any label="Navigation current item" value="${f.navigationCurrentItem}"/>
<mi:any label="Initial timeline layout" value="${sessionScope.TimelineForm.initialTimelineLayout}"/>
<mi:any label="Item map" value="${sessionScope.TimelineForm.itemMap}"/>
<mi:field name="subAction" label="Sub action"/>
<mi:buttons actions="acceptConnectionRequest,acceptDiscussionInvitation,addConnection,downloadFile,openContent,rejectConnectionRequest,rejectDiscussionInvitation,switchTab,timeline,viewUserTasks,viewUserTimeline"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
