<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Items: the fragment MITimelineAjaxAction (action=loadMultiItems) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="timeline-MultipleItemInfo">
<h3>Items</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Timeline content item" value="${requestScope['TimelineContentItem']}"/>
<mi:any label="Timeline content item id" value="${requestScope['TimelineContentItemId']}"/>
</div>
