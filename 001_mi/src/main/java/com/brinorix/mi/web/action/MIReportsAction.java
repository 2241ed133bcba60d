/*
 * Serves the management-information report list page: one Struts entry point reads the "action"
 * request parameter, changes the session-held MIForm and the user's saved list settings, calls the
 * process classes, and finally uses the resulting action string as the forward name. Every request
 * first checks that the user holds the MIREPORT function, may clear the category filter, and
 * writes column and panel widths from the request into the user config before any dispatch. Report
 * edit and copy go through prepareReportEdit and cloneReportForEdit, which check access, prepare a
 * draft and choose the editor forward from the report's action family, while dashboard editing
 * goes through prepareDashboardEdit. Failures store ActionErrors on the request, save a fresh
 * token and return either the "success" forward (the list again) or "failure"; branches that set
 * the reload-favourites flag share one reload just before the final forward.
 */
package com.brinorix.mi.web.action;

import com.brinorix.content.process.ContentTagProcess;
import com.brinorix.data.EntityBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.mi.content.ContentItem;
import com.brinorix.mi.content.DashboardItem;
import com.brinorix.mi.content.DiscussionGroupItem;
import com.brinorix.mi.content.ReportItem;
import com.brinorix.mi.content.SearchContext;
import com.brinorix.mi.content.StoryboardItem;
import com.brinorix.mi.data.DashboardTabCollection;
import com.brinorix.mi.data.ReportAssociateBean;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.data.StoryboardBean;
import com.brinorix.mi.process.ContentProcess;
import com.brinorix.mi.process.DashboardProcess;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.MIUserProcess;
import com.brinorix.mi.process.ReportHeaderProcess;
import com.brinorix.mi.process.StoryboardProcess;
import com.brinorix.mi.util.ReportDefinitionCache;
import com.brinorix.mi.util.StoryboardObject;
import com.brinorix.mi.web.form.DashboardTabForm;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.servlet.SysSessionListener;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AuthUtil;
import com.brinorix.util.Const;
import com.brinorix.util.InboxUtils;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilString;
import com.brinorix.util.i4DateTime;

import java.io.IOException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Category;
import org.apache.struts.Globals;
import org.apache.struts.action.Action;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionForward;
import org.apache.struts.action.ActionMapping;

/**
 * Management information reports report list
 *
 */
public final class MIReportsAction extends Action {

	private final static String revisionId = "$Id: MIReportsAction.java,v 1.151 2014/06/16 07:18:19 devuser Exp $";

	//	 Get Category
	static Category log = Category.getInstance(MIReportsAction.class.getName());


