<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Email Template"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Email Template (MIEmailTemplateAction:success, MIPreEmailTemplateAction:success): what the action put in the session form MIForm and the request, and a form that posts back to /MIEmailTemplate.i4. --%>
<mi:form action="/MIEmailTemplate">
<mi:any label="Client org list" value="${f.clientOrgList}" chk="chk"/>
<c:forEach var="code" items="EMAILTEMPLATEPAGECOLOR,EMAILTEMPLATEBODYCOLOR,EMAILTEMPLATEBORDERCOLOR,EMAILTEMPLATELINECOLOR,EMAILTEMPLATEFOOTERTOPCOLOR,EMAILTEMPLATEFOOTERCOLOR,EMAILTEMPLATESALUTATIONFONTFAMILY,EMAILTEMPLATESUBJECTFONTFAMILY,EMAILTEMPLATEBODYFONTFAMILY,EMAILTEMPLATEFOOTERFONTFAMILY,EMAILTEMPLATECUSTOMFOOTERTEXT">
<mi:field name="emailTemplate.value(${code})" label="${code}" value="${f.emailTemplate.getValue(code)}"/>
</c:forEach>
<mi:field name="applyClientConfigRad" label="Apply client config rad"/>
<mi:buttons actions="cancelConfirm,save,saveConfirm"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
