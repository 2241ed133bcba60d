<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Admin Schedule Edit"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Admin Schedule Edit (MIAdminScheduleEditAction:success, MIPreAdminScheduleEditAction:success): what the action put in the session form MIForm and the request, and a form that posts back to /MIAdminScheduleEdit.i4. --%>
<mi:form action="/MIAdminScheduleEdit">
<mi:any label="Broadcast" value="${f.broadcast}"/>
<mi:any label="Schedule" value="${f.schedule}"/>
<h3>Swb</h3>
<mi:edit bean="${f.swb}" prefix="swb."/>
<mi:edit bean="${f.swb.tsb}" prefix="swb.tsb."/>
<mi:any label="End" value="${f.end}"/>
<mi:any label="Start" value="${f.start}"/>
<mi:any label="Bc map" value="${f.bcMap}"/>
<mi:buttons actions="cancel,save"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
