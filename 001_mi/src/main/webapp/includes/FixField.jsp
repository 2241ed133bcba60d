<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Fix a field: the fragment MIFixFieldAjaxAction answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="FixField">
<h3>Fix a field</h3>
<div class="errors"><html:errors/></div>
<mi:form action="/MIFixFieldAjax">
<mi:any label="Fix field id" value="${f.fixFieldId}"/>
<mi:any label="Fix field name" value="${f.fixFieldName}"/>
<mi:any label="Fix field column name" value="${f.fixFieldColumnName}"/>
<mi:any label="Fix table id" value="${f.fixTableId}"/>
<mi:any label="Fix field replacements" value="${f.fixFieldReplacements}"/>
<mi:field name="subAction" label="Sub action"/>
<mi:buttons actions="replace,delete"/>
</mi:form>
</div>
