<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Fix fields: the fragment MIFixFieldAjaxAction (action=delete), MIFixFieldAjaxAction (action=initMultipleFields), MIFixFieldAjaxAction (action=replace) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="FixFields">
<h3>Fix fields</h3>
<div class="errors"><html:errors/></div>
<mi:form action="/MIFixFieldAjax">
<mi:any label="Fix field replacements" value="${f.fixFieldReplacements}"/>
<mi:any label="Fix olapfield replacements" value="${f.fixOLAPFieldReplacements}"/>
<mi:any label="Fix olapfield category replacements" value="${f.fixOLAPFieldCategoryReplacements}"/>
<mi:any label="Fix olapcategory replacements" value="${f.fixOLAPCategoryReplacements}"/>
<mi:any label="Error fields" value="${f.errorFields}"/>
<mi:field name="subAction" label="Sub action"/>
<mi:buttons actions="fixField,replace,delete"/>
</mi:form>
</div>
