<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="View Initial"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- View Initial (MIViewInitialAction:success): what the action put in the session form MIForm and the request, and a form that posts back to /MIViewInitial.i4. --%>
<mi:form action="/MIViewInitial">
<mi:any label="Available tables" value="${f.availableTables}"/>
<mi:any label="Replace view index" value="${f.replaceViewIndex}"/>
<mi:any label="Search results" value="${f.searchResults}" cols="TABLE_SCHEM,TABLE_NAME,PROCEDURE_SCHEM,PROCEDURE_NAME"/>
<mi:any label="Show all sources" value="${f.showAllSources}"/>
<h3>Swb</h3>
<mi:edit bean="${f.swb}" prefix="swb."/>
<mi:any label="Template map" value="${f.templateMap}"/>
<mi:any label="Data source list" value="${f.dataSourceList}"/>
<mi:any label="Procedure columns" value="${f.procedureColumns}"/>
<mi:any label="Procedure meta" value="${f.procedureMeta}"/>
<mi:any label="Procedure parameters" value="${f.procedureParameters}"/>
<mi:any label="View cat descs" value="${f.viewCatDescs}"/>
<mi:field name="rvb.sourceId" label="Data source id"/>
<mi:field name="rvb.viewTypeCode" label="View type (EXISTING, FREEHANDSQL, PROCEDURE, DRAGANDDROP)"/>
<mi:field name="rvb.viewDescription" label="Description"/>
<mi:field name="rvb.categoryCode" label="Category code"/>
<mi:field name="existingViewIndex" label="Existing view index"/>
<mi:field name="approverName" label="Approver name"/>
<mi:field name="showAllSources" label="Show all sources"/>
<mi:field name="subAction" label="Sub action"/>
<mi:buttons actions="cancel,changetype,clearFile,next,refresh,refreshCategories,refreshSources,selectView,setSource,topNavLogoff"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
