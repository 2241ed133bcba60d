<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Admin Categories"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Admin Categories (MIAdminCategoriesAction:success): what the action put in the session form MIForm and the request, and a form that posts back to /MIAdminCategories.i4. --%>
<mi:form action="/MIAdminCategories">
<mi:any label="Access level list" value="${f.accessLevelList}"/>
<mi:any label="Cmb" value="${f.cmb}"/>
<mi:any label="Categories" value="${f.categories}" chk="chk"/>
<mi:field name="subAction" label="Sub action"/>
<mi:buttons actions="add,confirmDelete,edit,editCat"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
