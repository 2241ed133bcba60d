/*
 * Builds the data for one session's navigation menu. The constructor asks a NavigationAccessModel
 * which sections the user may see. Each generate method then fills a NavigationSectionModel with
 * style classes, a translated title, script action strings and NavigationMenuCellModel entries.
 * The page name given to the constructor decides whether an action stays on the current page
 * (Radio triggers or changeTabImp) or submits to another page. The form's navigation page and item
 * decide which cells are selected and which sections are expanded. After the sections, a map of
 * user details is built, and public getters expose tags, task types and role checks for the same
 * session.
 */
package com.brinorix.mi.models;

import com.brinorix.data.PersonSearchBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.ip.data.AccessGroupBean;
import com.brinorix.ip.manager.AccessGroupManager;
import com.brinorix.manager.TextEntityManager;
import com.brinorix.mi.data.DashboardTabCollection;
import com.brinorix.mi.process.ActivityStreamProcess;
import com.brinorix.mi.process.DashboardProcess;
import com.brinorix.mi.process.MINavigationProcess;
import com.brinorix.mi.timeline.content.discussion.DiscussionGroup;
import com.brinorix.mi.web.form.DashboardTabForm;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.process.PersonProcess;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.DBAction;
import com.brinorix.util.LicenceControl;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilString;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * All state is set in the constructor; getSections and getAdditionalParameters hand back the same
 * list and map objects that were built there.
 */
public class NavigationModel {

    private static final Logger log = Logger.getLogger(NavigationModel.class);

    /**
     * Limits how many stream or connection cells are listed. When a loop reaches this count, it
     * adds one unselectable "search more" cell with id -1 and stops. For example, 45 connections
     * give 30 person cells plus that one cell, 31 in all, while exactly 30 connections give 30
     * cells and no extra one.
     */
    public static final Integer MAX_RESULTS_BEFORE_SEARCH = 30;
    /**
     * Page names compared with the constructor's page argument, which is also kept in currentPage.
     * They are separate from the names returned by form.getNavigationCurrentPage, such as timeline
     * or adminConsole, which drive cell selection and the expansion of some sections.
     */
    private static final String DASHBOARD = "MIDashboard";
    private static final String BROWSE = "MIBrowse";
    private static final String ADMIN = "MIAdmin";
    private static final String MIADMINCONSOLE = "MIAdminConsole";

    private SessionBean sb;
    private MIForm form;
    private String currentPage;

    /**
     * Sections in the order createMenuSections adds them; the list is empty, not null, for a guest
     * role.
     */
    ArrayList<NavigationSectionModel> menuSections;
    /**
     * Holds userName and avatar always, and jobDescription only when the person search bean could
     * be loaded.
     */
    HashMap<String, Object> additionalParameters;

    /**
     * Filled once in the constructor from isLicenceBreached.
     */
    boolean licenceBreached = false;

    /**
     * Access checks for this session; every generate method consults it while the menu is built.
     */
    NavigationAccessModel nam;

    OrgCache oc;

    /**
     * Assignment order matters: sb, form and currentPage must be set, and nam created, before
     * createMenuSections runs, because the generators read all four.
     */
    public NavigationModel(SessionBean sb, MIForm form, String currentPage) {
        this.sb = sb;
        this.form = form;
        this.currentPage = currentPage;
        this.nam = new NavigationAccessModel(sb, form);
        licenceBreached = isLicenceBreached();
        // Sections are built from the page argument; generateUserSection and generateStreamSection
        // read the currentPage field, which holds the same value at this point.
        createMenuSections(currentPage);
        // Runs even for guests, so the user details map is filled although the section list stays
        // empty.
        createAditionalParameters();
    }

    //getters
    public ArrayList<NavigationSectionModel> getSections() {

        return this.menuSections;

    }

    public HashMap<String, Object> getAdditionalParameters() {

        return this.additionalParameters;
    }

    /**
     * The result is false only when isValid returns true. A false result from isValid, or any
     * exception from the licence check (printed and then ignored), gives true.
     */
    private boolean isLicenceBreached() {

        try {
            return !LicenceControl.getInstance().isValid();
        } catch (Exception e) {
            e.printStackTrace();
        }

        return true;
    }

    /**
     * Decides whether the create-content section belongs in this menu; it is combined with the
     * canCreateContent check in createMenuSections.
     */
    private boolean includeCreateContentInMenu() {
        return MINavigationProcess.isLeftStyleContent(
            sb);
    }

