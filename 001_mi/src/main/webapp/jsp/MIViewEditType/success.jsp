<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="View Edit Type"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- View Edit Type (MIViewEditTypeAction:success): what the action put in the session form MIForm and the request, and a form that posts back to /MIViewEditType.i4. --%>
<mi:form action="/MIViewEditType">
<mi:any label="Tab list" value="${f.tabList}"/>
<mi:any label="Name map" value="${f.nameMap}"/>
<div class="field"><label for="editType">Edit type</label>
<select name="editType" id="editType">
<option value="CLONE"<c:if test="${f.editType == 'CLONE'}"> selected="selected"</c:if>>CLONE (edit a copy, which replaces the view when activated)</option>
<option value="EDIT"<c:if test="${f.editType == 'EDIT'}"> selected="selected"</c:if>>EDIT (edit this view itself as a draft)</option>
</select></div>
<mi:buttons actions="cancel,edit"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
