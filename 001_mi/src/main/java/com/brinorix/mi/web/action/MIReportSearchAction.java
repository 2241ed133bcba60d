package com.brinorix.mi.web.action;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportImageItemBean;
import com.brinorix.mi.process.MIImageProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.AuthUtil;

import java.io.IOException;
import java.util.ArrayList;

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
 *	This action takes care of search-criteria and paging for the report search.
 */
public final class MIReportSearchAction extends Action {

	private static final String VERSION_ID = "$Id$";

	// log4j logger setup
	static Category log = Category.getInstance(MIReportSearchAction.class.getName());

    /**
     * Handles the non-ajax report search screen. A null action does a full load and resets the
     * filters, and each recognised action rewrites action to "success". Any other value is passed
     * unchanged to findForward as the forward name.
     */
    @Override
	public ActionForward execute(ActionMapping mapping,
    							 ActionForm form,
    							 HttpServletRequest request,
    							 HttpServletResponse response) throws IOException, ServletException {

    	ActionErrors myErrors = null;
    	SessionBean sessionData = null;
    	HttpSession hSession = request.getSession();

    	log.info("MIReportSearchAction entered");

    	// get SessionData bean from session
    	sessionData = (SessionBean)hSession.getAttribute("SessionData");

        // if there's no SessionData bean present anywhere, create an empty one: it will be invalid
    	// and the user is prompted to logon on calling checkLogon
        if (sessionData == null) {
            sessionData = new SessionBean();
        }

        // check, if user is logged on to use this function
        String errorAction = AuthUtil.checkLogonFunction(sessionData, request, "MIREPORT");
        // A non-null result is the name of the forward to use; the errors saved are the ones held
        // on the session bean.
        if (errorAction != null) {
        	saveErrors(request, sessionData.getErrors());
            return new ActionForward(errorAction,false); // forward to output page
        }
        
        MIForm rmForm = (MIForm)form;


        String action = request.getParameter("action");
        log.debug("==> Requested action: " + action);
        String fgis = request.getParameter("filterGis");
        String showWMS = request.getParameter("showWMS");
        
        // no action - initial load of the search screen
        if (action == null) {
        	// Set before the load, so it stays on the form even when the load fails and "failure"
        	// is used.
        	rmForm.setReturnAction(request.getParameter("return"));        	
        	myErrors = MIReportProcess.loadCorporateReports(rmForm);
        	
        	// save errors in the request 
     		if (myErrors != null) {
     			saveErrors(request,myErrors);
     			
     			// return to previous page via specified mapping
     			return mapping.findForward("failure");
     		}
     		// initialise the filters...
     		rmForm.setFilterCategory(null);
     		rmForm.setFilterSubCategory(null);
     		rmForm.setSearchString(null);
     		// Paging starts at row 0 with 10 rows per page. "forward" and "back" step pageStart by
     		// pageSize, e.g. 0 -> 10 -> 20.
     		rmForm.setPageStart(0);
     		rmForm.setPageSize(10);
     		// Only the exact, case-sensitive string "true" turns the filter on. A missing
     		// parameter or any other value turns it off.
     		if("true".equals(fgis))     // we are searching for GIS reports
     			rmForm.setFilterGIS(new Boolean(true));
     		else
     			rmForm.setFilterGIS(new Boolean(false));
     		
     		if("true".equals(showWMS))     // we are searching for WMS reports
     			 rmForm.setWmsSearch(true);		
     		else
     			rmForm.setWmsSearch(false);
     		
     		//default showing report list.
     		rmForm.setPage(1);
     		// Rewritten to the forward name so the common exit below forwards to "success".
     		action = "success";
        }
        else if (action.equals("filter")) {
        	// A new filter starts again at the first page; the page size is kept.
        	rmForm.setPageStart(0);
        	action = "success";
        }
        else if (action.equals("back")) {
        	// Steps back one page, e.g. pageStart 20 with pageSize 10 becomes 10.
        	rmForm.setPageStart(rmForm.getPageStart() - rmForm.getPageSize());
        	action = "success";
        }
        else if (action.equals("forward")) {
        	rmForm.setPageStart(rmForm.getPageStart() + rmForm.getPageSize());
        	action = "success";
        }
        else if(action.equals("reportTab")) {
      
          	// Resets to the same defaults as the initial load. The GIS and WMS flags are left as
          	// they are.
          	rmForm.setPage(1);    
          	rmForm.setFilterCategory(null);
         	rmForm.setFilterSubCategory(null);
         	rmForm.setSearchString(null);
         	rmForm.setPageStart(0);
         	rmForm.setPageSize(10);
          	
          	action = "success";
        }
        else if(action.equals("wmsTab")) {
      
          	// Page 2 is the WMS layer view. Unlike the report tab, the category filters are kept.
          	rmForm.setPage(2); 
         	rmForm.setSearchString(null);
         	rmForm.setPageStart(0);
         	rmForm.setPageSize(10);
 
         	//load WMS Layers for this PrimaryOrg...
             ArrayList<ReportImageItemBean> wmsLayers = new ArrayList<ReportImageItemBean>();
     		// wmsLayers is passed in to receive the layers. It is set on the form only when no
     		// errors come back, so a failed load leaves the earlier list in place.
     		myErrors = MIImageProcess.loadImages(null, rmForm.getIpPrimaryOrg(), rmForm.getIpOrg(), "WMSLAYER", null, wmsLayers); 
         	
         	// save errors in the request 
      		if (myErrors != null) {
      			saveErrors(request,myErrors);
      			
      			// return to previous page via specified mapping
      			return mapping.findForward("failure");
      		}
      		rmForm.setWmsLayerList(wmsLayers);
          	action = "success";
        }
        else if(action.equals("filterWms")) {
         	//load WMS Layers for this PrimaryOrg...
             ArrayList<ReportImageItemBean> wmsLayers = new ArrayList<ReportImageItemBean>();
     		// Same load as "wmsTab", but page, paging and search string are left alone, so the
     		// current search text is applied below.
     		myErrors = MIImageProcess.loadImages(null, rmForm.getIpPrimaryOrg(), rmForm.getIpOrg(), "WMSLAYER", null, wmsLayers); 
         	
         	// save errors in the request 
      		if (myErrors != null) {
      			saveErrors(request,myErrors);
      			
      			// If we have an error, set the token again to enable back button
      		 	saveToken(request);
      		 	
      			// return to previous page via specified mapping
      			return mapping.findForward("failure");
      		}
      		   
    		// Cycle through the dataset and select only those records which contain the search string in the layer name.
                ArrayList<ReportImageItemBean> filteredWmsLayers = new ArrayList<ReportImageItemBean>();
    		
        		for(ReportImageItemBean layer : wmsLayers)
        			{
        				// A null or blank search string keeps every layer. Otherwise the untrimmed
        				// text is matched case-insensitively anywhere in the image name, e.g.
        				// "road" matches "MAIN_ROADS".
        				if(rmForm.getSearchString()!= null && rmForm.getSearchString().trim().length() != 0)
        					{
        						if(!layer.getImageName().toUpperCase().contains(rmForm.getSearchString().toUpperCase()))
        								continue;
        					}
        					
        					filteredWmsLayers.add(layer);
        			} //for 
      		    
    			// The filtered subset replaces the form's list. Each filter starts from a fresh
    			// load, not from this subset.
    			rmForm.setWmsLayerList(filteredWmsLayers);
        	
          	action = "success";
        }
        
        

        log.info("MIReportSearchAction exiting with action: " + action);

        // forward to calling action or page
		return mapping.findForward(action);
	}
}