    /**
     * The sections are added in this order: create content, user, dashboards, admin, streams,
     * people, browse. This differs from the sectionOrder values the generators set: admin is 5 and
     * is added before streams (4), people (2) and browse (3).
     */
    private void createMenuSections(String page) {

        // The list is created before the guest check so that a guest gets an empty list rather
        // than null from getSections.
        menuSections = new ArrayList<NavigationSectionModel>();

        if (sb.getCurrRole().isGuest()) {
            return;
        }

        //Create Content
        if (nam.canCreateContent() && includeCreateContentInMenu()) {
            // The section is added only when both the access check and the left-style content
            // setting allow it.
            menuSections.add(generateCreateContentSection());
        }

        if (nam.hasUserSettingsAccess()) {
            //user section
            menuSections.add(generateUserSection());
        }

        //dashboards
        if (nam.hasDashboardAccess()) {
            // The page is passed in so the section can choose between in-page and submit actions
            // and decide whether it starts expanded.
            menuSections.add(generateDashboardSection(page));
        }

        //admin section
        if (nam.hasAdminAccess()) {
            menuSections.add(generateAdminSection(page));
        }

        //streams
        if (nam.hasDiscussionAccess()) {
            menuSections.add(generateStreamSection());
        }

        //people
        if (nam.hasConnectionsAccess()) {
            menuSections.add(generatePeopleSection());
        }

        //browse
        if (nam.hasBrowseAccess()) {
            menuSections.add(generateBrowseSection(page));
        }
    }

    /**
     * The cells come entirely from NavigationCreateContentModel. The minimum display count equals
     * the cell count, so all created cells are shown; for example, 5 cells give a minimum of 5.
     */
    private NavigationSectionModel generateCreateContentSection() {

        NavigationCreateContentModel ncm = new NavigationCreateContentModel(sb, form, true);

        NavigationSectionModel model = new NavigationSectionModel();

        model.setSectionOrder(0);
        model.setExpandedClass("menu-cell-expanded-create-content");
        model.setCollapsedClass("menu-cell-collapsed-create-content");
        model.setSectionId("createContentSection");
        model.setTitle(translate("mi.text.create"));
        model.setSectionGroup("mainGroup");
        model.setCells(ncm.getCells());

        model.setDisplayMin(model.getCells().size());

        return model;
    }

    private NavigationSectionModel generateDashboardSection(String page) {

        NavigationSectionModel model = new NavigationSectionModel();
        model.setSectionOrder(1);
        DashboardTabCollection collection = null;

        //Get all dashboards
        try {
            // If loading throws ActionErrorsException, the stack trace is printed and collection
            // stays null. The section is then returned with its styling and actions but with no
            // dashboard cells.
            collection = DashboardProcess.loadUserTabDefinitions(null, sb.getOrgBean().getIpOrg(),
                sb.getPersonSearchIpOrg(), sb.getPrsnBean().getIpPerson(), sb);
        } catch (ActionErrorsException e) {
            e.printStackTrace();
        }

        model.setExpandedClass("menu-cell-expanded");
        model.setCollapsedClass("menu-cell-collapsed");
        model.setCollapsedHoverClass("menu-cell-collapsed-hover");
        model.setSectionId("dashboards");
        model.setTitle(translate("mi.text.dashboards"));
        model.setSectionGroup("mainGroup");
        // The section starts expanded only on the dashboard page itself.
        model.setIsExpanded(DASHBOARD.equals(page));

        // Fixed minimum of 6, unlike the sections that use their own cell count.
        model.setDisplayMin(6);

        model.setExpandedRightItem("images/navigation/add_more.png");

        // On the browse page the add-more icon triggers an in-page Radio event. On any other page
        // it submits to the browse view filtered to DASHBOARDS and shows the page loader.
        if (BROWSE.equals(page)) {
            model.setExpandedRightItemAction("Backbone.Radio.trigger('navigateBrowse', 'viewContent:event', {contentType :'DASHBOARDS'})");
        } else {
            model.setExpandedRightItemAction("on_submit('NavViewBrowse','DASHBOARDS')");
            model.setExpandedRightItemPageLoaderShow(true);
        }

        // On the dashboard page, choosing a cell switches tabs in place with changeTabImp.
        // Elsewhere it submits to NavViewDashboard with a full page loader. Both action strings
        // keep the {{id}} placeholder.
        if (DASHBOARD.equals(page)) {
            model.setSectionAction("changeTabImp({{id}})");
        } else {
            model.setSectionAction("on_submit('NavViewDashboard',{{id}})");
            model.setShowFullPageLoader(true);
        }

        model.setExpandedRightItemClass("right-item-expanded");

        // The collapsed arrow leading to the dashboard page is set only when the user is not
        // already on that page.
        if (!DASHBOARD.equals(page)) {
            model.setCollapsedRightItem("images/navigation/expand_right_arrow.png");
            model.setCollapsedRightItemAction("on_submit('MIDashboard')");
            model.setCollapsedRightItemPageLoaderShow(true);
            model.setCollapsedRightItemClass("right-item-collapsed");
        }

        if (collection != null) {
            // The loop variable form hides the field of the same name, so the field is reached as
            // this.form inside the loop.
            for (DashboardTabForm form : collection) {

                //Skip if Dashboard is hidden
                if (form.isHidden()) {
                    continue;
                }

                NavigationMenuCellModel cell = new NavigationMenuCellModel();

                cell.setCellId(form.getRgb().getGroupId().toString());
                cell.setTitle(form.getRgb().getShortDescription());

                // A cell is selected only when the form has a current tab, that tab's group id
                // equals this dashboard's group id, and the page is the dashboard page. A null
                // current tab leaves every cell unselected.
                if (this.form.getCurrentTab() != null &&
                    this.form.getCurrentTab().getRgb().getGroupId().equals(form.getRgb().getGroupId())
                    && DASHBOARD.equals(page)) {
                    cell.setSelected(true);
                }

                model.addCell(cell);
            }
        }

        return model;
    }

