<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Reference codes: the fragment MIRefCodeCreationAjaxAction answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="RefCodeCreation">
<h3>Reference codes</h3>
<div class="errors"><html:errors/></div>
<mi:form action="/MIRefCodeCreationAjax">
<mi:any label="Ref code type" value="${f.refCodeType}"/>
<mi:any label="Ref code name" value="${f.refCodeName}"/>
<mi:any label="Search results" value="${f.searchResults}"/>
<mi:any label="Ref code" value="${f.refCode}"/>
<mi:any label="Ref short desc" value="${f.refShortDesc}"/>
<mi:any label="Ref long desc" value="${f.refLongDesc}"/>
<mi:field name="refCode" label="Ref code"/>
<mi:field name="refShortDesc" label="Ref short desc"/>
<mi:field name="refLongDesc" label="Ref long desc"/>
<mi:field name="subAction" label="Sub action"/>
<mi:buttons actions="add,update,delete,clear,submit,close"/>
</mi:form>
</div>
