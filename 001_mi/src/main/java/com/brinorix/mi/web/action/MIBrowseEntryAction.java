package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.content.SearchContext;
import com.brinorix.mi.process.ContentProcess;
import com.brinorix.mi.process.DashboardProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.StoryboardProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.KeyValuePair;
import com.brinorix.util.SessionUtil;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * This action is the entry point into the report entry/search screen. Any other
 * actions should forward to this Action to ensure the functionality in this
 * action is run.
 */
public final class MIBrowseEntryAction extends Action {
	
   private static final String versionId = "$Id: MIBrowseEntryAction.java,v 1.14 2013/02/27 03:25:50 jdoe Exp $";
   private static Logger logger = Logger.getLogger(MIBrowseEntryAction.class.getName());
   
   /** 
    * Processes the request to get the list of "report entry screens" 
    * configured for this user.
    *
    * @param mapping The ActionMapping used to select this instance.
    * @param request The HTTP request we are processing.
    * @param response The HTTP response we are creating.
    * @return The forward to pass back to the main controller
    *
    */
   public ActionForward execute(ActionMapping mapping, ActionForm form, 
                                 HttpServletRequest request,
									        HttpServletResponse response) 
      throws IOException, ServletException {

      HttpSession session = request.getSession();
      logger.info("MIBrowseEntryAction entered");

      SessionBean sb = (SessionBean)session.getAttribute("SessionData");
      if (sb == null) {
         sb = new SessionBean();
      }

      String replyCode = AuthUtil.checkLogonFunction(sb, request, "MIREPORT");
      if (replyCode != null) {
         saveErrors(request, sb.getErrors());
         return (new ActionForward(replyCode, true));
      }

      MIForm miForm = (MIForm)form;
      ActionErrors errors = null;

      if (miForm.isReloadReports()) {
         // Get the most recent reports
         int recentLimit = 5;
         try {
            recentLimit = Integer.parseInt(sb.getUserConfigMap().get("RECENT"));
         } catch (Exception e) {
            // leave it as default
         }
         errors = MIReportProcess.loadRecentReports(miForm, sb, recentLimit);
         if (errors != null) {
            saveErrors(request, errors);
            saveToken(request);
            return mapping.findForward("failure");
         }
         
         // Retrieve the report definitions stored in the database
         errors = MIReportProcess.loadReports(miForm, sb);
         if (errors != null) {
            saveErrors(request, errors);
            saveToken(request);
            return mapping.findForward("failure");
         }
         // Clear the reload trigger
         miForm.setReloadReports(false);
      }
      if (miForm.isReloadStoryboards()) {
         try {
            miForm.setStoryboards(StoryboardProcess.getStoryboardListForUser(null, sb));
         } catch (Exception e) {
            logger.error("Error: " + e, e);
         }
         int recentLimit = 5;
         try {
            recentLimit = Integer.parseInt(sb.getUserConfigMap().get("RECENT"));
         } catch (Exception e) {
            // leave it as default
         }
         errors = MIReportProcess.loadRecentStoryboards(miForm, sb, recentLimit);
         if (errors != null) {
            saveErrors(request, errors);
            saveToken(request);
            return mapping.findForward("failure");
         }
         miForm.setReloadStoryboards(false);         
      }

      // Setup for return to the report list
      miForm.setReturnToEntry(MIForm.EntryPoint.REPORTLIST);

      miForm.setBrowseAction(null);
      // Default the browse to one with a BROAD search...
      miForm.setSearchAdvanced(false); 
      miForm.setSearchType("ALL"); 
      miForm.setSearchStatus(null);
      miForm.setSearchSecurity("ALL");
      miForm.setReportSearchTags(null);
      miForm.setSearchHidden(false);
      miForm.setSearchSourceId(null);
      miForm.setSearchViewId(null);
      miForm.setSearchContentFilter(null);
      // Setup the initial list values if coming from some type of search...
      if ("/MIPreReportSearch".equals(mapping.getPath())) {
         miForm.setSearchText(miForm.getSearchString());
         // Clear the model ID
         miForm.setBrowseSearchModel(null);
      } else {
         // Check to see if this is coming the Dashboard frame...
         if ("/MIBrowseDashboards".equals(mapping.getPath())) {
            miForm.setSearchType("DASHBOARDS");
            miForm.setBrowseAction("ADDDASHBOARD");
            // Clear the model ID
            miForm.setBrowseSearchModel(null);
         }
      }
      SearchContext.ContentFilter contentFilter = null;
      if (miForm.getNavigationContentFilter() != null) {
         try {
            contentFilter = SearchContext.ContentFilter.valueOf(miForm.getNavigationContentFilter());
            // Clear the model ID
            miForm.setBrowseSearchModel(null);
            miForm.setSearchContentFilter(miForm.getNavigationContentFilter());
            miForm.setNavigationContentFilter(null);
         } catch (Exception x) {
            // do nothing
         }
      }
      String navSearch = miForm.getNavigationSearchType();
      if (navSearch != null) {
         if (!"ALL".equals(navSearch)) {
            miForm.setBrowseSearchModel(null);
         }
         miForm.setSearchType(miForm.getNavigationSearchType());
         miForm.setNavigationSearchType(null);
      }
      
      // Determine which sort code to start on
      String browseSortCode = sb.getUserConfigMap().get("BROWSESORTCODE");
      if (browseSortCode == null || browseSortCode.trim().length() == 0) {
         // Default to sorting by name
         browseSortCode = "NAME";
      }
      miForm.setSortCode(browseSortCode);
      // Save the list of items to browse...
      try {
         SearchContext search = SearchContext
               .searchContextForBasicSearch(SearchContext.ItemType
                     .valueOf(miForm.getSearchType()), miForm.getSearchText(),
                     contentFilter);
         List contentList = ContentProcess
               .searchContentItems(miForm.getContentItems(), search,
                     miForm.getSortCode(), sb);
         // Check the action...
         if ("ADDDASHBOARD".equals(miForm.getBrowseAction())) {
            // Make sure the Tab List has values
            if (miForm.getTabList().size() == 0) {
               miForm.setTabList(DashboardProcess.loadUserTabDefinitions(null,
                     sb.getOrgBean().getIpOrg(), sb.getPersonSearchIpOrg(), sb
                           .getPrsnBean().getIpPerson(), sb));
            }
            // Filter for only "valid" Prebuilt Dashboards
            contentList = ContentProcess.filterForPrebuiltDashboardList(miForm
                  .getTabList(), contentList);
         } 
         miForm.setFilteredContentKeys(contentList);
      } catch (ActionErrorsException ex) {
         saveErrors(request, ex.getErrors());
         saveToken(request);
         return mapping.findForward("failure");
      }
      
      // Load the report data sources
      errors = MIReportProcess.loadDataSources(miForm, sb);
      if (errors != null) {
         saveErrors(request, errors);
         saveToken(request);
         return mapping.findForward("failure");
      }

      errors = MIReportProcess.refreshReportAccess(null, miForm, sb);
      if (errors != null) {
         saveErrors(request, errors);
         saveToken(request);
         return mapping.findForward("failure");
      }
      
      MIForm.ReportListView rlv = miForm.getReportListView();
      if (rlv == null) {
         try {
            rlv = MIForm.ReportListView.valueOf(sb.getUserConfigMap().get("REPORTLISTVIEW"));
         } catch (Exception ex) {
            // no view code
         }
      }
      if (rlv == null) {
         rlv = MIForm.ReportListView.getOrgDefault(sb.getOrgBean().getIpOrg(), 
               sb.getPersonSearchIpOrg());
      }
      miForm.setReportListView(rlv);
      
      String nextAction = null;
      switch (rlv) {
         case FOLDER:
         case LIST:
            nextAction = "list";
            break;
         case THUMBNAILS:
            nextAction = "thumbnails";
            break;
      }
      
      // Regenerate the token to prevent duplicate submission
      saveToken(request);

      logger.info("MIBrowseEntryAction exiting with action: " + nextAction);
      return mapping.findForward(nextAction);
	}
   
   /**
    * Utility to generate an internal URL to the browse entry action with
    * the given parameters appended.  Optionally includes a URL session ID.
    * @param request the current request
    * @param reportId the report ID (not used in the URL)
    * @param totalPages the total page count (not used in the URL)
    * @param parmsList the parameters to append, may be null
    * @param appendSessionId whether to encode the session ID into the URL
    * @return the generated URL
    */
   public static String generateInternalRunURL(HttpServletRequest request, Integer reportId, Integer totalPages, 
         List<KeyValuePair<String>> parmsList, boolean appendSessionId) {
      String internalURL = "/MIBrowseEntry.i4";
      // Append the session ID
      if (appendSessionId) {
         internalURL = SessionUtil.encodeURL(internalURL,request);
      }
      if (parmsList != null) {
         // Append the other URL parms
         for(KeyValuePair<String> p : parmsList) {
            try {
               internalURL += (internalURL.indexOf('?') < 0 ? "?" : "&") + p.getKey() + "=" 
                     + URLEncoder.encode(p.getValue(),"UTF-8");
            } catch (UnsupportedEncodingException ex) {
               // do nothing...
            }
         }
      }
      return internalURL;
   }
}
