<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Admin"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Admin (MIAdminAction:success): what the action put in the session form MIForm and the request, and a form that posts back to /MIAdmin.i4. --%>
<mi:form action="/MIAdmin">
<mi:any label="Agb" value="${f.agb}"/>
<mi:any label="Ldap groups" value="${f.ldapGroups}"/>
<mi:any label="Page start" value="${f.pageStart}"/>
<mi:any label="Password" value="${f.password}"/>
<mi:any label="Rvb" value="${f.rvb}"/>
<h3>Rvsb</h3>
<mi:edit bean="${f.rvsb}" prefix="rvsb."/>
<mi:any label="Search results" value="${f.searchResults}"/>
<mi:any label="Sort code" value="${f.sortCode}"/>
<mi:any label="Text edit" value="${f.textEdit}"/>
<mi:any label="User list" value="${f.userList}"/>
<mi:buttons actions="MIAdminConsole,MIClients,categories,newCategory,newClient,newGroup,newSource,newUser,newView,roles,upload,userSearch"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