    /**
     * The header section for the user. Each cell depends on its own access check, except drafts,
     * which is always added. Cell actions stay in-page when the user is already on the matching
     * page.
     */
    private NavigationSectionModel generateUserSection() {
        NavigationSectionModel model = new NavigationSectionModel();

        model.setSectionId("headerSection");
        model.setSectionGroup("mainGroup");
        model.setSectionOrder(0);
        model.setExpandedClass("menu-header-expanded");
        model.setCollapsedClass("menu-header-collapsed");

        // Expansion follows the form's navigation page, not the constructor's page name, and
        // covers the timeline, tasks and timeline settings views.
        model.setIsExpanded(isCurrentPage("timelineTasks") || isCurrentPage("timeline")
                            || isCurrentPage("timelineSettings"));

        if (nam.hasTimelineAccess()) {
            NavigationMenuCellModel cell = new NavigationMenuCellModel();
            cell.setTitle(translate("mi.text.timeline")).setCellId("timeline");
            cell.setSelected(isCurrentPage("timeline"));

            // On the timeline or tasks view the layout is switched through a Radio event, so the
            // action declares Radio as a dependency. From any other view the action submits to the
            // timeline with a full page loader.
            if (isCurrentPage("timeline") || isCurrentPage("timelineTasks")) {
                cell.setMenuAction("Radio.trigger('timeline', 'switchLayout:event', 'TIMELINE')")
                    .setActionDependency("Radio");
            } else {

                cell.setMenuAction("on_submit('NavViewTimeline')");
                cell.setShowFullPageLoader(true);
            }

            model.addCell(cell);
        }

        if (nam.hasTaskAccess()) {
            // The item count comes from getUserTaskCount, which opens a database action each time
            // this section is built. It gives 0 on failure.
            NavigationMenuCellModel cell = new NavigationMenuCellModel()
                .setTitle(translate("mi.text.tasks"))
                .setItemCount(getUserTaskCount()).setCellId("tasks")
                .setSelected(isCurrentPage("timelineTasks"));

            // Uses the same in-page or submit split as the timeline cell, but switches the layout
            // to TASKMANAGEMENT.
            if (isCurrentPage("timeline") || isCurrentPage("timelineTasks")) {
                cell.setMenuAction("Radio.trigger('timeline', 'switchLayout:event', 'TASKMANAGEMENT')")
                    .setActionDependency("Radio");
            } else {

                cell.setMenuAction("on_submit('NavViewTasks')");
                cell.setShowFullPageLoader(true);

            }

            model.addCell(cell);
        }

        // The favourites cell and the drafts and subscriptions cells below pass false with the
        // Radio dependency for in-page browse filtering. They pass true for on_submit page loads,
        // the same pairing setShowFullPageLoader follows in the other cells.
        if (nam.hasFavouritesAccess()) {
            if (BROWSE.equals(currentPage)) {
                model.addCell(
                    new NavigationMenuCellModel("favourites", translate("mi.text.favourites"),
                                                "Radio.trigger('navigateBrowse', 'viewContent:event', {contentType :'ALL', contentFilter: 'FAVOURITES'})",
                                                false, "Radio"));
            } else {
                model.addCell(
                    new NavigationMenuCellModel("favourites", translate("mi.text.favourites"),
                                                "on_submit('NavViewBrowse', 'ALL|FAVOURITES')", true));
            }
        }

        // The drafts cell has no access check, so every non-guest user who gets this section sees
        // it.
        if (BROWSE.equals(currentPage)) {
            model.addCell(new NavigationMenuCellModel("drafts", translate("mi.text.draft.content"),
                                                      "Radio.trigger('navigateBrowse', 'viewContent:event', {contentType :'ALL', contentFilter: 'DRAFTS'})",
                                                      false, "Radio"));
        } else {
            model.addCell(new NavigationMenuCellModel("drafts", translate("mi.text.draft.content"),
                                                      "on_submit('NavViewBrowse', 'ALL|DRAFTS')", true));
        }

        if (nam.hasSubscriptionsAccess()) {
            if (BROWSE.equals(currentPage)) {
                model.addCell(
                    new NavigationMenuCellModel("subscriptions",
                                                translate("mi.text.personal.broadcasts"),
                                                "Radio.trigger('navigateBrowse', 'viewContent:event', {contentType :'ALL', contentFilter: 'SUBSCRIPTIONS'})",
                                                false, "Radio"));
            } else {
                model.addCell(
                    new NavigationMenuCellModel("subscriptions",
                                                translate("mi.text.personal.broadcasts"),
                                                "on_submit('NavViewBrowse', 'ALL|SUBSCRIPTIONS')", true));
            }
        }

        if (nam.hasUserProfileSettingsAccess()) {

            model.addCell(
                new NavigationMenuCellModel()
                    .setTitle(translate("mi.text.timeline.profile.side.title"))
                    .setCellId("profileSetting").setMenuAction("on_submit('MITimelineSettingsEntry')")
                    .setShowFullPageLoader(true).setSelected(isCurrentPage("timelineSettings")));
        }

        // The minimum display count equals the number of cells added, so the whole header stays
        // visible. For example, with timeline, tasks and drafts present, the minimum is 3.
        model.setDisplayMin(model.getCells().size());

        return model;
    }

