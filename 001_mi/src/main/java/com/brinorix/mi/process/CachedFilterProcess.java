/*
 * Builds and rebuilds the stored lists of allowed values behind a report's or view's prompt
 * filters. The constructor works out the acting person and org, loads the cached filter rows
 * already stored for each filter group, and classifies every prompt filter into a FilterState.
 * refreshCachedFilters then links the filters into parent/child FilterNode trees and flattens each
 * tree into a FilterHierarchy. It loads each hierarchy's value combinations from SQL, OLAP (MDX)
 * or SSRS sources, turns them into parent-linked value rows, and replaces the stored rows in one
 * transaction. A CachedFilterContext strategy supplies the group id, the SQL generator and the
 * inclusion rules, so report-level and view-level callers share the same flow.
 */
package com.brinorix.mi.process;

import com.brinorix.content.manager.DocumentDataManager;
import com.brinorix.content.manager.DocumentItemManager;
import com.brinorix.content.manager.DocumentRevisionManager;
import com.brinorix.data.EntityBean;
import com.brinorix.data.SessionBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.interfaces.SystemUtil;
import com.brinorix.manager.SeqManager;
import com.brinorix.mi.data.CachedFilterBean;
import com.brinorix.mi.data.CachedFilterValueBean;
import com.brinorix.mi.data.ReportAssociateBean;
import com.brinorix.mi.data.ReportDefinitionBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewLevelFilterBean;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.interfaces.Converter;
import com.brinorix.mi.interfaces.ssrs.SSRSAction;
import com.brinorix.mi.manager.CachedFilterManager;
import com.brinorix.mi.manager.CachedFilterValueManager;
import com.brinorix.mi.manager.ReportFilterManager;
import com.brinorix.mi.olap.OlapHierarchy;
import com.brinorix.mi.olap.OlapUtil;
import com.brinorix.mi.olap.XMLAAction;
import com.brinorix.mi.util.CachedFilterCache;
import com.brinorix.mi.util.CachedFilterQuery;
import com.brinorix.mi.util.FilterContext;
import com.brinorix.mi.util.FilterHolder;
import com.brinorix.mi.util.OnDemandContext;
import com.brinorix.mi.util.ReportDefinitionCache;
import com.brinorix.mi.util.ReportLevelFilterContext;
import com.brinorix.mi.util.ViewLevelFilterContext;
import com.brinorix.pool.DBConnectionManager;
import com.brinorix.pool.DBType;
import com.brinorix.process.TextProcess;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.BOFinder;
import com.brinorix.util.Const;
import com.brinorix.util.DBAction;
import com.brinorix.util.DocumentCache;
import com.brinorix.util.LanguageInfoImpl;
import com.brinorix.util.OrgCache;
import com.brinorix.util.SublistIterator;
import com.brinorix.util.UtilComparator;
import com.brinorix.util.i4RequestRegistry;
import com.brinorix.util.sql.SQLGenerationResult;

import java.sql.ResultSet;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;
import org.olap4j.CellSet;
import org.olap4j.Position;
import org.olap4j.metadata.Member;

/******************************************************************************
* CachedFilterProcess is used to load cached filter values.
******************************************************************************/
public class CachedFilterProcess
{
    private static final String versionId = "$Id: CachedFilterProcess.java,v 1.48 2014/10/03 04:50:28 jdoe Exp $";
    private static final Logger log = Logger.getLogger(CachedFilterProcess.class.getName());
    /**
     * Shared by every instance in the JVM, and taken only when the database type is SQL Server, so
     * that at most one refresh at a time runs its save phase on that database.
     */
    private static final ReentrantLock dbLock = new ReentrantLock();
	
	/**
	 * Supplies the prompt filters, their formats, templates, sources and views; set once by the
	 * constructor and never null afterwards.
	 */
	private FilterContext filterContext = null;
	/**
	 * Strategy for group id, SQL generation and filter inclusion; never null after construction.
	 */
	private CachedFilterContext cachedFilterContext = null;
    /**
     * Carries the on-demand org, user and client reference; may be null, but the on-demand
     * branches of the SQL loaders read its fields.
     */
    private OnDemandContext onDemandContext = null;
	
	/**
	 * Acting org and person: taken from the request's session, or from the fallback in initialize
	 * when there is no session.
	 */
	private Integer ipOrg = null;
	private Integer ipPerson = null;
    private String clientReferenceId = null;
	/**
	 * One entry per prompt filter, keyed by filter id and built in initialize; later lookups do
	 * not check for null, so every id looked up must belong to a prompt filter.
	 */
	private Map<Integer, FilterState> filterStates = null;
	/**
	 * Rows stored before this refresh; refreshCachedFilters deletes them by cachedFilterId after
	 * inserting the new rows.
	 */
	private ArrayList<CachedFilterBean> cachedFilters = null;
	/**
	 * Stored rows keyed by filter id; access-filter and source rows, whose filter id is null or
	 * zero, are left out, and a later row with the same filter id replaces an earlier one.
	 */
	private Map<Integer, CachedFilterBean> cachedFiltersByFilterId = null;
	
	/**
	 * Strategy that differs between report-level and view-level callers: the group id stored on
	 * every new row, the SQL for a generated filter query, whether a template restricts by source
	 * filter, and which prompt filters take part.
	 */
	public interface CachedFilterContext
	{
		public int getCachedFilterGroupId(FilterContext context);
		public SQLGenerationResult generateCacheFilterSql(DBAction action, DBAction queryAction,
				ReportFilterBean filter, FilterContext filterContext, ArrayList<ReportFieldTemplateBean> templates, 
				boolean addSourceColumn, Integer ipPerson, Integer ipOrg, boolean onDemand) throws Exception;
        public boolean restrictBySourceFilter(ReportFieldTemplateBean template);
        public boolean includeFilter(ReportFilterBean filter);
	}
	
	/**
	 * Report-level strategy: it skips view-level filters, and it builds SQL only for a
	 * ReportLevelFilterContext, returning null for any other context.
	 */
	private static final CachedFilterContext defaultContext = new CachedFilterContext()
	{
		@Override
		public boolean includeFilter(ReportFilterBean filter)
		{
			return !ReportViewLevelFilterBean.isViewLevelFilter(filter);
		}
		
		@Override
		public SQLGenerationResult generateCacheFilterSql(DBAction action, DBAction queryAction, ReportFilterBean filter,
				FilterContext filterContext, ArrayList<ReportFieldTemplateBean> templates, boolean addSourceColumn, 
				Integer ipPerson, Integer ipOrg, boolean onDemand) throws Exception
		{
			ReportWrapperBean parentRwb = null;
			ReportWrapperBean parentRwf = null;
			ReportWrapperBean rwf = null;
			
			// For a report-level context, the SQL is built against the sub-report that owns the
			// filter when the wrapper can resolve one; otherwise it is built against the wrapper
			// itself.
			if (filterContext instanceof ReportLevelFilterContext)
			{
				parentRwb = ((ReportLevelFilterContext)filterContext).getRwb();
				rwf = parentRwb;
				if (null != parentRwb && null != filter)
				{
					rwf = parentRwb.getReportForFilter(filter.getFilterId());
				}
				
				return MIReportGeneratorProcess.generateCacheFilterSqlImp(action, queryAction, filter, parentRwb, rwf,
						rwf.getReportView(), templates, addSourceColumn, ipPerson, ipOrg, onDemand);
			}
			
			return null;
		}

		@Override
		public boolean restrictBySourceFilter(ReportFieldTemplateBean template)
		{
			// A null flag counts as false.
			return null != template.getRestrictBySourceFilter() && template.getRestrictBySourceFilter();
		}

		@Override
		public int getCachedFilterGroupId(FilterContext filterContext)
		{
			// Casts without a check, so this strategy only works with a ReportLevelFilterContext;
			// the group id is the report id.
			return ((ReportLevelFilterContext)filterContext).getRwb().getReportHeader().getReportId();
		}
	};
	
    /**
     * Loads the report into a fresh wrapper; any load errors are thrown as an
     * ActionErrorsException instead of building a process on a half-loaded report.
     */
    public static CachedFilterProcess createForReport(Integer reportId) throws ActionErrorsException
    {
    	ReportWrapperBean rwb = new ReportWrapperBean();
    	
    	ActionErrors errors = MIReportProcess.loadReport(null, reportId, rwb);
    	if (null != errors)
    	{
    		throw new ActionErrorsException(errors);
    	}
    	
    	return new CachedFilterProcess(rwb);
    }
    
    /**
     * Picks the constructor by context type. A report-level context with a report id is replaced
     * by the view-level context of that report's view filter group. A report-level context without
     * a report id keeps the default strategy. A view-level context gets the view-level strategy.
     * Any other context returns null.
     */
    public static CachedFilterProcess createForContext(FilterContext filterContext, OnDemandContext onDemandContext, Integer reportId) throws ActionErrorsException
    {
    	if (filterContext instanceof ReportLevelFilterContext && null != reportId)
    	{
    		ViewLevelFilterContext vlfc = null;
			try
			{
				vlfc = ViewLevelFilterContext.createInstanceForViewFilterGroup(null, 
						filterContext.getViewId(), reportId);
			}
			catch (Exception e)
			{
				// A failure to build the view-level context is wrapped so callers only see
				// ActionErrorsException.
				throw new ActionErrorsException(e, null);
			}
    		
    		return createForViewLevelContext(vlfc, onDemandContext);
    	}
    	else if (filterContext instanceof ReportLevelFilterContext && null == reportId)
    	{
    		return createForReportLevelContext(filterContext, onDemandContext);
    	}
    	else if (filterContext instanceof ViewLevelFilterContext)
    	{
    		return createForViewLevelContext(filterContext, onDemandContext);
    	}
    	
    	return null;
	}
    
    public static CachedFilterProcess createForReportLevelContext(FilterContext filterContext, OnDemandContext onDemandContext) throws ActionErrorsException
    {
    	return new CachedFilterProcess((ReportLevelFilterContext)filterContext, onDemandContext);
    }
    
    public static CachedFilterProcess createForViewLevelContext(FilterContext filterContext, OnDemandContext onDemandContext) throws ActionErrorsException
    {	
    	// The view-level strategy is built from the context's report view.
    	ViewLevelCachedFilterContext vlcfc = new ViewLevelCachedFilterContext(filterContext.getReportView());
    	
    	return new CachedFilterProcess(filterContext, vlcfc, onDemandContext);
    }

	/**
	 * Takes the session for the on-demand context from the current request registry; the session
	 * used for person and org in initialize comes from the same registry.
	 */
	public CachedFilterProcess(ReportWrapperBean rwb) throws ActionErrorsException
    {
    	this(new ReportLevelFilterContext(rwb), CachedFilterProcess.defaultContext, 
    			new OnDemandContext(i4RequestRegistry.getInstance().getCurrentSessionBean(), rwb.getReportId()));
    }
	
	public CachedFilterProcess(ReportWrapperBean rwb, SessionBean sessionBean) throws ActionErrorsException
	{
		this(new ReportLevelFilterContext(rwb), CachedFilterProcess.defaultContext, 
				new OnDemandContext(sessionBean, rwb.getReportId()));
	}
	
    /**
     * Passes no OnDemandContext, so this process should not load hierarchies that hold on-demand
     * filters.
     */
    public CachedFilterProcess(ReportLevelFilterContext filterContext) throws ActionErrorsException
    {
    	this(filterContext, CachedFilterProcess.defaultContext, null);
    }
    
    public CachedFilterProcess(ReportLevelFilterContext filterContext, OnDemandContext onDemandContext) throws ActionErrorsException
	{
		this(filterContext, CachedFilterProcess.defaultContext, onDemandContext);
	}

	public CachedFilterProcess(FilterContext filterContext, CachedFilterContext cachedFilterContext) throws ActionErrorsException
	{
		this(filterContext, cachedFilterContext, null);
	}
	
	/**
	 * Every other constructor funnels here. Both contexts are checked before initialize runs,
	 * because initialize reads them and opens a database connection while the object is being
	 * built.
	 */
	public CachedFilterProcess(FilterContext filterContext, CachedFilterContext cachedFilterContext, OnDemandContext onDemandContext) throws ActionErrorsException
	{
		super();
		
		if (null == filterContext)
		{
			throw new IllegalArgumentException("filterContext cannot be null.");
		}
		
		if (null == cachedFilterContext)
		{
			throw new IllegalArgumentException("cachedFilterContext cannot be null.");
		}
		
		this.filterContext = filterContext;
		this.cachedFilterContext = cachedFilterContext;
		this.onDemandContext = onDemandContext;
		
		this.initialize();
	}

