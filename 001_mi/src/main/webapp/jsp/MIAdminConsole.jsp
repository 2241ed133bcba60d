<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%@ page import="com.brinorix.util.LicenceControl" %>
<c:set var="pageTitle" value="Administration"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- The administration console: every administration function, grouped as the console's sections
     (the section an action asked to open, ADMIN_CONSOLE_OPEN_SECTION_KEY, is marked). --%>
<%
	LicenceControl lc = null;
	try {
		lc = LicenceControl.getInstance();
	} catch (Exception e) {
	}
	if (lc == null || !lc.isValid()) {
		StringBuffer why = new StringBuffer();
		if (lc != null && lc.getErrorCodes() != null) {
			for (Integer code : lc.getErrorCodes()) {
				why.append(why.length() > 0 ? ", " : "").append(LicenceControl.getErrorString(code));
			}
		}
		pageContext.setAttribute("licenceProblem", why.length() > 0 ? why.toString() : "invalid");
	}
%>
<c:if test="${not empty licenceProblem}">
<div class="errors">Licence: <c:out value="${licenceProblem}"/>.
<html:link page="/MIPreAdminLicence.i4" transaction="true">Licence maintenance</html:link></div>
</c:if>
<c:set var="open" value="${sessionScope.ADMIN_CONSOLE_OPEN_SECTION_KEY}"/>
<c:if test="${not empty sessionScope.SessionData}">
<p>Signed on as <c:out value="${sessionScope.SessionData.userid}"/>.</p>
</c:if>

<div class="section">
<h2>Users and access<c:if test="${open == 'USERS' || open == 'ROLES' || open == 'GROUPS'}"> *</c:if></h2>
<ul class="menu">
<li><html:link page="/MIAdmin.i4?action=userSearch&searchString=" transaction="true">Users</html:link>
 (<html:link page="/MIUsers.i4?action=create" transaction="true">new user</html:link>,
 <html:link page="/MIPreUserImport.i4" transaction="true">import users</html:link>)</li>
<li><html:link page="/MIAdmin.i4?action=newGroup" transaction="true">Groups</html:link></li>
<li><html:link page="/MIAdmin.i4?action=roles" transaction="true">Roles</html:link></li>
<li><html:link page="/MIPreClients.i4" transaction="true">Client organisations</html:link>
 (<html:link page="/MIAdmin.i4?action=newClient" transaction="true">new client</html:link>)</li>
<li><html:link page="/MIPreAdminSessionManagement.i4" transaction="true">Sessions</html:link></li>
</ul>
</div>

<div class="section">
<h2>Content<c:if test="${open == 'CATEGORIES' || open == 'GEO_PACK_MANAGER' || open == 'SOURCES' || open == 'VIEWS'}"> *</c:if></h2>
<ul class="menu">
<li><html:link page="/MIAdmin.i4?action=categories" transaction="true">Content categories</html:link>
 (<html:link page="/MIAdmin.i4?action=newCategory" transaction="true">new category</html:link>)</li>
<li><html:link page="/MIDataSource.i4?action=searchViews" transaction="true">Data sources and views</html:link>
 (<html:link page="/MIAdmin.i4?action=newSource" transaction="true">new source</html:link>,
 <html:link page="/MIAdmin.i4?action=newView" transaction="true">new view</html:link>)</li>
<li><html:link page="/MIPreAdminRefCodes.i4" transaction="true">Reference codes</html:link></li>
<li><html:link page="/MIPreManageFilterPeriods.i4" transaction="true">Date filter periods</html:link></li>
<li><html:link page="/MIPreAdminMap.i4" transaction="true">Maps and images</html:link></li>
<li><html:link page="/MIPreAdminSlideThemes.i4" transaction="true">Storyboard themes</html:link></li>
<li><html:link page="/MIPreAdminDashboards.i4" transaction="true">Dashboards</html:link></li>
<li><html:link page="/MIPreAdminExport.i4" transaction="true">Export content</html:link> |
 <html:link page="/MIPreAdminImport.i4" transaction="true">Import content</html:link> |
 <html:link page="/MIPreTranslationExport.i4" transaction="true">Translations</html:link></li>
</ul>
</div>

<div class="section">
<h2>System<c:if test="${open == 'CONFIG' || open == 'SCHEDULE' || open == 'LICENCE'}"> *</c:if></h2>
<ul class="menu">
<li><html:link page="/MIAdminConfig.i4?action=discardChangesAndChangeTab" transaction="true">Configuration</html:link></li>
<li><html:link page="/MIPreAdminStyles.i4" transaction="true">Styles</html:link></li>
<li><html:link page="/MIPreEmailTemplate.i4" transaction="true">Email template</html:link></li>
<li><html:link page="/MIPreAdminSchedule.i4" transaction="true">Schedules</html:link></li>
<li><html:link page="/MIAdminBackground.i4?action=success" transaction="true">Background tasks</html:link></li>
<li><html:link page="/MIAdminBinaryLoader.i4?action=success" transaction="true">Plug-in binaries</html:link></li>
<li><html:link page="/MIPreAdminLicence.i4" transaction="true">Licence</html:link></li>
<li><html:link page="/MIPreAdminInfo.i4" transaction="true">System information</html:link></li>
</ul>
</div>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
