<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Admin Groups Edit"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Admin Groups Edit (MIAdminGroupsEditAction:success, MIPreAdminGroupsEditAction:success): what the action put in the session form MIForm and the request, and a form that posts back to /MIAdminGroupsEdit.i4. --%>
<mi:form action="/MIAdminGroupsEdit">
<h3>Agmb</h3>
<mi:edit bean="${f.agmb}" prefix="agmb."/>
<mi:any label="Entity id" value="${f.entityId}"/>
<mi:any label="Corp tab list" value="${f.corpTabList}"/>
<mi:any label="Group meta tab" value="${f.groupMetaTab}"/>
<mi:any label="Group tab list" value="${f.groupTabList}"/>
<mi:any label="Member list" value="${f.memberList}" chk="chk"/>
<mi:any label="Group list" value="${f.groupList}"/>
<mi:any label="Groups" value="${f.groups}"/>
<mi:any label="Ldap groups" value="${f.ldapGroups}"/>
<mi:any label="Search list" value="${f.searchList}"/>
<mi:field name="agb.shortDescription" label="Group name"/>
<mi:field name="agb.longDescription" label="Group description"/>
<mi:field name="searchString" label="Person to find (name, user id or email, for searchPerson)"/>
<mi:field name="userAccessEntityId" label="Person or group id (for addUserAccess)"/>
<mi:field name="userAccessEntityType" label="Person or group (PERSON or GROUP)"/>
<mi:field name="userAccessEntityDescription" label="Person or group name"/>
<mi:field name="ldapCode" label="Ldap code"/>
<mi:field name="reportTab" label="Report tab"/>
<mi:field name="subAction" label="Sub action"/>
<mi:buttons actions="add,addMemberGroup,addMemberLdapGroup,addMemberRole,addTab,addUserAccess,cancel,clear,delete,deleteMember,deleteTab,save,searchPerson"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