	/**
	 * Each branch either returns its own forward at once (errors, redirects) or rewrites the local
	 * action string, which after the favourites reload and token save is looked up as a forward
	 * name, so any branch that leaves action unchanged forwards to a mapping named after the
	 * request action itself.
	 */
	public ActionForward execute(
			ActionMapping mapping,
			ActionForm    form,
			HttpServletRequest  request,
			HttpServletResponse response)
	throws IOException, ServletException {
		// The form must be the MIForm configured for this mapping; any other ActionForm type makes
		// the cast throw ClassCastException.
		ActionForward forward   = null;
		HttpSession session      = request.getSession();
		MIForm miForm         = (MIForm) form;

		log.info("MIReportsAction entered");

        SessionBean sessionBean = (SessionBean) session.getAttribute("SessionData");
        // A missing session bean is replaced by an empty one so the logon check below can still
        // run and report its errors rather than failing on null.
        if (sessionBean == null) sessionBean = new SessionBean();
        // A non-null result means the user is not allowed in; it is a path used directly as a
        // non-redirect forward, with the errors gathered on the session bean.
        String errorForward = AuthUtil.checkLogonFunction(sessionBean, request, "MIREPORT");
        if (errorForward != null) {
            saveErrors(request, sessionBean.getErrors());
            return (new ActionForward(errorForward, false));
        }

        try {
			//hide side nav if necessary
			String hideSideNav = OrgCache.getInstance().getOrgParm(Const.UNO,"HIDESIDENAV");			
			// With the org parameter HIDESIDENAV set to "ON" the category and subcategory
			// selection are cleared, so the list is not narrowed by a side-navigation choice; any
			// exception while reading the org cache is only printed and the filter stays as it
			// was.
			if (hideSideNav != null && "ON".equals(hideSideNav)) {
				miForm.setCategoryCode(null);
				miForm.setSubCategoryCode(null);
			}
		} catch (Exception e) {e.printStackTrace();}
		
        //update session data
        String cols = sessionBean.getUserConfigMap().get("REPORTLISTCOLS");
		// REPORTLISTCOLS holds pipe-separated column names; for each one the request may carry
		// "rptListColWidth|<column>", and valid integers are joined back as "column=width" pairs.
		if (cols != null) {
			String[] cs = cols.split("\\|");
			String colwidths = null;
			//get col widths from form
			for (int i=0;i<cs.length;i++) {
				String oldWidth = request.getParameter("rptListColWidth|"+cs[i]);
                // A missing or non-numeric width makes Integer.parseInt throw, and continue skips
                // that column; with columns "NAME|DATE", NAME=120 and no DATE value the result is
                // "NAME=120".
                try{oldWidth = cs[i]+"="+Integer.parseInt(oldWidth);} catch(Exception e) {continue;}
				if(colwidths == null) colwidths = oldWidth;
				else colwidths += "|"+oldWidth;
			}
			// Stored widths are only replaced when at least one column had a valid number, so a
			// request without width fields keeps the previous setting.
			if (colwidths!= null) sessionBean.getUserConfigMap().put("REPORTLISTCOLWIDTHS", colwidths);
		}
		
		String listLeftWidth = request.getParameter("rptListLeftWidth");
		// Both panel widths are stored as sent, without any numeric check, and only when the
		// parameter is present.
		if (listLeftWidth != null) sessionBean.getUserConfigMap().put("REPORTLISTLEFTWIDTH", listLeftWidth);
			
		String listRightWidth = request.getParameter("rptListRightWidth");
		if (listRightWidth != null) sessionBean.getUserConfigMap().put("REPORTLISTRIGHTWIDTH", listRightWidth);
		//write to db
        ActionErrors errors = MIUserProcess.saveUserConfig(sessionBean);
		if(errors != null) {
			saveErrors(request, errors);
			saveToken(request);
			forward = mapping.findForward("failure");
			return forward;
		}

		String action = request.getParameter("action");
		// The return entry point is reset to the report list on each request, so pages reached
		// from here navigate back to this list.
		miForm.setReturnToEntry(MIForm.EntryPoint.REPORTLIST);
		log.debug("Action: "+action);
		// With no action parameter the list is simply shown again through the "success" forward.
		if (action == null) {
			action = "success";
		}

        if (action.equals("showall")) {
        	miForm.setListType("SHOWALL");
        	action = "success";
        }
        
        else if (action.equals("edit")|| 
        		action.equals("editreport")||
				action.equals("confirmEdit")) {
        	Integer reportId = null;
        	// "edit" takes the first ticked report checkbox; "editreport" and "confirmEdit" use
        	// the report id kept on the form, which prepareReportEdit stores before returning
        	// "confirmEdit".
        	if(action.equals("edit")) {
        		String[] strChk = miForm.getReportChk();
                if (strChk == null || strChk.length == 0) {
                    log.warn("No selection made");
                    // No selection made
                    ActionErrors errors1 = new ActionErrors();
                    errors1.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.noselection"));
                    saveErrors(request, errors1);
                    saveToken(request);
                    forward = mapping.findForward("success");

                    return forward;
                }
                // A non-numeric checkbox value throws NumberFormatException out of execute.
                reportId = Integer.valueOf(strChk[0]);
        	}
        	else {
        		reportId = miForm.getDisplayReportId();
        	}
        	try {
        		// The returned action is the editor forward for the report type, or "confirmEdit"
        		// when the user must confirm editing a corporate report last changed by someone
        		// else.
        		action = prepareReportEdit(miForm, sessionBean, action, reportId);
        	} catch(ActionErrorsException e) {
        		saveErrors(request, e.getErrors());
        		saveToken(request);
        		forward = mapping.findForward("success");
        		return forward;
        	}
        }
        else if (action.equals("deleteCom")) {
			// subAction is an index into the form's comment subscriptions; an index outside the
			// list throws IndexOutOfBoundsException.
			int pfbIdx = Integer.parseInt(request.getParameter("subAction"));
			PersonFavouriteBean pfb = miForm.getSubscribeComments().get(pfbIdx);
			// The existing bean is marked with the delete change status so the save call removes
			// it instead of updating it.
			pfb.setEBChangeStat(EntityBean.EBC_DELETE);
			errors = MIReportProcess.savePersonFavourite(null, pfb,sessionBean);
			if(errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				forward = mapping.findForward("failure");
				return forward;
			}	
			// Favourites are not reloaded here; the flag makes the shared reload near the end of
			// execute run once.
			miForm.setReloadFavourites(true);
			action = "success";
		}
        else if (action.equals("cancelEdit")) {
        	// These actions change nothing on the server and only redisplay the list.
        	action = "success";
        }

        else if (action.equals("openall")){
        	action = "success";
        }

        else if (action.equals("closeall")) {
        	action = "success";
		}
        
		else if (action.equals("addFav")) {
			// subAction is "contentId|contentType"; "42|SLIDE" gives id 42 and type STORYBOARD,
			// since slides are stored as storyboard favourites. A value without "|" throws
			// ArrayIndexOutOfBoundsException.
			String[] param = request.getParameter("subAction").split("\\|");
			String ct = param[1];
			if ("SLIDE".equals(ct)) ct = "STORYBOARD";
			errors = InboxUtils.addContentToFavourites(Integer.valueOf(param[0]), sessionBean, miForm, ct);
			if(errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				return (mapping.findForward("failure"));
			}	
			miForm.setReloadFavourites(true);
			action = "success";
		}
		
		else if (action.equals("addBookmarkFav")) {
			// subAction carries the bookmark id; InboxUtils adds it and any error aborts with
			// "failure".
			errors = InboxUtils.addReportBookmarkToFavourites(Integer.valueOf(request.getParameter("subAction")), sessionBean, miForm);
			if(errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				return (mapping.findForward("failure"));
			}				
			miForm.setReloadFavourites(true);
			action = "success";
		}
		
		else if (action.equals("duplicate")) {
            //Check if user has selected a report
        	Integer reportId = null;
            // Select list entries have the form "TYPE|id"; the first REPORT entry wins and other
            // content types are skipped, so ["DASHBOARD|5","REPORT|17","REPORT|9"] duplicates
            // report 17.
            if (miForm.getSelectList().size() > 0) {
                String selectList[] = null;
                Iterator iter = miForm.getSelectList().iterator();
                while(iter.hasNext()) {
                    selectList = ((String) iter.next()).split("\\|");
                    if("REPORT".equals(selectList[0])) {                       
                        reportId = Integer.valueOf(selectList[1]);
                        break;
                    }
                }
            }

            if (reportId == null) {
                log.warn("No selection made");
                // No selection made
                ActionErrors errors1 = new ActionErrors();
                errors1.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.noselection"));
                saveErrors(request, errors1);
                saveToken(request);
                forward = mapping.findForward("success");

                return forward;
            }

            // The header comes from the form's own report list; cloneReportForEdit checks access,
            // creates the copy and returns the editor forward.
            ReportHeaderBean rhb = miForm.getReport(reportId); 
			try {
				action = cloneReportForEdit(miForm, sessionBean, rhb);
			} catch (ActionErrorsException e) {
				saveErrors(request, e.getErrors());
				saveToken(request);
				return mapping.findForward("success");
			}
		}

        else if (action.equals("deleteRpt") || action.equals("deleteSelectedRpts")) {
        	String[] reportIds = null;
    		// "deleteRpt" deletes the single report named in subAction; "deleteSelectedRpts"
    		// collects the ids of every selected key whose content item is a ReportItem, ignoring
    		// dashboards, storyboards and discussion groups.
    		if(action.equals("deleteRpt")) {
    			reportIds = new String[] {request.getParameter("subAction")};
    		}
    		else if(action.equals("deleteSelectedRpts")) {
    			List<String> reportIds_a = new ArrayList<String>();
    			for(String key:miForm.getSelectList()) {
    				ContentItem item = miForm.getContentItems().get(key);
    				if(item instanceof ReportItem) reportIds_a.add(((ReportItem)item).getRhb().getReportId().toString());
    			}
    			reportIds = reportIds_a.toArray(new String[]{});
    		}
			// The ids are kept on the form because the confirmation page posts back
			// "confirmDelete", which reads them from reportChk.
			miForm.setReportChk(reportIds);

		    if (reportIds == null || reportIds.length == 0) {
		        // No selection made
		        ActionErrors errors1 = new ActionErrors();
		        errors1.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.noselection"));
		        saveErrors(request, errors1);
		        saveToken(request);
		        return (mapping.findForward("success"));
		    }

		    //check if user has access to delete
		    ContentItem contentItem = null;
		    // Every report is checked before anything is deleted, so one report without delete
		    // rights cancels the whole batch.
		    for(int i=0;i<reportIds.length;i++) {
		    	contentItem = miForm.getContentItems().get("REPORT|"+reportIds[i]);
		    	if(!contentItem.userCanDelete()) {
		    		ActionErrors errors1 = new ActionErrors();
			        errors1.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.noaccess.delete"));
			        saveErrors(request, errors1);
			        saveToken(request);
			        return mapping.findForward("success");
		    	}
		    }
	        log.debug("forwarding to delete confirmation");
	        // "delete" forwards to the confirmation page; no report is removed yet.
	        action = "delete";
        }

        else if (action.equals("confirmDelete")) {
	        // process deleting of report(s)	
        	List<ReportHeaderBean> selRpts = new ArrayList<ReportHeaderBean>();
        	ReportItem ri = null;
        	// Ids whose item is no longer in the content map are skipped, so only reports still in
        	// the list are passed for deletion.
        	for(String selRpt:miForm.getReportChk()) {
        		ri = (ReportItem) miForm.getContentItems().get("REPORT|"+selRpt);
        		if(ri != null) {
        			selRpts.add(ri.getRhb());
        		}
        	}
        	errors = MIReportProcess.deleteReports(miForm, selRpts);
        	
	        if(errors != null) {
	            saveErrors(request, errors);
	            saveToken(request);
	            return (mapping.findForward("failure"));
	        }
	        
	        // Remove the deleted report from session copy of the list
	        for(String selRpt:miForm.getReportChk()) {
	        	miForm.getContentItems().remove("REPORT|"+selRpt);
	        	miForm.getFilteredContentKeys().remove("REPORT|"+selRpt);
	        }
	        action = "success";
        }

        else if (action.equals("cancelDelete")) {
        	action = "success";
        }

        else if (action.equals("runreport")) {
        	//no report id sent, it is stored on the form,
        	//and reportpreview action will run it
        	request.setAttribute("ReportId", miForm.getDisplayReportId());
            miForm.setInEdit(false);
            miForm.setParameterWarning(false);
        	action = "reportpreview";
        }
        
        else if (action.equals("runReportBookmark")) {
        	String bookmarkIdStr = request.getParameter("subAction");	
        	Integer bookmarkId = Integer.valueOf(bookmarkIdStr);
        	Integer reportId = null;	
        	//retrieve bookmark from bookmarkfavlist
   	 		for(PersonFavouriteBean pfb:miForm.getBookmarkFavList()) {
	 			if(bookmarkId.equals(pfb.getContentId())) {
	 				reportId = (Integer) pfb.getAttachedContent();
	 				break;
	 			}
	 		}
	 		request.setAttribute("ReportId", reportId);
	 		request.setAttribute("BookmarkId", bookmarkId);
        	action = "reportpreview";
        }
        
        else if (action.equals("addFavourites")) {
        	/* add reports as favourites for the user */
	    	ArrayList<String> reportKeys = new ArrayList<String>();
	    	String[] selectList = null;
	    	// Only REPORT entries of the select list are used; with none the user gets the
	    	// no-selection message on the list page.
	    	for(String key:miForm.getSelectList()) {
	    		 selectList = key.split("\\|");
	    		 if("REPORT".equals(selectList[0])) reportKeys.add(selectList[1]);
	    	}
	    	if (reportKeys.size() == 0) {
	            log.warn("No selection made");
	            ActionErrors errors1 = new ActionErrors();
	            errors1.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.noselection"));
	            saveErrors(request, errors1);
	            saveToken(request);
	            return mapping.findForward("success");
	        }

	    	ReportHeaderBean rh=null;
	    	// Favourites are added one report at a time; an error stops the loop and returns
	    	// "failure", after the earlier reports in the loop have already been passed to
	    	// addFavourite.
	    	for(int i=0;i<reportKeys.size();i++) {
	    		rh = miForm.getReport(Integer.valueOf(reportKeys.get(i)));
		    	errors = MIReportProcess.addFavourite(rh.getReportId(),sessionBean.getPrsnBean().getIpPerson(),miForm.getFavouriteList(),sessionBean);
		    	if(errors != null) {
		        	saveErrors(request, errors);
		        	saveToken(request);
		        	return (mapping.findForward("failure"));
		    	}
	    	}
	    	action = "success";
        }
        else if (action.equals("removeFavourites")) {
        	/* remove reports as favourites for the user */
	    	ArrayList<String> selected = new ArrayList<String>();
	    	String[] selectList = null;
	    	// Same selection rule as adding: REPORT entries only, each id passed to
	    	// deleteFavourite, then the favourites list is reloaded at once.
	    	for(String key:miForm.getSelectList()) {
	    		selectList = key.split("\\|");
	    		if("REPORT".equals(selectList[0])) selected.add(selectList[1]);
	    	}
	    	if (selected.size() == 0) {
	            log.warn("No selection made");
	            ActionErrors errors1 = new ActionErrors();
	            errors1.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.noselection"));
	            saveErrors(request, errors1);
	            saveToken(request);
	            return mapping.findForward("success");
	        }
	    	
	    	for(int i=0;i<selected.size();i++) {
	    		errors = MIReportProcess.deleteFavourite(Integer.valueOf(selected.get(i)),sessionBean);       	
	    		if(errors != null) {
		            saveErrors(request, errors);
		            saveToken(request);
		            return (mapping.findForward("failure"));
	    		}
			}
	    	
	    	errors = MIReportProcess.loadFavourites(miForm,sessionBean);
			if(errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				forward = mapping.findForward("failure");
				return forward;
			}
			action = "success";
        }
        else if (action.equals("deleteFavourite")) {
        	// The process reads its selection from the form; unlike most branches, a failure here
        	// returns to the list page ("success") with the errors.
        	errors = MIReportProcess.deleteFavourites(miForm);

	        if(errors != null) {
	            saveErrors(request, errors);
	            saveToken(request);
	            return (mapping.findForward("success"));
	        }
	        else {
	        	errors = MIReportProcess.loadFavourites(miForm,sessionBean);
				if(errors != null) {
					saveErrors(request, errors);
					saveToken(request);
					forward = mapping.findForward("failure");
					return forward;
				}
	        }
	        action = "success";
        }
        else if (action.equals("showsearch")) {
        	// Switches the list into search mode; no search runs until "advsearch" or "tagSearch".
        	miForm.setListType("SEARCH");
        	action = "success";
        }
		else if (action.equals("deleteFav")) {
			// A bean is built from the key fields alone (person, REPORT type, report id, FAVOURITE
			// type) and marked for deletion, then the favourites are reloaded straight away.
			Integer reportId = Integer.valueOf(request.getParameter("subAction"));
			PersonFavouriteBean pfb = new PersonFavouriteBean();
			pfb.setIpPerson(miForm.getIpPerson());
			pfb.setContentTypeCode("REPORT");
			pfb.setContentId(reportId);
			pfb.setFavouriteTypeCode("FAVOURITE");
			pfb.setEBChangeStat(EntityBean.EBC_DELETE);
			errors = MIReportProcess.savePersonFavourite(null, pfb,sessionBean);
			if(errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				forward = mapping.findForward("failure");
				return forward;
			}
			errors = MIReportProcess.loadFavourites(miForm,sessionBean);
			if(errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				forward = mapping.findForward("failure");
				return forward;
			}
			action = "success";
		}
		
		else if (action.equals("deleteFavBookmark")) {
			// Report bookmark favourites are deleted by person, REPORTBOOKMARK type and bookmark
			// id; no favourite type code is set on this bean.
			Integer bookmarkId = Integer.valueOf(request.getParameter("subAction"));
			PersonFavouriteBean pfb = new PersonFavouriteBean();
			pfb.setIpPerson(miForm.getIpPerson());
			pfb.setContentTypeCode("REPORTBOOKMARK");
			pfb.setContentId(bookmarkId);
			pfb.setEBChangeStat(EntityBean.EBC_DELETE);
			errors = MIReportProcess.savePersonFavourite(null, pfb,sessionBean);
			if(errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				forward = mapping.findForward("failure");
				return forward;
			}
			errors = MIReportProcess.loadFavourites(miForm,sessionBean);
			if(errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				forward = mapping.findForward("failure");
				return forward;
			}
			action = "success";
		}

		else if (action.equals("deleteStoryboardFav")) {
			// Storyboard favourites are deleted like report favourites, but the reload is left to
			// the shared flag at the end of execute.
			Integer storyboardId = Integer.valueOf(request.getParameter("subAction"));
			/* Delete Storyboard Favourite */
			PersonFavouriteBean pfb = new PersonFavouriteBean();
			pfb.setIpPerson(miForm.getIpPerson());
			pfb.setContentTypeCode("STORYBOARD");
			pfb.setContentId(storyboardId);
			pfb.setFavouriteTypeCode("FAVOURITE");
			pfb.setEBChangeStat(EntityBean.EBC_DELETE);		
			errors = MIReportProcess.savePersonFavourite(null, pfb,sessionBean);
			if(errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				forward = mapping.findForward("failure");
				return forward;
			}
			miForm.setReloadFavourites(true);		
			action = "success";
		}
		
		else if (action.equals("refresh")) {
			action = "success";
		}

		else if (action.equals("deleteDraftReport")) {
			// The single draft id is put in reportChk because deleteReports reads ids from the
			// form; the header list is passed as null here.
			String reportId = request.getParameter("subAction");
			String[] reportIds = new String[] {reportId};
			miForm.setReportChk(reportIds);
			errors = MIReportProcess.deleteReports(miForm, null);
            if(errors != null) {
	            saveErrors(request, errors);
	            saveToken(request);
	            return (mapping.findForward("failure"));
	        }
            // After the delete the selection is cleared, and the report is removed from the form
            // through a map of trimmed id to a null header.
            miForm.setReportChk(null);
            MIAdminProcess.removeReportsFromForm(miForm, Collections.singletonMap(Integer.valueOf(reportId.trim()), (ReportHeaderBean) null));
			action = "success";				
		}
		
		else if (action.equals("sortBy")) {
			/* Sort Report List */
			String sort = request.getParameter("subAction");
			// Choosing the current sort column flips the direction; any other column starts
			// ascending. With NAME/ASC saved, NAME gives DESC, then NAME again gives ASC, and DATE
			// gives ASC. A stored column with no direction flips to DESC.
			String curSort = sessionBean.getUserConfigMap().get("REPORTLISTSORTCOL");
			String curDir = sessionBean.getUserConfigMap().get("REPORTLISTSORTDIR");
			String direction = "ASC";
			if(sort.equals(curSort)) {
				if ("DESC".equals(curDir)) {
					direction = "ASC";
				} else {
					direction = "DESC";
				}
			}
            sessionBean.getUserConfigMap().put("REPORTLISTSORTCOL", sort);
            sessionBean.getUserConfigMap().put("REPORTLISTSORTDIR", direction);
            //write to db
            errors = MIUserProcess.saveUserConfig(sessionBean);
			if(errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				forward = mapping.findForward("failure");
				return forward;
			}
			action = "success";
		}
		
		else if (action.equals("advsearch")) {
			//action is for both basic and advanced search
			if (request.getParameter("reportSearchTags") == null) miForm.setReportSearchTags(null);
			
			boolean doAdvancedSearch = sessionBean.hasFunction("ADVRPTSEARCH");	
			// Advanced search needs both the ADVRPTSEARCH function and the form's advanced flag;
			// either one missing falls back to the basic text search.
			if (doAdvancedSearch && !miForm.isSearchAdvanced()) doAdvancedSearch = false; //use basic search if it was requested
			
			SearchContext sc = null;
			if (doAdvancedSearch) {
				// The enum names come from the form; an unknown name throws
				// IllegalArgumentException and a null one NullPointerException out of execute.
				SearchContext.ItemType searchType = SearchContext.ItemType.valueOf(miForm.getSearchType());
				SearchContext.Security searchSecurity = SearchContext.Security.valueOf(miForm.getSearchSecurity());
				sc = SearchContext.searchContextForAdvancedSearch(searchType, miForm.getSearchText(),
						miForm.getSearchStatus(), searchSecurity, miForm.getReportSearchTags(),
						miForm.isSearchHidden(), miForm.getSearchSourceId(), miForm.getSearchViewId(), null, null, null);
			} else {
				SearchContext.ItemType searchType = SearchContext.ItemType.valueOf(miForm.getSearchType());
				sc = SearchContext.searchContextForBasicSearch(searchType, miForm.getSearchText(), null);
			}
			try {
				// The search runs over the items already loaded on the form and replaces the
				// filtered key list, ordered by the form's sort code.
				miForm.setFilteredContentKeys(ContentProcess.searchContentItems(miForm.getContentItems(), sc, miForm.getSortCode(), sessionBean));
				action = "success";
			} catch (ActionErrorsException e) {
				saveErrors(request, e.getErrors());
				saveToken(request);
				return mapping.findForward("success");
			}
		}

		else if (action.equals("tagSearch")) {	
			String tagId_tagValue = request.getParameter("subAction");
			// subAction is "tagId|tagValue", split at the first "|" only, so "12|North|East"
			// searches tag 12 for the value "North|East"; a value without "|" makes substring
			// throw.
			int pos = tagId_tagValue.indexOf('|');
			SearchContext sc = SearchContext.searchContextForTagFilter(Integer.valueOf(tagId_tagValue.substring(0, pos)), tagId_tagValue.substring(pos+1));
			try {
				miForm.setFilteredContentKeys(ContentProcess.searchContentItems(miForm.getContentItems(), sc, miForm.getSortCode(), sessionBean));
				action = "success";
			} catch (ActionErrorsException e) {
				saveErrors(request, e.getErrors());
				saveToken(request);
				return mapping.findForward("success");
			}
		}
		
		else if (action.equals("displayView")) {		
			String view = request.getParameter("subAction");	
			// The requested view is saved to the user config as sent, before it is checked against
			// the enum.
			sessionBean.getUserConfigMap().put("REPORTLISTVIEW", view);
            //write to db
            errors = MIUserProcess.saveUserConfig(sessionBean);
            if(errors != null) {
                saveErrors(request, errors);
                saveToken(request);
                forward = mapping.findForward("failure");
                return forward;
            }
			
			try {
				// An unknown view name is ignored and the form keeps its previous view, although
				// the raw value has already been saved.
				miForm.setReportListView(MIForm.ReportListView.valueOf(view));

			} catch (Exception e) {
				//not a valid command
			}
			// Thumbnail view has its own "browse" page; every other view uses the normal list.
			if (miForm.getReportListView() == MIForm.ReportListView.THUMBNAILS) {
				action = "browse";
			} else {
				action = "success";
			}
		}

		else if (action.equals("clearSearch")) {	
			//clear search, reset reports list
			miForm.setSearchText(null);
        	miForm.setSearchAdvanced(false);
        	miForm.setSearchStatus(null);
        	miForm.setSearchSecurity(null);
        	miForm.setSearchHidden(false);
        	miForm.setSearchSourceId(null);
        	miForm.setSearchViewId(null);
        	
        	List<ReportHeaderBean> searchResults = new ArrayList<ReportHeaderBean>();
        	// The results become the full report list minus reports whose display method is
        	// HEADERFOOTER, so those never appear in a cleared list.
        	for(Iterator<ReportHeaderBean> iter = miForm.getReportList().iterator();iter.hasNext();) {
        		ReportHeaderBean lrb = iter.next();
        		if ("HEADERFOOTER".equals(lrb.getDisplayMethodCode())) continue;
        		searchResults.add(lrb);
        	}
        	miForm.setSearchResults(searchResults);
			action = "success";
		}

		else if(action.equals("saveReportMetadata")) {
			// The edit key and header were placed on the form by an earlier metadata edit step;
			// the key finds the list item to refresh after saving.
			String key = miForm.getEditKey();
			ReportItem reportItem = (ReportItem) miForm.getContentItems().get(key);
			ReportHeaderBean reportHeader = miForm.getEditRhb();
			//set tags on reportheaderbean
			reportHeader.setTags(new TreeMap<String,RefCodeUtilBean>(miForm.getTags()));
			OrgCache oc = null;
			try {
				oc = OrgCache.getInstance();
			} catch (Exception e) {
				ActionErrors errors1 = new ActionErrors();
				errors1.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
				saveErrors(request, errors1);
				saveToken(request);
				forward = mapping.findForward("failure");
				return forward;
			}

			//Check that user is not trying to put this report into the draft storage category
			String draftCategory = oc.getOrgParm(miForm.getIpOrg(), "DRAFTSTORAGE");
			if (draftCategory != null && draftCategory.equals(reportHeader.getSubCategoryCode())) {
				if ("OPEN".equals(reportHeader.getReportStatusCode())) {
					ActionErrors errors1 = new ActionErrors();
					errors1.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.draftcategory"));
					saveErrors(request, errors1);
					saveToken(request);
					return mapping.findForward("success");
				}
			}
			// The header is saved first and the tags second; if the tag update fails, the header
			// change has already been passed to the save call.
			errors = ReportHeaderProcess.saveReportHeader(null, reportHeader, miForm.getIpPerson(), false, false);
			if(errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}
			
			
			List<String> tagList = new ArrayList<String>();
			Collection<RefCodeUtilBean> rcubs = reportHeader.getTags().values();
			// The tag text sent to the tag store is value2 of each tag bean, in key order of the
			// sorted map.
			for(RefCodeUtilBean rcub:rcubs) tagList.add(rcub.getValue2());
			errors = ContentTagProcess.updateTags(null, reportHeader.getIpOrg(), "REPORT", reportHeader.getReportId(), tagList.toArray(new String[]{}));
			if(errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}
			// The list item gets the saved header so the page shows the new metadata without
			// reloading.
			reportItem.setRhb(reportHeader);
			
			
			
			ReportWrapperBean rwb=new ReportWrapperBean();
			// The full report is loaded only to reach its sub-query children, which must follow
			// the parent's category.
			errors = MIReportProcess.loadReport(null,reportHeader.getReportId(),rwb);
			if (errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}	
			
			//also update categories of the related sub query reports
			for(Iterator<ReportAssociateBean> iter = rwb.getSubQueryList().iterator(); iter.hasNext();) {
				Integer reportId = iter.next().getChildReportId();
				ReportWrapperBean childRwb = rwb.getRelatedReports().get(reportId);
				// A child missing from the related reports map is skipped.
				if (childRwb==null) continue;
				ReportHeaderBean rhb = childRwb.getReportHeader();
				
				rhb.setCategoryCode(reportHeader.getCategoryCode());
				rhb.setSubCategoryCode(reportHeader.getSubCategoryCode());
				//only save the header if it has been changed
				if(childRwb.getReportHeader().getEBChangeStat()==EntityBean.EBC_UPDATE) {
					errors = ReportHeaderProcess.saveReportHeader(childRwb.getReportHeader(), miForm.getIpPerson());
					if(errors != null) {
						saveErrors(request, errors);
						saveToken(request);
						return mapping.findForward("failure");
					}
				}
			}
			// Cached copies of the report are evicted from both the form and the definition cache
			// so the next use reads the saved version; the edit key and header are then cleared to
			// end the metadata edit.
			miForm.removeCachedReport(reportHeader.getReportId());
			ReportDefinitionCache.getInstance().removeReportDefinition(reportHeader.getReportId());
			miForm.setEditRhb(null);
			miForm.setEditKey(null);
			action = "success";
		}
		
		else if(action.equals("saveDashboardMetadata")) {
			String key = miForm.getEditKey();
			DashboardItem dashboardItem = (DashboardItem) miForm.getContentItems().get(key);
			// The group bean being edited lives on the form; after saving it replaces the list
			// item's bean, and the dashboard is flagged for reload.
			ReportGroupBean rgb = miForm.getRgb();

			errors = DashboardProcess.saveReportGroup(null, rgb, sessionBean);
			if(errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}
			dashboardItem.setRgb(rgb);
			miForm.setReloadDashboard(true);
			miForm.setRgb(null);
			miForm.setEditKey(null);
			action = "success";
		}
		
		else if(action.equals("saveStoryboardMetadata")) {
			String key = miForm.getEditKey();
			StoryboardItem sItem = (StoryboardItem) miForm.getContentItems().get(key);
			// The storyboard being edited is held in the form's storyboard object, set by an
			// earlier step along with the edit key.
			StoryboardBean sb = miForm.getSso().getStoryboardBean();
			OrgCache oc = null;
			try {
				oc = OrgCache.getInstance();
			} catch (Exception e) {
				ActionErrors errors1 = new ActionErrors();
				errors1.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
				saveErrors(request, errors1);
				saveToken(request);
				forward = mapping.findForward("failure");
				return forward;
			}
			String draftCategory = oc.getOrgParm(miForm.getIpOrg(), "DRAFTSTORAGE");
			// Same draft storage rule as for reports: an OPEN storyboard may not be placed in the
			// DRAFTSTORAGE subcategory.
			if (draftCategory != null && draftCategory.equals(sb.getSubCategoryCode())) {
				if ("OPEN".equals(sb.getStatusCode())) {
					ActionErrors errors1 = new ActionErrors();
					errors1.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.storyboard.draftcategory"));
					saveErrors(request, errors1);
					saveToken(request);
					return mapping.findForward("success");
				}
			}
			// A failed metadata update returns to the list ("success") with the errors, not to
			// "failure".
			errors = StoryboardProcess.updateStoryboardMetadata(sessionBean, sb, miForm.getTags(), true);
			if(errors != null) {
				saveErrors(request,errors);
				saveToken(request);
				return (mapping.findForward("success"));
			}
			sItem.setSb(sb);
			//Add to tag list
			try {				
				// The list item's tags are reloaded from the store: the session org's tags, plus
				// the person-search org's tags when that org is a different one.
				List tags = ContentTagProcess.selectTags(null, sessionBean.getOrgBean().getIpOrg(), "STORYBOARD", sb.getStoryboardId());
				if (!sessionBean.getOrgBean().getIpOrg().equals(sessionBean.getPersonSearchIpOrg())) {					
					List parentTags = ContentTagProcess.selectTags(null, sessionBean.getPersonSearchIpOrg(), "STORYBOARD", sb.getStoryboardId());
					tags.addAll(parentTags);
				}
				sItem.setTagList(tags);
			} catch (ActionErrorsException e) {
				saveErrors(request,e.getErrors());
				saveToken(request);
				return (mapping.findForward("failure"));
			}					
			// Clearing the storyboard object and edit key ends the metadata edit.
			miForm.setSso(null);
			miForm.setEditKey(null);
			action = "success";
		}

		else if (action.equals("addCategory")) {
            // Check user has the CONTENTACCESS function 
            if(!sessionBean.hasFunction("CONTENTACCESS")) {
                ActionErrors errors1 = new ActionErrors();
                errors1.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.logon.invalid.function"));
                saveErrors(request, errors1);
                saveToken(request);
                forward = mapping.findForward("success");

                return forward;
            }

			// Categories and report groups are loaded onto the form for the category editor;
			// either load failing goes to "failure".
			errors = MIAdminProcess.loadCategories(miForm, sessionBean, sessionBean);

			if(errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				return (mapping.findForward("failure"));
			}
			errors = MIReportProcess.loadGroups(null, miForm);

			if(errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				return (mapping.findForward("failure"));
			}


            // The edit index and access level list are reset before the MIAdminCategoryEdit
            // forward.
            miForm.setEdit(-1);
            miForm.setAccessLevelList(null);

            action = "MIAdminCategoryEdit";
		}
		
		else if (action.equals("saveColumns")) {
			cols = request.getParameter("subAction");
			// An empty column list removes both the column setting and the stored widths, which
			// are keyed by column name; otherwise only the columns are replaced and any widths
			// stay.
			if (cols == null || cols.length() == 0) {
				sessionBean.getUserConfigMap().remove("REPORTLISTCOLS");
				sessionBean.getUserConfigMap().remove("REPORTLISTCOLWIDTHS");
			} else {
				sessionBean.getUserConfigMap().put("REPORTLISTCOLS", cols);
			}
            errors = MIUserProcess.saveUserConfig(sessionBean);
            if(errors != null) {
                saveErrors(request, errors);
                saveToken(request);
                return (mapping.findForward("failure"));
            }
			action = "success";
		}
		
        else if ("runStoryboard".equals(action)) {         
        	StoryboardProcess sbp = new StoryboardProcess();
        	StoryboardBean sb = null;        	
        	try {
        		// subAction is the storyboard id and subSubAction "true" selects running mode; a
        		// bad id or any load exception becomes the unableload error.
        		Integer storyboardId = Integer.parseInt(request.getParameter("subAction"));
        		boolean running = "true".equals(request.getParameter("subSubAction"));
        		sb = sbp.loadStoryboardBean(null, null, storyboardId, null, null, running);   		
        	} catch (Exception e) {
        		ActionErrors errors1 = new ActionErrors();
        		errors1.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.storyboard.unableload"));
        		saveErrors(request, errors1);
        		// The errors go to the session as well as the request so they remain available
        		// after the MIREPORT forward.
        		session.setAttribute(Globals.ERROR_KEY, errors1);
        		saveToken(request);
        		forward = mapping.findForward("MIREPORT");
        		return forward;
        	}

        	//now forward straight to running that storyboard
            String internalURL;	            
            try {
            	boolean running = "true".equals(request.getParameter("subSubAction"));
            	// Success leaves this action through a redirect to the storyboard's internal URL
            	// built from its UUID and org.
            	internalURL = sbp.getInternalURL(sb.getStoryboardUUID(),sb.getIpOrg(),running);	            	
        	} catch (Exception e) {
        		ActionErrors errors1 = new ActionErrors();
        		errors1.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.storyboard.unableload"));
        		saveErrors(request, errors1);
        		session.setAttribute(Globals.ERROR_KEY, errors1);
        		saveToken(request);
        		forward = mapping.findForward("MIREPORT");
        		return forward;
        	}	            
        	forward = new ActionForward(internalURL, true);
        	return forward;
        }
        
        else if (action.equals("openDashboard")) {
        	// The dashboard and discussion group pages read their id from these request
        	// attributes.
        	request.setAttribute("DashId", Integer.valueOf(request.getParameter("subAction")));
        	action = "MIDashboard";
        }

        else if (action.equals("openDiscussionGroup")) {
        	request.setAttribute("GroupId", Integer.valueOf(request.getParameter("subAction")));
			action = "MIDiscussionGroupEntry";
		}
        
		else if (action.equals("openStoryboard")) {
			Integer sbId = Integer.valueOf(request.getParameter("subAction"));
			StoryboardItem sItem = null;
			ContentItem tmp = null;
			// The storyboard is matched on its version id, not its storyboard id; iteration stops
			// at the first match and sItem is reset to null for each non-matching storyboard.
			for(Iterator<ContentItem> iter = miForm.getContentItems().values().iterator();iter.hasNext();) {
				tmp = iter.next();
				if (!(tmp instanceof StoryboardItem)) continue;
				sItem = (StoryboardItem) tmp;
				if (sbId.equals(sItem.getSb().getVersionId())) break;
				sItem = null;
			}
			StoryboardProcess sbp = new StoryboardProcess();
			String internalURL;
			
			// OPEN storyboards are opened for running and any other status for editing, and the
			// two flags passed to getInternalURL follow from that.
			boolean isRunning = "OPEN".equals(sItem.getSb().getStatusCode());	//at the top level OPEN storyboards are to be run, not edited.
			internalURL = sbp.getInternalURL(sItem.getSb().getStoryboardUUID(),sItem.getSb().getIpOrg(),!isRunning,isRunning, "1");
				
			forward = new ActionForward(internalURL, true);
        	return forward;
		}
		
		else if (action.equals("deleteItem")) {
			// subAction is a content key such as "REPORT|17"; the item type decides which checks
			// and delete calls run.
			String key = request.getParameter("subAction");
			ContentItem item = miForm.getContentItems().get(key);
			if(item instanceof ReportItem) {
				ReportHeaderBean rhb = ((ReportItem)item).getRhb();
				//Check that user has access to delete this item
				if("PERSONAL".equals(rhb.getExternalAccessCode())) {
					try{
						// A PERSONAL report needs the private edit access check, which can itself
						// fail with its own errors and go to "failure".
						if(!MIReportProcess.doesUserHavePrivateReportEditAccess(null, rhb.getReportId(), sessionBean.getPrsnBean().getIpPerson())) {
							ActionErrors errors1 = new ActionErrors();
							errors1.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.noaccess.delete"));
							saveErrors(request, errors1);
							saveToken(request);
							return mapping.findForward("success");
						}
					} catch (ActionErrorsException e) {
						saveErrors(request, e.getErrors());
						saveToken(request);
						return mapping.findForward("failure");
					}
				}

				if(!sessionBean.hasKBAccess(rhb.getIpOrg(), "REPORT", rhb.getCategoryCode(), rhb.getSubCategoryCode(), "DELETE")) {
					ActionErrors errors1 = new ActionErrors();
					errors1.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.noaccess.delete"));
					saveErrors(request, errors1);
					saveToken(request);
					return mapping.findForward("success");
				}

				if("CORPORATE".equals(rhb.getExternalAccessCode())) {
					if(!sessionBean.getCurrRole().isCRUD("REPORTCORPORATE", null, "D")) {
						errors = new ActionErrors();
						errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.corporate"));
						saveErrors(request, errors);
						saveToken(request);
						return mapping.findForward("success");
					}
				}
        		// A view id of null or Const.ZERO means no report view is attached, so the view
        		// access check is skipped.
        		if (rhb.getViewId() != null && !Const.ZERO.equals(rhb.getViewId())) {
					if(!sessionBean.hasRVAccess(rhb.getViewId(), "DELETE")) {
						errors = new ActionErrors();
						errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.noaccess.delete"));
						saveErrors(request, errors);
						saveToken(request);
						return mapping.findForward("success");
					}
        		}

				List<ReportHeaderBean> delList = new ArrayList<ReportHeaderBean>();
				delList.add(rhb);
				errors = MIReportProcess.deleteReports(miForm, delList);
	        	if(errors != null) {
		            saveErrors(request, errors);
		            saveToken(request);
		            return (mapping.findForward("failure"));
		        }

			} else if(item instanceof DashboardItem) {
				DashboardItem dashboard = (DashboardItem)item;
				// Organisation-owned tabs are deleted through deleteCorpTab, except a DRAFT copy
				// that has a non-zero parent group; such drafts and user tabs are handled as
				// favourites.
				boolean corpTab = "ORGANISATION".equals(dashboard.getRgb().getOwnerTypeCode());
				//a draft copy of another tab
				boolean isFavouriteDraft = "DRAFT".equals(dashboard.getRgb().getStatusCode()) && dashboard.getRgb().getParentGroupId() != null && !Const.ZERO.equals(dashboard.getRgb().getParentGroupId());
				if (corpTab && !isFavouriteDraft) {
					errors = DashboardProcess.deleteCorpTab(dashboard.getRgb().getGroupId(), sessionBean);
					if (errors != null) {
						saveErrors(request, errors);
						saveToken(request);
						return mapping.findForward("failure");
					}
				} else {
					//a favourite tab -> take off favourites
					dashboard.getRgb().setEndDate(i4DateTime.getCurrentDate(sessionBean.getUserLocalTimeZoneCode()));
					dashboard.getRgb().setStatusCode("DELETED");
					errors = DashboardProcess.saveReportGroup(null, dashboard.getRgb(), sessionBean);
					if(errors != null) {
						saveErrors(request, errors);
						saveToken(request);
						return (mapping.findForward("failure"));
					}
					//set attached favourite to delete
					PersonFavouriteBean pfb = new PersonFavouriteBean();
					pfb.setIpPerson(miForm.getIpPerson());
					pfb.setContentTypeCode("REPORTGROUP");
					pfb.setContentId(dashboard.getRgb().getGroupId());
					pfb.setFavouriteTypeCode("REPORTDASHBOARD");
					pfb.setEBChangeStat(EntityBean.EBC_DELETE);
					errors = MIReportProcess.savePersonFavourite(null, pfb,sessionBean);
					if(errors != null) {
						saveErrors(request, errors);
						saveToken(request);
						return (mapping.findForward("failure"));
					}
				}
				// The dashboard data on the form is flagged so the next dashboard use reloads it.
				miForm.setReloadDashboard(true);
			} else if(item instanceof StoryboardItem) {
				StoryboardItem sitem = (StoryboardItem)item;
				
				StoryboardProcess sbp = new StoryboardProcess();
				try {
					// Storyboard deletion needs DELETE access; a failed check returns to the list,
					// while an error while checking goes to "failure".
					if(!sbp.doesUserHaveStoryboardAccess(null, sitem.getSb(), sessionBean, "DELETE")) {
						log.info("User does not have access to delete this storyboard");
						errors = new ActionErrors();
						errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.storyboard.noaccess"));
						saveErrors(request, errors);
						saveToken(request);
						return mapping.findForward("success");
					}
				} catch (ActionErrorsException e1) {
					saveErrors(request, e1.getErrors());
					saveToken(request);
					return mapping.findForward("failure");
				}
				
				errors = sbp.deleteStoryboard(sitem.getSb(), sessionBean);
				if(errors != null) {
					saveErrors(request, errors);
					saveToken(request);
					return mapping.findForward("failure");
				}
			} else if(item instanceof DiscussionGroupItem) {
			}
			
			// The key is removed from both maps for every item type, including discussion groups,
			// for which nothing is deleted on the server.
			miForm.getContentItems().remove(key);
			miForm.getFilteredContentKeys().remove(key);
			
			action = "success";   
		}

		else if (action.equals("editItem")) {
			String key = request.getParameter("subAction");
			ContentItem item = miForm.getContentItems().get(key);
			if(item instanceof ReportItem) {
				ReportItem ri = (ReportItem)item;
				try {
					// Because the action passed here is "editItem", not "edit", prepareReportEdit
					// never returns "confirmEdit" from this branch.
					action = prepareReportEdit(miForm, sessionBean, action, ri.getRhb().getReportId());
				} catch (ActionErrorsException e) {
					saveErrors(request, e.getErrors());
					saveToken(request);
					return mapping.findForward("success");
				}
			} else if (item instanceof DashboardItem) {
				DashboardItem di = (DashboardItem) item;
				//if favourite, it always edits a draft
				if ("OPEN".equals(di.getRgb().getStatusCode()) && di.isUserFavourite()) {
					try {
						action = prepareDashboardEdit(sessionBean, miForm, di);
					} catch (ActionErrorsException e) {
						saveErrors(request, e.getErrors());
						saveToken(request);
						return mapping.findForward("success");
					}
				} else {
					request.setAttribute("DashId", di.getRgb().getGroupId());
					action = "MIDashboard";
				}
			} else if (item instanceof StoryboardItem){
				StoryboardItem si = (StoryboardItem)item;
				StoryboardProcess sbp = new StoryboardProcess();
				String internalURL = null;
				// An OPEN storyboard needs UPDATE access, is loaded in full and put into draft
				// before the editor opens; other statuses open the editor directly.
				if ("OPEN".equals(si.getSb().getStatusCode())) {
					try {
						if (!sbp.doesUserHaveStoryboardAccess(null, si.getSb(), sessionBean, "UPDATE")) {
							log.info("User does not have access to edit this storyboard");
							errors = new ActionErrors();
							errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.storyboard.noaccess"));
							saveErrors(request, errors);
							saveToken(request);
							return mapping.findForward("failure");
						}
					} catch (ActionErrorsException e) {
						saveErrors(request, e.getErrors());
						saveToken(request);
						return mapping.findForward("failure");
					}
					
					StoryboardObject so = new StoryboardObject();
					errors = sbp.loadStoryboard(si.getSb().getStoryboardId(), so, sessionBean, null);

					if(errors != null) {
						saveErrors(request, errors);
						saveToken(request);
						return (mapping.findForward("failure"));
					}                	

					errors = sbp.putStoryboardIntoDraft(so, sessionBean);

					if(errors != null) {
						saveErrors(request, errors);
						saveToken(request);
						return (mapping.findForward("failure"));
					}
					
					internalURL = sbp.getInternalURL(si.getSb().getStoryboardUUID(),si.getSb().getIpOrg());

				} else {
					internalURL = sbp.getInternalURL(si.getSb().getStoryboardUUID(),si.getSb().getIpOrg());
				}
				// Storyboard editing leaves through a redirect to the editor's internal URL.
				forward = new ActionForward(internalURL, true);
				return forward;
			} else if (item instanceof DiscussionGroupItem) {
				DiscussionGroupItem di = (DiscussionGroupItem) item;
				// Discussion group editing needs edit rights on the group, then opens the group
				// page on its settings tab.
				if (!di.getGroup().userCanEditDiscussionGroup(sessionBean)) {
					log.info("User does not have access to edit this discussion group");
					errors = new ActionErrors();
					errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("mi.text.discussiongroup.noaccess.edit"));
					saveErrors(request, errors);
					saveToken(request);
					return mapping.findForward("failure");
				}
				request.setAttribute("GroupId", di.getGroup().getDgb().getGroupId());
				request.setAttribute("DiscussionTab", "settings");
				action = "MIDiscussionGroupEntry";
			}
		}

