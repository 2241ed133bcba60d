<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Distribute: the fragment MIDistributeAjaxAction (action=DASHREPORT), MIDistributeAjaxAction (action=emailAddRecipient), MIDistributeAjaxAction (action=emailRemoveRecipient), MIDistributeAjaxAction (action=emailReport) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="Distribute">
<h3>Distribute</h3>
<div class="errors"><html:errors/></div>
<mi:form action="/MIDistributeAjax">
<mi:any label="Popup rwb" value="${f.popupRwb}"/>
<mi:any label="Email rbb" value="${f.emailRbb}"/>
<mi:any label="Recipients" value="${f.recipients}"/>
<mi:any label="Distribute text" value="${f.distributeText}"/>
<mi:any label="Distribute type" value="${f.distributeType}"/>
<mi:field name="email" label="Email"/>
<mi:field name="distributeText" label="Distribute text"/>
<mi:buttons actions="distributeSubmit,emailReport"/>
</mi:form>
</div>
