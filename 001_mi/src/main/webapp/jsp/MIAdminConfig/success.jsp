<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Admin Config"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Admin Config (MIAdminConfigAction:success): what the action put in the session form MIForm and the request, and a form that posts back to /MIAdminConfig.i4. --%>
<mi:form action="/MIAdminConfig" multipart="true">
<mi:any label="Parameter list" value="${f.parameterList}"/>
<mi:any label="Result map" value="${f.resultMap}"/>
<mi:any label="Client org list" value="${f.clientOrgList}"/>
<mi:any label="Config map" value="${f.configMap}"/>
<mi:any label="Custom config map" value="${f.customConfigMap}"/>
<mi:any label="Last request action" value="${requestScope['lastRequestAction']}"/>
<mi:any label="Submit error config code" value="${requestScope['submitErrorConfigCode']}"/>
<c:forEach var="e" items="${f.configMap}"><mi:field name="configMap.${e.key}" label="${e.key}" value="${e.value}"/></c:forEach>
<c:forEach var="k" items="SMTP,SMTPPORT,SMTPAUTH,SMTPUSERNAME,SMTPINVALIDCERTIFICATE,YFBROADCASTEMAIL,YFBROADCASTDISPLAY"><c:if test="${not f.configMap.containsKey(k)}"><mi:field name="configMap.${k}" label="${k}" value=""/></c:if></c:forEach>
<mi:field name="nextAction" label="Next action"/>
<mi:field name="tab" label="Tab"/>
<mi:field name="upload" label="Upload" type="file"/>
<mi:field name="LDAPPASSWORD" label="Ldappassword" type="password"/>
<mi:field name="applyClientConfigRad" label="Apply client config rad"/>
<mi:field name="customParmKey" label="Custom parm key"/>
<mi:field name="customParmValue" label="Custom parm value"/>
<mi:field name="smtpPassword" label="Smtp password" type="password"/>
<mi:field name="smtpPassword2" label="Smtp password2" type="password"/>
<mi:field name="subAction" label="Sub action"/>
<mi:field name="testEmailAddress" label="Test email address"/>
<mi:buttons actions="addLanguages,addRestrictedRoles,cancel,cancelApply,changeldappassword,clearReportConfig,confirmApply,deleteCustomConfig,deleteLanguage,deleteLogo,deleteRestrictedRole,discardChangesAndChangeTab,saveChangesAndChangeTab,saveCustomConfig,saveSmtpPassword,submit,test,testSmtp,uploadFile"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
