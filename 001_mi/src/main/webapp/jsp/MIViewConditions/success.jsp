<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="View Conditions"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- View Conditions (MIPreViewConditionsAction:success): what the action put in the session form MIForm and the request, and a form that posts back. --%>
<mi:any label="Rvrb" value="${f.rvrb}" cols="parentColumnName,columnOperator,valueOne,bracketsBefore,bracketsAfter"/>
<mi:any label="Selected element" value="${f.selectedElement}"/>
<mi:any label="Conditions" value="${f.viewElements[f.selectedElement].filters}" cols="parentColumnName,columnOperator,valueOne,bracketsBefore,bracketsAfter"/>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
