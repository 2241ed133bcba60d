/*
 * Handles the Ajax calls of the report search screen and keeps all search state in the shared
 * MIForm between calls. On each call it copies the search string and category filters from the
 * request into the form, then branches on the "action" parameter. "initialise" loads corporate
 * reports and can narrow them to GIS map reports. The paging and tab actions move pageStart or
 * reset filters, the WMS actions load and filter layers, and "getCats" answers with JSON. Any
 * other outcome redirects to the WMS search include, and errors from the process layer are thrown
 * as ActionErrorsException.
 */
package com.brinorix.mi.web.action;

import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportDefinitionBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportImageItemBean;
import com.brinorix.mi.process.MIImageProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.util.ChartObject;
import com.brinorix.mi.util.ReportDefinitionCache;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.AjaxResult;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilInteger;
import com.brinorix.util.UtilString;
import com.brinorix.web.action.AjaxAction;

import java.util.ArrayList;
import java.util.List;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;
import org.apache.struts.action.ActionForm;
import org.apache.struts.action.ActionMapping;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 *	This action takes care of search-criteria and paging for the report search (ajax version).
 */
public class MIReportSearchAjaxAction extends AjaxAction {

	// log4j logger setup
	private final static Logger log = Logger.getLogger(MIReportSearchAjaxAction.class.getName());

	/**
	 * Override hook of AjaxAction; it answers true for every request.
	 */
	@Override
	protected boolean checkLogon() {
		return true;
	}

	/**
	 * Function code handed to AjaxAction alongside checkLogon.
	 */
	@Override
	protected String checkLogonFunction() {
		return "MIREPORT";
	}

