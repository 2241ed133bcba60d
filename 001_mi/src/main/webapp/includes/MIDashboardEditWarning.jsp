<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Edit warning: the fragment MIBrowseAjaxAction (action=getDeleteConfirmHtml), MIBrowseAjaxAction (action=getEditConfirmHtml), MIDashboardAjaxAction (action=checkDashboardUsers), MIReportsAjaxAction (action=getDeleteConfirmHtml), MIReportsAjaxAction (action=getEditConfirmHtml) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="MIDashboardEditWarning">
<h3>Edit warning</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Ajax message" value="${f.ajaxMessage}"/>
<mi:any label="Users with edit access" value="${f.usersWithEditAccess}"/>
</div>
