<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Client Add"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Client Add (MIClientAddAction:success, MIPreClientAddAction:success): what the action put in the session form MIForm and the request, and a form that posts back to /MIClientAdd.i4. --%>
<mi:form action="/MIClientAdd">
<mi:any label="Page start" value="${f.pageStart}"/>
<mi:any label="Search results" value="${f.searchResults}"/>
<h3>Client org</h3>
<mi:edit bean="${f.clientOrg}" prefix="clientOrg."/>
<mi:any label="User list" value="${f.userList}" chk="chk"/>
<mi:any label="Ldap groups" value="${f.ldapGroups}"/>
<mi:field name="searchRole" label="Search role"/>
<mi:field name="searchText" label="Search text"/>
<mi:buttons actions="addUsers,back,cancel,clearSearch,create,forward,removeUsers,search"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
