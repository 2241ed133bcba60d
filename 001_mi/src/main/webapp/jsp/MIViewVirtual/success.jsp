<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="View Virtual"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- View Virtual (MIPreViewVirtualAction:success, MIViewVirtualAction:success): what the action put in the session form MIForm and the request, and a form that posts back to /MIViewVirtual.i4. --%>
<mi:form action="/MIViewVirtual">
<mi:any label="Virtual table source" value="${f.virtualTableSource}"/>
<mi:any label="Result map" value="${f.resultMap}" chk="chk"/>
<mi:any label="Join list" value="${f.joinList}"/>
<mi:any label="View elements" value="${f.viewElements}"/>
<mi:field name="selectedElement" label="Selected element"/>
<mi:field name="sqlError" label="Sql error" type="boolean"/>
<mi:field name="virtualSQL" label="Virtual sql"/>
<mi:field name="virtualTableName" label="Virtual table name"/>
<mi:buttons actions="lock,save"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
