/*
 * Handles the data view summary screen of the reporting module as a Struts action: it checks logon
 * and the MIREPORT function, rejects reposted forms through the transaction token, then picks a
 * branch from the request's "action" parameter. Tab branches set a page number on the shared
 * MIForm and load tab data through MIViewProcess. Other branches open wizard steps, build PDF,
 * Word or CSV downloads, create, refresh or delete the cached copy of a view, queue schedule
 * tasks, move the view to another data source, create reports and load translations. The MIForm
 * and the session's SessionBean carry state between requests. Error paths store the ActionErrors,
 * issue a new token and return early, while normal paths forward to the name left in nextTile.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.EntityBean;
import com.brinorix.data.PDFBean;
import com.brinorix.data.SessionBean;
import com.brinorix.data.TaskScheduleBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.process.MIReportExportImportProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.MIViewProcess;
import com.brinorix.mi.process.TranslationProcess;
import com.brinorix.mi.servlet.TaskScheduler;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.pool.DBConnectionManager;
import com.brinorix.process.PersonProcess;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.Const;
import com.brinorix.util.Email;
import com.brinorix.util.StringHolder;
import com.brinorix.util.i4DateTime;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.sql.Date;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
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
 * A single execute method does all the work, and its only shared field is the logger, so request
 * state lives in local variables, the form and the session.
 */
public final class MIViewSummaryAction extends Action
{
   private static final String revisionTag = "$Id$";
   
    /**
     * Static log4j category shared by every request passing through this action.
     */
    static Category logger = Category.getInstance(MIViewSummaryAction.class.getName());