    /**
     * The avatar URL is built from the person id. For example, id 42 gives
     * MIAvatarImage.i4?id=42&thumbSize=THUMB_SCALEFILL_50x50.
     */
    private void createAditionalParameters() {
        additionalParameters = new HashMap<String, Object>();
        additionalParameters.put("userName", sb.getPrsnBean().getFormattedFullName());

        additionalParameters.put("avatar", "MIAvatarImage.i4?id=" + sb.getPrsnBean().getIpPerson()
                                           + "&thumbSize=THUMB_SCALEFILL_50x50");

        try {
            // A failed load is printed and ignored. A null bean also skips jobDescription, so
            // callers must allow that key to be missing.
            PersonSearchBean bean =
                PersonProcess.loadPersonSearchBean(null, sb.getPrsnBean().getIpPerson());

            if (bean != null) {
                additionalParameters.put("jobDescription", bean.getJobTitle());
            }
        } catch (ActionErrorsException e) {
            e.printStackTrace();
        }
    }

    public Integer getIpPerson() {
        return sb.getPrsnBean().getIpPerson();
    }

    /**
     * True when the session's current role has the MANAGETAG function.
     */
    public Boolean isUserTagCreationAllowed() {
        return sb.getCurrRole().hasFunction("MANAGETAG");
    }

    public List<Map<String, Object>> getTaskTypes() {
        return ActivityStreamProcess
            .getTaskTypes(ActivityStreamProcess.ActivityStreamPage.TIMELINE);
    }

    /**
     * Returns null, not an empty list, when the organisation's TAG reference codes could not be
     * read or came back null. An empty code list gives an empty result.
     */
    public List<Map<String, Object>> getAvailableTags() {

        List tags = null;
        try {
            // Any exception here is caught and ignored, which leaves tags null and the result
            // null.
            tags = OrgCache.getInstance().getOrgRefCodes(sb.getPersonSearchIpOrg(), "TAG");
        } catch (Exception e) {
        }

        List<Map<String, Object>> result = null;
        if (tags != null) {
            result = new ArrayList<Map<String, Object>>();
            Map<String, Object> map = null;
            // Each reference code becomes a map with value2 under code and value3 under
            // description, in the order of the cached list.
            for (RefCodeUtilBean bean : (List<RefCodeUtilBean>) tags) {
                map = new HashMap<String, Object>();
                map.put("code", bean.getValue2());
                map.put("description", bean.getValue3());
                result.add(map);
            }
        }

        return result;
    }

