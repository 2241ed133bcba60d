<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Create Ref Code"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Create Ref Code (MICreateRefCodeAction:success): what the action put in the session form MIForm and the request, and a form that posts back to /MICreateRefCode.i4. --%>
<mi:form action="/MICreateRefCode">
<h3>Rcdb</h3>
<mi:edit bean="${f.rcdb}" prefix="rcdb."/>
<mi:any label="Ref short desc" value="${f.refShortDesc}"/>
<mi:any label="Search results" value="${f.searchResults}" chk="reportChk"/>
<mi:any label="Template map" value="${f.templateMap}"/>
<mi:field name="field" label="Field"/>
<mi:field name="prepopulate" label="Prepopulate"/>
<mi:field name="subAction" label="Sub action"/>
<mi:buttons actions="add,clear,delete,edit,editCode,preAdd,submit,update"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
