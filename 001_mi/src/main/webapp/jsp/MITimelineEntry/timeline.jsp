<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Timeline Entry - Timeline"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Timeline Entry - Timeline (MITimelineEntryAction:timeline): what the action put in the session form MIForm and the request, and a form that posts back to /MITimelineEntry.i4. --%>
<mi:form action="/MITimelineEntry">
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