		else if (action.equals("copyItem")) {
			String key = request.getParameter("subAction");
			ContentItem item = miForm.getContentItems().get(key);
			if(item instanceof ReportItem) {
				ReportItem ri = (ReportItem)item;
				try {
					action = cloneReportForEdit(miForm, sessionBean, ri.getRhb());
				} catch (ActionErrorsException e) {
					saveErrors(request, e.getErrors());
					saveToken(request);
					return mapping.findForward("success");
				}
			} else if (item instanceof DashboardItem) {
				DashboardItem di = (DashboardItem) item;
				// Dashboard data flagged as stale is reloaded first so the tab lookup sees the
				// current list.
				if(miForm.isReloadDashboard()) {
					errors = DashboardProcess.loadDashboard(null, miForm, sessionBean);
					if(errors != null) {
						saveErrors(request, errors);
						saveToken(request);
						return mapping.findForward("failure");
					}
				}
	        	DashboardTabCollection foundTabs = miForm.getTabList().filterByTabId(di.getRgb().getGroupId());
	        	DashboardTabForm tabForm = null;
	        	// When the user has no tab for this dashboard it is loaded into a fresh tab form
	        	// from the item's group bean; otherwise the first matching tab is copied.
	        	if (foundTabs.size() == 0) {
        			//User has no favourite of that tab, load it
	        		tabForm = new DashboardTabForm();
	        		tabForm.setRgb(di.getRgb());
	        		errors = DashboardProcess.loadDashboardTab(null, tabForm, sessionBean);
    				if(errors != null) {
						saveErrors(request, errors);
						saveToken(request);
						return mapping.findForward("failure");
					}	
        		} else {
        			tabForm = foundTabs.get(0);
        		}
	        	
				//create copy and add as favourite
	        	errors = DashboardProcess.cloneReportGroup(miForm, tabForm, true, sessionBean);
				if(errors != null) {
					saveErrors(request, errors);
					saveToken(request);
					return mapping.findForward("failure");
				}
	        	ReportGroupBean rgb = miForm.getRgb();
	        	
	        	PersonFavouriteBean pfb = new PersonFavouriteBean();
	        	pfb.setIpPerson(miForm.getIpPerson());
	        	pfb.setContentTypeCode("REPORTGROUP");
	        	pfb.setContentId(rgb.getGroupId());
	        	pfb.setStartDate(i4DateTime.getCurrentDate("GMT"));
		    	pfb.setStartTimestamp(new Timestamp(System.currentTimeMillis()));
		    	pfb.setFavouriteTypeCode("REPORTDASHBOARD");
		    	// The new favourite goes after the highest sequence number among tabs that have a
		    	// favourite: numbers 1, 3 and 2 give 4, and no favourites give 1.
		    	int seqNo = 0;
		    	//find last sequence number to add tab at end
		    	for (int i=0;i<miForm.getTabList().size();i++) {        		
		    		DashboardTabForm dtf = miForm.getTabList().get(i);
		    		if(dtf.getPfb() != null && dtf.getPfb().getSequenceNumber().intValue() > seqNo) seqNo = dtf.getPfb().getSequenceNumber().intValue();
		    		
		    	}
		    	pfb.setSequenceNumber(new Integer(seqNo+1));
        	
		    	errors = MIReportProcess.savePersonFavourite(null, pfb,sessionBean);
		    	if(errors != null) {
		    		saveErrors(request, errors);
		    		saveToken(request);
		    		return (mapping.findForward("failure"));
		    	}
				DashboardTabForm newTab = new DashboardTabForm();
		    	newTab.setRgb(rgb);
		    	newTab.setPfb(pfb); 
		        miForm.getTabList().add(newTab);
	        	// The copy becomes the current tab and the previous one is kept so the dashboard
	        	// page opens on the new copy.
	        	miForm.setPrevTabId(miForm.getTabId());
        		miForm.setTabId(rgb.getGroupId());
	    		action = "MIDashboard";
			} else if (item instanceof StoryboardItem) {
				StoryboardItem si = (StoryboardItem) item;
				StoryboardProcess sbp = new StoryboardProcess();
				StoryboardObject so = new StoryboardObject();
				errors = sbp.loadStoryboard(si.getSb().getStoryboardId(), so, sessionBean, null);

				if (errors != null) {
					saveErrors(request, errors);
					saveToken(request);
					return (mapping.findForward("failure"));
				}                	
                
                // The copy's title is the original title plus a suffix from the message resources.
                String title = si.getSb().getTitle() + " " + UtilString.getResourceString(request, "mi.text.storyboard.copy.suffix");
                StoryboardObject so_copy = new StoryboardObject();
                errors = sbp.copyStoryboard(so, so_copy, sessionBean, null, title);
                
                if (errors != null) {
					saveErrors(request, errors);
					saveToken(request);
					return (mapping.findForward("failure"));
				}                
                                
                // After copying, the user is redirected to the copy's internal URL.
                String internalURL = sbp.getInternalURL(so_copy.getStoryboardUUID(),so_copy.getStoryboardBean().getIpOrg(),true);
	            forward = new ActionForward(internalURL, true);
	            return forward;
			}
		}
				
