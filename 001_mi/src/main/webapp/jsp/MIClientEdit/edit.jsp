<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Client Edit - Edit"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Client Edit - Edit (MIClientEditAction:edit, MIPreClientEditAction:edit): what the action put in the session form MIForm and the request, and a form that posts back to /MIClientEdit.i4. --%>
<mi:form action="/MIClientEdit">
<mi:any label="Page start" value="${f.pageStart}"/>
<mi:any label="Search results" value="${f.searchResults}"/>
<mi:any label="Search list" value="${f.searchList}"/>
<mi:any label="User list" value="${f.userList}" chk="chk"/>
<mi:any label="Ldap groups" value="${f.ldapGroups}"/>
<mi:field name="clientOrg.orgName" label="Name"/>
<mi:field name="clientOrg.internalReferenceId" label="Reference id"/>
<mi:field name="clientOrg.customStylePath" label="Style path"/>
<mi:field name="searchRole" label="Search role"/>
<mi:field name="searchText" label="Search text"/>
<mi:buttons actions="addUsers,back,cancel,clearSearch,forward,removeUsers,save,search"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
