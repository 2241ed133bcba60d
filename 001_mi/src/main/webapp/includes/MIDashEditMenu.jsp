<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Dashboard edit menu: the fragment MIDashboardAjaxAction (action=reloadDashEditToolbar) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="MIDashEditMenu">
<h3>Dashboard edit menu</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Current tab" value="${f.currentTab}"/>
<mi:any label="Tab editable" value="${f.tabEditable}"/>
</div>
