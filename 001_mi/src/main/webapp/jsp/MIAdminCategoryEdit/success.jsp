<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Admin Category Edit"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Admin Category Edit (MIAdminCategoryEditAction:success): what the action put in the session form MIForm and the request, and a form that posts back to /MIAdminCategoryEdit.i4. --%>
<mi:form action="/MIAdminCategoryEdit">
<h3>Category</h3>
<mi:field name="contentLevel" label="Level (CATEGORY or sub-category)"/>
<mi:field name="contentParent" label="Parent category"/>
<mi:field name="refShortDesc" label="Name"/>
<mi:field name="refLongDesc" label="Description"/>
<mi:field type="hidden" name="cmb.ipOrg" value="${empty f.cmb.ipOrg ? f.ipOrg : f.cmb.ipOrg}"/>
<mi:edit bean="${f.cmb}" prefix="cmb."/>
<h3>Alb</h3>
<mi:edit bean="${f.alb}" prefix="alb."/>
<mi:any label="Expert name" value="${f.expertName}"/>
<mi:any label="Expert prsn" value="${f.expertPrsn}"/>
<mi:any label="Access level list" value="${f.accessLevelList}" chk="chk"/>
<mi:any label="Search list" value="${f.searchList}"/>
<mi:field name="subAction" label="Sub action"/>
<mi:buttons actions="addAccess,addGroupAccess,addUserAccess,cancel,clearAccess,deleteAccess,deleteMember,expert,searchPerson,submit"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