	@Override
	protected AjaxResult runAction(ActionMapping mapping, ActionForm form, HttpServletRequest request, HttpServletResponse response)
	throws Exception {
		log.info("MIReportSearchAjaxAction entered");

		HttpSession hSession = request.getSession();
		SessionBean sessionData = (SessionBean)hSession.getAttribute("SessionData");

		String action = request.getParameter("action");
		log.debug("Requested action: " + action);
		String redirectTo = null;

		MIForm rmForm = (MIForm)form;
		// These three values are overwritten on every call, so a parameter missing from the
		// request sets its filter to null.
		rmForm.setSearchString(request.getParameter("searchString"));
		rmForm.setFilterCategory(request.getParameter("filterCategory"));
		rmForm.setFilterSubCategory(request.getParameter("filterSubCategory"));       

        // chartId is used only to build the redirect URL at the end.
        Integer chartId=UtilInteger.TryParse(request.getParameter("chartId"));

		if("initialise".equals(action)) {
			// Boolean.valueOf yields true only for "true" in any letter case, so an absent or
			// other value gives false.
			Boolean filterGis = Boolean.valueOf(request.getParameter("filterGis"));
			Boolean showWMS = Boolean.valueOf(request.getParameter("showWMS"));
			
			rmForm.setWmsSearch(showWMS);
			rmForm.setFilterGIS(filterGis);

			List<ReportHeaderBean> results = new ArrayList<ReportHeaderBean>();
			
    		// The results list accumulates reports for the person search org and, when different,
    		// the user's own org. Each load is read back from the form's search results before the
    		// next load runs.
    		if(showWMS || filterGis){ // GIS/WMS search: load reports for the person search org and for the user's own org
    			ActionErrors myErrors = MIReportProcess.loadCorporateReports(rmForm, sessionData.getPersonSearchIpOrg());             
    			if(myErrors != null){
					throw new ActionErrorsException(myErrors);
				}
    			if(rmForm.getSearchResults() != null)
    				results.addAll(rmForm.getSearchResults());
    			// getPersonSearchIpOrg is dereferenced here, so it must be non-null on this path.
    			if(!sessionData.getPersonSearchIpOrg().equals(sessionData.getOrgBean().getIpOrg()) ) {
    				// Corp Reports...
    				 myErrors = MIReportProcess.loadCorporateReports(rmForm, sessionData.getOrgBean().getIpOrg());             
    	    			if(myErrors != null){
    						throw new ActionErrorsException(myErrors);
    					}
    	    			if(rmForm.getSearchResults() != null)
    	    				results.addAll(rmForm.getSearchResults());
    			}
    		}else{
    			// Plain search loads only the form's own org, and results then refers to the
    			// form's list itself.
    			ActionErrors myErrors = MIReportProcess.loadCorporateReports(rmForm, rmForm.getIpOrg());
    			if(myErrors != null){
					throw new ActionErrorsException(myErrors);
				} else 
    				results = rmForm.getSearchResults();
    			                
    		}
    		//Filter out any reports that aren't GIS (if required).
    		ArrayList<ReportHeaderBean> gisResults = new ArrayList<ReportHeaderBean>();
    		if(rmForm.getFilterGIS() )
    		{
    			ReportDefinitionCache reportDefCache =	ReportDefinitionCache.getInstance();       			
    			for(int i = 0; i < results.size(); i++)      {       			
        	         ReportHeaderBean report = results.get(i);  
        	         // A report is considered only if its template code is not "REPORT" and the
        	         // user has READ access for its org, category and subcategory.
        	         if(!"REPORT".equals(report.getReportTemplateCode()) && sessionData.hasKBAccess(report.getIpOrg(), "REPORT", report.getCategoryCode() , report.getSubCategoryCode(), "READ"))
     				{
        	        	 ReportDefinitionBean reportDefinition = reportDefCache.getReportDefinition(report.getReportId());
 						
     					String chartType = null;
     					
     					// A missing definition or chart data throws inside this block, which
     					// leaves chartType null, so the report is left out rather than failing the
     					// search.
     					try{
     						// find the first chart (chart order 1) on the report
     						ChartObject topChart = null;

     						for(ChartObject c : reportDefinition.getChartObjects().values()) {
     							
     							// chartOrder is null-checked before unboxing, and the first chart
     							// with order 1 in the map's iteration order wins.
     							if(c.getChart().getChartOrder() !=null && c.getChart().getChartOrder() ==1) {
     								topChart = c;
     								break;
     							}
     						}
     						
     						if(topChart != null)
     							chartType = topChart.getChart().getChartType();
     					
     					}catch(Exception e){
     						//chart type will be null.
     					}
     					// The report is kept only when its top chart is one of the three GIS map
     					// types.
     					if(chartType != null && ("GISMAP".equals(chartType) || "GISBUBBLEMAP".equals(chartType)  || "GISHEATMAP".equals(chartType)))
     						gisResults.add(report);
     				}
    			} 		    			
    			
    			// In GIS mode the filtered list replaces the form's search results.
    			rmForm.setSearchResults(gisResults);
    			
    		}
    		// initialise the filters...
    		rmForm.setFilterCategory(null);
    		// Filters are cleared after loading, so the screen opens on the full list at offset 0.
    		rmForm.setFilterSubCategory(null);
    		rmForm.setSearchString(null);
    		rmForm.setPageStart(0);
    		rmForm.setPageSize(10);
    		//default showing report list.    				
    		rmForm.setPage(1);  
			
		} else 	if("forward".equals(action) ) {
        	// For example, pageStart 10 and pageSize 10 become 20; no upper bound is applied here.
        	rmForm.setPageStart(rmForm.getPageStart() + rmForm.getPageSize());
        }
        else if ("back".equals(action) ) {
        	// No lower bound is applied here, so "back" from pageStart 0 with size 10 gives -10.
        	rmForm.setPageStart(rmForm.getPageStart() - rmForm.getPageSize())	;
        }
        else if ("filter".equals(action) ) {
        	rmForm.setPageStart(0);
        }
        else if("reportTab".equals(action)) {          
          	// Page 1 is the report list; the tab switch clears every filter and restores the first
          	// page of 10.
          	rmForm.setPage(1);              	
          	rmForm.setFilterCategory(null);
         	rmForm.setFilterSubCategory(null);
         	rmForm.setSearchString(null);
         	rmForm.setPageStart(0);
         	rmForm.setPageSize(10);         	
        }
        else if("wmsTab".equals(action)) {      
          	// Page 2 is the WMS layer view; the category filters are kept, but the search string
          	// is cleared.
          	rmForm.setPage(2); 
         	rmForm.setSearchString(null);
         	rmForm.setPageStart(0);
         	rmForm.setPageSize(10);
 
         	//load WMS Layers for this PrimaryOrg...
             ArrayList<ReportImageItemBean> wmsLayers = new ArrayList<ReportImageItemBean>();
     		// wmsLayers is handed to loadImages and stored on the form only when no errors come
     		// back.
     		ActionErrors myErrors = MIImageProcess.loadImages(null, rmForm.getIpPrimaryOrg(), rmForm.getIpOrg(), "WMSLAYER", null, wmsLayers); 
         	
         	// report errors to the caller
      		if (myErrors != null) {
      			throw new ActionErrorsException(myErrors);
      		}
      		rmForm.setWmsLayerList(wmsLayers);
         	
        } else if("filterWms".equals(action)) {
         	//load WMS Layers for this PrimaryOrg...
             ArrayList<ReportImageItemBean> wmsLayers = new ArrayList<ReportImageItemBean>();
     		// Same load as the wmsTab branch, but the page and filters are left untouched.
     		ActionErrors myErrors = MIImageProcess.loadImages(null, rmForm.getIpPrimaryOrg(), rmForm.getIpOrg(), "WMSLAYER", null, wmsLayers); 
         	
         	// report errors to the caller
      		if (myErrors != null) {
      			throw new ActionErrorsException(myErrors);
      		}
      		
      		ArrayList<ReportImageItemBean> filteredWmsLayers  = new ArrayList<ReportImageItemBean>();
    		// Cycle through the dataset and select only those records which contain the search string in the layer name.
    		
        		for(ReportImageItemBean layer : wmsLayers)
        			{
        				// A null or blank search string keeps every layer. Otherwise the name must
        				// contain the untrimmed search text, ignoring case, so "road" matches
        				// "Main ROADS".
        				if(rmForm.getSearchString()!= null && rmForm.getSearchString().trim().length() != 0)
        					{
        						if(!layer.getImageName().toUpperCase().contains(rmForm.getSearchString().toUpperCase()))
        								continue;
        					}
        					
        					filteredWmsLayers.add(layer);
        			}//for
      		    
    			rmForm.setWmsLayerList(filteredWmsLayers);
    			
        } else if("getCats".equals(action)) {
          //get the list of subcategories to display according to the selected category
        	JSONArray json = new JSONArray();
        	List<RefCodeUtilBean> subcats = null;
			// Subcategories related to the selected category under the primary org.
			subcats = OrgCache.getInstance().getOrgRltshpList(rmForm.getIpPrimaryOrg(), "PRIMARY", "RPTCATEGORY", rmForm.getFilterCategory(), "RPTSUBCATEGORY");

			// The first JSON entry is always the "ALL" option.
			JSONObject jItem = new JSONObject();
			jItem.put("value", "ALL");
			jItem.put("description", UtilString.getResourceString("mi.text.showall"));
			json.put(jItem);

			for(RefCodeUtilBean item : subcats) {
				String subCatCode = item.getValue2();
				boolean isExist = false;
				// A subcategory is listed only if some current search result has both the selected
				// category and that subcategory code. getFilterCategory must therefore be non-null
				// whenever there are results.
				for(ReportHeaderBean result : (ArrayList<ReportHeaderBean>) rmForm.getSearchResults())	{
					if(rmForm.getFilterCategory().equals(result.getCategoryCode()) && subCatCode.equals(result.getSubCategoryCode()))	{
			        	isExist = true;
			        	break;
			        }
				}// for each search results.
				if(isExist) {
					jItem = new JSONObject();
					jItem.put("value", subCatCode);
					jItem.put("description", item.getValue3());
					json.put(jItem);
				}//if relevant subcategory
			}//for
        	// "getCats" is the only action that returns data rather than a redirect.
        	return AjaxResult.createJSONResult(json);
        }
        // Unknown or missing actions also fall through to this redirect, after only the filter
        // copy above.
        redirectTo = "/includes/ReportWMSSearch.jsp?chartId=" + chartId;
	    return AjaxResult.createRedirect(redirectTo, false);

	}
}
