package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.process.MIReportExportImportProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.MIViewProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.process.PersonProcess;
import com.brinorix.servlet.SysSessionListener;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.Const;
import com.brinorix.util.LicenceControl;
import com.brinorix.util.OrgCache;
import com.brinorix.util.StringHolder;
import com.brinorix.util.UtilString;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Category;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Responsible for handling of datasources and views invoked by the 
 * MIAdminConsole page and the source and view edit pages.
 */
public final class MIDataSourceAction extends Action {
   // revision identifier, kept for debugging
   private static final String revisionId = "$Id: MIDataSourceAction.java,v 1.61 2014/12/02 02:42:23 devuser Exp $";

   /** provides the Category instance for logging services */
   static Category logger = Category.getInstance(MIDataSourceAction.class
         .getName());

   // --------------------------------------------------------- Public Methods

   /**
    * Process the requested action, which includes:
    *
    *   createSource
    *   editSource
    *   source
    *   sourceV71
    *   createView
    *   cloneView
    *   editView
    *   view               - a specific view to be opened
    *   deleteView
    *   cancelEditView
    *   cancelDeleteView
    *   confirmDeleteView
    *   deleteSource
    *   cancelDeleteSource
    *   confirmDeleteSource
    *   clearSearchViews
    *   searchViews
    *   
    * @param mapping - ActionMapping used to select this instance
    * @param form - ActionForm (optional) bean for this request
    * @param request - HTTP request we are processing
    * @param response - HTTP response we are creating
    *
    * @exception IOException if an input/output error occurs
    * @exception ServletException if a servlet exception occurs
    */
   public ActionForward execute(
         ActionMapping mapping, 
         ActionForm form,
         HttpServletRequest request, 
         HttpServletResponse response) 
      throws IOException,
             ServletException {

      ActionErrors amErrors = null;
      HttpSession hs = request.getSession();
      logger.info("MIDataSourceAction entered");
      
      // check for a licence issue
      int countUsers = 0;
      boolean needUsers = false;
      LicenceControl lc = null;
      try {
         lc = LicenceControl.getInstance();  
      } catch (Exception e) {
         needUsers = true;
      }
      
      needUsers = needUsers || !lc.isValid();
      
      // check for logon and presence of authorised function
      SessionBean sb = (SessionBean)hs.getAttribute("SessionData");
      if (sb==null) sb = new SessionBean();
      String nextAction = null;
      
      if (needUsers)
         nextAction = AuthUtil.checkLogon(sb,request,true); 
      else
         nextAction = AuthUtil.checkLogonFunction(sb, request, "MIREPORT");
      
      if (nextAction != null) {
          this.saveErrors(request,sb.getErrors());
          return new ActionForward(nextAction,false);
      }
      
      // check transaction token
      if (!isTokenValid(request)) {
         amErrors = new ActionErrors();
         amErrors.add("org.apache.struts.action.GLOBAL_MESSAGE",
               new ActionError("error.transaction.token"));
         this.saveErrors(request, amErrors);
         this.resetToken(request);
         this.saveToken(request);
         return new ActionForward(mapping.getInput());
      }

      // Extract attributes we shall need
      MIForm mif = (MIForm)form;
      String action = request.getParameter("action");
      logger.debug("==> Requested action: " + action);

      if (action.equals("createSource")) {
         // check access
         if (!sb.getCurrRole().isCRUD("DATASOURCE", "C")
               && !sb.getCurrRole().isCRUD("DATASOURCEADMIN", "C")) {
            amErrors = new ActionErrors();
            amErrors.add("org.apache.struts.action.GLOBAL_MESSAGE",
                  new ActionError("error.reports.source.noaccess.create"));
            this.saveErrors(request, amErrors);
            this.saveToken(request);
            return mapping.findForward("success");
         }
         
         // check whether new datasource can be created
         // given the current licence
         try {
            if (!lc.isNewDataSourceAllowed(sb.getPersonSearchIpOrg())) {
               amErrors = new ActionErrors();
               amErrors.add("org.apache.struts.action.GLOBAL_MESSAGE", 
                     new ActionError("error.process.licence.datasource"));
               this.saveErrors(request, amErrors);
               this.saveToken(request);
               return mapping.findForward("success");
            }
         } catch (Exception e) {
            amErrors = new ActionErrors();
            amErrors.add("org.apache.struts.action.GLOBAL_MESSAGE", 
                  new ActionError("error.licence.missing.invalid"));
            this.saveErrors(request, amErrors);
            this.saveToken(request);
            return mapping.findForward("success");
         }
         
         // init the fields for the form
         mif.setRvsb(null);
         mif.getRvsb().setIpOrg(sb.getPersonSearchIpOrg());
         mif.getRvsb().setDatabaseTypeCode("RDBMS");
         mif.getRvsb().setConnectionTypeCode("GENERICUSER");
         mif.getRvsb().setCloseSessionCode("ENDOFSESSION");
         mif.getRvsb().setAuthenticateTypeCode("SYSTEM");
         mif.getRvsb().setPermitted(1, true);
         mif.getRvsb().setPermitted(2, true);
         mif.setPassword(null);
         mif.setTextEdit(-1); // Create new
         action = "MIDataSourceEditV71";
         
      } else if (action.equals("editSource") || action.equals("source") || action.equals("sourceV71")) {
         /*
          * Open an existing data source for editing. The selected row comes
          * from the checked entry (editSource) or from the subAction
          * request parameter (source, sourceV71).
          */
         OrgCache oc = null;
         try {
            oc = OrgCache.getInstance();
         } catch (Exception e) {
            amErrors = new ActionErrors();
            amErrors.add("org.apache.struts.action.GLOBAL_MESSAGE",
                  new ActionError("error.process"));
            this.saveErrors(request, amErrors);
            return mapping.findForward("failure");
         }
         boolean isRestrictSourceAccess = Boolean.parseBoolean(oc.getOrgParm(Const.UNO, "RESTRICT_SOURCE_ACCESS"));
         ReportViewSourceBean rvsb = null;
         int editRowIndex = -1;
         if (action.equals("editSource")) {
            String chk[] = mif.getReportChk();
            if (chk == null || chk.length == 0) {
               amErrors = new ActionErrors();
               amErrors.add("org.apache.struts.action.GLOBAL_MESSAGE",
                     new ActionError("error.noselection"));
               this.saveErrors(request, amErrors);
               this.saveToken(request);
               return mapping.findForward("success");
            } else {
               editRowIndex = Integer.parseInt(chk[0]);
            }
         } else {
            editRowIndex = Integer.parseInt(request.getParameter("subAction"));
         }
         rvsb = mif.getDataSourceList().get(new Integer(editRowIndex));
         if ("ACCESSLEVEL".equals(rvsb.getAccessCode()) && isRestrictSourceAccess && !sb.checkSourceAccess(rvsb.getSourceId(), "OWNER")) {
            logger.debug("RESTRICT_SOURCE_ACCESS is enabled and user does not have OWNER access to edit source");
            amErrors = new ActionErrors();
            amErrors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.reports.source.noaccess.edit"));
            saveErrors(request, amErrors);
            return mapping.findForward("success");
         }
         boolean isAdminCrud = sb.getCurrRole().isCRUD("DATASOURCEADMIN", "U");
         boolean hasSourceAccess = sb.checkSourceAccess(rvsb.getSourceId(), "UPDATE")
                 || sb.checkSourceAccess(rvsb.getSourceId(), "DELETE");
         if (sb.getCurrRole().isCRUD("DATASOURCE", "U")
                 && (isAdminCrud || hasSourceAccess)) {
            mif.setRvsb(rvsb.duplicate());
            mif.setTextEdit(editRowIndex);
            Map eventData = new HashMap();
            eventData.put("name", rvsb.getSourceName());
            eventData.put("access", rvsb.getAccessCode());
            eventData.put("url", rvsb.getDatabaseURL());
            eventData.put("username", rvsb.getUserName());
            MIReportProcess.createEvent(null, "REPORTADMIN", "SOURCEEDIT", eventData, sb.getPrsnBean().getIpPerson(), rvsb.getSourceId(), sb.getOrgBean().getIpOrg(), sb.getRemoteHost(), rvsb.getSourceId());
            if (action.equals("sourceV71")) {
               action = "MIDataSourceEditV71";
            } else {
               action = "MIDataSourceEdit";
            }
            
            
         } else {
            amErrors = new ActionErrors();
            amErrors.add("org.apache.struts.action.GLOBAL_MESSAGE",
                  new ActionError("error.reports.source.noaccess.edit"));
            this.saveErrors(request, amErrors);
            this.saveToken(request);
            return mapping.findForward("success");
         }
         

      } else if (action.equals("createView")) {
         // check access
         if (!sb.getCurrRole().isCRUD("DATAVIEW", "C")
               && !sb.getCurrRole().isCRUD("DATASOURCEADMIN", "C")) {
            amErrors = new ActionErrors();
            amErrors.add("org.apache.struts.action.GLOBAL_MESSAGE",
                  new ActionError("error.reports.view.noaccess.create"));
            this.saveErrors(request, amErrors);
            this.saveToken(request);
            return mapping.findForward("success");
         }

         // load the group names before proceeding
         amErrors = MIReportProcess.loadGroups(null,mif);
         if (amErrors != null) {
            this.saveErrors(request, amErrors);
            this.saveToken(request);
            return mapping.findForward("failure");
         }
         
         mif.setRvb(null);
         mif.setTextEdit(-1);
         action = "MIViewInitial";
         
      } else if (action.equals("cloneView")) {//Clone
         // check the user has clicked on a report
         String chk[] = mif.getChk();
         if (chk == null || chk.length == 0) {
            amErrors = new ActionErrors();
            amErrors.add("org.apache.struts.action.GLOBAL_MESSAGE",
                  new ActionError("error.noselection"));
            this.saveErrors(request, amErrors);
            this.saveToken(request);
            return mapping.findForward("success");
         }
         //check the field - convert data type
         Integer cloneReportId = Integer.valueOf(chk[0]);
         // find the selected view in the list
         ReportViewBean searchRvb = null;
         for (int i = 0; i < mif.getReportViewList().size(); i++) {
            searchRvb = mif.getReportViewList().get(i);
            if (searchRvb.getViewId().equals(cloneReportId))
               break;
            else
               searchRvb = null;
         }
         
         // check for access
         boolean displayRow = false;
         if (sb.getCurrRole().isCRUD("DATAVIEW", "C") &&
             sb.checkSourceAccess(searchRvb.getSourceId(),"UPDATE"))
            displayRow = true;  // need create and update access
         // User with CRUD on DATASOURCEADMIN always has access
         if (sb.getCurrRole().isCRUD("DATASOURCEADMIN", "C"))
            displayRow = true;
         // if not accessible then report an error
         if (!displayRow) {
            amErrors = new ActionErrors();
            amErrors.add("org.apache.struts.action.GLOBAL_MESSAGE",
                  new ActionError("error.reports.view.noaccess.clone"));
            this.saveErrors(request, amErrors);
            this.saveToken(request);
            return mapping.findForward("success");
         }

         // test the source connection if it is relational
         if (!"COMPOSITE".equals(searchRvb.getViewTypeCode())){
            int sourceId = searchRvb.getSourceId();
            ReportViewSourceBean rvsb = 
               mif.getDataSourceList().get(sourceId);
            if (rvsb.isRelationalSource()) {
               amErrors = MIAdminProcess.testSourceConnection(sourceId);
               if (amErrors != null) {
                  this.saveErrors(request,amErrors);
                  this.saveToken(request);
                   return mapping.findForward("success");
                }
            }
         }
         
         // clone the fields
         mif.setViewElements(null);
         mif.setViewSQL(null);
         mif.setRvb(searchRvb);
         amErrors = MIReportExportImportProcess.cloneView(null,mif.getRvb().getViewId(),mif,sb,false,
                                             " "+UtilString.getResourceString("mi.text.view.copy.suffix"));
         if (amErrors != null) {
            this.saveErrors(request,amErrors);
            this.saveToken(request);
            return mapping.findForward("failure");
         }
         action = "MIViewEditType";
	     
       } else if (action.equals("editView") || action.equals("view")) {
           // editView opens the view in edit mode, view displays the definition.
           // Before attempting to open the ReportViewBean,
           // first ensure that it does not currently have a 'clone' being
           // edited - if it does then display an error to the user
           
           //required to display fulname of other user
           StringHolder sh = null;         

           // check if we need to get the reportId from the form (editView) or
           // from a parameter (view)
           Integer reportId = null;
           if (action.equals("editView")) {
              // check the user has clicked on a report
              String chk[] = mif.getChk();
              if (chk == null || chk.length == 0) {
                 amErrors = new ActionErrors();
                 amErrors.add("org.apache.struts.action.GLOBAL_MESSAGE",
                       new ActionError("error.noselection"));
                 this.saveErrors(request, amErrors);
                 this.saveToken(request);
                 return mapping.findForward("success");
              } else {
                 reportId = Integer.valueOf(mif.getChk()[0]);
              }
           } else {
              reportId = Integer
                    .valueOf(request.getParameter("subAction"));
           }
           // convert data type
           ReportViewBean searchRvb = null;
           for (int i = 0; i < mif.getReportViewList().size(); i++) {
        	   searchRvb = mif.getReportViewList().get(i);
               if (searchRvb.getViewId().equals(reportId)) {
            	  break;
               } else {
            	  searchRvb = null;
               }
           }


          if (action.equals("editView") && "OPEN".equals(searchRvb.getViewStatusCode())) {
            for (java.util.Iterator i = mif.getReportViewList().iterator(); i.hasNext();) {
              ReportViewBean RvbNext = (ReportViewBean)i.next();
              if(RvbNext.getParentViewId()!=null &&
                 RvbNext.getParentViewId().equals(searchRvb.getViewId()) &&
                 "DRAFT".equals(RvbNext.getViewStatusCode())) {
                 // Get FullName

                 String mapFullName = null;
                 if ((mapFullName = mif.getNameMap().get(RvbNext.getIpLastModifier())) == null) {
                  sh = new StringHolder();
                  PersonProcess.loadFullName(null,
                                            RvbNext.getIpLastModifier(),
                                            sh);
                  mapFullName = sh.toString();
                 }

            	 amErrors = new ActionErrors();
                 if (mif.getIpPerson().equals(RvbNext.getIpLastModifier())) {
                  amErrors.add("org.apache.struts.action.GLOBAL_MESSAGE", 
                               new ActionError("mi.text.viewedit.cloned.activate")); // clone being edited - your input required
                 } else {
                  amErrors.add("org.apache.struts.action.GLOBAL_MESSAGE", 
                               new ActionError("mi.text.viewedit.cloned", mapFullName)); // clone being edited - other user
                 }
               this.saveErrors(request, amErrors);
               this.saveToken(request);
               return mapping.findForward("success"); 
              } 
            }          
          }
     
            
            // stop a user opening a draft view which currently is being edited
            // by a different user.           
           if("DRAFT".equals(searchRvb.getViewStatusCode()) &&
              !searchRvb.getIpLastModifier().equals(sb.getPrsnBean().getIpPerson())){                        
              //Display error message
              if(!sb.hasFunction("DRAFTVIEWS")){
                amErrors = new ActionErrors();
                amErrors.add("org.apache.struts.action.GLOBAL_MESSAGE", 
                     new ActionError("error.reports.view.noaccess.edit"));
                this.saveErrors(request, amErrors);
                this.saveToken(request);
                return mapping.findForward("success");                     
              } else {
                boolean isUserSessionMatch = SysSessionListener.isUserLoggedIn(searchRvb.getIpLastModifier());
                
                if (isUserSessionMatch) {
                  String mapFullName = null;
                  if ((mapFullName = mif.getNameMap().get(searchRvb.getIpLastModifier())) == null) {
                    sh = new StringHolder();
                    PersonProcess.loadFullName(null,
                                               searchRvb.getIpLastModifier(),
                                               sh);
                    mapFullName = sh.toString();
                  }
                  amErrors = new ActionErrors();
                  amErrors.add("org.apache.struts.action.GLOBAL_MESSAGE", 
                                 new ActionError("error.view.editedited.userloggedin", mapFullName));
                  this.saveErrors(request, amErrors);
                  this.saveToken(request);
                  return mapping.findForward("success");                
                }
              }       
            }
         
         
         // test the source connection if it is relational
         if (!"COMPOSITE".equals(searchRvb.getViewTypeCode())){
            int sourceId = searchRvb.getSourceId();
            ReportViewSourceBean rvsb = mif.getDataSourceList()
               .get(sourceId);
            if (rvsb.isRelationalSource())
               amErrors = MIAdminProcess.testSourceConnection(sourceId);
            else
               amErrors = null;
            if (amErrors != null) {
               this.saveErrors(request,amErrors);
               this.saveToken(request);
               return mapping.findForward("success");
            }
         }

         // check whether the user has update access on the view
         boolean displayRow = false;
         
         if ("COMPOSITE".equals(searchRvb.getViewTypeCode())) {
            if (sb.getCurrRole().isCRUD("DATAVIEW", "U")) {
               displayRow = true;
            }
         } else {
            if (sb.getCurrRole().isCRUD("DATAVIEW", "U") &&
                sb.checkSourceAccess(searchRvb.getSourceId(),"UPDATE")) {
                 displayRow = true;				} // need create and update access
         } 
         // User with CRUD on DATASOURCEADMIN always has access
         if (sb.getCurrRole().isCRUD("DATASOURCEADMIN", "U")) {
            displayRow = true;
         }         
         // if a view was identified as uneditable then dont allow access in any case
         if (!searchRvb.isEditable()) {
            displayRow = false;
         }
         // a FREEHANDSQL view can only be edited if the user also has VIEWRUNTYPE
         if ("FREEHANDSQL".equals(searchRvb.getViewTypeCode()) && !sb.hasFunction("VIEWRUNTYPE")) {
            displayRow = false;
         }
         // set the selected view on the form
         mif.setRvb(searchRvb);
         
         // for open views when clicking on the name, then simply display the view
         if ("OPEN".equals(searchRvb.getViewStatusCode()) && action.equals("view")) {
            // load the required data to the MIForm so that the 
            // MIViewSummaryAction can retrieve the fields normally          
            amErrors = MIViewProcess.loadView(null,null,mif,searchRvb.getViewId());
            if (amErrors != null) {
               this.saveErrors(request, amErrors);
               this.saveToken(request);
               return mapping.findForward("failure");
            }
            action = "MIViewSummary";
            
         } else {
            // otherwise open the view for editing
            if (!displayRow) {
               amErrors = new ActionErrors();
               amErrors.add("org.apache.struts.action.GLOBAL_MESSAGE", new ActionError("error.reports.view.noaccess.edit"));
               this.saveErrors(request, amErrors);
               this.saveToken(request);
               return mapping.findForward("success");
            }
            mif.setEntryPoint("MIAdminConsole");
            action = "MIViewEditType";
         }

      } else if (action.equals("deleteView")) {
         // check the user has clicked on at least one view
         String chk[] = mif.getChk();
         if (chk == null || chk.length == 0) {
            amErrors = new ActionErrors();
            amErrors.add("org.apache.struts.action.GLOBAL_MESSAGE",
                  new ActionError("error.noselection"));
            this.saveErrors(request, amErrors);
            this.saveToken(request);
            return mapping.findForward("success");
         }
         // check the user has delete access
         if (!sb.getCurrRole().isCRUD("DATAVIEW", "D")
               && !sb.getCurrRole().isCRUD("DATASOURCEADMIN", "D")) {
            amErrors = new ActionErrors();
            amErrors.add("org.apache.struts.action.GLOBAL_MESSAGE",
                  new ActionError("error.reports.view.noaccess.delete"));
            this.saveErrors(request, amErrors);
            this.saveToken(request);
            return mapping.findForward("success");
         }
         
         // For each selected view, create a map entry against viewId
         Integer viewId = null;
         ReportViewBean searchRvb = null;
         Map searchViewIds = new HashMap();
         ReportViewBean rvb = null;
         // --1-- first, load the data into a map for quick searching
         for (int i = 0; i < mif.getReportViewList().size(); i++) {
        	searchRvb = mif.getReportViewList().get(i);
        	viewId = searchRvb.getViewId();
            searchViewIds.put(viewId,searchRvb);
         }
         // --2-- next test for delete access
         Map deleteViewMap = new HashMap();
         rvb = null;
         for (int i = 0; i < chk.length; i++) {
            viewId = Integer.valueOf(chk[i]);
            rvb = (ReportViewBean)searchViewIds.get(viewId);
            if (rvb == null) {  // not in the list, skip it
                  viewId = null;
            } else {   // a valid viewId has been selected
                 // check for DELETE access
                boolean displayRow = false;
                if (sb.checkSourceAccess(rvb.getSourceId(),"DELETE") || sb.getCurrRole().isCRUD("DATASOURCEADMIN", "D"))
                   displayRow = true;
                 // check that a FREEHANDSQL type view can have VIEWRUNTYPE
                 if ("FREEHANDSQL".equals(rvb.getViewTypeCode()) && !sb.hasFunction("VIEWRUNTYPE")) {
                    displayRow = false;
                 }
                if (!displayRow) {
                   amErrors = new ActionErrors();
                   amErrors.add("org.apache.struts.action.GLOBAL_MESSAGE",
                         new ActionError("error.reports.view.noaccess.delete"));
                   this.saveErrors(request, amErrors);
                   this.saveToken(request);
                   return mapping.findForward("success");
                }
                deleteViewMap.put(viewId,rvb);
            }   
         } 
      
         // --2-- confirm a list of views
         HashMap resultMap = new HashMap();  // quick access to dependents

         // Get dependencies of view (ie. which report(s) are using this view)
         /*
          * Initially we find any report dependencies, and then we
          * call MIViewProcess.countCompositeViews to find any composite
          * views that are dependent also. Each is stored in its own map. 
          */
         amErrors = MIViewProcess.loadViewReports(deleteViewMap,mif.getResultMap(),
                                                    mif.getSubQueryMap(),resultMap,false);
         if (amErrors != null) {
            this.saveErrors(request, amErrors);
            this.saveToken(request);
            return mapping.findForward("failure");
         }
         // --2a-- Store the result map with the number of reports to be deleted
         request.setAttribute("REPORT_VIEW_DEPENDENCIES",resultMap);
         
         // --2b-- find any composite views
         HashMap resultMapComposite = new HashMap();  // quick access to dependents
         amErrors = MIViewProcess.countCompositeViews(deleteViewMap,resultMapComposite);
         if (amErrors != null) {
            this.saveErrors(request, amErrors);
            this.saveToken(request);
            return mapping.findForward("failure");
         }         
         request.setAttribute("COMPOSITE_VIEW_DEPENDENCIES",resultMapComposite);
         
      } else if (action.equals("cancelEditView")) {
         mif.setChk(null);
         mif.setResultMap(null);
         action = mif.getEntryPoint();
         
      } else if (action.equals("cancelDeleteView")) {
         mif.setChk(null);
         mif.setResultMap(null);
         action = "success";

      } else if (action.equals("confirmDeleteView")) {
         // check access and delete reports that are individually confirmed
         // on the previous screen
         amErrors = MIViewProcess.deleteViews(mif,sb);
         if (amErrors != null) {
            this.saveErrors(request, amErrors);
            this.saveToken(request);
            return mapping.findForward("failure");
         }
         mif.setReloadDashboard(true);
         mif.setReloadReports(true);
         
         hs.setAttribute("ADMIN_CONSOLE_OPEN_SECTION_KEY", "DATA_VIEWS");
         action = "MIAdminConsole";

      } else if (action.equals("deleteSource")) {//Del
         // check the user has selected at least one source
         String chk[] = mif.getReportChk();
         if (chk == null || chk.length == 0) {
            amErrors = new ActionErrors();
            amErrors.add("org.apache.struts.action.GLOBAL_MESSAGE",
                  new ActionError("error.noselection"));
            this.saveErrors(request, amErrors);
            this.saveToken(request);
            return mapping.findForward("success");
         }
         // check if the user has delete on DATASOURCE function
         if (!sb.getCurrRole().isCRUD("DATASOURCE", "D")) {
            amErrors = new ActionErrors();
            amErrors.add("org.apache.struts.action.GLOBAL_MESSAGE",
                  new ActionError("error.reports.source.noaccess.delete"));
            this.saveErrors(request, amErrors);
            this.saveToken(request);
            return mapping.findForward("success");
         }
         // check the Sources can be deleted
         ReportViewSourceBean rvsb = null;
         Map sourceMap = new HashMap();
         OrgCache oc = null;
         try {
            oc = OrgCache.getInstance();         
         } catch (Exception e) {
            this.saveErrors(request, new ActionErrors());
            return mapping.findForward("failure");
         }
         boolean isRestrictSourceAccess = Boolean.parseBoolean(oc.getOrgParm(Const.UNO, "RESTRICT_SOURCE_ACCESS"));
         boolean isAdminCrud = sb.getCurrRole().isCRUD("DATASOURCEADMIN", "D");
         for (int i = 0; i < chk.length; i++) {
            rvsb = mif.getDataSourceList().get(Integer.valueOf(Integer.parseInt(chk[i])));
            if ("ACCESSLEVEL".equals(rvsb.getAccessCode()) && 
                isRestrictSourceAccess && 
                !sb.checkSourceAccess(rvsb.getSourceId(),"OWNER")) {
               logger.debug("RESTRICT_SOURCE_ACCESS is enabled and user does not have OWNER access to delete source");
               amErrors = new ActionErrors();
               amErrors.add("org.apache.struts.action.GLOBAL_MESSAGE",
                     new ActionError("error.reports.source.noaccess.delete"));
               this.saveErrors(request, amErrors);
               return mapping.findForward("success");
            }
            // for a user with CRUD on DATASOURCEADMIN, allow regardless
            if (!isAdminCrud) {
               // if any cant be deleted by the user, then none can!
               if (!sb.checkSourceAccess(rvsb.getSourceId(),"DELETE")) {
                  amErrors = new ActionErrors();
                  amErrors.add("org.apache.struts.action.GLOBAL_MESSAGE",
                        new ActionError("error.reports.source.noaccess.delete"));
                  this.saveErrors(request, amErrors);
                  this.saveToken(request);
                  return mapping.findForward("success");
               }
            }
            sourceMap.put(rvsb.getSourceId(),rvsb);
         }
         
         // For each selected Source, find views that use the Source
         Map resultMap = new HashMap();  // quick access to dependents
         
         amErrors = MIViewProcess.loadSourceViews(sourceMap, resultMap);
         if (amErrors != null) {
            this.saveErrors(request, amErrors);
            this.saveToken(request);
            return mapping.findForward("failure");
         }
         // Save the result map to be used next page
         mif.setResultMap(resultMap);
         
      } else if (action.equals("cancelDeleteSource")) {//Del
         mif.setReportChk(null);
         mif.setResultMap(null);
         action = "success";

      } else if (action.equals("confirmDeleteSource")) {//Del
         amErrors = MIReportProcess.deleteSources(mif,sb);
         if (amErrors != null) {
            this.saveErrors(request, amErrors);
            this.saveToken(request);
            return mapping.findForward("failure");
         }
         
         // update the licence details to let the DataSource count go down
         try {
            // regenerate the licence listing
            LicenceControl.getInstance().reGenerateDataSource();               
         } catch (Exception e) {
            logger.error("Error regenerating licence details: "+e);
            e.printStackTrace();
            amErrors = new ActionErrors();
            amErrors.add("org.apache.struts.action.GLOBAL_MESSAGE",
                  new ActionError("error.process"));
            this.saveErrors(request, amErrors);
            this.saveToken(request);
            return mapping.findForward("failure");         
         }   
         
         // set the session attribute that is used to determine which section to preopen
         hs.setAttribute("ADMIN_CONSOLE_OPEN_SECTION_KEY", "DATA_SOURCES");
         action = "MIAdminConsole";

      } else if (action.equals("clearSearchViews")) { 
         mif.setSearchText(null);
         action = "success";
         
      } else if (action.equals("searchViews")) { 
          action = "success";
          
      } else if ("uploadPluginFile".equals(action)) {
          
          // set the session attributes that determine which section to preopen
          // and which popup to reopen
          hs.setAttribute("ADMIN_CONSOLE_OPEN_SECTION_KEY", "DATA_SOURCES");
          hs.setAttribute("ADMIN_CONSOLE_OPEN_POPUP_KEY", "SOURCE_CREATION_POPUP");
          action = "success";
          
      } else if (action.equals("uploadJasperFile") || action.equals("uploadBirtFile")) {
         
         // set the session attributes that determine which section to preopen
         // and which popup to reopen
         hs.setAttribute("ADMIN_CONSOLE_OPEN_SECTION_KEY", "DATA_SOURCES");
         hs.setAttribute("ADMIN_CONSOLE_OPEN_POPUP_KEY", "REPORT_CREATION_POPUP");
         
         // put the uploaded file into the standard upload attribute on the form
         mif.setUpload(mif.getCreateSourcePopupUpload());
         mif.setCreateSourcePopupUpload(null);
         action = "success";
         
      } else if (action.startsWith("topNav")) {
         hs.removeAttribute(mapping.getName());

      }

      // Finish with any success cases
      
      this.saveToken(request);
      logger.info("MIDataSourceAction exiting with action: " + action);
            
      return mapping.findForward(action);
      
   }
}