	/**
	 * Fills ipOrg, ipPerson and clientReferenceId, then cachedFilters, cachedFiltersByFilterId and
	 * filterStates, in that order. The filter states need the stored rows to find any saved custom
	 * SQL. Every later method reads these fields.
	 */
	private void initialize() throws ActionErrorsException
    {
    	SessionBean sessionBean = i4RequestRegistry.getInstance().getCurrentSessionBean();
    	// With no session, the process acts for the org Const.UNO and, where it can be found, the
    	// system administrator.
    	if (null == sessionBean)
    	{
    		this.ipOrg = Const.UNO;
    		
    		// try to find the system admin
    		try
    		{
    			SystemUtil su = (SystemUtil)BOFinder.getInstance().find(SystemUtil.class);
    			this.ipPerson = su.getSysAdminId(null); 
    		}
    		catch (Exception e)
    		{
    			// A fixed person id is used when the administrator lookup throws.
    			this.ipPerson = new Integer(2);
    		}
    		
    		// The client reference is derived from the fallback org, which is passed for both
    		// arguments.
    		this.clientReferenceId = MIReportProcess.getClientReferenceId(this.ipOrg, this.ipOrg);
    	}
    	else
    	{
    		this.ipOrg = sessionBean.getOrgBean().getIpOrg();
    		this.ipPerson = sessionBean.getPrsnBean().getIpPerson();
    		this.clientReferenceId = sessionBean.getClientReferenceId();
    	}
    	
    	DBAction action = null;
    	try
    	{
    		action = new DBAction();
    		
    		CachedFilterManager manager = new CachedFilterManager();
    		
    		// build a list of all of the report and view filter group ids
    		Set<Integer> filterGroupIds = new HashSet<Integer>();
    		for (ReportFilterBean promptFilter : this.filterContext.getPromptFilters())
    		{
    			if (this.cachedFilterContext.includeFilter(promptFilter))
    			{
    				Integer filterId = this.filterContext.getFilterGroupId(promptFilter.getFilterId());
    				if (null != filterId && !Const.ZERO.equals(filterId))
    				{
    					filterGroupIds.add(filterId);
    				}
    			}
    		}
    		
    		// load the cached filters
    		this.cachedFilters = new ArrayList<CachedFilterBean>();
    		// For each group, the stored rows are loaded, together with the rows of every child
    		// report linked to it by a SUBQUERY relationship, so the old rows of those child
    		// reports are also replaced on refresh.
    		for (Integer filterGroupId : filterGroupIds)
    		{
    			ArrayList<CachedFilterBean> subRows = manager.selectCachedFiltersForReport(action, filterGroupId);
    			if (null != subRows)
    			{
    				this.cachedFilters.addAll(subRows);
    			}

                // look for any subqueries
                ReportDefinitionBean rdb = ReportDefinitionCache.getInstance().getReportDefinition(filterGroupId);
                if (null != rdb)
                {
                    for (ReportAssociateBean rab : rdb.getRabList())
                    {
                        if (!"SUBQUERY".equals(rab.getRltshpTypeCode()))
                        {
                            continue;
                        }

                        subRows = manager.selectCachedFiltersForReport(action, rab.getChildReportId());
                        if (null != subRows)
                        {
                            this.cachedFilters.addAll(subRows);
                        }
                    }
                }
	    	}
    		
    		this.cachedFiltersByFilterId = new HashMap<Integer, CachedFilterBean>();
    		for (CachedFilterBean filter : this.cachedFilters)
    		{
    			if (null == filter.getFilterId() || Const.ZERO.equals(filter.getFilterId()))
    			{
    				continue;
    			}
    			this.cachedFiltersByFilterId.put(filter.getFilterId(), filter);
    		}
    		
    		CachedFilterCache cfCache = CachedFilterCache.getInstance();
    		TextProcess textProcess = null;
    		FilterState filterState = null;
    		TextEntityBean teb = null;
    		CachedFilterQuery cfq = null;
    		this.filterStates = new HashMap<Integer, FilterState>();
    		// Unlike the group scan above, every prompt filter gets a state here, whether or not
    		// includeFilter accepts it, so later filterStates lookups for any prompt filter
    		// succeed.
    		for (ReportFilterBean promptFilter : this.filterContext.getPromptFilters())
    		{
    			// The state is built from the full filter bean returned by the context for the
    			// prompt filter's id.
    			ReportFilterBean filter = this.filterContext.getFilter(promptFilter.getFilterId());
    			
    			filterState = new FilterState();
    			filterState.filterId = filter.getFilterId();
        		
        		filterState.cachedDropdown 		= this.isCachedDropdown(filter.getFilterId());
        		filterState.onDemandDropdown 	= this.isOnDemandDropdown(filter.getFilterId());
        		filterState.queryDropdown 		= this.isQueryDropdown(filter.getFilterId());
        		filterState.rangeQuery 			= this.isRangeQuery(filter.getFilterId());
        		filterState.sliderQuery 		= this.isSliderQuery(filter.getFilterId());
        		
        		// Custom query SQL is needed only for the query, range and slider kinds. Text
        		// already saved for the stored row is preferred, and only when there is none is
        		// the SQL built through CachedFilterCache.
        		if (filterState.queryDropdown 
        				|| filterState.rangeQuery
        				|| filterState.sliderQuery)
				{
					
					CachedFilterBean cachedBean = this.cachedFiltersByFilterId.get(filter.getFilterId());
					if (null != cachedBean)
					{
						filterState.sourceId = cachedBean.getSourceId();
						teb = TextProcess.loadText(action, cachedBean.getTextId());
						if (null != teb)
						{
							filterState.sql = teb.getText();
						}
					}
					
					if (null == filterState.sql)
					{
						// The SQL comes from the cache for this person and client reference; when
						// the cache returns nothing, sql stays null and the refresh later logs
						// that the custom query SQL was not found.
						cfq = cfCache.getCachedFilterQuery(action, 
								filter.getFilterId(), ipPerson, clientReferenceId, false, 
								this.filterContext);
					
						if (null != cfq)
						{
							filterState.sourceId = cfq.getSourceId();
							filterState.sql = cfq.getSql();
						}
					}
				}
        		
        		this.filterStates.put(filterState.filterId, filterState);
    		}
    		
    		// The action is set to null after disconnecting so the finally block does not
    		// disconnect it a second time.
    		action.disconnect();
    		action = null;
    	}
    	catch (ActionErrorsException aee)
    	{
    		throw aee;
    	}
        catch (Exception e)
        {
        	log.error("Error: " + e, e);
        	throw new ActionErrorsException(
        			"org.apache.struts.action.GLOBAL_MESSAGE", 
        			new ActionError("error.process.load"),
        			e);
        }
        finally
        {
        	try { if (null != action) { action.disconnect();} }
        	catch (Exception e) { log.error(e); }
        }
    }
	
	/**
	 * Refreshes the cached filters for the object.
	 * @return a Map containing summary statistics.
	 * @throws ActionErrorsException if an error occurs.
	 */
	public Map<String, String> refreshCachedFilters() throws ActionErrorsException
	{
		// Counters for the summary map: hierarchies built, value rows inserted, and the deleted
		// count returned by the value manager.
		int count = 0;
		int filterValueCount = 0;
		int deleteCount = 0;
		Map returnValues = null;
		DBAction action = null;
		
		log.debug("Entering refreshCachedFilters()");
		
		try
		{
			// Builds the filter trees from the current formats; nothing is written until the save
			// phase below.
			ArrayList<FilterHierarchy> hierarchies = this.buildHierarchies();

			// now go populate the filter values
			for (FilterHierarchy h : hierarchies)
			{
				// don't include prompt filters that have on demand values
				if (h.hasOnDemandFilter())
				{
					continue;
				}
				
				this.populateHierarchyValues(h, null);
			}
			
			// The lock is taken only on SQL Server, and the finally block below releases it under
			// the same test, so lock and unlock always pair.
			DBType dbType = DBConnectionManager.getInstance().getDbType(null);
			if (dbType == DBType.SQL_SERVER)
			{
				log.debug("Waiting for lock...");
				dbLock.lock();
			}
			
			try
			{
				action = new DBAction("Saving CachedFilter data.");
				CachedFilterManager manager = new CachedFilterManager();
				CachedFilterValueManager valueManager = new CachedFilterValueManager();
				
				// Maps filter id to the new row built for it; the loop over prompt filters below
				// uses it to save any custom SQL text that the new row still lacks.
				Map<Integer, CachedFilterBean> filtersToSave = new HashMap<Integer, CachedFilterBean>();
				
				Integer cachedFilterId = null;
				
				count = hierarchies.size();
				for (FilterHierarchy h : hierarchies)
				{
					// One new id per hierarchy, shared by all of its filter rows and by its value
					// rows. For example, a hierarchy of three filters yields three CachedFilter
					// rows with the same cachedFilterId.
					cachedFilterId = SeqManager.getNextObjectiveId(action);
					
					for (CachedFilterBean cfb : h.filters)
					{
						cfb.setCachedFilterId(cachedFilterId);
						int filterGroupId = this.cachedFilterContext.getCachedFilterGroupId(this.filterContext);
						// A zero group id throws before anything is committed; the outer catch
						// reports it as error.process.save.
						if (Const.ZERO.equals(filterGroupId))
						{
							throw new RuntimeException("Filter group invalid.");
						}
						cfb.setReportId(filterGroupId);
						
						if (null != cfb.getFilterId() && !Const.ZERO.equals(cfb.getFilterId()))
						{
							FilterState fs = this.filterStates.get(cfb.getFilterId());
							CachedFilterBean cachedBean = this.cachedFiltersByFilterId.get(cfb.getFilterId());
							
							// preserve custom sql
							if (null != cachedBean)
							{
								cfb.setReportId(cachedBean.getReportId());
								if (fs.queryDropdown
					    				|| fs.rangeQuery
					    				|| fs.sliderQuery)
								{
									cfb.setSourceId(cachedBean.getSourceId());
									cfb.setTextId(cachedBean.getTextId());
								}
							}
							
							filtersToSave.put(cfb.getFilterId(), cfb);
						}
						
						manager.insertCachedFilter(action, cfb);
					}
					
					// do not insert values for filters with on demand
					if (!h.hasOnDemandFilter())
					{
						log.debug("Saving CachedFilterValues...");
						filterValueCount += h.values.size();
						// With batch support, the values go to the manager in sublists sized by
						// the cache's batch size, and the id is passed alongside. Without it, the
						// id is set on each value and the values are inserted one at a time.
						if (action.getDBInfo().supportsBatchUpdates())
						{
							int batchSize = CachedFilterCache.getInstance().getBatchSize();
							for (List<CachedFilterValueBean> valueList : new SublistIterator<CachedFilterValueBean>(h.values, batchSize))
							{
								valueManager.insertCachedFilterValues(action, cachedFilterId, valueList);
							}
						}
						else
						{
							for (CachedFilterValueBean value : h.values)
							{
								value.setCachedFilterId(cachedFilterId);
								valueManager.insertCachedFilterValue(action, value);
							}
						}
					}
				}
				
				// clean out any old filters
				Map<Integer, Integer> filtersToRemove = new HashMap<Integer, Integer>();
				for (CachedFilterBean cb : this.cachedFilters)
				{
					if (null == filtersToRemove.put(cb.getCachedFilterId(), cb.getCachedFilterId()))
					{
						manager.deleteCachedFilters(action, cb.getCachedFilterId());
						deleteCount += valueManager.deleteCachedFilterValues(action, cb.getCachedFilterId());
					}
				}
				
				DocumentItemManager dim = new DocumentItemManager();;
				DocumentRevisionManager drm = new DocumentRevisionManager();
				DocumentDataManager ddm = new DocumentDataManager();
				ReportFilterManager filterManager = new ReportFilterManager();
				TextProcess textProcess = new TextProcess();
				CachedFilterBean cfb = null;
				
				ArrayList<Integer> docIds = new ArrayList<Integer>();
				// For a query, slider or range filter whose new row still lacks a source id or
				// text id, its SQL is saved as open CUSTOMQUERYSQL text owned by the filter. The
				// row is then updated, so the next initialize can read the SQL back instead of
				// building it again.
				for (ReportFilterBean promptFilter : this.filterContext.getPromptFilters())
				{
					ReportFilterBean filter = this.filterContext.getFilter(promptFilter.getFilterId());
					FilterState fs = this.filterStates.get(filter.getFilterId());
					
					cfb = filtersToSave.get(fs.filterId);
					if (null == cfb)
					{
						continue;
					}
					
					if ((fs.queryDropdown 
		    				|| fs.sliderQuery
		    				|| fs.rangeQuery)
		    				&& (null == cfb.getSourceId()
		    						|| null == cfb.getTextId()))
					{
						if (null != fs.sourceId && null != fs.sql)
						{
							TextEntityBean teb = new TextEntityBean();
							teb.setSourceTypeCode("FILTER");
							teb.setSourceId(fs.filterId);
							teb.setIpPerson(this.ipPerson);
							teb.setIpOrg(this.ipOrg);
							teb.setTextTypeCode("CUSTOMQUERYSQL");
							teb.setAccessCode("OPEN");
							
							ActionErrors errors = textProcess.saveText(action, null, fs.sql, teb);
							if (null != errors)
							{
								throw new ActionErrorsException(errors);
							}
							
							cfb.setTextId(teb.getTextId());
							cfb.setSourceId(fs.sourceId);
							
							manager.updateCachedFilter(action, cfb);
							cfb.resetEBChangeStat();
						}
						else
						{
							log.warn("Custom query SQL not found");
						}
					}
					
					// remove the cached document reference from the filter
					if (null != filter.getCacheDocumentId() && !Const.ZERO.equals(filter.getCacheDocumentId()))
					{
						docIds.add(filter.getCacheDocumentId());
						filter.setCacheDocumentId(null);
					}
					
					// The filter is written back only when its change status reads as an update,
					// and the status is reset afterwards.
					if (filter.getEBChangeStat() == EntityBean.EBC_UPDATE)
					{
						filterManager.updateReportFilter(action, filter);
						filter.resetEBChangeStat();
					}
				}
				
				// remove the documents
				for (Integer docId : docIds)
				{
					ddm.deleteDocumentDatas(action, docId);
					drm.deleteDocumentRevisions(action, docId);
					dim.deleteDocumentItem(action, docId);
					
					DocumentCache.getInstance().removeDocument(docId);
				}
				
				// One commit covers the inserted rows, the deleted old rows, the saved text, the
				// filter updates and the document deletes.
				action.commit();
			}
			finally
			{
				if (dbType == DBType.SQL_SERVER)
				{
					log.debug("Releasing lock...");
					dbLock.unlock();
				}
			}

			// for each filter clear the cached filters
			CachedFilterCache cache = CachedFilterCache.getInstance();
			for (ReportFilterBean promptFilter : this.filterContext.getPromptFilters())
			{
				cache.removeCachedFilter(promptFilter.getFilterId(), true);
				
				ReportFilterBean viewFilter = this.filterContext.getViewFilterForReportFilter(promptFilter.getFilterId());
				if (null != viewFilter)
				{
					cache.removeCachedFilter(viewFilter.getFilterId(), true);
				}
			}
			
			// Summary keys: hierarchies, valuesInserted and valuesDeleted, each held as a decimal
			// string.
			returnValues = new HashMap<String, String>();
			returnValues.put("hierarchies", String.valueOf(count));
			returnValues.put("valuesInserted", String.valueOf(filterValueCount));
			returnValues.put("valuesDeleted", String.valueOf(deleteCount));
		}
		catch (ActionErrorsException aee)
		{
			throw aee;
		}
        catch (Exception e)
        {
        	log.error("Error: " + e, e);
        	throw new ActionErrorsException(
        			"org.apache.struts.action.GLOBAL_MESSAGE", 
        			new ActionError("error.process.save"),
        			e);
        }
        finally
        {
        	try { if (null != action) { action.disconnect();} }
        	catch (Exception e) { log.error(e); }
        }
        
        log.debug("refreshCachedFilters() completed successfully - " + count + 
        		" hierarhcies processed, " + filterValueCount + " values inserted, "
        		+ deleteCount + " values deleted");
        
		return returnValues;
	}
	
