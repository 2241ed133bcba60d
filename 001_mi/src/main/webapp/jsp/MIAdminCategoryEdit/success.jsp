<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Admin Category Edit"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Admin Category Edit (MIAdminCategoryEditAction:success): what the action put in the session form MIForm and the request, and a form that posts back to /MIAdminCategoryEdit.i4. --%>
<mi:form action="/MIAdminCategoryEdit">
<h3>Category</h3>
<div class="field"><label for="contentLevel">Level</label>
<select name="contentLevel" id="contentLevel">
<c:forEach var="l" items="CATEGORY,SUBCATEGORY"><option value="${l}"<c:if test="${f.contentLevel == l}"> selected="selected"</c:if>><c:out value="${l}"/></option></c:forEach>
</select></div>
<mi:field name="contentParent" label="Parent category"/>
<mi:field name="refShortDesc" label="Name"/>
<mi:field name="refLongDesc" label="Description"/>
<mi:field type="hidden" name="cmb.ipOrg" value="${empty f.cmb.ipOrg ? f.ipOrg : f.cmb.ipOrg}"/>
<mi:field type="hidden" name="cmb.expertId" value="${empty f.cmb.expertId ? 0 : f.cmb.expertId}"/>
<mi:field type="hidden" name="cmb.contentEntityCode" value="${empty f.cmb.contentEntityCode ? 'REPORT' : f.cmb.contentEntityCode}"/>
<div class="field"><label for="cmb.loginAccessCode">Login access</label>
<select name="cmb.loginAccessCode" id="cmb.loginAccessCode">
<c:forEach var="a" items="UNSECURE,LOGIN,ACCESSLEVEL"><option value="${a}"<c:if test="${f.cmb.loginAccessCode == a}"> selected="selected"</c:if>><c:out value="${a}"/></option></c:forEach>
</select></div>
<mi:edit bean="${f.cmb}" prefix="cmb." cols="statusCode,accessLevelCode,approvalFlag,expertTypeCode,versionHistoryRequiredFlag,maxDisplayCount,acknowledgeChangeFlag,sortOrderCode,deletePeriodUnitCode,archivePeriodUnitCode,reviewPeriodUnitCode"/>
<h3>Alb</h3>
<mi:edit bean="${f.alb}" prefix="alb."/>
<mi:field name="accessIpPerson" label="Person id (for addAccess)"/>
<mi:field name="accessName" label="Person name"/>
<mi:any label="Expert name" value="${f.expertName}"/>
<mi:any label="Expert prsn" value="${f.expertPrsn}"/>
<mi:field name="searchString" label="Person to find (name, user id or email, for searchPerson with sub action access or expert)"/>
<mi:field name="userAccessEntityId" label="Person or group id (for addUserAccess, expert)"/>
<mi:field name="userAccessEntityType" label="Person or group (PERSON or GROUP)"/>
<mi:field name="userAccessEntityDescription" label="Person or group name"/>
<mi:any label="Access level list" value="${f.accessLevelList}" chk="chk"/>
<mi:any label="Search list" value="${f.searchList}"/>
<mi:field name="subAction" label="Sub action"/>
<mi:buttons actions="addAccess,addGroupAccess,addUserAccess,cancel,clearAccess,deleteAccess,deleteMember,expert,searchPerson,submit"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
