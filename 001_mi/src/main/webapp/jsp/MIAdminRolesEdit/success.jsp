<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Admin Roles Edit"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Admin Roles Edit (MIAdminRolesEditAction:success, MIPreAdminRolesEditAction:success): what the action put in the session form MIForm and the request, and a form that posts back to /MIAdminRolesEdit.i4. --%>
<mi:form action="/MIAdminRolesEdit">
<mi:any label="Acl list" value="${f.aclList}"/>
<h3>Orb</h3>
<mi:edit bean="${f.orb}" prefix="orb."/>
<mi:any label="Org role action list" value="${f.orgRoleActionList}"/>
<mi:any label="Storyboard id" value="${f.storyboardId}"/>
<mi:any label="Storyboards" value="${f.storyboards}"/>
<h3>Functions</h3>
<c:forEach var="fn" items="${f.functionList}"><c:set var="lvl" value=""/><c:forEach var="a" items="${f.aclList}"><c:if test="${a.functionName == fn.functionCode}"><c:set var="lvl" value="${a.accessLevelCode}"/></c:if></c:forEach>
<div class="field"><label><input type="checkbox" name="chk" value="${fn.functionCode}|ON"<c:if test="${not empty lvl}"> checked="checked"</c:if>/> <c:out value="${fn.longDescription}"/> (<c:out value="${fn.functionCode}"/>)</label>
<c:if test="${fn.menuFlag}"><c:forEach var="x" items="C,U,D"> <label><input type="checkbox" name="chk" value="${fn.functionCode}|${x}"<c:if test="${lvl.contains(x)}"> checked="checked"</c:if>/> <c:out value="${x}"/></label></c:forEach></c:if></div></c:forEach>
<mi:any label="Org role list" value="${f.orgRoleList}"/>
<mi:field name="refLongDesc" label="Ref long desc"/>
<mi:field name="refShortDesc" label="Ref short desc"/>
<mi:field name="rptListCols" label="Rpt list cols"/>
<mi:field name="subAction" label="Sub action"/>
<mi:buttons actions="addCols,cancel,removeCols,save"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
