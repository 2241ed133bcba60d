<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="View Security - Save"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- View Security - Save (MIViewSecurityAction:save): what the action put in the session form MIForm and the request, and a form that posts back to /MIViewSecurity.i4. --%>
<mi:form action="/MIViewSecurity">
<h3>Alb</h3>
<mi:edit bean="${f.alb}" prefix="alb."/>
<h3>Alb2</h3>
<mi:edit bean="${f.alb2}" prefix="alb2."/>
<mi:any label="Csv entry" value="${f.csvEntry}"/>
<mi:any label="Access level list" value="${f.accessLevelList}"/>
<mi:any label="Access map" value="${f.accessMap}"/>
<mi:any label="Col access list" value="${f.colAccessList}"/>
<mi:any label="Group list" value="${f.groupList}"/>
<mi:any label="Search list" value="${f.searchList}"/>
<mi:field name="subAction" label="Sub action"/>
<mi:buttons actions="MIAdminConsole,addColGroup,addGroup,addPerson,addUserAccess,addUserColAccess,back,close,csvPreview,deleteColMember,deleteMember,finish,next,refresh"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