    /**
     * Returns the forward named by the chosen branch, or an early forward carrying errors. Several
     * branches return "success" with errors instead of "failure", so the user stays on the summary
     * page.
     */
    public ActionForward execute(
        ActionMapping mapping,
        ActionForm form,
        HttpServletRequest request,
        HttpServletResponse response)
        throws IOException, ServletException
    {
        String target = null;
        HttpSession session = request.getSession();
        logger.info("MIViewSummaryAction entered");
        // With no SessionBean stored, a fresh empty one is used so the logon check below always
        // gets a non-null bean.
        SessionBean sb = (SessionBean)session.getAttribute("SessionData");
        if (sb == null) sb = new SessionBean();
        // check if logged on...
        target = AuthUtil.checkLogonFunction(sb, request, "MIREPORT");
        // A non-null target means the logon or MIREPORT function check failed; the request is
        // forwarded there.
        if (target != null) 
        {
        			// The errors collected by the logon check go with the redirect target so that
        			// page can show why access failed.
        			saveErrors(request, sb.getErrors());
            // A plain forward (redirect false) keeps the request, and with it the errors just
            // saved.
            return new ActionForward(target,false);
        }
        
        // Check for a valid transaction token...check if someone hit refresh
        if (!isTokenValid(request))
        {
        	// Struts' isTokenValid fails when the posted token is missing or no longer matches the
        	// session token, for example when a page is resubmitted after a refresh.
        	ActionErrors errors = new ActionErrors();
   			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.transaction.token"));
   			saveErrors(request, errors);
              
        	// The old token is dropped and a new one issued, so the next submit from the input
        	// page is accepted again.
        	resetToken(request);
        	saveToken(request);
        	return new ActionForward(mapping.getInput());
        }

        // **********************************
        // LOCAL VARS
        // **********************************
        MIForm f = (MIForm)form;
        // The "action" parameter picks the branch. Any value matched by no branch is used
        // unchanged as the forward name at the end.
        String nextTile = request.getParameter("action");
        logger.debug("==> Requested action: " + nextTile);

        // Without an action the request does nothing and forwards to "success".
        if (null == nextTile) nextTile = "success"; 

        // **********************************
        // SUB NAV BAR
        // **********************************
        // VIEW SQL TAB
        if (nextTile.equals("SQLTab"))
        {  // GENERATE THE VIEW SQL AT THIS POINT
            // SQL is regenerated only when at least one field is neither marked EBC_DELETE nor has
            // a null or "UNATTACHED" group. For example, fields in groups {null, UNATTACHED} plus
            // one deleted field in group X leave this false. FREEHANDSQL views skip the loop.
            boolean dgeNeeded = false;
            if (!f.getRvb().getViewTypeCode().equals("FREEHANDSQL")) {
                for (ReportFieldTemplateBean rftb : f.getTemplateMap().values()) {
                    // SKIP OVER ELEMENTS WE'RE ABOUT TO DELETE
                    if (rftb.getEBChangeStat() == EntityBean.EBC_DELETE) continue;
            	    if (rftb.getGroupCode() == null || "UNATTACHED".equals(rftb.getGroupCode())) continue;
            	    dgeNeeded = true;
        	        break;
        	    }
            }
        		
            if (dgeNeeded) {
    	    	    // On failure the user stays on the summary page with the errors, and the SQL
    	    	    // tab page is not set.
    	    	    ActionErrors err = MIViewProcess.generateAndSaveViewSQL(null, null, f, sb, true);
    	    	    if (err != null) {
    	            saveErrors(request, err);
    	            saveToken(request);
    	    	        return mapping.findForward("success");
    	        }
            }
            // Page numbers pick the summary tab: 1 stats, 2 columns, 3 data, 4 SQL, 5 joins, 6
            // elements, 7 security, 8 reports, 9 cache, 10 new cache setup.
            f.setPage(4);
            nextTile = "success";

            // VIEW DATA TAB
        } else if (nextTile.equals("DataTab")) {
            // The page is set before loading, so the data tab stays selected even when a later
            // load fails and forwards to "failure".
            f.setPage(3);
            nextTile = "success";

            ActionErrors err = MIViewProcess.loadCacheView(f);
            if (err != null) {
                saveErrors(request, err);
                saveToken(request);
                return mapping.findForward("failure");
            }

            // Defaults to true, so a view with no cached copy is always previewed. With a cached
            // copy, the preview runs only if isCacheViewPopulated says so. If that call throws,
            // the exception is swallowed and the value stays true.
            boolean givendataoverride = true;
            if(f.getCacheView() != null){
            	f.getCacheSchedule().getTsb();
	            try
	            {
	            	givendataoverride = MIViewProcess.isCacheViewPopulated(f.getRvb().getViewId().intValue(), null);
	            }catch(Exception e){
	            }
            }
            
            // only preview when the cached view (if any) holds data
            if (givendataoverride) 
            {
                // Earlier results are cleared first, so a failed preview leaves no stale rows
                // behind.
                f.setSearchResults(null);
                // The form's row limit is passed to the preview, or 20 when no limit is set.
                int startAt = f.getRowLimit() == null ? 20 : f.getRowLimit().intValue();
                // THIRDPARTY views use their own preview routine, and every other type uses the
                // standard one.
                if ("THIRDPARTY".equals(f.getRvb().getViewTypeCode()))
                    err = MIViewProcess.previewViewThirdParty(f, f.getRvb(), startAt);
                else
                    err = MIViewProcess.previewView(f, f.getRvb(), startAt);

                if (err != null) {
                    saveErrors(request, err);
                    saveToken(request);
                    return mapping.findForward("failure");
                }
            }

            // The schedule loads whether or not the preview ran.
            err = MIViewProcess.loadViewSchedule(null, f);
            if (err != null) {
                saveErrors(request, err);
                saveToken(request);
                return mapping.findForward("failure");
            }

        // VIEW REPORTS TAB
        } else if (nextTile.equals("ReportsTab")) {
            f.setPage(8);
            logger.debug("Loading View Reports");
            // Cleared first because loadViewReports fills this map and must not mix in reports
            // from an earlier load.
            f.getResultMap().clear();

            // Keyed by view id. A DRAFT view that has a parent also adds the parent, so reports
            // built on the active parent appear next to the draft's own.
            Map map = new HashMap();
            map.put(f.getRvb().getViewId(), f.getRvb());
            if (f.getParentView() != null && "DRAFT".equals(f.getRvb().getViewStatusCode()))
                map.put(f.getParentView().getViewId(), f.getParentView()); 
            
            // This overload takes the map of views. The stats tab below calls the single-view
            // overload.
            ActionErrors err = MIViewProcess.loadViewReports(map, f.getResultMap(), f.getSubQueryMap());
            if (err != null) {
                saveErrors(request, err);
                saveToken(request);
                return mapping.findForward("failure");
            }
            nextTile = "success";

        // PREVIEW REPORT
        } else if (nextTile.equals("runReport")) {
        	
        	// Integer.valueOf throws NumberFormatException when "subAction" is missing or not
        	// numeric, and the exception leaves execute without being caught.
        	request.setAttribute("ReportId", Integer.valueOf(request.getParameter("subAction")));
        	nextTile = "reportpreview"; 

        // REFRESH DATA SAMPLE
        } else if (nextTile.equals("refreshData")) {

            // Reruns the sample preview with the same row limit rule as the data tab, but without
            // checking whether a cache is populated.
            f.setSearchResults(null);
            int startAt = f.getRowLimit() == null ? 20 : f.getRowLimit().intValue();
            ActionErrors err;
            if ("THIRDPARTY".equals(f.getRvb().getViewTypeCode()))
                err = MIViewProcess.previewViewThirdParty(f, f.getRvb(), startAt);
            else
                err = MIViewProcess.previewView(f, f.getRvb(), startAt);

            if (err != null) {
                saveErrors(request, err);
                saveToken(request);
                return mapping.findForward("failure");
            }

            // Only COMPOSITE views reload their schedule here.
            if ("COMPOSITE".equals(f.getRvb().getViewTypeCode())) {
	            err = MIViewProcess.loadViewSchedule(null, f);
	            if (err != null) {
	                saveErrors(request, err);
	                saveToken(request);
	                return mapping.findForward("failure");
	            }
            }
            // UPDATE LOCAL COPY OF LAST DATA REFRESH FROM CACHE
            err = MIViewProcess.loadCacheViewSchedule(f);
            if (err != null) {
                saveErrors(request, err);
                saveToken(request);
                return mapping.findForward("failure");
            }
            nextTile = "success";

            // **********************************
            // NAV BUTTON TABS
            // **********************************
        } else if (nextTile.equals("ColumnsTab")) {
            // These navigation tabs only switch the page and load nothing.
            f.setPage(2);
            nextTile = "success";

        } else if (nextTile.equals("JoinsTab")) {
        	f.setPage(5);
        	nextTile = "success";

        } else if (nextTile.equals("ElementsTab")) {
        	f.setPage(6);
        	nextTile = "success";

        } else if (nextTile.equals("StatsTab")) {
            // Loads only this view's own reports, not those of a draft's parent.
            f.setPage(1);
            f.getResultMap().clear();
            ActionErrors err = MIViewProcess.loadViewReports(f.getRvb(), f.getResultMap(), f.getSubQueryMap());
            if (err != null) {
                saveErrors(request, err);
                saveToken(request);
                return mapping.findForward("failure");
            }
            nextTile = "success";

        } else if (nextTile.equals("SecurityTab")) {
            f.setPage(7);
            nextTile = "success";

            //enter the wizard
        }
        else if (nextTile.equals("next"))
        {
            // Only emptiness is checked here, so fields marked for deletion still count.
            // Activation below has a stricter test.
            if (f.getTemplateMap().isEmpty()) {
                logger.warn("No fields exist on the view.");
                ActionErrors errors = new ActionErrors();
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.view.nofields"));
                saveErrors(request, errors);
                saveToken(request);
                return mapping.findForward("success");
            } else {
                nextTile = "MIViewSave";
            }

            // **********************************
            // BACKEND ACTION METHODS
            // - GO TO VIEW THE SUMMARY
            // **********************************
        } else if (nextTile.equals("edit") || nextTile.equals("rollback")) {
            // CHECK IF THE USER HAS ACCESS TO THE UI FOR EDITING
        	Iterator it = f.getReportViewList().iterator();
        	// Editing is refused while any DRAFT in the report view list names this view as its
        	// parent. The first match ends the request with a message.
        	while (it.hasNext()) {
        		ReportViewBean rvb1 = (ReportViewBean)it.next();
        		// CHECK FOR DRAFTS OF THIS VIEW
        		if (rvb1.getParentViewId() == null) continue;
 
        		
            if (!rvb1.getParentViewId().equals(f.getRvb().getViewId())) continue;
            if (!"DRAFT".equals(rvb1.getViewStatusCode())) continue;

            // The modifier's display name comes from the form's name map, with a lookup by
            // PersonProcess only on a miss.
            String mod = f.getNameMap().get(rvb1.getIpLastModifier());
            if (mod == null) {
            	StringHolder resp = new StringHolder();
            	PersonProcess.loadFullName(null, rvb1.getIpLastModifier(), resp);
            	mod = resp.toString();
            }
            ActionErrors errors = new ActionErrors();
            // When the current user made the draft, the message suggests activating it. Otherwise
            // it names the other modifier.
            if(f.getIpPerson().equals(rvb1.getIpLastModifier())) errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("mi.text.viewedit.cloned.activate"));
            else errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("mi.text.viewedit.cloned", mod));
            saveErrors(request, errors);
            saveToken(request);
            return mapping.findForward("success");
        }           
           
