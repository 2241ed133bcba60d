<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Storyboard"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Storyboard (MIPreStoryboardAction:success): what the action put in the session form MIForm and the request, and a form that posts back to /MIStoryboard.i4. --%>
<mi:form action="/MIStoryboard">
<mi:any label="Available themes" value="${f.availableThemes}"/>
<mi:any label="Initial slide sub title" value="${f.initialSlideSubTitle}"/>
<mi:any label="Popup rwb" value="${f.popupRwb}"/>
<mi:any label="Sso" value="${f.sso}"/>
<mi:any label="Current rwb" value="${f.currentRwb}"/>
<mi:any label="Display report id" value="${f.displayReportId}"/>
<mi:any label="Filter state" value="${f.filterState}"/>
<mi:any label="Rwb" value="${f.rwb}"/>
<mi:any label="Report list" value="${f.reportList}"/>
<mi:any label="Tags" value="${f.tags}"/>
<mi:field name="commentRespond" label="Comment respond" type="boolean"/>
<mi:field name="pdfOption|CJKFONT" label="Pdf option|cjkfont"/>
<mi:field name="subAction" label="Sub action"/>
<mi:field name="subSubAction" label="Sub sub action"/>
<mi:buttons actions="copyStoryboard,deleteStoryboard,drill,exportPdf,openItem,removeNewStoryboard,runOpenStoryboard,saveStoryboard,setEditMode,storyboardClose"/>
</mi:form>
<%-- A new version takes "title|sub title|description|theme id"; the storyboard's own are the default. --%>
<mi:form action="/MIStoryboard">
<mi:field name="subAction" label="New version (title|sub title|description|theme id)" value="${f.sso.storyboardBean.title}|${f.initialSlideSubTitle}|${f.sso.storyboardBean.description}|${f.sso.storyboardBean.themeId}"/>
<mi:buttons actions="createNewVersion"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
