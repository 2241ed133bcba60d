<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Users - Create"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Users - Create (MIUsersAction:create): what the action put in the session form MIForm and the request, and a form that posts back to /MIUsers.i4. --%>
<mi:form action="/MIUsers" multipart="true">
<mi:any label="Client org list" value="${f.clientOrgList}"/>
<mi:any label="Login attempts" value="${f.loginAttempts}"/>
<mi:any label="Page start" value="${f.pageStart}"/>
<h3>Pb</h3>
<mi:edit bean="${f.pb}" prefix="pb." cols="firstName,fullName,lastName,preferredName,exposureLevelCode,localTimeZoneCode,preferredContactMethodCode,preferredLanguageCode,privacyLevelCode,salutationCode,middleInitial,privateKeyId,EBChangeStat,soundex"/>
<div class="field"><label for="pb.status">Status</label>
<select name="pb.status" id="pb.status">
<c:forEach var="s" items="ACTIVE,INACTIVE,INACTIVEWITHEMAIL"><option value="${s}"<c:if test="${f.pb.status == s}"> selected="selected"</c:if>><c:out value="${s}"/></option></c:forEach>
</select></div>
<mi:any label="Region" value="${f.region}"/>
<div class="field"><label for="roleCode">Role</label>
<select name="roleCode" id="roleCode">
<c:forEach var="r" items="${f.orgRoleList}"><option value="<c:out value="${r.roleCode}"/>"<c:if test="${f.roleCode == r.roleCode}"> selected="selected"</c:if>><c:out value="${r.shortDescription}"/></option></c:forEach>
</select></div>
<mi:any label="Search role" value="${f.searchRole}"/>
<mi:any label="Search string" value="${f.searchString}"/>
<mi:any label="Group list" value="${f.groupList}"/>
<mi:any label="Org role list" value="${f.orgRoleList}"/>
<mi:any label="Search results" value="${f.searchResults}" chk="chk"/>
<mi:any label="User list" value="${f.userList}"/>
<mi:any label="Upload complete" value="${requestScope['UploadComplete']}"/>
<mi:any label="Image json" value="${requestScope['imageJSON']}"/>
<mi:any label="Submitok" value="${requestScope['submitok']}"/>
<mi:field name="email" label="Email"/>
<mi:field name="email2" label="Email2"/>
<mi:field name="password" label="Password" type="password"/>
<mi:field name="password2" label="Password2" type="password"/>
<mi:field name="sortCode" label="Sort code"/>
<mi:field name="userid" label="Userid"/>
<mi:field name="upload" label="Upload" type="file"/>
<mi:field name="subAction" label="Sub action"/>
<mi:buttons actions="back,cancelCreate,cancelDelete,cancelEdit,changePassword,confirmDelete,create,createUser,delete,edit,editUser,export,forward,search,sort,unblockUser,updateUser,uploadImage"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