            // COMPOSITE views need only DATAVIEW update rights. Other types also need UPDATE
            // access to their source. For example, a non-composite view, a user with DATAVIEW
            // update but no source access, and DATASOURCEADMIN update gives true at the next line,
            // then stays true only if the view is editable.
            boolean roleCheck = false;
            if ("COMPOSITE".equals(f.getRvb().getViewTypeCode()))
                roleCheck = sb.getCurrRole().isCRUD("DATAVIEW","U");
            else
                roleCheck = sb.getCurrRole().isCRUD("DATAVIEW","U") &&
                    sb.checkSourceAccess(f.getRvb().getSourceId(),"UPDATE");


            // DATASOURCEADMIN update rights stand in for either check above, but the editable flag
            // and the FREEHANDSQL rule below still apply.
            roleCheck = roleCheck || sb.getCurrRole().isCRUD("DATASOURCEADMIN","U");
            roleCheck = roleCheck && f.getRvb().isEditable();
            
            // FREEHANDSQL views also need the VIEWRUNTYPE function, even for administrators.
            if ("FREEHANDSQL".equals(f.getRvb().getViewTypeCode()) && !sb.hasFunction("VIEWRUNTYPE"))
                    roleCheck = false;
    
            if (!roleCheck){
                ActionErrors errors = new ActionErrors();
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.view.noaccess.edit"));
                saveErrors(request, errors);
                saveToken(request);
                return mapping.findForward("success");
            }
            // SET ENTRY POINT SO WE KNOW WHERE TO CANCEL RETURN TO
            f.setEntryPoint("MIViewSummary");
            if (nextTile.equals("rollback"))
                nextTile = "MIViewEditTypeRollback";
            else
            nextTile = "MIViewEditType";
        
        } else if (nextTile.equals("PDFDocumentation")){
            // GENERATE THE VIEW SQL AT THIS POINT
            if (f.getViewSQL() == null && !f.getRvb().getViewTypeCode().equals("FREEHANDSQL")) {
                // Same attached-field test as the SQL tab, but here it runs only when the form has
                // no SQL yet, and it also requires a relational source.
                boolean dgeNeeded = false;
                for (ReportFieldTemplateBean rftb : f.getTemplateMap().values()) {
                    // SKIP OVER ELEMENTS WE'RE ABOUT TO DELETE
                    if (rftb.getEBChangeStat() == EntityBean.EBC_DELETE) continue;
                    if (rftb.getGroupCode() == null || "UNATTACHED".equals(rftb.getGroupCode())) continue;
                    dgeNeeded = true;
                    break;
                }
                if (dgeNeeded && f.getRvsb().isRelationalSource()) {
                    // Uses the four-argument call, unlike the SQL tab and the source move, which
                    // pass an extra true.
                    ActionErrors err = MIViewProcess.generateAndSaveViewSQL(null, null, f, sb);
                    if (err != null) {
                        saveErrors(request, err);
                        saveToken(request);
                        return mapping.findForward("success");
                    }
                }
            }
            
            // The PDFBean request attribute is what the "PDFoutput" forward serves. This path
            // returns without issuing a new token.
            PDFBean pdf = MIReportProcess.generateViewDocumentation(f, sb);
            // Sets the download name and MIME type of the generated PDF.
            pdf.setSafeFilename("View Documentation.pdf");
            pdf.setContentType("application/pdf");
            request.setAttribute("PDFBean", pdf);
            return mapping.findForward("PDFoutput");
            
        } else if (nextTile.equals("DOCDocumentation")){
            // GENERATE THE VIEW SQL AT THIS POINT
            if (f.getViewSQL() == null && !f.getRvb().getViewTypeCode().equals("FREEHANDSQL")) {
                boolean dgeNeeded = false;
                for (ReportFieldTemplateBean rftb : f.getTemplateMap().values()) {
                    // SKIP OVER ELEMENTS WE'RE ABOUT TO DELETE
                    if (rftb.getEBChangeStat() == EntityBean.EBC_DELETE) continue;
                    if (rftb.getGroupCode() == null || "UNATTACHED".equals(rftb.getGroupCode())) continue;
                    dgeNeeded = true;
                    break;
                }
                if (dgeNeeded && f.getRvsb().isRelationalSource()) {
                    ActionErrors err = MIViewProcess.generateAndSaveViewSQL(null, null, f, sb);
                    if (err != null) {
                        saveErrors(request, err);
                        saveToken(request);
                        return mapping.findForward("success");
                    }
                }
            }         
            // The documentation is built as HTML, set as the message body of an Email object, and
            // the bytes that object writes become the body of a .doc download served as a Word
            // document.
            String html = MIReportProcess.generateViewDocumentationHTML(f, sb);
            try {	
             	Email em = new Email();
             	em.setMessage(null, html);
            	ByteArrayOutputStream baos = new ByteArrayOutputStream();
            	em.writeTo(baos, true);
            	PDFBean pdf = new PDFBean("ViewDocumentation.doc", baos);
            	pdf.setSafeFilename("ViewDocumentation.doc");
        	    pdf.setContentType("application/vnd.ms-word");
        	    request.setAttribute("PDFBean", pdf);
            } catch (Exception e) {
            	logger.error("Error creating DOC file: " + e);
            	e.printStackTrace();
            	ActionErrors errors = new ActionErrors();
                errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
                saveErrors(request, errors);
                saveToken(request);
                return mapping.findForward("failure");
            }

            return mapping.findForward("PDFoutput");                              
        } else if (nextTile.equals("back")) {
        	// Going back from the summary leads to the security step whenever anything in the view
        	// needs securing, and to the fields step otherwise.
        	boolean securityStepNeeded = false;
        
        	// A null access code also counts as secured, because only the exact value "UNSECURE"
        	// skips the step.
        	if (f.getRvb()!= null && ! "UNSECURE".equals(f.getRvb().getAccessCode())) 
        	    securityStepNeeded = true;
        	
        	if (! securityStepNeeded) { 
	        	for (ReportFieldTemplateBean rftb : f.getTemplateMap().values()) {
	        	    // Unattached and disconnected fields never call for security.
	        	    if ("UNATTACHED".equals(rftb.getStatusCode()) || "DISCONNECTED".equals(rftb.getStatusCode()) ) continue;
	        		// A field calls for security when its trimmed filter code is neither empty nor
	        		// "OTHER". For example, " OTHER " trims to "OTHER" and does not count, but
	        		// "ORG" does.
	        		if (rftb.getAccessFilterCode() != null && 
	        			! rftb.getAccessFilterCode().trim().equals("OTHER") &&
	        			rftb.getAccessFilterCode().trim().length() > 0	) {
	        			   securityStepNeeded = true;
	        			   break;
	        		}   
	
	        	    // A field whose access code is RESTRICTED also calls for security.
	        	    if ("RESTRICTED".equals(rftb.getAccessCode())) {
	        	        securityStepNeeded = true;
	        	    	break;
	        	    }
	        	}
        	}

        	if (securityStepNeeded ) {
        		nextTile = "MIViewSecurity"; 
        	} else {
            nextTile = "MIViewFields";
        	}
            
        }  else if (nextTile.equals("refreshComposite")) {
            // Picks the task schedule to queue: the composite view's own schedule, or the cache
            // schedule when a cached copy exists.
            TaskScheduleBean tsb = null;

             if ("COMPOSITE".equals(f.getRvb().getViewTypeCode())){
                 tsb = f.getSwb().getTsb();
             } else {
                 if(f.getCacheView()!=null) {
                     tsb = f.getCacheSchedule().getTsb();
                     // A cache schedule still marked EBC_INSERT is not queued, and none of the
                     // reloads below run.
                     if (tsb.getEBChangeStat() == EntityBean.EBC_INSERT) tsb = null;
                 }
             }

             // When the scheduler is disabled, no task is queued but the reloads below still run.
             if (tsb != null) {
	           	 try{
	 				TaskScheduler ts = TaskScheduler.getInstance();   
	 				if (!ts.isDisabled())
	 				   ts.addTaskToQueue(tsb);
	           	 } catch (Exception e) {
	                 logger.error("Error: " + e);
	                 e.printStackTrace();
	                 ActionErrors errors = new ActionErrors();
	                 errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
	                 saveErrors(request, errors);
	                 saveToken(request);
	                 return mapping.findForward("success");
	             }
	         
	           	if ("COMPOSITE".equals(f.getRvb().getViewTypeCode())){
	                f.setSearchResults(null);
	                int startAt = f.getRowLimit() == null ? 20 : f.getRowLimit().intValue();
	                
	                // Composite views reload both the preview and the full view definition after
	                // queuing.
	                ActionErrors err = MIViewProcess.previewView(f, f.getRvb(), startAt);
	                if (err != null) {
	                    saveErrors(request, err);
	                    saveToken(request);
	                    return mapping.findForward("failure");
	                }
	                
	                err = MIViewProcess.loadView(null, null, f, f.getRvb().getViewId());
	                if (err != null) {
	                    saveErrors(request, err);
	                    saveToken(request);
	                    return mapping.findForward("failure");
	                }
	           	} else { 
	                // Other views reload the cache view and then evict the view from ViewCache, so
	                // the next use rebuilds it.
	                ActionErrors err = MIViewProcess.loadCacheView(f);
	                if (err != null) {
	                    saveErrors(request, err);
	                    saveToken(request);
	                    return mapping.findForward("failure");
	                }
	           		// CLEAR CACHE AND FORCE RELOAD
	           		ViewCache.getInstance().removeView(f.getRvb().getViewId());
	           	}
             }
           	nextTile = "success";
        }  else if (nextTile.equals("activate")) { 

        	boolean hasFields = false;
       		// Activation needs at least one field of type MEASURE or DIMENSION. Any number of
       		// other field types alone does not count.
       		for (ReportFieldTemplateBean rftb : f.getTemplateMap().values()) {
       		    if ("MEASURE".equals(rftb.getFieldTypeCode()) || "DIMENSION".equals(rftb.getFieldTypeCode())) {
       				hasFields = true;
       				break;
       		    }
       		}
       		if (!hasFields) {
       		    logger.warn("No fields exist on the view.");
       		    ActionErrors errors = new ActionErrors();
       		    errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.view.nofields"));
       		    saveErrors(request, errors);
       		    saveToken(request);
       		    return mapping.findForward("success");
       		} 

        	// The view is evicted from the cache and the dashboard flagged for reload before
        	// moving to the activation step.
        	if (null != f.getRvb())
        		ViewCache.getInstance().removeView(f.getRvb().getViewId());
        	f.setReloadDashboard(true); 
       		nextTile = "MIViewActivate";

        }

        else if (nextTile.equals("saveMetadata")) {

            // The test date chosen on the form becomes a timestamp at time Const.ZERO. With no
            // date, null is stored, which clears any earlier test date.
            Date testDate = f.getStart().getDate();  

            BigDecimal testResultDate = null;
            if (testDate != null) 
                testResultDate = i4DateTime.convertToTimestamp(testDate, Const.ZERO);
            
            // Set test Date
            f.getRvb().setTestSQLDateTime(testResultDate);

            // Saves with both flags false. Errors go to "failure", and success forwards to the
            // summary action again, which reloads the page.
            ActionErrors err = MIViewProcess.saveView(null, f, sb, false, false);
            if (err != null) {
                saveErrors(request, err);
                saveToken(request);
                return mapping.findForward("failure");
            }
            nextTile = "MIViewSummary";
            
        } else if (nextTile.equals("CacheTab")){
            // The cache tab reloads the cached copy before switching to page 9.
            ActionErrors err = MIViewProcess.loadCacheView(f);
            if (err != null) {
                saveErrors(request, err);
                saveToken(request);
                return mapping.findForward("failure");
            }
            f.setPage(9);
            nextTile = "success";

        } else if (nextTile.equals("preCache")) {
            // initialize the pre-cache view and set the default TS
            ReportViewBean cache = new ReportViewBean();
            // A new cached copy defaults to a full build with manual updates.
            cache.setResultBuildCode("FULL");
            cache.setResultUpdateCode("MANUAL");
            f.setCacheView(cache);
            // Clearing the key and schedule makes the form treat this as a new cached copy before
            // the defaults below are applied.
            f.setCacheViewKey(null);
            f.setCacheSchedule(null);
            f.getCacheSchedule().setAdvanced(true);
            // The schedule uses the view's data source timezone.
            f.getCacheSchedule().getTsb().setLocalTimezoneCode(f.getRvsb().getLocalTimezoneCode());

            // weekly on saturday at 5:30PM
            f.getCacheSchedule().getTsb().setFrequencyTypeCode("WEEKLY");
            // Together with frequency unit 1 below, this schedules a run every week on Saturday at
            // 17:30, with minutes also set to 30.
            f.getCacheSchedule().setDayOfWeek("SATURDAY");
            f.getCacheSchedule().getStartTime().set(17, 30, 0, null);
            f.getCacheSchedule().setMinutes(30);
            
            f.getCacheSchedule().getTsb().setFrequencyUnit(new Integer(1));
            f.setPage(10);

            nextTile = "success";

       } else if (nextTile.equals("cancelCache")) {
            // Cancel discards the unsaved setup by reloading the stored cache view and returning
            // to the cache tab.
            ActionErrors err = MIViewProcess.loadCacheView(f);

            if (err != null) {
                saveErrors(request, err);
                saveToken(request);
                return mapping.findForward("failure");
            }
            f.setPage(9);

            nextTile = "success";

       } else if (nextTile.equals("createCache")) {
                 // if the datasource is unavailable
                  // then no retrieval will be available to build cache
                if (!DBConnectionManager.isDatasouceAvailable(f.getCacheView().getSourceId())) {
                    // The source bean is fetched before its id is cleared, because the error
                    // message needs its name. Clearing the id makes the user pick an available
                    // source.
                    ReportViewSourceBean rvsb = f.getDataSourceList().get(f.getCacheView().getSourceId());
                    f.getCacheView().setSourceId(null);
                    
                    ActionErrors err = new ActionErrors();
                    err.add(ActionErrors.GLOBAL_MESSAGE, 
                        new ActionError("mi.text.datasource.unavailable.name", rvsb.getSourceName() ) ) ;
                    saveErrors(request, err);
                    saveToken(request);
                    return mapping.findForward("success");
                 }
            // After creating the cached copy it is reloaded, so the cache tab shows what was
            // stored.
            ActionErrors err = MIViewProcess.createCacheView(f);

            if (err != null) {
                saveErrors(request, err);
                saveToken(request);
                return mapping.findForward("failure");
            }

            err = MIViewProcess.loadCacheView(f);

            if (err != null) {
                saveErrors(request, err);
                saveToken(request);
                return mapping.findForward("failure");
            }
            f.setPage(9);

            // createCache
            nextTile = "success";

        } else if (nextTile.equals("refreshCached")) {
           	 // Queues the cache schedule's task right away unless the scheduler is disabled, then
           	 // reloads the cache view. The current page is kept.
           	 try{
 				TaskScheduler ts = TaskScheduler.getInstance();   
 				if (!ts.isDisabled())
 				   ts.addTaskToQueue(f.getCacheSchedule().getTsb());
           	 } catch (Exception e) {
                 logger.error("Error: " + e);
                 e.printStackTrace();
                 ActionErrors errors = new ActionErrors();
                 errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process.load"));
                 saveErrors(request, errors);
                 saveToken(request);
                 return mapping.findForward("success");
             }
        
            ActionErrors err = MIViewProcess.loadCacheView(f);

            if (err != null) {
                saveErrors(request, err);
                saveToken(request);
                return mapping.findForward("failure");
            }

            nextTile = "success";

        } else if (nextTile.equals("deleteCached")) {
            // On success the cache tab is shown again.
            ActionErrors errors = MIViewProcess.deleteCacheView(f);
            if (errors != null) {
               saveErrors(request, errors);
               saveToken(request);
               return mapping.findForward("failure");
            }
            f.setPage(9);

            // deleteCache
            nextTile = "success";
        } else if (nextTile.equals("validate")) {
            // Checks whether the view can move to the source chosen in the search field, for the
            // form's primary org. Any problems go back to the summary page.
            ActionErrors errors = MIReportExportImportProcess.validateDataSourceForSwap(
        	    f.getSearchSourceId(), f.getIpPrimaryOrg(), f.getRvb().getViewId(), sb, f);

            if (errors != null) {
                saveErrors(request, errors);
                saveToken(request);
                return mapping.findForward("success");
            } 
            nextTile = "success";
        } else if (nextTile.equals("updateSource")) {
            // MOVE VIEW AND ALL FIELDS
            MIReportExportImportProcess.moveView(null, f.getSearchSourceId(), f.getRvb().getViewId(), f);

        	// The dashboard is flagged for reload, and the view SQL is regenerated after the view
        	// and its fields move to the chosen source.
        	f.setReloadDashboard(true);
        	
            // RE-RENDER DGE
            ActionErrors errors = MIViewProcess.generateAndSaveViewSQL(null, null, f, sb, true);
            if (errors != null) {
                saveErrors(request, errors);
                saveToken(request);
                return mapping.findForward("success");
            } 
            nextTile = "success";
        } else if (nextTile.equals("testReport")) {
            // Test reports send errors to "failure", while regular reports below send them to
            // "success". Both go on to the report fields step.
            ActionErrors err = MIViewProcess.createReport(f, sb, request, "TEST");
            if (err != null) {
                saveErrors(request, err);
                saveToken(request);
                return mapping.findForward("failure");
            } 
            nextTile = "reportfields"; 
        } else if (nextTile.equals("createReport")) {    
            ActionErrors err = MIViewProcess.createReport(f, sb, request, "REGULAR");
            if (err != null) {
                saveErrors(request, err);
                saveToken(request);
                return mapping.findForward("success");
            } 
		    nextTile = "reportfields"; 
		} else if ("exportViewTranslation".equals(nextTile)) {
		    TranslationProcess tp = new TranslationProcess();
		    Map filters = new HashMap();
		    // The filter is keyed by the view's publish UUID, so the CSV covers only this view.
		    filters.put(f.getRvb().getPublishUUID(), f.getRvb());

		    ActionErrors ae = tp.loadLanguages(f, sb.getPersonSearchIpOrg());

		    if (ae != null) {
		        saveErrors(request, ae);
		        saveToken(request);
		        return mapping.findForward("success");
		    }
		    //return the CSV file
		    List languages = new ArrayList(f.getTranslationLanguages());
		    Collections.sort(languages);

		    PDFBean csv = null;
		    try {
		        // The CSV is returned as a PDFBean and served through the same download forward as
		        // the documentation.
		        csv = tp.createCSVFile(languages, null, filters, null, null, null, sb, sb.getPersonSearchIpOrg());
		    } catch (Exception e) {
		        ActionErrors errors = new ActionErrors();
		        errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.translation.creation"));
		        saveErrors(request, errors);
		        saveToken(request);
		        return mapping.findForward("success");
		    }

            request.setAttribute("PDFBean", csv);
		    return mapping.findForward("PDFoutput");
		} else if ("uploadFile".equals(nextTile)) {
            TranslationProcess tp = new TranslationProcess();
            // After a successful upload, the translation status and timestamp are copied from the
            // stored view into the form's bean so the summary shows them.
            ActionErrors ae = tp.uploadFile(f, sb.getPersonSearchIpOrg());

            if (ae != null) {
                saveErrors(request, ae);
                saveToken(request);
                return mapping.findForward("success");
            } else {
                f.setResultMap(null);
                f.getResultMap().put("translationMessage", "ok");

                MIViewProcess mvp = new MIViewProcess();
                ReportViewBean rvb = mvp.loadReportViewBean(f.getRvb().getViewId());

                f.getRvb().setTranslationStatusCode(rvb.getTranslationStatusCode());
                f.getRvb().setTranslationTimestamp(rvb.getTranslationTimestamp());
            }

            // At this point ae is always null, so this Struts call removes any error messages from
            // the request.
            saveErrors(request, ae);
            saveToken(request);

            nextTile = "success";
		} else if ("MIAdminConsole".equals(nextTile)) {
		    // Tells the admin console which section to open. nextTile keeps its value, so the
		    // forward is named "MIAdminConsole".
		    session.setAttribute("ADMIN_CONSOLE_OPEN_SECTION_KEY", "DATA_VIEWS");
		} else if (nextTile.startsWith("topNav")) {
           // Removes the session attribute stored under this mapping's form-bean name before
           // leaving through the top-navigation forward.
           session.removeAttribute(mapping.getName());
        }
        // Issues a new token for the next submit from the page being rendered.
        saveToken(request);
        logger.info("MIViewSummaryAction exiting with action: " + nextTile);
        return mapping.findForward(nextTile);
    }
}
