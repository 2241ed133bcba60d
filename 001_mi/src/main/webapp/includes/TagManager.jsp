<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Tags: the fragment MITagManagerAjaxAction answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="TagManager">
<h3>Tags</h3>
<div class="errors"><html:errors/></div>
<mi:form action="/MITagManagerAjax">
<mi:value bean="${sessionScope[param.form]}" path="${param.bean}" var="tagModel"/>
<mi:any label="Tags" value="${requestScope.tagModel}"/>
<mi:field name="code" label="Code"/>
<mi:field name="formName" type="hidden" value="${param.form}"/>
<mi:field name="beanName" type="hidden" value="${param.bean}"/>
<mi:buttons actions="addTag,createTag,removeTag"/>
</mi:form>
</div>