    /**
     * Builds the administration cells in a fixed order, each guarded by its own access check
     * except the admin console, which every user with admin access gets.
     */
    private NavigationSectionModel generateAdminSection(String page) {

        NavigationSectionModel model = new NavigationSectionModel();

        model.setExpandedClass("menu-cell-expanded");
        model.setCollapsedClass("menu-cell-collapsed");
        model.setCollapsedHoverClass("menu-cell-collapsed-hover");
        model.setSectionId("adminSection");
        model.setTitle(translate("mi.text.administration"));
        model.setSectionGroup("mainGroup");
        model.setSectionOrder(5);

        // Expanded on either of the two admin page names.
        model.setIsExpanded(ADMIN.equals(page) || MIADMINCONSOLE.equals(page));

        //Add Admin Console
        model.addCell(new NavigationMenuCellModel().setCellId("adminConsole")
            .setTitle(translate("mi.text.adminconsole"))
            .setMenuAction("on_submit('MIAdminConsole')")
            .setShowFullPageLoader(true).setSelected(isCurrentPage("adminConsole")));

        // Org configuration access is checked in several separate blocks rather than once. This
        // keeps the cells in this order: configuration and content settings, then export and
        // import, then maps and email, then session management, schedules and dashboards.
        if (nam.hasOrgConfigAccess()) {
            model.addCell(new NavigationMenuCellModel().setCellId("adminConfiguration")
                .setTitle(translate("mi.text.configuration"))
                .setMenuAction("on_submit('MIAdminConfig')").setShowFullPageLoader(true)
                .setSelected(isCurrentPage("adminConfiguration")));

            model.addCell(new NavigationMenuCellModel().setCellId("adminContentSettings")
                .setTitle(translate("mi.text.content.settings"))
                .setMenuAction("on_submit('MIAdminStyles')").setShowFullPageLoader(true)
                .setSelected(isCurrentPage("adminContentSettings")));
        }

        if (nam.hasAdminExportAccess()) {
            model.addCell(new NavigationMenuCellModel().setCellId("adminExport")
                .setTitle(translate("mi.text.export"))
                .setMenuAction("on_submit('MIAdminExport')").setShowFullPageLoader(true)
                .setSelected(isCurrentPage("adminExport")));
        }

        if (nam.hasAdminImportAccess()) {
            model.addCell(new NavigationMenuCellModel().setCellId("adminImport")
                .setTitle(translate("mi.text.import"))
                .setMenuAction("on_submit('MIAdminImport')").setShowFullPageLoader(true)
                .setSelected(isCurrentPage("adminImport")));
        }

        if (nam.hasOrgConfigAccess()) {
            model.addCell(new NavigationMenuCellModel().setCellId("adminMaps")
                .setTitle(translate("mi.text.imagesandmaps"))
                .setMenuAction("on_submit('MIAdminMaps')").setShowFullPageLoader(true)
                .setSelected(isCurrentPage("adminMaps")));

            model.addCell(new NavigationMenuCellModel().setCellId("adminEmail")
                .setTitle(translate("mi.text.email.template"))
                .setMenuAction("on_submit('MIPreEmailTemplate')").setShowFullPageLoader(true)
                .setSelected(isCurrentPage("adminEmail")));
        }

        // Session management also requires the session's organisation to be the primary one, on
        // top of configuration access.
        if (nam.hasOrgConfigAccess() && nam.isPrimaryOrg()) {
            model.addCell(new NavigationMenuCellModel().setCellId("adminSessionManagement")
                .setTitle(translate("mi.text.sessionmanagement"))
                .setMenuAction("on_submit('MISessionManagement')").setShowFullPageLoader(true)
                .setSelected(isCurrentPage("adminSessionManagement")));
        }

        if (nam.hasOrgConfigAccess()) {
            model.addCell(new NavigationMenuCellModel().setCellId("adminSchedule")
                .setTitle(translate("mi.text.manageschedules"))
                .setMenuAction("on_submit('MIAdminSchedule')").setShowFullPageLoader(true)
                .setSelected(isCurrentPage("adminSchedule")));

            model.addCell(new NavigationMenuCellModel().setCellId("adminDashboards")
                .setTitle(translate("mi.text.manage.dashboards"))
                .setMenuAction("on_submit('MIAdminDashboards')").setShowFullPageLoader(true)
                .setSelected(isCurrentPage("adminDashboards")));
        }

        if (nam.hasLicenceAccess()) {
            model.addCell(new NavigationMenuCellModel().setCellId("adminLicence")
                .setTitle(translate("mi.text.licence.management"))
                .setMenuAction("on_submit('MIAdminLicence')").setShowFullPageLoader(true)
                .setSelected(isCurrentPage("adminLicence")));
        }

        if (nam.hasBackgroundManagementAccess()) {
            model.addCell(new NavigationMenuCellModel().setCellId("adminBackground")
                .setTitle(translate("mi.text.background.execution"))
                .setMenuAction("on_submit('MIAdminBackground')").setShowFullPageLoader(true)
                .setSelected(isCurrentPage("adminBackground")));
        }

        if (nam.hasBinaryLoaderAccess()) {
            model.addCell(new NavigationMenuCellModel().setCellId("adminBinaryLoader")
                .setTitle(translate("mi.text.binary.class.loader"))
                .setMenuAction("on_submit('MIAdminBinaryLoader')").setShowFullPageLoader(true)
                .setSelected(isCurrentPage("adminBinaryLoader")));
        }

        if (nam.canAccessSystemInfo()) {
            model.addCell(new NavigationMenuCellModel().setCellId("adminInfo")
                .setTitle(translate("mi.text.system.information"))
                .setMenuAction("on_submit('MIAdminInfo')").setShowFullPageLoader(true)
                .setSelected(isCurrentPage("adminInfo")));
        }

        // Translation export appears only when the session is multi-language and the role may
        // export translations.
        if (sb.isMultiLanguage() && nam.canExportTranslations()) {
            model.addCell(new NavigationMenuCellModel().setCellId("adminTranslationExport")
                .setTitle(translate("mi.text.translation.content"))
                .setMenuAction("on_submit('MITranslationExport')").setShowFullPageLoader(true)
                .setSelected(isCurrentPage("adminTranslationExport")));
        }

        if (nam.canModifyClientOrg()) {
            model.addCell(new NavigationMenuCellModel().setCellId("adminClient")
                .setTitle(translate("mi.text.client.organisations"))
                .setMenuAction("on_submit('MIClients')").setShowFullPageLoader(true)
                .setSelected(isCurrentPage("adminClient")));
        }

        // The collapsed arrow to the admin console is set only when the user is outside both admin
        // pages.
        if (!ADMIN.equals(page) && !MIADMINCONSOLE.equals(page)) {
            model.setCollapsedRightItem("images/navigation/expand_right_arrow.png");
            model.setCollapsedRightItemAction("on_submit('MIAdminConsole')");
            model.setCollapsedRightItemPageLoaderShow(true);
            model.setCollapsedRightItemClass("right-item-collapsed");
        }

        // Fixed minimum of 4, whatever the number of permitted cells.
        model.setDisplayMin(4);

        return model;
    }

