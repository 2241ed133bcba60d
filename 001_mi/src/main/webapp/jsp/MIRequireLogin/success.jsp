<%@ page contentType="text/html; charset=UTF-8" %>
<%@ taglib uri="http://struts.apache.org/tags-html" prefix="html" %>
<%@ taglib uri="http://struts.apache.org/tags-bean" prefix="bean" %>
<%-- The logon asked for by an address that needs a logged on user (MIRequireLoginAction:success).
     /Logon.i4 logs the user on to the organisation the action put in the session's LogonForm and
     goes back to the address. --%>
<html:html>
<head>
<title><bean:message key="mi.text.logon.title"/></title>
</head>
<body>
<h1><bean:message key="mi.text.logon.title"/></h1>
<html:errors/>
<html:form action="/Logon" focus="email">
<table>
<tr>
<td><label for="email"><bean:message key="mi.text.logon.userid"/></label></td>
<td><html:text property="email" styleId="email" size="40"/></td>
</tr>
<tr>
<td><label for="password"><bean:message key="mi.text.logon.password"/></label></td>
<td><html:password property="password" styleId="password" size="40" redisplay="false"/></td>
</tr>
<tr>
<td><label for="clientReferenceId"><bean:message key="mi.text.logon.client"/></label></td>
<td><html:text property="clientReferenceId" styleId="clientReferenceId" size="40"/></td>
</tr>
<tr>
<td></td>
<td><html:submit><bean:message key="mi.text.logon.submit"/></html:submit></td>
</tr>
</table>
</html:form>
</body>
</html:html>
