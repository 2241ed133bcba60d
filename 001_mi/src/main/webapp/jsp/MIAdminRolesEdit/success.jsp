<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Admin Roles Edit"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Admin Roles Edit (MIAdminRolesEditAction:success, MIPreAdminRolesEditAction:success): what the action put in the session form MIForm and the request, and a form that posts back to /MIAdminRolesEdit.i4. --%>
<mi:form action="/MIAdminRolesEdit">
<mi:any label="Acl list" value="${f.aclList}" chk="chk"/>
<h3>Orb</h3>
<mi:edit bean="${f.orb}" prefix="orb."/>
<mi:any label="Org role action list" value="${f.orgRoleActionList}"/>
<mi:any label="Storyboard id" value="${f.storyboardId}"/>
<mi:any label="Storyboards" value="${f.storyboards}"/>
<mi:any label="Function list" value="${f.functionList}"/>
<mi:any label="Org role list" value="${f.orgRoleList}"/>
<mi:field name="refLongDesc" label="Ref long desc"/>
<mi:field name="refShortDesc" label="Ref short desc"/>
<mi:field name="rptListCols" label="Rpt list cols"/>
<mi:field name="subAction" label="Sub action"/>
<mi:buttons actions="addCols,cancel,removeCols,save"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
