/*
 * Refreshes the stored values of cached filters for a scheduled task and reports which automatic
 * filters changed. A ScheduleUnitCode of FILTERGROUPID treats ScheduleUnitId as a view-level
 * filter group and rebuilds the view, source and field context that CachedFilterProcess needs. Any
 * other code hands ScheduleUnitId to CachedFilterProcess.createForReport. In both cases the map
 * returned by refreshCachedFilters becomes the event data of a successful TaskResult.
 */
package com.brinorix.mi.servlet;

import com.brinorix.data.TaskScheduleBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.data.ViewLevelFilterCollection;
import com.brinorix.mi.data.ViewLevelFilterRefreshTaskSchedule;
import com.brinorix.mi.data.ViewLevelFilterTemplateBean;
import com.brinorix.mi.data.ViewLevelFilterTemplateCollection;
import com.brinorix.mi.manager.ReportViewManager;
import com.brinorix.mi.process.CachedFilterProcess;
import com.brinorix.mi.process.ViewLevelCachedFilterContext;
import com.brinorix.mi.process.ViewLevelFiltersProcess;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.mi.util.ViewLevelFilterContext;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionErrors;

/**
 * Cached filter refresh task, loads cached filter and runs query to refresh stored values
 */
public class FilterCacheTask {

	private static final String versionId = 
		"$Id: FilterCacheTask.java,v 1.21 2013/11/25 00:30:28 bjones Exp $";
	
	private static final Logger logger = 
		Logger.getLogger(FilterCacheTask.class);

	public static TaskScheduler.TaskResult runTask(TaskScheduleBean bean) throws Exception {
		logger.debug("Starting runTask()");
		
	    Map<String, String> changedAutomaticFilters = null;
		
	    // The comparison is case-sensitive, so only the exact code FILTERGROUPID takes the group
	    // path.
	    if ("FILTERGROUPID".equals(bean.getScheduleUnitCode())) { //view level filter group so refresh all in group
	    	changedAutomaticFilters = refreshViewLevelFilters(bean);
	    } else {  //refresh individual cached filter
	    	CachedFilterProcess p = CachedFilterProcess.createForReport(bean.getScheduleUnitId());
	    	changedAutomaticFilters = p.refreshCachedFilters();
	    }
		logger.debug("runTask() completed");
		
		// Every normal return reports success with a null first argument; failures surface as
		// thrown exceptions instead.
		TaskScheduler.TaskResult result = new TaskScheduler.TaskResult(null,true);
		result.setEventData(changedAutomaticFilters);
		return result;
	}
	
	private static Map<String, String> refreshViewLevelFilters(TaskScheduleBean bean) throws Exception {
	
		DBAction action = null;
		
		try {

			action  = new DBAction();
			
			// A schedule that is no longer valid returns an empty map rather than failing, so
			// runTask still reports success with no changed filters.
			if(!ViewLevelFilterRefreshTaskSchedule.isValid(action, bean)) {
				return new HashMap<String, String>(); //task no longer valid - return empty map
			}
						
			ViewLevelFilterCollection filters = new ViewLevelFilterCollection();
			ViewLevelFilterTemplateCollection filterTemplates = new ViewLevelFilterTemplateCollection();
			
			// Filters and templates are loaded for this single group id into the two collections,
			// which are filled in place.
			Set<Integer> filterGroupIds = new HashSet<Integer>();
			filterGroupIds.add(bean.getScheduleUnitId());
			
			ActionErrors errors = ViewLevelFiltersProcess.loadFiltersAndTemplates(action, filterGroupIds, filters, filterTemplates, null);
			// Load errors become an ActionErrorsException and propagate out of runTask.
			if(null != errors) {
				throw new ActionErrorsException(errors);
			}
			
			// The view comes from the first template in the group whose view id is neither null
			// nor zero; templates with view ids 0 and 42, in that order, give 42.
			Integer viewId = null;
			for(ViewLevelFilterTemplateBean filterTemplate : filterTemplates.getGroup(bean.getScheduleUnitId())) {
				if(null != filterTemplate.getBean().getViewId() && !Const.ZERO.equals(filterTemplate.getBean().getViewId())) { //use the first non-zero view id from the group's filter templates
					viewId = filterTemplate.getBean().getViewId();
					break;
				}
			}
			
			ReportViewManager viewMgr = new ReportViewManager();
			ReportViewBean view = viewMgr.selectReportView(action, viewId);
			ReportViewSourceBean source = ViewCache.getInstance().getSourceBean(action, view.getSourceId());
			// The search map stays empty, so a cache refresh applies no user search values.
			HashMap searchFields = new HashMap(); //no search fields when refreshing the cache
			Map<Integer, ReportFieldTemplateBean> coreFieldTemplates = 
				ViewCache.getInstance().getReportFieldTemplates(null, viewId, null, false); //core report fields
			// The group-by field is looked up in the core field templates using the filter group
			// id as the key.
			ReportFieldTemplateBean groupBy = coreFieldTemplates.get(bean.getScheduleUnitId());
			
			ViewLevelFilterContext context = new ViewLevelFilterContext(view, source,
				filters, filterTemplates, searchFields, groupBy, coreFieldTemplates, bean.getScheduleUnitId());
			
			ViewLevelCachedFilterContext viewLevelcontext = 
				new ViewLevelCachedFilterContext(view);
			// Both contexts wrap the same view; refreshCachedFilters then runs the queries and
			// returns the changed filters.
			CachedFilterProcess p = new CachedFilterProcess(context, viewLevelcontext);
						
			return p.refreshCachedFilters();

		} finally {
			// The disconnect runs on success and on failure, and its own exception is only
			// printed, so it neither replaces the returned map nor hides an exception already in
			// flight.
			if(null != action) {
				try {
					action.disconnect();
				} catch(Exception e) {
					e.printStackTrace(); //already either returning or propagating exception
				}
			}
		}
	}
}
