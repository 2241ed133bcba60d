<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Dashboard already being edited: the fragment MIBrowseAjaxAction (action=getEditConfirmHtml), MIDashboardAjaxAction (action=checkDashboardUsers) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="DashboardAlreadyBeingEdited">
<h3>Dashboard already being edited</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Ajax message" value="${f.ajaxMessage}"/>
<mi:any label="Users with edit access" value="${f.usersWithEditAccess}"/>
</div>