	/**
	 * True only when the prompt format is DROPDOWN and the values format is CACHED; a missing
	 * prompt filter or a missing format gives false.
	 */
	private boolean isCachedDropdown(Integer filterId)
	{
		ReportFilterBean filter = this.filterContext.getPromptFilter(filterId);
        if (null == filter)
        {
        	return false;
        }
        
        ReportFormatBean rfb = this.filterContext.getFormatForFilter(filterId, "FILTERPROMPT");
    	if (null == rfb)
    	{
    		return false;
    	}
    	
    	if (!"DROPDOWN".equals(rfb.getFormatCode()))
    	{
    		return false;
    	}
    	
    	rfb = this.filterContext.getFormatForFilter(filterId, "FILTERVALUES");
    	if (null == rfb)
    	{
    		return false;
    	}
    	if (!"CACHED".equals(rfb.getFormatCode()))
    	{
    		return false;
    	}
    	
    	return true;
	}
	
	/**
	 * True for a DROPDOWN prompt whose values format is CACHED_ONDEMAND or QUERY_ONDEMAND.
	 * QUERY_ONDEMAND also satisfies isQueryDropdown, so such a filter is both on-demand and query.
	 */
	private boolean isOnDemandDropdown(Integer filterId)
	{
		ReportFilterBean filter = this.filterContext.getPromptFilter(filterId);
        if (null == filter)
        {
        	return false;
        }
        
        ReportFormatBean rfb = this.filterContext.getFormatForFilter(filterId, "FILTERPROMPT");
    	if (null == rfb)
    	{
    		return false;
    	}
    	
    	if (!"DROPDOWN".equals(rfb.getFormatCode()))
    	{
    		return false;
    	}
    	
    	rfb = this.filterContext.getFormatForFilter(filterId, "FILTERVALUES");
    	if (null == rfb)
    	{
    		return false;
    	}
    	
    	if (!"CACHED_ONDEMAND".equals(rfb.getFormatCode()) 
    			&& !"QUERY_ONDEMAND".equals(rfb.getFormatCode()))
    	{
    		return false;
    	}
    	
    	return true;
	}
	
	/**
	 * True for a DROPDOWN prompt whose values format is QUERY or QUERY_ONDEMAND.
	 */
	private boolean isQueryDropdown(Integer filterId)
	{
		ReportFilterBean filter = this.filterContext.getPromptFilter(filterId);
        if (null == filter)
        {
        	return false;
        }
        
        ReportFormatBean rfb = this.filterContext.getFormatForFilter(filterId, "FILTERPROMPT");
    	if (null == rfb)
    	{
    		return false;
    	}
    	
    	if (!"DROPDOWN".equals(rfb.getFormatCode()))
    	{
    		return false;
    	}
    	
    	rfb = this.filterContext.getFormatForFilter(filterId, "FILTERVALUES");
    	if (null == rfb)
    	{
    		return false;
    	}
    	
    	if (!"QUERY".equals(rfb.getFormatCode())
    			&& !"QUERY_ONDEMAND".equals(rfb.getFormatCode()))
    	{
    		return false;
    	}
    	
    	return true;
	}
	
	/**
	 * True when the prompt format is NUMERIC_RANGE or NUMERIC_SLIDER and the values format is
	 * QUERY, which is the union of isRangeQuery and isSliderQuery.
	 */
	private boolean isNumericQuery(Integer filterId)
	{
		ReportFilterBean filter = this.filterContext.getPromptFilter(filterId);
        if (null == filter)
        {
        	return false;
        }
        
        ReportFormatBean rfb = this.filterContext.getFormatForFilter(filterId, "FILTERPROMPT");
    	if (null == rfb)
    	{
    		return false;
    	}
    	
    	if (!"NUMERIC_RANGE".equals(rfb.getFormatCode())
    			&& !"NUMERIC_SLIDER".equals(rfb.getFormatCode()))
    	{
    		return false;
    	}
    	
    	rfb = this.filterContext.getFormatForFilter(filterId, "FILTERVALUES");
    	if (null == rfb)
    	{
    		return false;
    	}
    	
    	if (!"QUERY".equals(rfb.getFormatCode()))
    	{
    		return false;
    	}
    	
    	return true;
	}
	
	/**
	 * True only for a NUMERIC_SLIDER prompt with QUERY values.
	 */
	private boolean isSliderQuery(Integer filterId)
	{
		ReportFilterBean filter = this.filterContext.getPromptFilter(filterId);
        if (null == filter)
        {
        	return false;
        }
        
        ReportFormatBean rfb = this.filterContext.getFormatForFilter(filterId, "FILTERPROMPT");
    	if (null == rfb)
    	{
    		return false;
    	}
    	
    	if (!"NUMERIC_SLIDER".equals(rfb.getFormatCode()))
    	{
    		return false;
    	}
    	
    	rfb = this.filterContext.getFormatForFilter(filterId, "FILTERVALUES");
    	if (null == rfb)
    	{
    		return false;
    	}
    	
    	if (!"QUERY".equals(rfb.getFormatCode()))
    	{
    		return false;
    	}
    	
    	return true;
	}
	
	/**
	 * True only for a NUMERIC_RANGE prompt with QUERY values.
	 */
	private boolean isRangeQuery(Integer filterId)
	{
		ReportFilterBean filter = this.filterContext.getPromptFilter(filterId);
        if (null == filter)
        {
        	return false;
        }
        
        ReportFormatBean rfb = this.filterContext.getFormatForFilter(filterId, "FILTERPROMPT");
    	if (null == rfb)
    	{
    		return false;
    	}
    	
    	if (!"NUMERIC_RANGE".equals(rfb.getFormatCode()))
    	{
    		return false;
    	}
    	
    	rfb = this.filterContext.getFormatForFilter(filterId, "FILTERVALUES");
    	if (null == rfb)
    	{
    		return false;
    	}
    	
    	if (!"QUERY".equals(rfb.getFormatCode()))
    	{
    		return false;
    	}
    	
    	return true;
	}
	
	/**
	 * Describes the hierarchies that a refresh would build, without loading any values, as text
	 * with one HTML line break per hierarchy.
	 */
	public String logHierarchies() throws Exception
	{
		ArrayList<FilterHierarchy> hierarchies = this.buildHierarchies();
		
		StringBuilder returnValue = new StringBuilder();
		for (FilterHierarchy h : hierarchies)
		{
			returnValue.append("Hierarchy: ");
			for (CachedFilterBean cfb : h.filters)
			{
				// A source root has no filter id but carries the access filter code
				// SOURCESUBSTITUTION set in addHierarchyNode, so it is printed as
				// AccessFilter(SOURCESUBSTITUTION.
				if (null != cfb.getFilterId())
				{
					returnValue.append("Filter(").append(
							cfb.getFilterId()).append(",").append(
									this.filterContext.getFilterDescription(cfb.getFilterId(), new LanguageInfoImpl(null, false)));
					if (this.isQueryDropdown(cfb.getFilterId()))
					{
						returnValue.append(",CustomQuery");
					}
				}
				else if (null != cfb.getAccessFilterCode())
				{
					returnValue.append("AccessFilter(").append(
							cfb.getAccessFilterCode());
				}
				returnValue.append(",Index=").append(cfb.getFilterIndex());
				if (null != cfb.getParentIndex())
				{
					returnValue.append(",ParentIndex=").append(cfb.getParentIndex());
				}
				returnValue.append("),");
			}
			
			returnValue.append("<br />\n");
		}
		
		return returnValue.toString();
	}
	
