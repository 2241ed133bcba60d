<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Map layer search: the fragment MIReportSearchAjaxAction (action=getCats) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="ReportWMSSearch">
<h3>Map layer search</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Wms server" value="${f.wmsServer}"/>
<mi:any label="Wms version" value="${f.wmsVersion}"/>
<mi:any label="Wms srs" value="${f.wmsSRS}"/>
<mi:any label="Wms layers" value="${f.wmsLayers}"/>
<mi:any label="Wms layer count" value="${f.wmsLayerCount}"/>
<mi:any label="Map images" value="${f.mapImages}"/>
</div>
