<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<c:set var="pageTitle" value="Admin Slide Themes"/>
<%@ include file="/WEB-INF/jspf/header.jspf" %>
<%-- Admin Slide Themes (MIAdminSlideThemesAction:success, MIPreAdminSlideThemesAction:success): what the action put in the session form MIForm and the request, and a form that posts back to /MIAdminSlideThemes.i4. --%>
<mi:form action="/MIAdminSlideThemes">
<mi:any label="Available themes" value="${f.availableThemes}"/>
<mi:any label="Display type" value="${f.displayType}"/>
<h3>Editing theme</h3>
<mi:edit bean="${f.editingTheme}" prefix="editingTheme."/>
<mi:any label="Editing theme section" value="${f.editingThemeSection}"/>
<mi:any label="Map items" value="${f.mapItems}"/>
<mi:any label="Sso" value="${f.sso}"/>
<mi:any label="Theme property map" value="${f.themePropertyMap}"/>
<mi:any label="Theme section property map" value="${f.themeSectionPropertyMap}"/>
<mi:field name="themeSettingMap.TITLE|*|*" label="Title" value="${f.themeSettingMap['TITLE|*|*']}"/>
<mi:field name="themeSettingMap.DESCRIPTION|*|*" label="Description" value="${f.themeSettingMap['DESCRIPTION|*|*']}"/>
<mi:buttons actions="addTheme,cloneTheme,close,saveTheme,selectTheme"/>
</mi:form>
<%@ include file="/WEB-INF/jspf/footer.jspf" %>