		else if (action.equals("csvPreview")) {
			// The CSV preview is told it was entered from the report list so it can return here.
			miForm.setCsvEntry(MIForm.CSVEditEntry.REPORTLIST);
			action = "MICsvPreview";
		}
		
		//See if we should reload the report list or not.
		else if (action.startsWith("topNav")) {
			//remove this from the session, so it gets reloaded.
			session.removeAttribute(mapping.getName());
		}
		
		// Favourites are reloaded once for every branch that set the flag, and the flag is cleared
		// so later requests skip the reload.
		if (miForm.isReloadFavourites()) {
       		errors = MIReportProcess.loadFavourites(miForm,sessionBean);
			if(errors != null) {
				saveErrors(request, errors);
				saveToken(request);
				return mapping.findForward("failure");
			}
			miForm.setReloadFavourites(false);
        }

		// A new token is saved on every path that reaches the final forward.
		saveToken(request);

		log.info("MIReportsAction exiting with action: " + action);

		// The action string is the forward name; a name with no mapped forward makes findForward
		// return null.
		forward = mapping.findForward(action);

		return (forward);

	}
	
	/**
	 * Checks that the user may edit the report, moves it into a draft and returns the editor
	 * forward for its action family, or "confirmEdit"; refusals are thrown as
	 * ActionErrorsException for the caller to show.
	 */
	private String prepareReportEdit(MIForm miForm, SessionBean sessionBean, String action,
			Integer reportId)throws ActionErrorsException {
    	ActionErrors errors = null;
		// The header comes from the content item when the report is in the list, else from the
		// form's report list.
		ReportItem reportItem = (ReportItem) miForm.getContentItems().get("REPORT|"+reportId);
		ReportHeaderBean rhb = null;
		if(reportItem == null) {
			rhb = miForm.getReport(reportId) ;
		} else {
			rhb = reportItem.getRhb();
		}
		ReportHeaderBean clone = null;
		// For a published report an existing draft copy is edited instead; it is used only when
		// the user last modified it or it is CORPORATE and the user holds SEECORPDRAFT, otherwise
		// editing is refused.
		if("OPEN".equals(rhb.getReportStatusCode())) {
            clone = MIReportProcess.loadCloneReportHeader(null,rhb.getReportId());
			if (clone != null) {
				if (sessionBean.getPrsnBean().getIpPerson().equals(clone.getIpLastModifier()) || ("CORPORATE".equals(clone.getExternalAccessCode()) && sessionBean.hasFunction("SEECORPDRAFT"))) {
					rhb = clone;//If current user owns draft, then update it
				} else {
					log.info("User does not have access to edit the draft version of this report");
					throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.noaccess.edit"));
				}
			}
		}
		miForm.setParameterWarning(false);
		String cat = rhb.getSubCategoryCode();

		// A blank subcategory is checked as "INDEX" in the access test below.
		if (cat == null || cat.trim().length() == 0) {
			cat = "INDEX";
		}

		// Edit needs all of: UPDATE category access; org 1 or an update type other than "I4";
		// report view UPDATE access for JAVA reports; source UPDATE access and the RUNTYPE
		// function for SQL reports; and a report org equal to the form's org.
		if (sessionBean.hasKBAccess(rhb.getIpOrg(), "REPORT", rhb.getCategoryCode(), cat, "UPDATE")
				&& (sessionBean.getOrgBean().getIpOrg().intValue() == 1 || !rhb.getUpdateTypeCode().equals("I4"))
				&& (!"JAVA".equals(rhb.getActionFamilyCode()) || sessionBean.hasRVAccess(rhb.getViewId(), "UPDATE"))
				&& (!"SQL".equals(rhb.getActionFamilyCode()) || sessionBean.checkSourceAccess(rhb.getSourceId(), "UPDATE"))
				&& (!"SQL".equals(rhb.getActionFamilyCode()) || sessionBean.getCurrRole().hasFunction("RUNTYPE"))
				&& rhb.getIpOrg().equals(miForm.getIpOrg())) {
			if("CORPORATE".equals(rhb.getExternalAccessCode())) {
				if(!sessionBean.getCurrRole().isCRUD("REPORTCORPORATE", null, "U")) {
					throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.corporate"));
				}				
			}
			boolean refreshEdit = false;
			// For a corporate report last modified by someone else, a user with SEECORPDRAFT is
			// asked to confirm; the report id is stored and "confirmEdit" re-enters with that id,
			// which skips this step because the action is no longer "edit".
			if(sessionBean.hasFunction("SEECORPDRAFT") && "CORPORATE".equals(rhb.getExternalAccessCode())) {
				if(!rhb.getIpLastModifier().equals(sessionBean.getPrsnBean().getIpPerson())) {
					refreshEdit = true;
				}
			}
			//after checking user role also if edit action check if we should warn user about concurrent edit
			if(refreshEdit) {
				if(action.equals("edit")) {
					miForm.setDisplayReportId(reportId);
					return "confirmEdit";
				}
			}
			
			ReportWrapperBean rwb = null;
			// A published report is cloned into a draft with cloneReport(..., true) and the report
			// named by copyReportId is then loaded as the edit copy; an unpublished report is
			// loaded and edited in place.
			if (rhb.getReportStatusCode().equals("OPEN")) {
				//published report, create a draft copy of it
				miForm.setCopyReportId(rhb.getReportId());
				
				errors = MIReportProcess.cloneReport(miForm, sessionBean, true);
				if(errors != null) {
					throw new ActionErrorsException(errors);
				}
				
				miForm.setRwb(new ReportWrapperBean());
				
				ReportWrapperBean newRwb = new ReportWrapperBean();
				errors = MIReportProcess.loadReport(null,miForm.getCopyReportId(),newRwb);
				
				if (errors != null) {
					throw new ActionErrorsException(errors);
				}				
				miForm.setRwb(newRwb);
				rwb = newRwb;
			} else {
				//report is not published, edit it directly
				rwb = new ReportWrapperBean();
				rwb.setReportHeader(rhb);
				miForm.setRwb(rwb);
				errors = MIReportProcess.loadReport(miForm, sessionBean);
				
				if (errors != null) {
					throw new ActionErrorsException(errors);
				}				
			}
			
			// sub queries are not allowed without the SUBQUERIES function
			if (sessionBean.hasFunction("SUBQUERIES") == false) {
				MIReportProcess.loadReportAssociates(reportId, rwb.getRabList());
				if (rwb.getSubQueryList().size() > 0) {
					throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.noaccess.edit"));

				}
			}
			// The flag records whether the header was already DRAFT before it is forced to DRAFT
			// below.
			miForm.setEntryStatusEd(miForm.getRwb().getReportHeader().getReportStatusCode().equals("DRAFT"));
			
			miForm.setInEdit(true);
			//ensure header is draft
			miForm.getRwb().getReportHeader().setReportStatusCode("DRAFT");
			ReportDefinitionCache.getInstance().removeReportDefinition(rwb.getReportHeader().getReportId());
			miForm.getRwb().getReportHeader().setIpLastModifier(sessionBean.getPrsnBean().getIpPerson());
			errors = ReportHeaderProcess.saveReportHeader(miForm);
			if(errors != null) {
				throw new ActionErrorsException(errors);
			}
			//remove any toggle status for the report data
			Iterator iter = miForm.getToggleStatus().keySet().iterator();
			while(iter.hasNext()) {
				String key = (String) iter.next();
				if(key.startsWith("reportdata|"))
					iter.remove();
			}
			//Create event
			Map<String,Object>params = new HashMap<String,Object>();
			params.put("report",rwb.getReportHeader().getReportId());
			MIReportProcess.createEvent(null,"REPORT","RPTEDIT",params,sessionBean.getPrsnBean().getIpPerson(),rwb.getReportHeader().getReportId(),sessionBean.getOrgBean().getIpOrg(),sessionBean.getRemoteHost(),rwb.getReportHeader().getReportId());	

			// The editor forward follows the action family: JAVA and EXCEL share "reportfields";
			// an unlisted family returns the incoming action unchanged.
			if ("JAVA".equals(rwb.getReportHeader().getActionFamilyCode()) || "EXCEL".equals(rwb.getReportHeader().getActionFamilyCode())) {
				action = "reportfields";	
			} else if ("SQL".equals(rwb.getReportHeader().getActionFamilyCode())) {
				action = "MIReportSQL";	
			} else if ("JASPER".equals(rwb.getReportHeader().getActionFamilyCode())) {
				action = "MIReportJasper";	
			} else if ("BIRT".equals(rwb.getReportHeader().getActionFamilyCode())) {
				action = "MIReportBIRT";	
			} else if ("SSRS".equals(rwb.getReportHeader().getActionFamilyCode())) {
				action = "MIReportSSRS";	
			} else if ("MDX".equals(rwb.getReportHeader().getActionFamilyCode())) {
				action = "MIReportMDX";	
			}
			return action;
		} else {
			// Any failed condition of the access test gives the same no-access error.
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE,new ActionError("error.reports.noaccess.edit"));
		}
	}
	
	/**
	 * Prepares a dashboard tab for editing and returns "MIDashboard"; organisation tabs are edited
	 * through a draft copy, user favourite tabs directly; refusals are thrown as
	 * ActionErrorsException.
	 */
	private String prepareDashboardEdit(SessionBean sessionBean, MIForm miForm, DashboardItem di) 
		throws ActionErrorsException {
		if(miForm.isReloadDashboard()) {
			ActionErrors errors = DashboardProcess.loadDashboard(null, miForm, sessionBean);
			if(errors != null) {
				throw new ActionErrorsException(errors);
			}
		}
		// The tab must be in the user's loaded tab list; if not, a general process error is
		// thrown.
		DashboardTabCollection dc = miForm.getTabList().filterByTabId(di.getRgb().getGroupId());
		DashboardTabForm dtf = null;
		if (dc.size() == 0) {
			log.warn("Requested dashboard tab is not in the user's list");
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
		} else {
			dtf = dc.get(0);
		}

		//change current tab to requested tab
		miForm.setTabId(dtf.getRgb().getGroupId());
		// Organisation tabs need corporate UPDATE access, and a tab no longer editable flags the
		// dashboard for reload before failing so the list is fresh next time.
		if ("ORGANISATION".equals(dtf.getRgb().getOwnerTypeCode()) ) {
			// See if  have Update access		
			boolean updateAccess = DashboardProcess.checkCorpTabAccess(null, dtf.getRgb(), sessionBean, "UPDATE");

			if (!updateAccess) {
				log.warn("User does not have access to edit this tab");
				throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.dash.tab.access.edit"));
			}
			
			miForm.setShowAccess(updateAccess);
			//verify that the tab is still editable
			boolean errorFound = !DashboardProcess.checkTabExistsEditable(sessionBean.getPrsnBean().getIpPerson(), dtf.getRgb().getGroupId());
			//if not, reload to refresh the tab list
			if (errorFound) {
				miForm.setReloadDashboard(true);
				throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.dash.tab.refreshedit"));
			}
			
			// Every child tab of an OPEN tab is checked: a DRAFT child needs the DRAFTDASHBOARDS
			// function and is refused when the user returned by checkUserEditing is currently
			// logged in.
			if ("OPEN".equals(dtf.getRgb().getStatusCode()) ) {
				Integer userEditing ;
				// Check to see if another copy of this dashboard is already being edited
				ArrayList siblings = DashboardProcess.loadChildTabs(dtf.getRgb().getGroupId());
				ReportGroupBean child = null;
				for(int i=0; i<siblings.size(); i++) {
					child = (ReportGroupBean) siblings.get(i);
					if("DRAFT".equals(child.getStatusCode())) {
						if(!sessionBean.hasFunction("DRAFTDASHBOARDS")) {
							log.warn("A draft version of this tab already exists");
							throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.dash.tab.noedit"));
						}
						userEditing = DashboardProcess.checkUserEditing(di.getUUID(), di.getRgb().getGroupId());
						if(SysSessionListener.isUserLoggedIn(userEditing)) {
							log.warn("Dashboard owner is logged in and may be editing it concurrently");
							throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("mi.text.dashboard.edit.unable.edit.userloggedin"));
						} 
					}
				}

				//no parallel edits, can edit without concerns

				ReportGroupBean search = DashboardProcess.getDraftTab(null, dtf.getRgb().getPublishUUID(), dtf.getRgb().getGroupId());
				
				// An existing draft for this tab is taken over by the current user and opened
				// instead of making another copy.
				if (search != null) {
					DashboardProcess.takeDraftTabOwnership(sessionBean, search);
					miForm.setTabId(search.getGroupId());
					miForm.setSubCategoryCode(null);
					miForm.setReloadDashboard(true);
					return "MIDashboard";
				}
				
				// With no draft, cloneReportGroup(..., false) copies the tab; the copy is then
				// read from the form's group bean.
				ActionErrors errors = DashboardProcess.cloneReportGroup(miForm, dtf, false, sessionBean);
				if(errors != null) {
					throw new ActionErrorsException(errors);
				}				
				//Create event
				java.util.Map<String, Object> params = new java.util.HashMap<String, Object>();
				params.put("reportgroup", dtf.getRgb().getGroupId());
				params.put("parentgroup", dtf.getRgb().getParentGroupId());
				MIReportProcess.createEvent(null, "REPORT", "DASHEDIT", params,
						sessionBean.getPrsnBean().getIpPerson(),
						dtf.getRgb().getGroupId(), sessionBean.getOrgBean().getIpOrg(),
						sessionBean.getRemoteHost(),
						dtf.getRgb().getGroupId());
				
				ReportGroupBean rgb = miForm.getRgb();
				
				//create user favourite record to link to the copy
				PersonFavouriteBean pfb = new PersonFavouriteBean();
				pfb.setIpPerson(miForm.getIpPerson());
				pfb.setContentTypeCode("REPORTGROUP");
				pfb.setContentId(rgb.getGroupId());
				pfb.setStartDate(i4DateTime.getCurrentDate("GMT"));
				pfb.setStartTimestamp(new Timestamp(System.currentTimeMillis()));
				pfb.setFavouriteTypeCode("REPORTDASHBOARD");
				// The copy's favourite takes the original tab's sequence number so it sits in the
				// same place; the original tab must have a favourite bean here.
				pfb.setSequenceNumber(dtf.getPfb().getSequenceNumber());

				errors = MIReportProcess.savePersonFavourite(null, pfb,sessionBean, false);
				if(errors != null) {
					throw new ActionErrorsException(errors);
				}
				//hide original tab
				dtf.setHidden(true);
				//add copy in its place
				int index = -1;
				for(int i = 0;i<miForm.getTabList().size(); i++) {
					if(dtf.getRgb().getGroupId().equals(miForm.getTabList().get(i).getRgb().getGroupId())) {
						index = i;
						break;
					}
				}
				dtf = new DashboardTabForm();
				dtf.setRgb(rgb);
				dtf.setPfb(pfb);
				if(index >=0) {
					miForm.getTabList().add(index,dtf);
				} else miForm.getTabList().add(dtf);	
				miForm.setPrevTabId(miForm.getTabId());
				miForm.setTabId(rgb.getGroupId());
				return "MIDashboard";
			} else {
				//already editing this draft, continue with a copy
				miForm.setRgb(dtf.getRgb().duplicate());
			}
		} else {
			//assume Favourite
			dtf.getRgb().setStatusCode("DRAFT");
			if(dtf.getRgb().getEBChangeStat()==EntityBean.EBC_UPDATE) {
				ActionErrors errors = DashboardProcess.saveReportGroup(null, dtf.getRgb(), sessionBean);
				if(errors != null) {
					throw new ActionErrorsException(errors);
				}
				//Create event
				java.util.Map<String, Object> params = new java.util.HashMap<String, Object>();
				params.put("reportgroup", dtf.getRgb().getGroupId());
				MIReportProcess.createEvent(null, "REPORT", "DASHEDIT", params,
						sessionBean.getPrsnBean().getIpPerson(),
						dtf.getRgb().getGroupId(), sessionBean.getOrgBean().getIpOrg(),
						sessionBean.getRemoteHost(),
						dtf.getRgb().getGroupId());
				
			}
		}
		return "MIDashboard";
	}

	/**
	 * Copies a report for editing and returns the editor forward; only READ category access is
	 * needed, but JAVA and EXCEL reports need view UPDATE access and SQL reports need source
	 * UPDATE access and the RUNTYPE function.
	 */
	private String cloneReportForEdit(MIForm miForm, SessionBean sessionBean, ReportHeaderBean rhb) throws ActionErrorsException {
			if(sessionBean.hasKBAccess(rhb.getIpOrg(), "REPORT", rhb.getCategoryCode(), rhb.getSubCategoryCode(), "READ")
					&& (!"JAVA".equals(rhb.getActionFamilyCode()) || sessionBean.hasRVAccess(rhb.getViewId(), "UPDATE"))
					&& (!"EXCEL".equals(rhb.getActionFamilyCode()) || sessionBean.hasRVAccess(rhb.getViewId(), "UPDATE"))
					&& (!"SQL".equals(rhb.getActionFamilyCode()) || sessionBean.checkSourceAccess(rhb.getSourceId(), "UPDATE"))
					&& (!"SQL".equals(rhb.getActionFamilyCode()) || sessionBean.getCurrRole().hasFunction("RUNTYPE"))) {
				
				// sub queries are not allowed without the SUBQUERIES function
				if (sessionBean.hasFunction("SUBQUERIES") == false) {
					ReportWrapperBean rwb=new ReportWrapperBean(ReportDefinitionCache.getInstance().getReportDefinition(rhb.getReportId()));
					Iterator<ReportAssociateBean> iter = rwb.getRabList().iterator();
					while (iter.hasNext()) {
						ReportAssociateBean rab = iter.next();
						if("SUBQUERY".equals(rab.getRltshpTypeCode())) {
							throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.noaccess.edit"));
						}               	
					}
				}
				miForm.setCopyReportId(rhb.getReportId());

                // Unlike prepareReportEdit, cloneReport is called with false, and the report named
                // by copyReportId is then loaded as the new copy.
                ActionErrors errors = MIReportProcess.cloneReport(miForm, sessionBean, false);
                if(errors != null) {
                	throw new ActionErrorsException(errors);
                }
                ReportWrapperBean newRwb = new ReportWrapperBean();
                errors = MIReportProcess.loadReport(null,miForm.getCopyReportId(),newRwb);
                if (errors != null) {
                	throw new ActionErrorsException(errors);
                }				
                miForm.setRwb(newRwb);
                // The copy's header is set to DRAFT on the loaded bean and its cached definition
                // is evicted before edit mode starts.
                newRwb.getReportHeader().setReportStatusCode("DRAFT");
                ReportDefinitionCache.getInstance().removeReportDefinition(newRwb.getReportHeader().getReportId());
            	miForm.setInEdit(true);
            	//Create event
    			Map<String,Object>params = new HashMap<String,Object>();
    			params.put("report",newRwb.getReportHeader().getReportId());
    			MIReportProcess.createEvent(null,"REPORT","RPTEDIT",params,sessionBean.getPrsnBean().getIpPerson(),newRwb.getReportHeader().getReportId(),sessionBean.getOrgBean().getIpOrg(),sessionBean.getRemoteHost(),newRwb.getReportHeader().getReportId());	
				//remove any toggle status for the report data
				Iterator iter = miForm.getToggleStatus().keySet().iterator();
				while(iter.hasNext()) {
					String key = (String) iter.next();
					if(key.startsWith("reportdata|"))
						iter.remove();
				}
            	String action = null;
    			
                // Same family-to-forward mapping as prepareReportEdit, except that an unlisted
                // family leaves action as null.
                if ("JAVA".equals(newRwb.getReportHeader().getActionFamilyCode()) || "EXCEL".equals(newRwb.getReportHeader().getActionFamilyCode())) {
                	action = "reportfields";	
    			} else if ("SQL".equals(newRwb.getReportHeader().getActionFamilyCode())) {
    				action = "MIReportSQL";	
    			} else if ("JASPER".equals(newRwb.getReportHeader().getActionFamilyCode())) {
    				action = "MIReportJasper";	
    			} else if ("BIRT".equals(newRwb.getReportHeader().getActionFamilyCode())) {
    				action = "MIReportBIRT";	
    			} else if ("SSRS".equals(newRwb.getReportHeader().getActionFamilyCode())) {
    				action = "MIReportSSRS";	
    			} else if ("MDX".equals(newRwb.getReportHeader().getActionFamilyCode())) {
    				action = "MIReportMDX";	
    			}
                return action;
			} else {
				throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.reports.noaccess.edit"));
			}
	}

}