	/**
	 * Decides each prompt filter's parent, links the filters into FilterNode trees, optionally
	 * puts a source root above each tree, and flattens every root into a FilterHierarchy. Each
	 * hierarchy becomes one cachedFilterId on save.
	 */
	private ArrayList<FilterHierarchy> buildHierarchies() throws Exception
	{
		// The value type records the kind of parent: an Integer is a parent prompt filter id, a
		// String is one access filter code, and a List holds the report's whole access filter
		// list.
		Map<Integer, Object> parentFilters = new HashMap<Integer, Object>();
		Map<Integer, Boolean> parentMap = new HashMap<Integer, Boolean>();
		// Templates with a non-blank access filter code, keyed by that code; when two templates
		// share a code, the later one wins.
		Map<String, ReportFieldTemplateBean> accessFilters = new HashMap<String, ReportFieldTemplateBean>();
		ReportFormatBean rfb = null;
		ReportFilterBean parentFilter = null;
		
		// load access filters
		for (ReportFieldTemplateBean tb : this.filterContext.getReportFieldTemplates().values())
		{
			if (null == tb.getAccessFilterCode() || 0 == tb.getAccessFilterCode().trim().length())
			{
				continue;
			}
			
			accessFilters.put(tb.getAccessFilterCode(), tb);
		}
		
		List<String> accessFilterCodes = MIReportProcess.parseAccessFilterList(this.filterContext.getAccessFilterCode());
		
		// Walks backwards so that removing an entry does not skip the next one. For the list A, B,
		// C with B unknown: C is kept, B is removed leaving A, C, and A is kept.
		for (int j = accessFilterCodes.size() - 1; j >= 0; j--)
		{
			if (!accessFilters.containsKey(accessFilterCodes.get(j)))
			{
				log.warn("No column found with access filter " + accessFilterCodes.get(j));
				accessFilterCodes.remove(j);
			}
		}
		
		// Parent rules in priority order: a PARENTFILTER that resolves to a prompt filter; no
		// parent at all for on-demand query filters; the full access filter list when the template
		// restricts by source filter and the list is not empty; then a PARENTACCESSFILTER code
		// that some template carries.
		for (ReportFilterBean promptFilter : this.filterContext.getPromptFilters())
		{
			FilterState fs = this.filterStates.get(promptFilter.getFilterId());
			
			// check for parent relationships
			rfb = this.filterContext.getFormatForFilter(promptFilter.getFilterId(), "PARENTFILTER");
			if (null != rfb)
			{
				// The PARENTFILTER format's value names the parent prompt filter; if it resolves
				// to nothing, the filter falls through to the later rules.
				parentFilter = this.filterContext.getPromptFilter(rfb.getFormatValue());
				if (null != parentFilter)
				{
					parentFilters.put(promptFilter.getFilterId(), parentFilter.getFilterId());
					if (fs.cachedDropdown || fs.queryDropdown)
					{
						parentMap.put(parentFilter.getFilterId(), Boolean.TRUE);
					}
					
					continue;
				}
			}
			
			if (fs.onDemandDropdown && fs.queryDropdown)
			{
				continue;
			}
			
			ReportFieldTemplateBean tb = this.filterContext.getTemplateForFilter(promptFilter.getFilterId());
			if (this.cachedFilterContext.restrictBySourceFilter(tb) && 
					null != accessFilterCodes && accessFilterCodes.size() > 0)
			{
				parentFilters.put(promptFilter.getFilterId(), accessFilterCodes);
				continue;
			}
			
			// check for access filter relationships
			rfb = this.filterContext.getFormatForFilter(promptFilter.getFilterId(), "PARENTACCESSFILTER");
            if (null != rfb && null != rfb.getFormatCode() && rfb.getFormatCode().trim().length() > 0)
            {
                // An unknown access filter code gives the filter no parent, so it becomes a root
                // of its own.
                if (null == accessFilters.get(rfb.getFormatCode()))
                {
                	log.warn("No column found with access filter " + rfb.getFormatCode());
                    continue;
                }
                
                parentFilters.put(promptFilter.getFilterId(), rfb.getFormatCode());
            }
		}
		
		// setup a map of filter nodes
		Map<Object, FilterNode> nodeMap = new HashMap<Object, FilterNode>();
		FilterNode node = null;
		FilterNode parentNode = null;
		Object parentObject = null;
		// Only filters accepted by the strategy and of one of the five kinds get a node. A parent
		// filter still gets a node when a child names it, even if the parent is skipped here.
		for (ReportFilterBean promptFilter : this.filterContext.getPromptFilters())
		{
		    if (!this.cachedFilterContext.includeFilter(promptFilter))
		    {
		    	continue;
		    }
		    
		    FilterState fs = this.filterStates.get(promptFilter.getFilterId());
	        if (!fs.onDemandDropdown 
	        		&& !fs.cachedDropdown
	        		&& !fs.queryDropdown
	        		&& !fs.rangeQuery
	        		&& !fs.sliderQuery)
	        {
	            continue;
	        }

			// The node may already exist because an earlier child created it as its parent.
			node = nodeMap.get(promptFilter.getFilterId());
			if (null == node)
			{
				node = new FilterNode();
				node.filterId = promptFilter.getFilterId();
				nodeMap.put(promptFilter.getFilterId(), node);
			}
			
			parentObject = parentFilters.get(promptFilter.getFilterId());
			// Filters with no parent stay roots.
			if (null == parentObject)
			{
				continue;
			}
			
			if (parentObject instanceof Integer)
			{
				parentNode = nodeMap.get(parentObject);
				if (null == parentNode)
				{
					parentNode = new FilterNode();
					parentNode.filterId = (Integer)parentObject;
					nodeMap.put(parentObject, parentNode);
				}
				if (null == parentNode.children)
				{
					parentNode.children = new ArrayList<FilterNode>();
				}
				parentNode.children.add(node);
				node.parent = parentNode;
			}
			else if (parentObject instanceof String)
			{
				parentNode = nodeMap.get(parentObject);
				if (null == parentNode)
				{
					parentNode = new FilterNode();
					parentNode.accessFilterCode = (String)parentObject;
					nodeMap.put(parentObject, parentNode);
				}
				if (null == parentNode.children)
				{
					parentNode.children = new ArrayList<FilterNode>();
				}
				parentNode.children.add(node);
				node.parent = parentNode;
			}
			else if (parentObject instanceof ArrayList)
			{
				ArrayList<String> parentMembers = (ArrayList<String>)parentObject;
				
				// need to connect the nodes in the reverse
				Collections.reverse(parentMembers);
				
				int j = 0;
				for (String member : parentMembers)
				{
					boolean parentConnected = false;
					
					parentNode = nodeMap.get(member);
					if (null == parentNode)
					{
						parentNode = new FilterNode();
						parentNode.accessFilterCode = member;
						nodeMap.put(member, parentNode);
					}
					if (null == parentNode.children)
					{
						parentNode.children = new ArrayList<FilterNode>();
					}
					else if (parentNode.children.size() > 0)
					{
						// A code node whose first child is already an access-filter node has its
						// chain built; that code is skipped, and the filter attaches lower down,
						// at a code node that has no access-filter child.
						parentConnected = null != parentNode.children.get(0).accessFilterCode; 
					}
					
					if (parentConnected)
					{
						continue;
					}
					
					if (!parentNode.children.contains(node))
					{
						parentNode.children.add(node);	
					}
					
					node.parent = parentNode;
					// Climbs one step so the next code's node becomes the parent of this one.
					node = parentNode;
				}
			}
		}
		
		// Extra sources exist only when client orgs are enabled; an empty list means no source
		// root is added.
		ArrayList<ReportViewSourceBean> availableSources = null;
		if (OrgCache.isClientOrgsEnabledStatic())
		{
			availableSources = MIAdminProcess.loadAvailableSourcesForSource(this.filterContext.getSourceId());
		}
		else
		{
			availableSources = new ArrayList<ReportViewSourceBean>();
		}
		
		ArrayList<FilterHierarchy> returnValue = new ArrayList<FilterHierarchy>();
		FilterHierarchy fh = null;
		FilterNode rootNode = null;
		FilterNode sourceNode = null;
		
		// Every node without a parent starts one hierarchy. The nodes come from a HashMap, so the
		// order of the hierarchies is not fixed.
		Iterator<FilterNode> it = nodeMap.values().iterator();
		while (it.hasNext())
		{
			node = it.next();
			if (null != node.parent)
			{
				continue;
			}
			
			rootNode = node;
			if (availableSources.size() > 0)
			{
				// check if there is a top level query filter
				
				FilterState fs = null;
				// The filter tested is the root's last child, or the root itself when it has no
				// children.
				if (null != node.children)
				{
					fs = this.filterStates.get(node.children.get(node.children.size() - 1).filterId);
				}
				else
				{
					fs = this.filterStates.get(node.filterId);
				}

				// A source root is added unless the filter tested is a query dropdown with its own
				// source id that differs from the context source; such custom queries run only
				// against their own source.
				if (null == fs || !fs.queryDropdown || null == fs.sourceId || fs.sourceId.equals(this.filterContext.getSourceId()))
				{
					rootNode = new FilterNode();
					rootNode.children = new ArrayList<FilterNode>();
					node.parent = rootNode;
					rootNode.children.add(node);
					rootNode.sourceId = this.filterContext.getSourceId();
				}
			}
			
			// convert the root node to a hierarchy
			fh = new FilterHierarchy();
			fh.filters = new ArrayList<CachedFilterBean>();
			// A fresh index map per hierarchy, so filter indexes restart at 1 for each one.
			this.addHierarchyNode(rootNode, fh, new HashMap<FilterNode, Integer>());
			returnValue.add(fh);
		}
		
		return returnValue;
	}
	
	/**
	 * Appends the node and then its children depth first. The index is the 1-based position in
	 * that order, and the parent index is read from the map, where the parent is always already
	 * present. For example, a root R with children A and B, where A has child C, gets R=1, A=2
	 * with parent 1, C=3 with parent 2, and B=4 with parent 1.
	 */
	private void addHierarchyNode(FilterNode fn, FilterHierarchy fh, 
			Map<FilterNode, Integer> indexMap) throws Exception
	{
		CachedFilterBean cfb = new CachedFilterBean();
		cfb.setFilterId(fn.filterId);
		cfb.setAccessFilterCode(fn.accessFilterCode);
		cfb.setFilterIndex(new Integer(fh.filters.size() + 1));
		cfb.setCacheTime(new Timestamp(System.currentTimeMillis()));
		indexMap.put(fn, cfb.getFilterIndex());
		
		if (null != fn.parent)
		{
			cfb.setParentIndex(indexMap.get(fn.parent));
		}

		// Access and source nodes have a null filter id, which matches no key in the map, so they
		// get no saved source or text id.
		CachedFilterBean cachedBean = this.cachedFiltersByFilterId.get(fn.filterId);
		if (null != cachedBean)
		{
			cfb.setSourceId(cachedBean.getSourceId());
			cfb.setTextId(cachedBean.getTextId());
		}
		
		// Type precedence: source root, then access filter node, then the filter kinds in the
		// order cached, on-demand query, cached on-demand, custom query, range, slider.
		if (null != fn.sourceId)
        {
			cfb.setCachedFilterTypeCode("SOURCESUBSTITUTION");
			// set the access filter code since we need this elsewhere
			cfb.setAccessFilterCode("SOURCESUBSTITUTION");
        }
		else if (null != fn.accessFilterCode && fn.accessFilterCode.trim().length() > 0)
        {
			cfb.setCachedFilterTypeCode("SOURCEFILTER");
        }
		else
		{
			FilterState fs = this.filterStates.get(fn.filterId);
			if (null != fs)
			{
				if (fs.cachedDropdown)
				{
					cfb.setCachedFilterTypeCode("CACHEDFILTER");	
				}
				else if (fs.onDemandDropdown && fs.queryDropdown)
				{
					cfb.setCachedFilterTypeCode("QUERYONDEMAND");
				}
				else if (fs.onDemandDropdown)
				{
					cfb.setCachedFilterTypeCode("CACHEDONDEMAND");
				}
				else if (fs.queryDropdown)
				{
					cfb.setCachedFilterTypeCode("CUSTOMQUERYFILTER");
				}
				else if (fs.rangeQuery)
				{
					cfb.setCachedFilterTypeCode("RANGECUSTOMQUERYFILTER");
				}
				else if (fs.sliderQuery)
				{
					cfb.setCachedFilterTypeCode("SLIDERCUSTOMQUERYFILTER");
				}
			}
		}
		
		FilterState fs = this.filterStates.get(fn.filterId);
		if (null != fs)
		{
			
		}
		
		fh.filters.add(cfb);
		
		if (null != fn.children)
		{
			for (FilterNode child : fn.children)
			{
				// A child already given an index in this walk would make the recursion cycle, so
				// an exception is thrown instead.
				if (indexMap.containsKey(child))
				{
					throw new Exception("Dependency loop detected");
				}

				this.addHierarchyNode(child, fh, indexMap);
			}
		}
	}
	
	/**
	 * Regroups a report's stored rows into hierarchies by cachedFilterId, with each group sorted
	 * on its FilterIndex property, so parents come before children as they did when saved.
	 */
	private ArrayList<FilterHierarchy> loadHierarchiesForReport(DBAction action, Integer reportId) throws Exception
	{
		// load all of the filters for the given report
		ArrayList<CachedFilterBean> allCachedFilters = 
			(new CachedFilterManager()).selectCachedFiltersForReport(action, reportId);
		
		Map<Integer, ArrayList<CachedFilterBean>> cfbMap = new HashMap<Integer, ArrayList<CachedFilterBean>>();
		ArrayList<CachedFilterBean> cfbList = null;
		
		// build a map of filters by cachedFilterId
		for (CachedFilterBean cfb : allCachedFilters)
		{
			cfbList = cfbMap.get(cfb.getCachedFilterId());
			if (null == cfbList)
			{
				cfbList = new ArrayList<CachedFilterBean>();
				cfbMap.put(cfb.getCachedFilterId(), cfbList);
			}
			
			cfbList.add(cfb);
		}
		
		ArrayList<FilterHierarchy> returnValue = new ArrayList<FilterHierarchy>();
		FilterHierarchy fh = null;
		UtilComparator comp = new UtilComparator("FilterIndex");
		
		for (Integer cachedFilterId : cfbMap.keySet())
		{
			fh = new FilterHierarchy();
			fh.filters = cfbMap.get(cachedFilterId);
			
			Collections.sort(fh.filters, comp);
			
			returnValue.add(fh);
		}
		
		return returnValue;
	}
	
