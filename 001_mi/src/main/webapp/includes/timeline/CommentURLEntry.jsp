<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Link: the fragment MIDiscussionGroupAjaxAction (action=loadURLEntry), MITimelineAjaxAction (action=loadURLEntry) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="timeline-CommentURLEntry">
<h3>Link</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Related url" value="${sessionScope.TimelineForm.relatedUrl}"/>
<mi:any label="Related url title" value="${sessionScope.TimelineForm.relatedUrlTitle}"/>
<mi:any label="Thread post reply url" value="${sessionScope.TimelineForm.threadPostReplyURL}"/>
<mi:any label="Thread post reply urltitle" value="${sessionScope.TimelineForm.threadPostReplyURLTitle}"/>
</div>
