<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Discussion Group"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Discussion Group (MIDiscussionGroupAction:success, MIPreDiscussionGroupAction:success): what the action put in the session form MIForm and the request, and a form that posts back to /MIDiscussionGroup.i4. --%>
<c:set var="tf" value="${sessionScope.TimelineForm}"/>
<mi:any label="Discussion group" value="${tf.discussion.dgb}" cols="groupName,groupDescription,accessCode,statusCode"/>
<mi:any label="Members" value="${tf.discussionPersonList}"/>
<mi:any label="Content" value="${tf.discussionContentList}"/>
<mi:form action="/MIDiscussionGroup">
<mi:any label="Navigation current item" value="${f.navigationCurrentItem}"/>
<mi:any label="Navigation current page" value="${f.navigationCurrentPage}"/>
<mi:any label="Bookmark id" value="${requestScope['BookmarkId']}"/>
<mi:any label="Report id" value="${requestScope['ReportId']}"/>
<mi:any label="Snapshot id" value="${requestScope['SnapshotId']}"/>
<mi:field name="subAction" label="Sub action"/>
<mi:buttons actions="acceptDiscussionInvitation,discussion,downloadFile,joinDiscussion,maximiseReport,openContent,refresh,rejectDiscussionInvitation,switchTab,viewUserTimeline"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