	/**
	 * Loads values for rows the caller supplies and returns the raw result arrays keyed by each
	 * path's topFilterId. The value rows built on the way are discarded, and any failure is
	 * printed and gives null.
	 */
	public Map<Integer, Object[][]> loadValuesForFilterHierarchy(ArrayList<CachedFilterBean> cfbList)
	{
		FilterHierarchy fh = new FilterHierarchy();
		fh.filters = cfbList;
		
		Map<Integer, Object[][]> returnValue = new HashMap<Integer, Object[][]>();
		
		try
		{
			this.populateHierarchyValues(fh, returnValue);
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		
		return returnValue;
	}
	
	/**
	 * Splits the hierarchy into root-to-leaf paths, loads the value combinations for each path,
	 * and turns them into value rows with parent links in fh.values. rawValues is filled only when
	 * the caller passes a map.
	 */
	private void populateHierarchyValues(FilterHierarchy fh, Map<Integer, Object[][]> rawValues) throws Exception
	{
		Map<Integer, CachedFilterBean> filterMap = new HashMap<Integer, CachedFilterBean>();
		Map<CachedFilterBean, Boolean> parentMap = new HashMap<CachedFilterBean, Boolean>();
		
		// build maps of filters
		for (CachedFilterBean cfb : fh.filters)
		{
			filterMap.put(cfb.getFilterIndex(), cfb);
			
			if (null != cfb.getParentIndex() && !Const.ZERO.equals(cfb.getParentIndex()))
			{
				// Marks filters that have children. The parent must appear in the list before its
				// child, which the depth-first indexes guarantee, or the lookup finds no parent.
				parentMap.put(filterMap.get(cfb.getParentIndex()), Boolean.TRUE);
			}
		}
		
		// find the lowest level filters
		ArrayList<CachedFilterBean> leafFilters = new ArrayList<CachedFilterBean>();
		int index = 0;
		// Each filter that is not a parent ends one path, so a tree with two leaves is loaded as
		// two paths.
		for (CachedFilterBean cfb : fh.filters)
		{
			Boolean isParent = parentMap.get(cfb);
			if (null != isParent && isParent)
			{
				continue;
			}
			
			leafFilters.add(cfb);
		}
		
		ArrayList<FilterHierarchy> hierarchies = new ArrayList<FilterHierarchy>();
		FilterHierarchy newHierarchy = null;
		
		// trace back each hierarchy from the leaf filter to the top
		for (CachedFilterBean leaf : leafFilters)
		{	
			newHierarchy = new FilterHierarchy();
			newHierarchy.filters = new ArrayList<CachedFilterBean>();
			
			CachedFilterBean currentFilter = leaf;
			
			while (null != currentFilter)
			{
				// Walks up the parent indexes and inserts at the front, so each path is ordered
				// root first.
				newHierarchy.filters.add(0, currentFilter);
				
				// Set on the first pass, which visits the leaf, so topFilterId holds the leaf's
				// filter id.
				if (null == newHierarchy.topFilterId)
				{
					newHierarchy.topFilterId = currentFilter.getFilterId();
				}
				
				if (null != currentFilter.getParentIndex() && !Const.ZERO.equals(currentFilter.getParentIndex()))
				{
					currentFilter = filterMap.get(currentFilter.getParentIndex());
				}
				else
				{
					currentFilter = null;
				}
			}
			
			hierarchies.add(newHierarchy);
		}
		
		// Row ids and the key map are shared by every path in the hierarchy, so row ids are unique
		// within it and a prefix common to several paths is stored only once.
		int rowId = 0;
		
		FilterState filterState = null;
		ArrayList<Object[]> pathResults = null;
		Map<String, Integer> valueMap = new HashMap<String, Integer>();
		CachedFilterBean filter = null;
		Integer parentRowId = null;
		ReportFilterBean filterBean = null;
		String key = null;
		String parentKey = null;
		CachedFilterValueBean cachedValue = null;
		rowId = 1;
		
		// process each hierarchy path
		fh.values = new ArrayList<CachedFilterValueBean>();
		for (FilterHierarchy rootTree : hierarchies)
		{
			// OLAP is tested before SSRS; any other source, and every custom query, uses SQL.
			if (this.isOlapHierarchy(rootTree))
			{
				pathResults = this.loadOlapHierarchyValues(rootTree);
			}
			else if (this.isSsrsHierarchy(rootTree))
			{
				pathResults = this.loadSsrsHierarchyValues(rootTree);
			}
			else
			{
				pathResults = this.loadSqlHierarchyValues(rootTree);
			}
			
			if (null != rawValues)
			{
				rawValues.put(rootTree.topFilterId, pathResults.toArray(new Object[0][0]));
			}
			
			// range and slider queries are stored as a single value
			filter = rootTree.filters.get(rootTree.filters.size() - 1);
			filterState = this.filterStates.get(filter.getFilterId()); 
			if (!filterState.rangeQuery && !filterState.sliderQuery)
			{	
				// an ambitious section of code for populating cached filter values...
				Object[] rowValues = null;
				for (Object obj : pathResults)
				{
					rowValues = (Object[])obj;
					
					// Each prefix of a result row becomes a key of filter indexes and values. For
					// the path indexes 1 and 2, the row (East, North) makes key 1|East| with a new
					// row id, say 1, then key 1|East|2|North| with parent row 1. A later row
					// (East, South) reuses row 1 and adds only the second level.
					for (int j = 0; j < rootTree.filters.size(); j++)
					{
						filter = rootTree.filters.get(j);
						key = parentKey = "";
						for (int k = 0; k <= j; k++)
						{
							key += rootTree.filters.get(k).getFilterIndex() + "|" + rowValues[k] + "|";
							if (k < j)
							{
								parentKey += rootTree.filters.get(k).getFilterIndex() + "|" + rowValues[k] + "|";
							}
						}
						
						// A row whose parent prefix has no stored value is not taken any deeper.
						if (j > 0 && !valueMap.containsKey(parentKey))
						{
							break;
						}
						
						if (!valueMap.containsKey(key))
						{
							cachedValue = new CachedFilterValueBean();
							cachedValue.setCachedFilterRowId(rowId++);
							valueMap.put(key, cachedValue.getCachedFilterRowId());
							cachedValue.setCachedValue(rowValues[j] == null ? null : rowValues[j].toString());
							cachedValue.setFilterIndex(filter.getFilterIndex());
							if (j > 0)
							{
								cachedValue.setParentFilterRowId(valueMap.get(parentKey));
							}
							
							fh.values.add(cachedValue);
						}
					}
				}
			}
			else
			{
				// don't attempt to filter numeric ranges
				if (pathResults.size() > 0)
				{
					Object[] rowValues = pathResults.get(0);
					key = rowValues[0] + "|" + rowValues[1];
					if (rowValues.length > 2)
					{
						key += "|" + rowValues[2];
					}
					
					cachedValue = new CachedFilterValueBean();
					cachedValue.setCachedFilterRowId(1);
					cachedValue.setCachedValue(key);
					cachedValue.setFilterIndex(1);
					fh.values.add(cachedValue);
				}
			}
		}
	}
	
	/**
	 * Custom query kinds always run as SQL; other kinds follow the context's source type, judged
	 * by the leaf filter.
	 */
	private boolean isOlapHierarchy(FilterHierarchy rootTree)
	{
		CachedFilterBean filter = rootTree.filters.get(rootTree.filters.size() - 1);
		FilterState filterState = this.filterStates.get(filter.getFilterId()); 
		if (null == filterState)
		{
			log.error("Filter Id not found: " + filter.getFilterId());
		}
		
		if (filterState.queryDropdown
				|| filterState.rangeQuery
				|| filterState.sliderQuery)
		{
			return false;
		}
		else
		{
			return this.filterContext.isOlapSource();
		}
	}
	
	/**
	 * Checked after isOlapHierarchy, so a source that is both OLAP and SSRS is loaded as OLAP.
	 */
	private boolean isSsrsHierarchy(FilterHierarchy rootTree)
	{
		CachedFilterBean filter = rootTree.filters.get(rootTree.filters.size() - 1);
		FilterState filterState = this.filterStates.get(filter.getFilterId()); 
		
		if (filterState.queryDropdown
				|| filterState.rangeQuery
				|| filterState.sliderQuery)
		{
			return false;
		}
		else
		{
			return this.filterContext.isSSRS();
		}
	}
	
	/**
	 * Collects one template per filter in the path, sets up the column types and masking, works
	 * out which sources to query, then concatenates the rows that each source returns.
	 */
	private ArrayList<Object[]> loadSqlHierarchyValues(FilterHierarchy rootTree) throws Exception
	{
		ArrayList<Object[]> pathResults = new ArrayList<Object[]>();
		boolean hasOnDemandFilter = rootTree.hasOnDemandFilter();
		
		CachedFilterBean filter = rootTree.filters.get(rootTree.filters.size() - 1);
		FilterState filterState = this.filterStates.get(filter.getFilterId());
		
		// collect the templates for each filter in the hierarchy
		ArrayList<ReportFieldTemplateBean> templates = new ArrayList<ReportFieldTemplateBean>();
		boolean addSourceColumn = false;
		for (CachedFilterBean cfb : rootTree.filters)
		{
			// A source root normally adds a leading source-id column instead of a template. When
			// the leaf is a query dropdown on another source, the row instead falls through to the
			// template lookup by its access filter code.
			if ("SOURCESUBSTITUTION".equals(cfb.getCachedFilterTypeCode()))
			{
				log.debug("Custom Query: " + filterState.queryDropdown + " Source Id: " + 
						filterState.sourceId + " " + this.filterContext.getSourceId());
				if (filterState.queryDropdown 
						&& !filterState.sourceId.equals(this.filterContext.getSourceId()))
				{
					addSourceColumn = false;
				}
				else
				{
					addSourceColumn = true;
					continue;
				}
			}
			
			ReportFieldTemplateBean template = null;
			
			if (null != cfb.getAccessFilterCode())
			{
				// The first template whose access filter code matches is used; no match throws.
				for (ReportFieldTemplateBean t : this.filterContext.getReportFieldTemplates().values())
				{
					if (!cfb.getAccessFilterCode().equals(t.getAccessFilterCode()))
					{
						continue;
					}
					
					template = t;
					break;
				}
				
				if (null == template)
				{
					throw new Exception("AccessFilter " + cfb.getAccessFilterCode() + " not found in this view");
				}
			}
			else
			{
				template = this.filterContext.getTemplateForFilter(cfb.getFilterId());
				if (null == template)
				{
					throw new Exception("Template for filter " + cfb.getFilterId() + " not found in this view");
				}
			}
			
			templates.add(template);
		}
		
		int[] types = null;
		boolean[] maskedValues = null;
		
		// Range queries read three columns and slider queries two, all typed from the first
		// template and none masked.
		if (filterState.rangeQuery || filterState.sliderQuery)
		{
			int cols = 3;
			if (filterState.sliderQuery)
			{
				cols = 2;
			}
			
			types = new int[cols];
			Arrays.fill(types, MIReportProcess.getSqlType(templates.get(0).getDataTypeCode()));
			
			maskedValues = new boolean[types.length];
			Arrays.fill(maskedValues, false);
		}
		else
		{
			types = new int[templates.size()];
			maskedValues = new boolean[types.length];
			for (int j = 0; j < templates.size(); j++)
			{
				types[j] = MIReportProcess.getSqlType(templates.get(j).getDataTypeCode());
				// Columns for the CLIENTREFID access filter are masked: a null becomes an empty
				// string and is never counted as blank.
				maskedValues[j] = "CLIENTREFID".equals(rootTree.filters.get(j).getAccessFilterCode());
			}
		}
		
		ArrayList<Integer> sources = new ArrayList<Integer>();
		DBAction action = null;
		try
		{
			action = new DBAction();
			
			// The arrays grow by one leading INTEGER slot for the source id.
			if (addSourceColumn)
			{
				// add a source column
				boolean[] maskedValuesTemp = new boolean[maskedValues.length + 1];
				int[] typesTemp = new int[types.length + 1];
				System.arraycopy(maskedValues, 0, maskedValuesTemp, 1, maskedValues.length);
				System.arraycopy(types, 0, typesTemp, 1, types.length);
				maskedValues[0] = false;
				typesTemp[0] = Types.INTEGER;
				maskedValues = maskedValuesTemp;
				types = typesTemp;
				
				ArrayList<ReportViewSourceBean> availableSources = MIAdminProcess.loadAvailableSourcesForSource(this.filterContext.getSourceId());
				
				// On-demand paths query only the sources of the on-demand org, falling back to the
				// context source when there are none. Other paths query the filter's own source
				// and then every available source in turn.
				if (hasOnDemandFilter)
				{
					for (ReportViewSourceBean rvsb : availableSources)
					{
						if (rvsb.getIpOrg().equals(this.onDemandContext.orgId))
						{
							sources.add(rvsb.getSourceId());
						}
					}
					
					if (sources.isEmpty())
					{
						sources.add(this.filterContext.getSourceId());
					}
				}
				else
				{
					sources.add(this.filterContext.getContextForFilter(filterState.filterId).getSourceId());
					
					for (ReportViewSourceBean rvsb : availableSources)
					{
						sources.add(rvsb.getSourceId());
					}
				}
			}
			else
			{
				// A single source: the cached view's source when its parent view cache is
				// populated; otherwise, for a query dropdown on a different source, that source,
				// replaced by the on-demand org's matching source when the orgs differ.
				Integer sourceId = this.filterContext.getContextForFilter(filterState.filterId).getSourceId();
				Integer viewId = this.filterContext.getContextForFilter(filterState.filterId).getViewId();
				
				//get view source if mview is populated
				ReportViewBean view = MIReportProcess.getCachedViewForView(viewId, action);
				if (view != null)
				{
					if (MIViewProcess.isCacheViewPopulated(view.getParentViewId(), action))
					{
						sourceId = view.getSourceId();
					}
				}
				else if (filterState.queryDropdown
						&& !filterState.sourceId.equals((filterContext.getSourceId())))
				{
					sourceId = filterState.sourceId;
					
					if (hasOnDemandFilter && !this.filterContext.getIpOrg().equals(this.onDemandContext.orgId))
					{
						ArrayList<ReportViewSourceBean> availableSources = 
							MIAdminProcess.loadAvailableSourcesForSource(sourceId);
						
						for (ReportViewSourceBean availableSource : availableSources)
						{
							if (availableSource.getIpOrg().equals(this.onDemandContext.orgId))
							{
								sourceId = availableSource.getSourceId();
								break;
							}
						}
					}
				}
				
				if (null != sourceId)
				{
					sources.add(sourceId);
				}
			}
			
			action.disconnect();
			action = null;
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
		finally
		{
			try { if (null != action) { action.disconnect();} }
			catch (Exception e) { log.error("Error: " + e, e); }
		}
		
		for (Integer sourceId : sources)
		{
			if (null == sourceId)
			{
				throw new Exception("Source is null.");
			}

			// A null result means no SQL could be built for that source, and the source is
			// skipped.
			ArrayList<Object[]> results = this.loadSqlFilterValues(rootTree, 
					templates, sourceId.intValue(), filterState, types, maskedValues, addSourceColumn);
			if (null != results)
			{
				pathResults.addAll(results);
			}
		}
		
		return pathResults;
	}
	
	/**
	 * Returns null when no SQL could be generated, and the caller then skips that source. Failures
	 * are thrown.
	 */
	private ArrayList<Object[]> loadSqlFilterValues(FilterHierarchy rootTree, 
			ArrayList<ReportFieldTemplateBean> templates, int sourceId, 
			FilterState filterState, int[] types, boolean[] maskedValues, boolean addSourceColumn)
	{
		DBAction action = null;
		DBAction queryAction = null;
		String sql = null;
		ResultSet rs = null;
		ArrayList<Object[]> pathResults = new ArrayList<Object[]>();
		Object[] rowValues = null;
		boolean aggregateInsteadOfDistinct = false;
		Converter converter = null;
		ArrayList<Converter> converters = null;
		
		boolean onDemand = rootTree.hasOnDemandFilter();
		
		// use the cached view's source if it is populated
		FilterContext filterContext = this.filterContext.getContextForFilter(filterState.filterId);
		ReportViewBean view = MIReportProcess.getCachedViewForView(filterContext.getViewId(), action);
		if (view != null)
		{
			boolean mviewPopulated = false;
			try
			{
				mviewPopulated = MIViewProcess.isCacheViewPopulated(view.getParentViewId(), action);
			}
			catch (Exception e)
			{
				e.printStackTrace();
			}
			if (mviewPopulated)
			{
				sourceId = view.getSourceId();
			}
		}
		
		try
		{
			// Custom query kinds run the SQL that initialize stored in the state, against
			// sourceId.
			if ((filterState.queryDropdown
            		|| filterState.rangeQuery
            		|| filterState.sliderQuery))
            {
			    // use the sql generated in the constructor
				queryAction = new DBAction(null, sourceId, "Load Custom Query Filter Values", true, true, null);
				sql = filterState.sql;
				
				List<String> accessFilterCodes = MIReportProcess.parseAccessFilterList(filterContext.getAccessFilterCode());
				// For an on-demand filter with access filter codes, source filter values for the
				// on-demand user are collected for each code and inserted as tokens into the SQL,
				// together with the on-demand client reference.
				if (filterState.onDemandDropdown && !accessFilterCodes.isEmpty())
				{
					List sourceFilters = new ArrayList();
					Integer filterSourceId = filterState.sourceId;
					// The source filters come from the queried source instead of the SQL's own
					// source when there is a client reference, the two sources differ, and either
					// the source or the UNO org parameter INHERITCHILDSOURCEFILTERS enables
					// inheritance.
					if (null != this.clientReferenceId && !filterState.sourceId.equals(sourceId)
							&& (this.filterContext.getSource().getInheritChildSourceFilters()
									|| "TRUE".equalsIgnoreCase(OrgCache.getInstance().getOrgParm(Const.UNO, "INHERITCHILDSOURCEFILTERS"))))
					{
						filterSourceId = sourceId;
					}
					
					action = new DBAction();
					for (String accessFilterCode : accessFilterCodes)
					{
						sourceFilters.addAll(MIReportProcess.getSourceFilters(action, filterSourceId, 
								this.onDemandContext.user, accessFilterCode));
					}
					action.disconnect();
					action = null;
					
					sql = MIReportProcess.insertQueryTokens(sql, filterContext.getAccessFilterCode(), sourceFilters,
							this.onDemandContext.clientRef);
				}
            }
            else
            {
            	// Generated SQL for on-demand paths restricts by on-demand values, except for an
            	// on-demand dropdown whose template does not restrict by source filter.
            	boolean restrictByOnDemandValues = onDemand;
            	
            	ReportFieldTemplateBean tb = this.filterContext.getTemplateForFilter(filterState.filterId);
            	
            	if (null != tb)
            	{
            		if (filterState.onDemandDropdown
                			&& !this.cachedFilterContext.restrictBySourceFilter(tb))
                    {	
                    	restrictByOnDemandValues = false;
                    }
            	}

    			action = new DBAction();

				// get queryAction
				if (null != this.filterContext.getReportView()
						&& "REPORT".equals(this.filterContext.getReportView().getViewTypeCode()))
				{
					queryAction = ReportFromReportProcess.createReportBasedDBAction(
						this.filterContext.getReportView(), 
						this.filterContext.getReportView().getParentViewId(),
						this.ipPerson,
						"PERSON", 
						Const.UNO, 
						null, null, ReportRunner.RunMode.Background, null);
				}
				else
				{
					queryAction = new DBAction(action, sourceId, 
							"Load Cached Filter Values", true);
				}

    			ReportFilterBean filterBean = this.filterContext.getFilter(filterState.filterId);
    			SQLGenerationResult genResult = this.cachedFilterContext.generateCacheFilterSql(action, queryAction,
    					filterBean, this.filterContext, templates, addSourceColumn, ipPerson, 
                        this.filterContext.getContextIpOrg(), restrictByOnDemandValues);
            	sql = genResult.getSql();
            	// When true, the generated query returns one trailing aggregation column that is
            	// dropped below.
            	aggregateInsteadOfDistinct = genResult.isAggregationInsteadOfDistinct();
            	
            	action.disconnect();
            	action = null;
            }
			
			if (null == sql)
			{
				log.warn("Unable to generate SQL for filter " + filterState.filterId);
				return null;
			}
			
			log.debug("SQL:");
			log.debug(sql);
			
			queryAction.setStmtString(sql.toString());
			rs = queryAction.doSelect(0, types, false);
			
			int columns = rs.getMetaData().getColumnCount();
			// With a source column, the expected count is the types length less one, because the
			// source id is added after reading. For example, a slider with a source column has
			// three types but needs only two query columns.
			if ((filterState.queryDropdown
            		|| filterState.rangeQuery
            		|| filterState.sliderQuery)
            		&& addSourceColumn)
			{
				if (columns < types.length - 1)
				{
					throw new Exception("Query did not return enough columns");
				}
				else if (columns > types.length - 1)
				{
					log.warn("Query returned extra columns");
				}
			}
			else
			{
				if (columns < types.length)
				{
					throw new Exception("Query did not return enough columns");
				}
				else if (columns > types.length)
				{
					if (aggregateInsteadOfDistinct)
					{
						// the generated query carries an extra aggregation column,
						// so the last column is ignored
						columns = types.length;
						log.warn("Will ignore aggregation column from resultset.");
					}
					else
					{
						log.warn("Query returned extra columns");
					}
				}
			}
			
			// Blank values are dropped unless the UNO org parameter ALLOWNULLCACHEFILTERS parses
			// as true. A missing parameter therefore drops them, while an error reading it leaves
			// ignoreBlanks false and keeps them.
			boolean ignoreBlanks = false;
			try
			{
				ignoreBlanks = !Boolean.parseBoolean(OrgCache.getInstance().getOrgParm(Const.UNO, 
						"ALLOWNULLCACHEFILTERS"));
			}
			catch (Exception ignore) {}
			boolean exclude = false;
			
			while (rs.next())
			{
				exclude = false;
				rowValues = new Object[columns];
				for (int j = 0; j < columns; j++)
				{
					rowValues[j] = rs.getObject(j+1);
					
					if (null == rowValues[j] && maskedValues[j])
					{
					    rowValues[j] = "";
					}
					
					// When blanks are dropped, a null or whitespace-only value in any unmasked
					// column drops the whole row, so (East, null) never reaches the cache.
					if (null != rowValues[j] && ignoreBlanks)
	                {
	                    if (!maskedValues[j] && rowValues[j].toString().trim().length() == 0)
	                    {
	                        exclude = true;
	                        break;
	                    }
	                }
					else if (null == rowValues[j] && ignoreBlanks)
					{
						exclude = true;
						break;
					}
				}
				
				if (!exclude)
				{
					pathResults.add(rowValues);
				}
			}
			
			queryAction.closeResultSet(rs);
			rs = null;
			queryAction.disconnect();
			queryAction = null;
			
			// prepend the sourceId onto each record
			if ((filterState.queryDropdown
            		|| filterState.rangeQuery
            		|| filterState.sliderQuery)
            		&& addSourceColumn)
			{
				// Custom query rows get the source id in front so they line up with the source
				// root at the head of the path.
				for (int j = 0; j < pathResults.size(); j++)
				{
					rowValues = new Object[columns + 1];
					System.arraycopy(pathResults.get(j), 0, rowValues, 1, columns);
					rowValues[0] = sourceId;
					pathResults.set(j, rowValues);
				}
			}
			
			// convert values
			Map<CachedFilterBean, ArrayList<Converter>> converterCache = new HashMap<CachedFilterBean, ArrayList<Converter>>();
			for (CachedFilterBean cfb : rootTree.filters)
			{
				if (null != cfb.getFilterId() && !Const.ZERO.equals(cfb.getFilterId()))
				{
					converters = this.filterContext.setupConvertersForFilter(cfb.getFilterId());
					if (converters.size() == 0)
					{
						continue;
					}
					
					converterCache.put(cfb, converters);
				}
			}
			
			if (converterCache.size() > 0)
			{
				for (Object[] values : pathResults)
				{
					for (int j = 0; j < rootTree.filters.size(); j++)
					{
						converters = converterCache.get(rootTree.filters.get(j));
						if (null == converters)
						{
							continue;
						}
						
						for (int k = 0; k < converters.size(); k++)
						{
							converter = converters.get(k);
							
							// set the new value as the result from the last conversion
							try { values[j] = converter.convertObject(values[j]); }
							catch (Exception e) {}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			// Failures are rethrown unchecked, so the refresh aborts instead of caching a partial
			// list.
			throw new RuntimeException(e);
		}
		finally
		{
			try { if (null != queryAction && null != rs) { queryAction.closeResultSet(rs);} }
			catch (Exception e) { log.error("Error: " + e, e); }
			try { if (null != queryAction) { queryAction.disconnect();} }
			catch (Exception e) { log.error("Error: " + e, e); }
			try { if (null != action) { action.disconnect();} }
			catch (Exception e) { log.error("Error: " + e, e); }
		}
		
		return pathResults;
	}
	
	/**
	 * Throws if anything fails, and returns an empty list when no MDX could be generated.
	 */
	private ArrayList<Object[]> loadOlapFilterValues(FilterHierarchy rootTree, ArrayList<ReportFieldTemplateBean> templates,
			ArrayList<Boolean> maskedValues, int sourceId, FilterState filterState, boolean olapCustomQuery, int maxResultsExpected)
	{
		XMLAAction action = null;
		String mdx = null;
		CellSet cellSet = null;
		ArrayList<Object[]> pathResults = new ArrayList<Object[]>();
		Object[] rowValues = null;
		
		try
		{
			action = new XMLAAction(null, sourceId, "Load Cached Filter Values");
			
			// maxResultsExpected is the deepest level count within one dimension. At 1, a single
			// MDX query returns every combination, each position's members filling one row; deeper
			// paths are built level by level.
			if (maxResultsExpected == 1)
			{
				ViewMDXGenerator mdxGenerator = new ViewMDXGenerator(this.filterContext.getViewId(), templates, null);
				mdx = mdxGenerator.generateQuery();
				
				if (null == mdx)
				{
					log.warn("Unable to generate MDX for filter " + filterState.filterId);
					return pathResults;
				}
				
				log.debug("MDX:");
				log.debug(mdx);
				
				cellSet = action.executeQuery(mdx);
				
				for (Position pos : cellSet.getAxes().get(0)) 
		        {
					rowValues = new Object[pos.getMembers().size()];
					for (int j = 0; j < rowValues.length; j++)
					{
						// The masked flag chooses the stored form: a member's unique name for
						// filter columns, and its caption for access filter columns.
						if (maskedValues.get(j))
						{
							rowValues[j] = pos.getMembers().get(j).getUniqueName();
						}
						else
						{
							rowValues[j] = OlapUtil.getCaption(pos.getMembers().get(j));
						}
					}
					
					pathResults.add(rowValues);
		        }
				
				action.closeCellSet(cellSet);
				cellSet = null;
			}
			else
			{
				ArrayList<Member[]> memberUniverse = new ArrayList<Member[]>();
				this.collectMemberCombinations(action, templates, 0, memberUniverse);
				for (Member[] members : memberUniverse)
		        {
					rowValues = new Object[members.length];
					for (int j = 0; j < rowValues.length; j++)
					{
						if (maskedValues.get(j))
						{
							rowValues[j] = members[j].getUniqueName();
						}
						else
						{
							rowValues[j] = OlapUtil.getCaption(members[j]);
						}
					}
					
					pathResults.add(rowValues);
		        }
			}
			action.disconnect();
			action = null;
			
			Object[] values = null;
			Converter converter = null;
			ArrayList<Converter> converters = null;
			
			Map<CachedFilterBean, ArrayList<Converter>> converterCache = new HashMap<CachedFilterBean, ArrayList<Converter>>();
			for (CachedFilterBean cfb : rootTree.filters)
			{
				if (null != cfb.getFilterId() && !Const.ZERO.equals(cfb.getFilterId()))
				{
					converters = this.filterContext.setupConvertersForFilter(cfb.getFilterId());
					if (converters.size() == 0)
					{
						continue;
					}
					
					converterCache.put(cfb, converters);
				}
			}
			
			if (converterCache.size() > 0)
			{
				for (Object value : pathResults)
				{
					values = (Object[])value;
					for (int j = 0; j < rootTree.filters.size(); j++)
					{
						converters = converterCache.get(rootTree.filters.get(j));
						if (null == converters)
						{
							continue;
						}

						// Same converter chaining as the SQL loader: the first converter, then
						// each later one on the previous result.
						converter = converters.get(0);
						
						try { values[j] = converter.convertObject(values[j]); }
						catch (Exception ex) {}
	    				
						for (int k = 1; k < converters.size(); k++)
						{
							converter = converters.get(k);
							
		    				// set the new value as the result from the last conversion
		    				try { values[j] = converter.convertObject(values[j]); }
		    				catch (Exception ex) {}
						}
					}
				}
			}
			
			// Custom OLAP rows get the source id in front, matching the source root at the head of
			// the path.
			if (olapCustomQuery && pathResults.size() > 0)
			{
				// prepend the sourceId onto each record
				for (int j = 0; j < pathResults.size(); j++)
				{
					values = pathResults.get(j);
					Object[] newValues = new Object[values.length + 1];
					System.arraycopy(values, 0, newValues, 1, values.length);
					newValues[0] = sourceId;
					pathResults.set(j, newValues);
				}
			}
		}
		catch (Exception e)
		{
			e.printStackTrace();
			throw new RuntimeException(e);
		}
		finally
		{
			try { if (null != action && null != cellSet) { action.closeCellSet(cellSet);} }
			catch (Exception e) { log.error("Error: " + e, e); }
			try { if (null != action) { action.disconnect();} }
			catch (Exception e) { log.error("Error: " + e, e); }
		}
		
		return pathResults;
	}
	
	/**
	 * Builds the templates and masked flags for the path, measures how deep the path goes within
	 * any one dimension, then loads and concatenates rows from each source.
	 */
	private ArrayList<Object[]> loadOlapHierarchyValues(FilterHierarchy rootTree) throws Exception
	{
		ArrayList<Object[]> pathResults = new ArrayList<Object[]>();
		
		// use MDX to generate cached filter
		ArrayList<ReportFieldTemplateBean> templates = new ArrayList<ReportFieldTemplateBean>();
		boolean olapCustomQuery = false;
		ReportFieldTemplateBean template = null;
		
		ArrayList<Boolean> arrayMaskedValues = new ArrayList<Boolean>();
		Boolean maskedValue = true;
		CachedFilterBean filter = rootTree.filters.get(rootTree.filters.size() - 1);
		FilterState filterState = this.filterStates.get(filter.getFilterId()); 
		for (CachedFilterBean cfb : rootTree.filters)
		{
			maskedValue = true;
			
			if ("SOURCESUBSTITUTION".equals(cfb.getCachedFilterTypeCode()))
			{
				log.debug("Custom Query: " + filterState.queryDropdown + " Source Id: " + 
						filterState.sourceId + " " + this.filterContext.getSourceId());
				
				// A missing or zero source id on the leaf's state is replaced with the context
				// source; this changes the shared FilterState itself.
				if (null == filterState.sourceId 
						|| filterState.sourceId.intValue() == 0)
				{
					filterState.sourceId = this.filterContext.getSourceId();
				}
				
				if (filterState.queryDropdown 
						&& !filterState.sourceId.equals(this.filterContext.getSourceId()))
				{
					olapCustomQuery = false;
				}
				else
				{
					olapCustomQuery = true;
					continue;
				}
			}
			
			if (null != cfb.getAccessFilterCode())
			{
				template = null;
				for (ReportFieldTemplateBean t : this.filterContext.getReportFieldTemplates().values())
				{
					if (!cfb.getAccessFilterCode().equals(t.getAccessFilterCode()))
					{
						continue;
					}
					
					template = t;
					// Access filter templates are unmasked, so their values are stored as
					// captions.
					maskedValue = false;
					break;
				}
				
				if (null == template)
				{
					throw new Exception("AccessFilter " + cfb.getAccessFilterCode() + " not found in this view");
				}
			}
			else
			{
				template = this.filterContext.getTemplateForFilter(cfb.getFilterId());
				if (null == template)
				{
					throw new Exception("Template for filter " + cfb.getFilterId() + " not found in this view");
				}
			}
			
			templates.add(template);
			arrayMaskedValues.add(maskedValue);
		}
		
		// find the deepest number of levels used within a single dimension
		Map<Integer, OlapHierarchy> dimensions = OlapUtil.getOlapHierarchies(template.getViewId());
		OlapHierarchy hierarchy = null;
		Map<Object, Integer> topDimensionMap = new HashMap<Object, Integer>();
		Integer testInt = null;
		int maxDepth = 0;
		
		// Counts the templates in each top dimension and keeps the largest count. Year and Month
		// in one dimension plus Region in another give counts of 2 and 1, so maxDepth is 2 and the
		// nested lookup is used.
		for (ReportFieldTemplateBean t : templates)
		{
			hierarchy = dimensions.get(t.getFieldTemplateId());
			testInt = topDimensionMap.get(hierarchy.getTopFieldId());
			if (null == testInt)
			{
				testInt = 0;
			}
			
			testInt++;
			
			topDimensionMap.put(hierarchy.getTopFieldId(), testInt);
			if (testInt > maxDepth)
			{
				maxDepth = testInt;
			}
		}
		
		ArrayList<Integer> sources = new ArrayList<Integer>();
		// Custom OLAP queries read the filter's source plus every available source; otherwise only
		// the filter's source is read.
		if (olapCustomQuery)
		{
			// add a source column
			
			ArrayList<ReportViewSourceBean> availableSources = MIAdminProcess.loadAvailableSourcesForSource(this.filterContext.getSourceId());
			
			sources.add(this.filterContext.getContextForFilter(filterState.filterId).getSourceId());
			
			for (ReportViewSourceBean rvsb : availableSources)
			{
				sources.add(rvsb.getSourceId());
			}
		}
		else
		{
			sources.add(this.filterContext.getContextForFilter(filterState.filterId).getSourceId());
		}
		
		for (Integer sourceId : sources)
		{
			if (null == sourceId)
			{
				throw new Exception("Source is null.");
			}

			ArrayList<Object[]> results = this.loadOlapFilterValues(rootTree, 
					templates, arrayMaskedValues, sourceId.intValue(), filterState, olapCustomQuery, maxDepth);
			if (null != results)
			{
				pathResults.addAll(results);
			}
		}
		
		return pathResults;
	}
	
	/**
	 * Expands the combinations one template at a time. Level 0 starts one array per member. Each
	 * later level groups the arrays by their earlier members, queries that level's members once
	 * per distinct prefix, and replaces each array with one copy per returned member. A prefix
	 * with no sub-members drops its arrays.
	 */
	private void collectMemberCombinations(XMLAAction action, ArrayList<ReportFieldTemplateBean> templates, int index, ArrayList<Member[]> memberUniverse) throws Exception
	{
		ReportFieldTemplateBean template = templates.get(index);
		
		if (index == 0)
		{
			ArrayList<Member> subMembers = this.loadMembers(action, template, null);
			Member[] lookupMembers = null;
			
			for (Member m : subMembers)
			{
				lookupMembers = new Member[templates.size()];
				lookupMembers[0] = m;
				memberUniverse.add(lookupMembers);
			}
		}
		else
		{
			// Arrays compare by member unique name slot by slot, with null sorting after any
			// member, so equal prefixes meet in one TreeMap key even though arrays have no
			// content-based equality.
			Comparator<Member[]> comp = new Comparator<Member[]>()
			{
				public int compare(Member[] m1, Member[] m2)
				{
					int returnValue = 0;
					
					for (int j = 0; j < m1.length; j++)
					{
						if (null == m1[j] && null == m2[j])
						{
							continue;
						}
						
						if (null == m1[j])
						{
							return 1;
						}
						
						if (null == m2[j])
						{
							return -1;
						}
						
						if ((returnValue = m1[j].getUniqueName().compareTo(m2[j].getUniqueName())) != 0)
						{
							break;
						}
					}
					
					return returnValue;
				}
			};
			
			ArrayList<Integer> indexList = null;
			Map<Member[], ArrayList<Integer>> refMap = new TreeMap<Member[], ArrayList<Integer>>(comp);
			Member[] parentMembers = null;
			
			for (int j = 0; j < memberUniverse.size(); j++)
			{
				Member[] members = memberUniverse.get(j);
				parentMembers = new Member[index];
				
				System.arraycopy(members, 0, parentMembers, 0, index);
				
				indexList = refMap.get(parentMembers);
				if (null == indexList)
				{
					indexList = new ArrayList<Integer>();
					refMap.put(parentMembers, indexList);
				}
				
				indexList.add(j);
			}
			
			Map<Integer, Member> parentMap = null;
			ArrayList<Member[]> newUniverse = new ArrayList<Member[]>();
			
			for (Member[] unique : refMap.keySet())
			{
				parentMap = new HashMap<Integer, Member>();
				for (int j = 0; j < index; j++)
				{
					// The prefix members are keyed by field template id so the MDX generator can
					// restrict the next level to them.
					parentMap.put(templates.get(j).getFieldTemplateId(), unique[j]);
				}
				
				Member[] newCombo = null;
				ArrayList<Member> subMembers  = this.loadMembers(action, template, parentMap);
				
				ArrayList<Integer> indexes = refMap.get(unique);
				
				Member[] oldCombo = null;
				
				for (int j = 0; j < indexes.size(); j++)
				{
					oldCombo = memberUniverse.get(indexes.get(j));
					
					for (Member m : subMembers)
					{
						newCombo = new Member[templates.size()];
						System.arraycopy(oldCombo, 0, newCombo, 0, oldCombo.length);
						newCombo[index] = m;
						newUniverse.add(newCombo);
					}
				}
			}
			
			// The new combinations replace the old ones in place, so the caller's list holds the
			// full result.
			memberUniverse.clear();
			memberUniverse.addAll(newUniverse);
		}
		
		if (index + 1 < templates.size())
		{
			this.collectMemberCombinations(action, templates, index + 1, memberUniverse);
		}
	}
	
	/**
	 * Queries the members of one template, restricted to the unique names of the given parent
	 * members when there are any. The first member of each position on the first axis is read, and
	 * an empty list is returned when no MDX can be built.
	 */
	private ArrayList<Member> loadMembers(XMLAAction action, 
			ReportFieldTemplateBean template, Map<Integer, Member> parentMembers) throws Exception
	{
		CellSet cellSet = null;
		
		try
		{
			ArrayList<ReportFieldTemplateBean> tempList = new ArrayList<ReportFieldTemplateBean>();
			tempList.add(template);
			
			Map<Integer, String> uniqueNames = new HashMap<Integer, String>();
			if (null != parentMembers)
			{
				for (Integer templateId : parentMembers.keySet())
				{
					uniqueNames.put(templateId, parentMembers.get(templateId).getUniqueName());
				}
			}
			
			ViewMDXGenerator mdxGen = new ViewMDXGenerator(this.filterContext.getViewId(), tempList, uniqueNames);
			String mdx = mdxGen.generateQuery();
			
			ArrayList<Member> members = new ArrayList<Member>();
			if (null == mdx)
			{
				log.warn("Unable to generate MDX");
				return members;
			}
			
			log.debug("MDX:");
			log.debug(mdx);
			
			cellSet = action.executeQuery(mdx);
			
			for (Position pos : cellSet.getAxes().get(0)) 
	        {
				members.add(pos.getMembers().get(0));
	        }
			
			action.closeCellSet(cellSet);
			cellSet = null;
			
			return members;
		}
		finally
		{
			try 
			{ 
				if (null != cellSet) 
				{ 
					action.closeCellSet(cellSet);
				} 
			}
			catch (Exception e) {};
		}
	}
	
	/**
	 * Same template lookup as the SQL loader. Rows come from the context source level by level
	 * through collectSsrsRows, are copied into fresh arrays, and are passed through the filters'
	 * converters.
	 */
	private ArrayList<Object[]> loadSsrsHierarchyValues(FilterHierarchy rootTree) throws Exception
	{
		ArrayList<Object[]> pathResults = new ArrayList<Object[]>();
		
		// use SSRS to generate cached filter
		ArrayList<ReportFieldTemplateBean> templates = new ArrayList<ReportFieldTemplateBean>();
		ReportFieldTemplateBean template = null;
		
		CachedFilterBean filter = rootTree.filters.get(rootTree.filters.size() - 1);
		 
		for (CachedFilterBean cfb : rootTree.filters)
		{
			if (null != cfb.getAccessFilterCode())
			{
				template = null;
				for (ReportFieldTemplateBean t : this.filterContext.getReportFieldTemplates().values())
				{
					if (!cfb.getAccessFilterCode().equals(t.getAccessFilterCode()))
					{
						continue;
					}
					
					template = t;
					break;
				}
				
				if (null == template)
				{
					throw new Exception("AccessFilter " + cfb.getAccessFilterCode() + " not found in this view");
				}
			}
			else
			{
				template = this.filterContext.getTemplateForFilter(cfb.getFilterId());
				if (null == template)
				{
					throw new Exception("Template for filter " + cfb.getFilterId() + " not found in this view");
				}
			}
			
			templates.add(template);
		}
		
		Converter converter = null;
		ArrayList<Converter> converters = null;
		
		Map<Integer, Integer> parentTemplates = 
			new HashMap<Integer, Integer>();  
		
		for (ReportFieldTemplateBean rftb : this.filterContext.getReportFieldTemplates().values())
		{
			if (null == rftb.getChildFieldTemplateId() || 
					Const.ZERO.equals(rftb.getChildFieldTemplateId()))
			{
				continue;
			}
			
			parentTemplates.put(rftb.getChildFieldTemplateId(), rftb.getFieldTemplateId());
		}
		
		try
		{
			ArrayList<String[]> rows = new ArrayList<String[]>();
			this.collectSsrsRows(templates, 0, rows, filter, this.filterContext.getSourceId());
			
			String[] rawValues = null;
			
			for (String[] row : rows)
			{
				rawValues = new String[row.length];
				for (int j = 0; j < rawValues.length; j++)
				{
					rawValues[j] = row[j];
				}
				
				pathResults.add(rawValues);
			}
			
			// need to perform string conversions
			Object[] values = null;
			
			Map<CachedFilterBean, ArrayList<Converter>> converterCache = new HashMap<CachedFilterBean, ArrayList<Converter>>();
			for (CachedFilterBean cfb : rootTree.filters)
			{
				if (null != cfb.getFilterId() && !Const.ZERO.equals(cfb.getFilterId()))
				{
					converters = this.filterContext.setupConvertersForFilter(cfb.getFilterId());
					if (converters.size() == 0)
					{
						continue;
					}
					
					converterCache.put(cfb, converters);
				}
			}
			
			if (converterCache.size() > 0)
			{
				for (Object value : pathResults)
				{
					values = (Object[])value;
					for (int j = 0; j < rootTree.filters.size(); j++)
					{
						converters = converterCache.get(rootTree.filters.get(j));
						if (null == converters)
						{
							continue;
						}

						converter = converters.get(0);
						
						try { values[j] = converter.convertObject(values[j]); }
						catch (Exception ex) {}
	    				
						for (int k = 1; k < converters.size(); k++)
						{
							converter = converters.get(k);
							
		    				// set the new value as the result from the last conversion
		    				try { values[j] = converter.convertObject(values[j]); }
		    				catch (Exception ex) {}
						}
					}
				}
			}
		}
		catch (Exception e)
		{
			// Errors are logged and passed on to the caller.
			log.error(e);
			e.printStackTrace();
			throw e;
		}

		return pathResults;
	}
	
	/**
	 * Works like collectMemberCombinations, but over strings: each distinct prefix becomes
	 * FilterHolder values keyed by column name, carrying the path's leaf filter id and each
	 * template's converted data type.
	 */
	private void collectSsrsRows(ArrayList<ReportFieldTemplateBean> templates, int index, 
			ArrayList<String[]> rows, CachedFilterBean filter, Integer sourceId) throws Exception
	{
		ReportFieldTemplateBean template = templates.get(index);
		
		if (index == 0)
		{
			ArrayList<String> subRows = this.loadSsrsRowValues(template, sourceId, null, filter);
			String[] lookupMembers = null;
			
			for (String row : subRows)
			{
				lookupMembers = new String[templates.size()];
				lookupMembers[0] = row;
				rows.add(lookupMembers);
			}
		}
		else
		{
			// Compares strings slot by slot with null sorting after any value, so equal prefixes
			// share one TreeMap key.
			Comparator<String[]> comp = new Comparator<String[]>()
			{
				public int compare(String[] m1, String[] m2)
				{
					int returnValue = 0;
					
					for (int j = 0; j < m1.length; j++)
					{
						if (null == m1[j] && null == m2[j])
						{
							continue;
						}
						
						if (null == m1[j])
						{
							return 1;
						}
						
						if (null == m2[j])
						{
							return -1;
						}
						
						if ((returnValue = 
								m1[j].compareTo(m2[j])) != 0)
						{
							break;
						}
					}
					
					return returnValue;
				}
			};
			
			ArrayList<Integer> indexList = null;
			Map<String[], ArrayList<Integer>> refMap = new TreeMap<String[], ArrayList<Integer>>(comp);
			String[] parentMembers = null;
			
			for (int j = 0; j < rows.size(); j++)
			{
				String[] row = rows.get(j);
				parentMembers = new String[index];
				
				System.arraycopy(row, 0, parentMembers, 0, index);
				
				indexList = refMap.get(parentMembers);
				if (null == indexList)
				{
					indexList = new ArrayList<Integer>();
					refMap.put(parentMembers, indexList);
				}
				
				indexList.add(j);
			}
			
			Map<String, FilterHolder> filterValues = null;
			ArrayList<String[]> newRows = new ArrayList<String[]>();
			FilterHolder holder = null;
			
			for (String[] existing : refMap.keySet())
			{
				filterValues = new HashMap<String, FilterHolder>();
				for (int j = 0; j < index; j++)
				{
					holder = new FilterHolder();
					holder.setFilterId(filter.getFilterId());
					holder.setFilterType(templates.get(j).getConvertedDataType());
					holder.setFilterValue(existing[j]);
					filterValues.put(templates.get(j).getColumnName(), holder);
				}
				
				String[] newCombo = null;
				ArrayList<String> subRows  = this.loadSsrsRowValues(template, sourceId, filterValues, filter);
				
				ArrayList<Integer> indexes = refMap.get(existing);
				
				String[] oldCombo = null;
				
				for (int j = 0; j < indexes.size(); j++)
				{
					oldCombo = rows.get(indexes.get(j));
					
					for (String m : subRows)
					{
						newCombo = new String[templates.size()];
						System.arraycopy(oldCombo, 0, newCombo, 0, oldCombo.length);
						newCombo[index] = m;
						newRows.add(newCombo);
					}
				}
			}
			
			rows.clear();
			rows.addAll(newRows);
		}
		
		if (index + 1 < templates.size())
		{
			this.collectSsrsRows(templates, index + 1, rows, filter, sourceId);
		}
	}
	
	/**
	 * Opens one action per call on the given source and always disconnects it. A failure is logged
	 * and gives null instead of throwing.
	 */
	private ArrayList<String> loadSsrsRowValues(ReportFieldTemplateBean template, 
			Integer sourceId, Map<String, FilterHolder> filterValues, 
			CachedFilterBean filter) throws Exception
	{
		SSRSAction action = null;
		
		ArrayList<String> subRows = null;
		
		try
		{
			action = new SSRSAction(sourceId);
			subRows = MISSRSProcess.getCachedFilterRows(action, filter, 
					template.getColumnName(), filterValues);
		}
		catch (Exception e)
		{
			log.error("Error: " + e);
			e.printStackTrace();
		}
		finally
		{
			try { if (null != action) { action.disconnect();} }
			catch (Exception e) { log.error(e); }
		}
		
		return subRows;
	}
	
	/**
	 * One saved group of filter rows, ordered by filter index, together with its value rows.
	 * topFilterId is set only on the paths built in populateHierarchyValues.
	 */
	private class FilterHierarchy
	{
		ArrayList<CachedFilterBean> filters = null;
		ArrayList<CachedFilterValueBean> values = null;
		Integer topFilterId = null;
		
		/**
		 * Reads only the stored type codes, so it is meaningful only once addHierarchyNode or the
		 * stored rows have set them.
		 */
		public boolean hasOnDemandFilter()
		{
			if (null != this.filters)
			{
				for (CachedFilterBean cfb : this.filters)
				{
					if ("CACHEDONDEMAND".equals(cfb.getCachedFilterTypeCode())
							|| "QUERYONDEMAND".equals(cfb.getCachedFilterTypeCode()))
					{
						return true;
					}
				}
			}
			
			return false;
		}
	}
	
	/**
	 * A tree node holds exactly one identity: a filter id for a prompt filter, an access filter
	 * code for an access node, or a source id for a source root.
	 */
	private class FilterNode
	{
		Integer filterId = null;
		String accessFilterCode = null;
		ArrayList<FilterNode> children = null;
		FilterNode parent = null;
		Integer sourceId = null;
		
		/**
		 * Prints the node and then each child in brackets; an access node A with filter children
		 * 12 and 13 prints as A [12 ][13 ].
		 */
		public String toString()
		{
			StringBuffer buf = new StringBuffer(200);
			if (null != this.accessFilterCode)
			{
				buf.append(this.accessFilterCode);
			}
			else
			{
				buf.append(this.filterId);
			}
			
			buf.append(" ");
			if (null != this.children)
			{
				for (FilterNode child : this.children)
				{
					buf.append("[");
					
					buf.append(child.toString());
					
					buf.append("]");
				}
			}
			
			return buf.toString();
		}
	}
	
	/**
	 * Kind flags from the filter's formats; they are not exclusive, since QUERY_ONDEMAND sets both
	 * onDemandDropdown and queryDropdown. sql and sourceId are filled only for the query, range
	 * and slider kinds.
	 */
	private class FilterState
	{
		Integer filterId = null;
        boolean cachedDropdown = false;
        boolean onDemandDropdown = false;
        boolean queryDropdown = false;
        boolean sliderQuery = false;
        boolean rangeQuery = false;
        String sql = null;
        Integer sourceId = null;
	}
}
