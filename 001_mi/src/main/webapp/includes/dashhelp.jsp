<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Help: the fragment MIDashboardAjaxAction (action=showNextHelpItem) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="dashhelp">
<h3>Help</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Tab help items" value="${f.tabHelpItems}"/>
<mi:any label="Tab help index" value="${f.tabHelpIndex}"/>
</div>
