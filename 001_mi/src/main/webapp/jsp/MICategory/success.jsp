<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Category"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Category (MICategoryAction:success): what the action put in the session form MIForm and the request, and a form that posts back to /MICategory.i4. --%>
<mi:form action="/MICategory">
<mi:any label="Temp cat code" value="${f.tempCatCode}"/>
<mi:field name="ref.shortDescription" label="Name"/>
<mi:field name="ref.longDescription" label="Description"/>
<mi:field name="return" label="Return"/>
<mi:buttons actions="addCat,cancel"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
