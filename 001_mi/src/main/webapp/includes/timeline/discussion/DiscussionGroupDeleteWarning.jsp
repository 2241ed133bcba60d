<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Delete discussion: the fragment MIBrowseAjaxAction (action=getDeleteConfirmHtml), MIReportsAjaxAction (action=getDeleteConfirmHtml) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="timeline-discussion-DiscussionGroupDeleteWarning">
<h3>Delete discussion</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Discussion group" value="${requestScope['DiscussionGroup']}"/>
<mi:any label="Person list" value="${requestScope['PersonList']}"/>
<mi:any label="Cancel callback" value="${requestScope['cancelCallback']}"/>
<mi:any label="Delete callback" value="${requestScope['deleteCallback']}"/>
</div>
