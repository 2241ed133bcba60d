package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.models.filter.DashboardFilterDataSource;
import com.brinorix.mi.process.DashboardProcess;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.ReportFilterProcess;
import com.brinorix.mi.process.StoryboardProcess;
import com.brinorix.mi.web.form.DashboardTabForm;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.Const;
import com.brinorix.util.MobileWebsiteUtils;
import com.brinorix.util.UtilString;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Category;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * <p>Action which prepares the dashboard screen. It reloads reports, storyboards, favourites and
 * dashboard tabs where required, selects the tab to be displayed, loads its reports and filters,
 * works out the visibility of parent and child tabs, logs the dashboard access and loads the
 * categories. All details are kept in the {@link MIForm} held in the session.
 */

public final class MIPreDashboardAction extends Action {
  /** Used to test against CVS */
  private static final String revisionTag = "$Id: MIPreDashboardAction.java,v 1.76 2014/12/01 04:56:08 jdoe Exp $";

  /** Category for logging */
  static Category logger = Category.getInstance(MIPreDashboardAction.class.getName());

  /**
   * Loads the data required to display the current dashboard tab.
   *
   * @param mapping       The ActionMapping
   * @param form          The ActionForm
   * @param request       Interface to server request
   * @param response      Interface to server response
   *
   * @exception throws IOException, ServletException
   *
   * @return    the forward to be made
   */
  @SuppressWarnings("rawtypes")
public ActionForward execute( ActionMapping mapping, ActionForm form,
                                 HttpServletRequest request,
                                 HttpServletResponse response)
  throws IOException, ServletException {

    String action = null;    // Returned to dispatcher to determine next screen to display
    Object doubleEverSubmittedCheck = null; //for preventing back button pressed and then a save actioned

    HttpSession session = request.getSession();

    logger.info( "MIPreDashboardAction entered");

    // handle case where the SSBean is not in the session (i.e. session timeout)
    SessionBean sBean = (SessionBean) session.getAttribute("SessionData");
    if (sBean == null) {
    	sBean = new SessionBean();
    }

    // Check the user is logged in
    String logon = AuthUtil.checkLogonFunction(sBean, request, "MIREPORT");
    if (logon != null) {
    	this.saveErrors(request, sBean.getErrors());
    	return new ActionForward(logon, false);
    }

  //-------------  Set up generally used data ------------- //

    // Get the report form from the session
    MIForm mi = (MIForm)session.getAttribute("MIForm");
    mi.setReturnToEntry(MIForm.EntryPoint.DASHBOARD);

    // Clean up from any other report types
    mi.setTabType( null);
    mi.setAlb( null);
    mi.getAlb().setAccessLevelCode("READ");
    mi.setAlb2(null);
    mi.getAlb2().setAccessLevelCode("READ");

    if (mi.isReloadReports()) {

      ActionErrors errs = MIReportProcess.loadReports(mi, sBean);
      if (errs != null) {
        this.saveErrors(request, errs);
        this.saveToken(request);
        return (mapping.findForward("failure"));
      }

      int numRecent = 5;
      try {
        numRecent = Integer.parseInt( sBean.getUserConfigMap().get("RECENT"));
      } catch (Exception ex) {
        // In the case of a NullPointerException or NumberFormatException
        // It's safe to just leave the default alone - we don't worry
      }

      errs = MIReportProcess.loadRecentReports(mi, sBean, numRecent);
      if (errs != null) {
        this.saveErrors(request, errs);
        this.saveToken(request);
        return (mapping.findForward("failure"));
      }

      mi.setReloadReports(false);
    }

    if (mi.isReloadStoryboards()) {

        // load a list of all storyboards we have access to
      try {
        mi.setStoryboards( StoryboardProcess.getStoryboardListForUser(null, sBean));
      } catch (Exception ex) {
        logger.error("Error: " + ex, ex);
      }

      int numRecent = 5;
      try {
        numRecent = Integer.parseInt( sBean.getUserConfigMap().get("RECENT"));
      } catch (Exception ex) {
        // In the case of a NullPointerException or NumberFormatException
        // It's safe to just leave the default alone - we don't worry
      }

      MIReportProcess.loadRecentStoryboards(mi, sBean, numRecent);

      mi.setReloadStoryboards(false);
    }

    ActionErrors errs = MIReportProcess.loadFavourites(mi, sBean);
    if (errs != null) {
      this.saveErrors(request, errs);
      this.saveToken(request);
      return (mapping.findForward("failure"));
    }
    mi.setReloadFavourites(false);

    if (mi.isReloadDashboard()) {
      errs = DashboardProcess.loadDashboard(null, mi, sBean);
      if (errs != null) {
        this.saveErrors(request, errs);
        this.saveToken(request);
        return (mapping.findForward("failure"));
      }

      mi.setReloadDashboard(false);
      errs = MIReportProcess.loadGroups(null, mi);
      if (errs != null) {
        this.saveErrors(request, errs);
        this.saveToken(request);
        return (mapping.findForward("failure"));
      }
    }

    DashboardTabForm currentTab = null;
    // with a non-blank sub category code, select the first visible tab whose sub category matches it
    if (mi.getSubCategoryCode() != null && mi.getSubCategoryCode().trim().length() > 0) {
      for (DashboardTabForm dashboardTab: mi.getTabList() ) {
        if (!dashboardTab.isHidden() && !UtilString.isNullOrEmpty(dashboardTab.getRgb().getCategoryCode()) &&
            !UtilString.isNullOrEmpty(dashboardTab.getRgb().getSubCategoryCode()) &&
              dashboardTab.getRgb().getSubCategoryCode().equals(mi.getSubCategoryCode())) {
          mi.setTabId(dashboardTab.getRgb().getGroupId());
          currentTab = dashboardTab;
          break;
        }
      }
    } else {

      currentTab = mi.getCurrentTab();
      if (currentTab == null) {
        // Fall back to first (in rank order) non-hidden tab
        for (DashboardTabForm dashboardTab: mi.getTabList() ) {
          if (!dashboardTab.isHidden()) {
            mi.setTabId(dashboardTab.getRgb().getGroupId());
            currentTab = dashboardTab;
            break;
          }
        }
      }
    }

    // Set up the data source filter
    try {
        mi.setSourceFilterValues( ReportFilterProcess.loadSourceFilterValues(null, mi.getIpPerson()));
    } catch (ActionErrorsException ex) {
      this.saveErrors(request, ex.getErrors());
      this.saveToken(request);
      return (mapping.findForward("failure"));
    }

    //-------------  Handle the dashboard tab being viewed ------------- //
    if (currentTab == null) {
      mi.setTabId(null);
    } else {
      boolean resetFilters = !currentTab.isEntitiesLoaded();
      if (resetFilters) {
        errs = DashboardProcess.loadDashboardTab(null, currentTab, sBean);
        if (errs != null) {
          this.saveErrors(request, errs);
          this.saveToken(request);
          return (mapping.findForward("failure"));
        }
      }

      currentTab.setFiltersSeen(false);

      errs = DashboardProcess.loadDashboardTabAccess(mi, currentTab.getRgb());
      if (errs != null) {
        this.saveErrors(request, errs);
        this.saveToken(request);
        return (mapping.findForward("failure"));
      }

      mi.setTags(currentTab.getTags());

      mi.setRwb(null);
      currentTab.setDuo(null);

      DashboardProcess.populateDashboardReports(null, currentTab, sBean);

      DashboardProcess.setupSSelDefaults(currentTab);
      DashboardProcess.setupTimeUnit(currentTab);

      mi.setTabHelpItems( DashboardProcess.getHelpItems(mi.getCurrentTab(), sBean, mi, true));
      mi.setTabHelpIndex( -1);

      if (resetFilters) {
        if ("ANALYTIC".equals(currentTab.getRgb().getGroupTypeCode())) {
          try {
            currentTab.resetAnalyticFilters(sBean);
          } catch (ActionErrorsException ex) {
            this.saveErrors(request, ex.getErrors());
            this.saveToken(request);
            return (mapping.findForward("failure"));
          }
        }
      }

      if ("ANALYTIC".equals(currentTab.getRgb().getGroupTypeCode())) {
        Map<String, String> filtMap = (Map<String, String>) session.getAttribute(MIRunDashboardAction.FILTERS_KEY);
        session.removeAttribute(MIRunDashboardAction.FILTERS_KEY);

        if (filtMap != null) {
          try {
            currentTab.applyAnalyticFilters(filtMap, sBean);
          } catch (ActionErrorsException ex) {
            this.saveErrors(request, ex.getErrors());
            this.saveToken(request);
            return (mapping.findForward("failure"));
          }
        }
      }

      if (mi.getSubCategoryCode() == null || mi.getSubCategoryCode().trim().length() > 0) {
        try {
          Map<String, String> filtMap =
            new DashboardFilterDataSource(currentTab, sBean).getFilterValues();
          currentTab.applyAnalyticFilters(filtMap, sBean);
        } catch (ActionErrorsException ex) {
          this.saveErrors(request, ex.getErrors());
          this.saveToken(request);
          return (mapping.findForward("failure"));
        }
      }

    }

    if (MobileWebsiteUtils.isMobileWebsiteSession(session)) {
      // In a mobile website session each visible tab and its reports are loaded explicitly
      // so that reports from all tabs are available
      for (DashboardTabForm dashboardTab: mi.getTabList()) {
        if (dashboardTab.isHidden()) {
          continue;
        }
        
        ActionErrors errorsOnTab = DashboardProcess.loadDashboardTab(null, dashboardTab, sBean);
        if (null != errorsOnTab) {
          this.saveErrors(request, errorsOnTab);
          this.saveToken(request);
          return (mapping.findForward("failure"));          
        }
        DashboardProcess.populateDashboardReports(null, dashboardTab, sBean);
      }
    }

    // Update the structural relationships between the tabs
    Map<Object, DashboardTabForm> tabMap = new HashMap<Object, DashboardTabForm>();
    Map<Object, Object> dashboardHierarchyAssociationMap = new HashMap<Object, Object>();

    // Construct a map of the tabs and generate the associations
    // Tabs with a non null parent group ID are recorded against the ID of their parent group
    for (DashboardTabForm tab: mi.getTabList()) {
      tabMap.put(tab.getRgb().getGroupId(), tab);
      if (tab.getRgb().getParentGroupId() != null && ! Const.ZERO.equals(tab.getRgb().getParentGroupId())) {
        dashboardHierarchyAssociationMap.put(tab.getRgb().getParentGroupId(), tab.getRgb().getGroupId());
      }
    }

    for (DashboardTabForm tab: mi.getTabList()) {
      // Is this the tab that is currently being viewed?
      if (currentTab != null && currentTab.getRgb().getGroupId().equals(tab.getRgb().getGroupId())) {
        // Does this tab have a parent group?
        // If so, then its parent group must be hidden
        if (tab.getRgb().getParentGroupId() != null && ! Const.ZERO.equals(tab.getRgb().getParentGroupId())) {
          DashboardTabForm parentTabForm = tabMap.get(tab.getRgb().getParentGroupId());
          if (parentTabForm != null) {
            parentTabForm.setHidden(true);
          }
        }
      // Is this a tab that is acting as a parent to the current tab?
      } else if (currentTab != null && currentTab.getRgb().getParentGroupId() != null
            && ! Const.ZERO.equals(currentTab.getRgb().getParentGroupId())
            && currentTab.getRgb().getParentGroupId().equals(tab.getRgb().getGroupId())) {
        // Hide the parent tab (we are looking at the child tab which has taken focus)
        tab.setHidden(true);
      // Is this a child of the current tab?
      } else if (currentTab != null && tab.getRgb().getParentGroupId() != null
          && ! Const.ZERO.equals(tab.getRgb().getParentGroupId())
          && currentTab.getRgb().getGroupId().equals(tab.getRgb().getParentGroupId())) {
        tab.setHidden(true);
      // Is this tab being seen as a child?
      } else if (tab.getRgb().getParentGroupId() != null
          && ! Const.ZERO.equals(tab.getRgb().getParentGroupId())
          && tabMap.containsKey(tab.getRgb().getParentGroupId())) {
        tab.setHidden(false);
        // Hide the parent tab
        DashboardTabForm parentTabForm = tabMap.get(tab.getRgb().getParentGroupId());
        if (parentTabForm != null) {
          parentTabForm.setHidden(true);
        }
      // Fall back on ensuring that parent tabs are hidden
      } else if (dashboardHierarchyAssociationMap.containsKey(tab.getRgb().getGroupId())) {
        tab.setHidden(true);
        DashboardTabForm childTabForm = tabMap.get(dashboardHierarchyAssociationMap.get(tab.getRgb().getGroupId()));
        if (childTabForm != null) {
          childTabForm.setHidden(false);
        }
      }
    }

    // Determine if we can make edits to the current tab
    boolean tabEditable = true;
    if (currentTab != null) {
      // Without the draft dashboards function, an OPEN tab with DRAFT children cannot be edited
      if (!sBean.hasFunction("DRAFTDASHBOARDS") && ("OPEN".equals(currentTab.getRgb().getStatusCode()))) {
        ArrayList<ReportGroupBean> childTabs = DashboardProcess.loadChildTabs(currentTab.getRgb().getGroupId());
        DashboardTabForm childTabForm = null;
        for (int i = 0; i < childTabs.size(); i++) {
          if ("DRAFT".equals(childTabs.get(i).getStatusCode())) {
            tabEditable = false;
          }
        }
      }
    }

    mi.setTabEditable(tabEditable);

    //-------------  Favourites  -------------//
    //initialise default toggle states in form
    //if none already set
    //set favourites into right hand pane ('open')
    if (!mi.getToggleStatus().containsKey("divRightFavourites")) {
      mi.getToggleStatus().put("divRightFavourites", "OPEN");
    }
    if (!mi.getToggleStatus().containsKey("divRightInbox")) {
      mi.getToggleStatus().put("divRightInbox", "CLOSED");
    }
    if (!mi.getToggleStatus().containsKey("divRightAssoc")) {
      mi.getToggleStatus().put("divRightAssoc", "CLOSED");
    }
    if (!mi.getToggleStatus().containsKey("divRightDraft")) {
      mi.getToggleStatus().put("divRightDraft", "CLOSED");
    }
    if (!mi.getToggleStatus().containsKey("divRightRecent")) {
      mi.getToggleStatus().put("divRightRecent", "CLOSED");
    }

    // Log accessing the dashboard on the event log
    if (currentTab != null && !Const.ZERO.equals(currentTab.getRgb().getGroupId())) {

        // Log the event
      Map<String,Object> eventMap = new HashMap<String,Object>();
      eventMap.put("requestortype", "PERSON");
      eventMap.put("requestor", mi.getIpPerson());
      eventMap.put("dashboardid", currentTab.getRgb().getGroupId());
      eventMap.put("dashboardtype", currentTab.getRgb().getGroupTypeCode());
      eventMap.put("dashboardstatus", currentTab.getRgb().getStatusCode());
      eventMap.put("dashboardname", currentTab.getRgb().getShortDescription());

      MIReportProcess.createEvent(null, "REPORT", "DASHBOARD", eventMap,
          mi.getIpPerson(), currentTab.getRgb().getGroupId(),
          mi.getIpOrg(), sBean.getRemoteHost(), currentTab.getRgb().getGroupId());

      // update hit count
      errs = DashboardProcess.updateHitCount(currentTab.getRgb());
      if (errs != null) {
        this.saveErrors(request, errs);
        this.saveToken(request);
        return (mapping.findForward("failure"));
      }
    }

    // load categories
    errs  = MIAdminProcess.loadCategories(mi, sBean, sBean);
    if (errs != null) {
      this.saveErrors(request, errs);
      this.saveToken(request);
      return (mapping.findForward("failure"));
    }

    if (action == null) action = "success";

    // Propagate errors from Session to Request
    if (request.getAttribute(org.apache.struts.Globals.ERROR_KEY) == null &&
         session.getAttribute(org.apache.struts.Globals.ERROR_KEY) != null) {

      request.setAttribute(org.apache.struts.Globals.ERROR_KEY,
                           session.getAttribute(org.apache.struts.Globals.ERROR_KEY));

      session.removeAttribute(org.apache.struts.Globals.ERROR_KEY);
    }
    this.saveToken(request);

    logger.info( "MIPreDashboardAction exiting with action: " + action);
    return (mapping.findForward(action));
  }

}
