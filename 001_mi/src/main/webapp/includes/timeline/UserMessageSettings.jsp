<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Message settings: the fragment MIDiscussionGroupAjaxAction (action=userMessageLoadSettings), MITimelineAjaxAction (action=userMessageLoadSettings) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="timeline-UserMessageSettings">
<h3>Message settings</h3>
<div class="errors"><html:errors/></div>
<mi:any label="User message text" value="${sessionScope.TimelineForm.userMessageText}"/>
<mi:any label="User message access list" value="${sessionScope.TimelineForm.userMessageAccessList}"/>
<mi:any label="Message purpose code" value="${sessionScope.TimelineForm.messagePurposeCode}"/>
</div>