    /**
     * Both branches add the same cells under the same conditions: browse all and reports always,
     * dashboards, storyboards and discussions only when allowed. They differ only in the action
     * type.
     */
    private NavigationSectionModel generateBrowseSection(String page) {

        NavigationSectionModel model = new NavigationSectionModel();

        model.setExpandedClass("menu-cell-expanded");
        model.setCollapsedClass("menu-cell-collapsed");
        model.setCollapsedHoverClass("menu-cell-collapsed-hover");
        model.setSectionId("browseSection");
        model.setTitle(translate("mi.text.browse"));
        model.setSectionGroup("mainGroup");
        model.setIsExpanded(BROWSE.equals(page));
        model.setSectionOrder(3);

        // On the browse page each cell filters content in place through a Radio event with no page
        // loader.
        if (BROWSE.equals(page)) {
            model.addCell(new NavigationMenuCellModel("browseAll", translate("mi.text.browse.all"),
                                                      "Radio.trigger('navigateBrowse', 'viewContent:event', {contentType :'ALL'})",
                                                      false, "Radio"));

            if (nam.canReadDashboard()) {
                model.addCell(
                    new NavigationMenuCellModel("dashboards", translate("mi.text.dashboards"),
                                                "Radio.trigger('navigateBrowse', 'viewContent:event', {contentType :'DASHBOARDS'})",
                                                false, "Radio"));
            }

            model.addCell(new NavigationMenuCellModel("reports", translate("mi.text.reports"),
                                                      "Radio.trigger('navigateBrowse', 'viewContent:event', {contentType :'REPORTS'})",
                                                      false, "Radio"));

            if (nam.canReadStoryboard()) {
                model.addCell(
                    new NavigationMenuCellModel("storyboards", translate("mi.text.storyboards"),
                                                "Radio.trigger('navigateBrowse', 'viewContent:event', {contentType :'STORYBOARDS'})",
                                                false, "Radio"));
            }

            if (nam.hasDiscussionAccess()) {
                model.addCell(
                    new NavigationMenuCellModel("discussions", translate("mi.text.timeline.decision.discussions"),
                                                "Radio.trigger('navigateBrowse', 'viewContent:event', {contentType :'DISCUSSIONGROUPS'})",
                                                false, "Radio"));
            }


        } else {
            // Away from the browse page each cell submits to NavViewBrowse with a content type
            // argument and shows the page loader.
            model.addCell(
                new NavigationMenuCellModel("browseAll", translate("mi.text.browse.all"),
                                            "on_submit('NavViewBrowse', 'ALL')", true));

            if (nam.canReadDashboard()) {
                model.addCell(
                    new NavigationMenuCellModel("dashboards", translate("mi.text.dashboards"),
                                                "on_submit('NavViewBrowse', 'DASHBOARDS')", true));
            }

            model.addCell(new NavigationMenuCellModel("reports", translate("mi.text.reports"),
                                                      "on_submit('NavViewBrowse', 'REPORTS')", true));

            if (nam.canReadStoryboard()) {
                model.addCell(
                    new NavigationMenuCellModel("storyboards", translate("mi.text.storyboards"),
                                                "on_submit('NavViewBrowse', 'STORYBOARDS')", true));
            }

            if (nam.hasDiscussionAccess()) {
                model.addCell(
                    new NavigationMenuCellModel("discussions", translate("mi.text.timeline.decision.discussions"),
                                                "on_submit('NavViewBrowse', 'DISCUSSIONGROUPS')", true));
            }

        }


        // The collapsed arrow is set only off the browse page, and it opens browse with the ALL
        // content type.
        if (!BROWSE.equals(page)) {
            model.setCollapsedRightItem("images/navigation/expand_right_arrow.png");
            model.setCollapsedRightItemAction("on_submit('NavViewBrowse', 'ALL')");
            model.setCollapsedRightItemPageLoaderShow(true);
            model.setCollapsedRightItemClass("right-item-collapsed");
        }

        // The minimum display count equals the cell count, which is between 2 and 5 depending on
        // the three access checks.
        model.setDisplayMin(model.getCells().size());

        return model;
    }

