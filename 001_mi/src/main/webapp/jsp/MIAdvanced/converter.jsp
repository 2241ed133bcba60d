<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Advanced - Converter"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Advanced - Converter (MIAdvancedAction:converter): what the action put in the session form MIForm and the request, and a form that posts back to /MIAdvanced.i4. --%>
<mi:form action="/MIAdvanced">
<mi:any label="Analytical group" value="${f.analyticalGroup}"/>
<mi:any label="Analytical params" value="${f.analyticalParams}"/>
<h3>Rfb</h3>
<mi:edit bean="${f.rfb}" prefix="rfb."/>
<mi:any label="Rfcb" value="${f.rfcb}"/>
<mi:any label="Tab type" value="${f.tabType}"/>
<mi:any label="Analytical fields" value="${f.analyticalFields}"/>
<mi:field name="afClassName" label="Af class name"/>
<mi:field name="subAction" label="Sub action"/>
<mi:buttons actions="addConverter,addFunction,analytical,cancel,cancelConverter,changeAggregation,closeList,converters,deleteConverters,deleteFunction,editConverter,editFunction,refresh,refreshConverter,refreshFunction,refreshGroup,save,saveConverter,saveList"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
