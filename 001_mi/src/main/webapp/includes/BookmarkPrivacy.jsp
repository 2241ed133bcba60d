<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Bookmark privacy: the fragment MIReportOutputAjaxAction (action=bookmarkAddPrivacy), MIReportOutputAjaxAction (action=bookmarkDelPrivacy) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="BookmarkPrivacy">
<h3>Bookmark privacy</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Bookmark privacy list" value="${f.bookmarkPrivacyList}"/>
</div>
