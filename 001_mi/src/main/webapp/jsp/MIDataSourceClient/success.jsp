<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Data Source Client"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Data Source Client (MIDataSourceClientAction:success, MIPreDataSourceClientAction:success): what the action put in the session form MIForm and the request, and a form that posts back to /MIDataSourceClient.i4. --%>
<mi:form action="/MIDataSourceClient">
<mi:any label="Client sources" value="${f.clientSources}"/>
<mi:any label="Source id" value="${f.sourceId}"/>
<mi:any label="Client org list" value="${f.clientOrgList}"/>
<mi:any label="Client source list" value="${f.clientSourceList}"/>
<mi:field name="subAction" label="Sub action"/>
<mi:buttons actions="MIAdminConsole,back,cancel,create,delete,next,save"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