    /**
     * Lists the discussion groups the user is a member of, capped at MAX_RESULTS_BEFORE_SEARCH.
     * The number of pending invitations goes into an inviteModel parameter.
     */
    private NavigationSectionModel generateStreamSection() {

        NavigationSectionModel model = new NavigationSectionModel();

        model.setExpandedClass("menu-cell-expanded");
        model.setCollapsedClass("menu-cell-collapsed");
        model.setCollapsedHoverClass("menu-cell-collapsed-hover");
        model.setSectionId("streamsSection");
        model.setTitle(translate("mi.text.activity.streams"));
        model.setSectionGroup("mainGroup");
        model.setSectionOrder(4);

        // Expansion depends on the form's navigation page being discussionGroups, not on the
        // constructor's page name.
        model.setIsExpanded(isCurrentPage("discussionGroups"));
        model.setSectionAction("on_submit('NavViewStream',{{id}})");

        model.setExpandedRightItem("images/navigation/add_more.png");

        // Uses the same in-page or submit split as the dashboard add-more icon, but for the
        // DISCUSSIONGROUPS content type.
        if (BROWSE.equals(currentPage)) {
            model.setExpandedRightItemAction("Backbone.Radio.trigger('navigateBrowse', 'viewContent:event', {contentType :'DISCUSSIONGROUPS'})");
        } else {
            model.setExpandedRightItemAction("on_submit('NavViewBrowse', 'DISCUSSIONGROUPS')");
            model.setExpandedRightItemPageLoaderShow(true);
        }

        model.setShowFullPageLoader(true);

        NavigationMenuCellModel cell;
        // The loop below reads a list under MEMBER from the returned map, and the invite count
        // reads a list under INVITED.
        Map streams = MINavigationProcess.getStreams(sb);

        int i = 0;
        for (DiscussionGroup group : (List<DiscussionGroup>) streams.get("MEMBER")) {
            // Checked before a cell is added. With 31 groups, cells for the first 30 are added,
            // and on the 31st pass the search-more cell is added and the loop ends.
            if (i >= MAX_RESULTS_BEFORE_SEARCH) {
                cell =
                    new NavigationMenuCellModel().setCellId("-1").setTitle(translate("mi.text.search.more"))
                        .setUnselectable(true);

                model.addCell(cell);
                break;
            }

            cell = new NavigationMenuCellModel()
                .setCellId(group.getGroupId().toString())
                .setTitle(group.getDgb().getGroupName()).setImageURL(group.getDgb().getThumbnailUrl())
                .setCellStyle("DISCUSSION_STYLE")
                .setSelected(isCurrentSelectedItem(group.getGroupId().toString()));

            model.addCell(cell);

            i++;
        }

        model.setExpandedRightItemClass("right-item-expanded");

        HashMap map = new HashMap<String, Object>();
        map.put("title", translate("mi.text.pending.invites.no.colon"));
        // Only the size of the invitation list is passed on, with the translated title, through
        // the inviteModel map.
        map.put("itemCount", ((List) streams.get("INVITED")).size());

        model.addAdditionalParameters("inviteModel", map);

        model.setDisplayMin(4);

        return model;
    }

