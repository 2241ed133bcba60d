<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="View Procedure"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- View Procedure (MIPreViewProcedureAction:success, MIViewProcedureAction:success): what the action put in the session form MIForm and the request, and a form that posts back to /MIViewProcedure.i4. --%>
<mi:form action="/MIViewProcedure">
<mi:any label="Sql error" value="${f.sqlError}"/>
<mi:any label="Procedure meta" value="${f.procedureMeta}"/>
<mi:any label="Procedure parameters" value="${f.procedureParameters}"/>
<mi:any label="Procedure columns" value="${f.procedureColumns}"/>
<mi:field name="parameterValue" label="Parameter value"/>
<mi:field name="returnValue" label="Return value"/>
<mi:buttons actions="MIAdminConsole,close,next,refresh,save,submit"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
