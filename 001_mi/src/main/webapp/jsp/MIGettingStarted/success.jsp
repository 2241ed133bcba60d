<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Getting Started"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Getting Started (MIGettingStartedAction:success): what the action put in the session form TimelineForm and the request, and a form that posts back to /MIGettingStarted.i4. --%>
<c:set var="tf" value="${sessionScope.TimelineForm}"/>
<mi:form action="/MIGettingStarted">
<mi:any label="Storyboard bean" value="${tf.storyboardBean}"/>
<mi:any label="Favourite item list" value="${tf.favouriteItemList}"/>
<mi:buttons actions="openDash,openStoryboard"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