    /**
     * Lists the user's connections, capped at MAX_RESULTS_BEFORE_SEARCH, each with an avatar
     * image. The count of pending connections goes into a pendingModel parameter.
     */
    private NavigationSectionModel generatePeopleSection() {

        NavigationSectionModel model = new NavigationSectionModel();

        model.setExpandedClass("menu-cell-expanded");
        model.setCollapsedClass("menu-cell-collapsed");
        model.setCollapsedHoverClass("menu-cell-collapsed-hover");
        model.setSectionId("peopleSection");
        model.setTitle(translate("mi.text.people"));
        model.setSectionGroup("mainGroup");

        model.setExpandedRightItem("images/navigation/add_more.png");

        // On the timeline or tasks view the add-more icon shows all connections through a Radio
        // event. Elsewhere it submits to the timeline with the showConnections argument.
        if (isCurrentPage("timeline") || isCurrentPage("timelineTasks")) {
            model.setExpandedRightItemAction(
                "Backbone.Radio.trigger('leftNav', 'showAllConnections:event')");
        } else {
            model.setExpandedRightItemAction("on_submit('NavViewTimeline','showConnections')");
            model.setExpandedRightItemPageLoaderShow(true);
        }

        model.setSectionOrder(2);
        // Expanded only when the form's navigation page is timelinePerson.
        model.setIsExpanded(isCurrentPage("timelinePerson"));

        model.setShowFullPageLoader(true);

        model.setSectionAction("on_submit('NavViewPerson',{{id}})");

        NavigationMenuCellModel cell;
        // The map is read under CONNECTED and PENDING. Either list may be null and is handled
        // below.
        Map userConnections = MINavigationProcess.getUserConnections(sb, form);

        List connected = (List) userConnections.get("CONNECTED");

        List pending = (List) userConnections.get("PENDING");

        // A null connected list leaves the section with no person cells.
        if (connected != null) {
            Integer count = 0;
            for (PersonSearchBean bean : (List<PersonSearchBean>) connected) {
                // The same cap as the stream section: the 31st connection produces the search-more
                // cell with id -1 instead of a person cell.
                if (count >= MAX_RESULTS_BEFORE_SEARCH) {
                    cell =
                        new NavigationMenuCellModel().setCellId("-1").setTitle(translate("mi.text.search.more"))
                            .setUnselectable(true);

                    model.addCell(cell);
                    break;
                }

                cell = new NavigationMenuCellModel()
                    .setCellId(bean.getIpPerson().toString())
                    .setTitle(bean.getFullName())
                    .setImageURL("MIAvatarImage.i4?id=" + bean.getIpPerson() + "&thumbSize=THUMB_SCALEFILL_50x50")
                    .setCellStyle("AVATAR_STYLE")
                    .setSelected(isCurrentSelectedItem(bean.getIpPerson().toString()));

                model.addCell(cell);
                count++;
            }
        }

        model.setDisplayMin(6);
        model.setExpandedRightItemClass("right-item-expanded");

        HashMap map = new HashMap<String, Object>();
        map.put("title", translate("mi.text.pending.connections"));
        // A missing pending list counts as 0 rather than failing.
        map.put("itemCount", pending == null ? 0 : pending.size());

        model.addAdditionalParameters("pendingModel", map);

        return model;
    }

    public String getCurrentPage() {
        return currentPage;
    }

    /**
     * Changes only the stored value; the sections and parameters built in the constructor are not
     * rebuilt.
     */
    public void setCurrentPage(String currentPage) {
        this.currentPage = currentPage;
    }

    /**
     * Counts the tasks that are assigned or in progress for the person and the access groups they
     * belong to. It returns 0 when anything fails.
     */
    private Integer getUserTaskCount() {

        TextEntityManager tem = new TextEntityManager();
        DBAction action = null;

        try {
            // The connection is opened inside the try, so the finally block can disconnect it on
            // every path where it was created.
            action = new DBAction();

            // Create a list of all Access Group ID's the person is a part of
            List accessGroupIds = new ArrayList();

            // Get all access groups from the organisation, for the current session person
            if (sb.getPrsnBean().getIpPerson() != null) {
                // Access groups are looked up only when the session has a person id. Otherwise the
                // count query runs with an empty group list.
                AccessGroupManager agm = new AccessGroupManager();
                // The raw list returned by the manager is cast to AccessGroupBean so each group id
                // can be copied into accessGroupIds.
                List<AccessGroupBean> accGrpList = (List<AccessGroupBean>) (List)
                    agm.selectUserGroups(action, sb.getPersonSearchIpOrg(), sb.getPrsnBean().getIpPerson());

                // Transform into an accessGroupID List
                for (AccessGroupBean bean : accGrpList) {
                    accessGroupIds.add(bean.getAccessGroupId());
                }
            }

            // The value is returned from inside the try. The finally block still disconnects the
            // database action before the caller receives it.
            return tem.selectCountOfAssignedAndInprogressTasks(action, sb.getPersonSearchIpOrg(),
                                                               sb.getPrsnBean()
                                                                   .getIpPerson(), accessGroupIds);
        } catch (Exception e) {
            // Any failure is logged with its stack trace, and control falls through to the return
            // of 0.
            log.error("Error: " + e, e);
        } finally {
            try {

                // action stays null if the DBAction constructor threw, so disconnect is skipped. A
                // failure while disconnecting is logged and does not replace the result.
                if (action != null) {
                    action.disconnect();
                }
            } catch (Exception e) {
                log.error(e, e);
            }
        }

        return 0;
    }

    public boolean isGuest() {
        return sb.getCurrRole().isGuest();
    }

    private String translate(String key) {
        return UtilString.getResourceString(key);
    }

    /**
     * The constant is the receiver of equals, so a null navigation page on the form gives false
     * instead of throwing.
     */
    private boolean isCurrentPage(String pageName) {
        return pageName.equals(form.getNavigationCurrentPage());
    }

    /**
     * Compares a cell id with the form's current navigation item. The ids are string forms of
     * group or person ids.
     */
    private boolean isCurrentSelectedItem(String itemName) {
        return itemName.equals(form.getNavigationCurrentItem());
    }

    /**
     * Builds a fresh NavigationAccessModel from the same session and form to answer this check,
     * rather than using the nam field.
     */
    public boolean isLogoutLinkShown() {
        return new NavigationAccessModel(sb, form).hasLogoutLink();
    }

}
