<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="View Field Change"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- View Field Change (MIViewFieldChangeAction:input): what the action put in the session form MIForm and the request, and a form that posts back to /MIViewFieldChange.i4. --%>
<mi:form action="/MIViewFieldChange">
<mi:any label="Result map" value="${f.resultMap}"/>
<mi:any label="View field changes" value="${f.viewFieldChanges}"/>
<mi:any label="View field missing" value="${f.viewFieldMissing}"/>
<div class="field"><label for="editType">Edit type</label>
<select name="editType" id="editType">
<option value="REMOVE"<c:if test="${f.editType == 'REMOVE'}"> selected="selected"</c:if>>REMOVE (take the changed and missing fields out of the view and its reports)</option>
<option value="CLOSE"<c:if test="${f.editType == 'CLOSE'}"> selected="selected"</c:if>>CLOSE (leave the view as it is)</option>
</select></div>
<mi:buttons actions="cancel,edit"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
