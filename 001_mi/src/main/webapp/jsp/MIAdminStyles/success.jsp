<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Admin Styles"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Admin Styles (MIAdminStylesAction:success, MIPreAdminStylesAction:success): what the action put in the session form MIForm and the request, and a form that posts back to /MIAdminStyles.i4. --%>
<% pageContext.setAttribute("styleParameters", com.brinorix.util.OrgCache.REPORT_STYLES_TABLE); %>
<mi:form action="/MIAdminStyles">
<mi:any label="Parameter list" value="${f.parameterList}"/>
<mi:any label="Client org list" value="${f.clientOrgList}"/>
<mi:any label="Format bg images" value="${f.formatBgImages}"/>
<mi:any label="Config map" value="${f.configMap}"/>
<mi:any label="Long config codes" value="${f.longConfigCodes}"/>
<c:forEach var="p" items="${styleParameters}"><mi:field name="configMap.${p.configCode}" label="${p.configCode}" value="${f.configMap[p.configCode]}"/></c:forEach>
<mi:field name="nextAction" label="Next action"/>
<mi:field name="tab" label="Tab"/>
<mi:field name="applyClientConfigRad" label="Apply client config rad"/>
<mi:field name="subAction" label="Sub action"/>
<mi:buttons actions="cancel,cancelApply,clearDashConfig,clearReportConfig,confirmApply,discardChangesAndChangeTab,saveChangesAndChangeTab,submit"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
