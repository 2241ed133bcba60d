<%@ include file="/WEB-INF/jspf/taglibs.jspf" %>
<%-- Theme: the fragment MIAdminSlideThemesAjaxAction (action=createSection), MIAdminSlideThemesAjaxAction (action=openTheme), MIAdminSlideThemesAjaxAction (action=updateSidebar) answers with. --%>
<c:set var="f" value="${sessionScope.MIForm}"/>
<div class="fragment" id="StoryboardThemeSideMenu">
<h3>Theme</h3>
<div class="errors"><html:errors/></div>
<mi:any label="Editing theme" value="${f.editingTheme}"/>
<mi:any label="Editing theme section" value="${f.editingThemeSection}"/>
<mi:any label="Theme property map" value="${f.themePropertyMap}"/>
<mi:any label="Theme section property map" value="${f.themeSectionPropertyMap}"/>
</div>
