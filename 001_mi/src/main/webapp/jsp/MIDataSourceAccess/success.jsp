<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Data Source Access"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Data Source Access (MIDataSourceAccessAction:success, MIPreDataSourceAccessAction:success): what the action put in the session form MIForm and the request, and a form that posts back to /MIDataSourceAccess.i4. --%>
<mi:form action="/MIDataSourceAccess">
<h3>Alb</h3>
<mi:edit bean="${f.alb}" prefix="alb."/>
<mi:any label="Access ip person" value="${f.accessIpPerson}"/>
<mi:any label="Access name" value="${f.accessName}"/>
<mi:any label="Entity id" value="${f.entityId}"/>
<mi:any label="Warning map" value="${f.warningMap}"/>
<mi:any label="Access level list" value="${f.accessLevelList}"/>
<mi:any label="Access map" value="${f.accessMap}"/>
<mi:any label="Search list" value="${f.searchList}"/>
<mi:field name="subAction" label="Sub action"/>
<mi:buttons actions="MIAdminConsole,addGroup,addPerson,addUserAccess,back,deleteMember,next"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
