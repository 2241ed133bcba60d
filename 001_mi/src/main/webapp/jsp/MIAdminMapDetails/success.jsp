<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Admin Map Details"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Admin Map Details (MIAdminMapDetailsAction:success, MIPreAdminMapDetailsAction:success): what the action put in the session form MIForm and the request, and a form that posts back to /MIAdminMapDetails.i4. --%>
<mi:form action="/MIAdminMapDetails" multipart="true">
<mi:any label="Format map" value="${f.formatMap}" chk="chk"/>
<mi:any label="Page start" value="${f.pageStart}"/>
<h3>Selected layer</h3>
<mi:edit bean="${f.selectedLayer}" prefix="selectedLayer."/>
<h3>Selected map</h3>
<mi:edit bean="${f.selectedMap}" prefix="selectedMap."/>
<mi:any label="Wms layers" value="${f.wmsLayers}"/>
<mi:any label="Zone drill" value="${f.zoneDrill}"/>
<mi:any label="Wms layer count" value="${f.wmsLayerCount}"/>
<mi:any label="Wms layer sel" value="${f.wmsLayerSel}"/>
<mi:any label="Ypos" value="${requestScope['YPOS']}"/>
<mi:field name="sortCode" label="Sort code"/>
<mi:field name="wmsSRS" label="Wms srs"/>
<mi:field name="wmsServer" label="Wms server"/>
<mi:field name="wmsVersion" label="Wms version"/>
<mi:field name="upload" label="Upload" type="file"/>
<mi:field name="pageYPos" label="Page ypos"/>
<mi:buttons actions="addlayer,cancel,cancellayer,changeMode,deletelayer,downloadImage,downloadLayer,editlayer,firstpage,lastpage,loadLayer,loadWMSLayers,nextpage,previouspage,reload,save,selectLayerCode,selectLayerType,selectMapRefType,selectType,updatelayer,uploadimage,uploadlayer"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
