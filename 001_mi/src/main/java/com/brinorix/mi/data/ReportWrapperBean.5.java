package com.brinorix.mi.data;
import com.brinorix.mi.interfaces.ReportFilteringSet;
import com.brinorix.mi.interfaces.birt.BirtReportParameter;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.util.Const;
import com.brinorix.util.LanguageInfo;
import com.brinorix.util.UtilArray;
import com.brinorix.util.UtilComparator;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.log4j.Category;
import org.jgroups.util.UUID;

/**
 * Report plus its prompt overrides. Overrides are kept on the report that owns the filter, keyed
 * by filter id, and sub-reports are reached through relatedReports by child report id.
 */
@SuppressWarnings("unchecked")
public class ReportWrapperBean implements Serializable {
	static Category log = Category.getInstance(ReportWrapperBean.class.getName());	 
	
	private Map<Integer, ReportWrapperBean> relatedReports = null;

    private ConcurrentHashMap<Object, ReportFilterBean> overrideFilters = null;
    private ConcurrentHashMap<Object, ReportFilterBean> overrideParamFilters = null;    
    private ReportFilteringSet reportResultDataSetFilters = null;

	public ReportFilterBean getPromptFilter(String uuid)
	{
		// The uuid is resolved to a filter id first. The result is null when no report in the tree
		// holds it.
		Integer id = getFilterIdForUUID(uuid);
		if(id == null)
			return null;
		return getPromptFilter(id);
	}
	
    public ReportFilterBean getPromptFilter(Integer filterId) {
    	// The override is read from the report that owns the filter, which may be a child or the
    	// master.
    	ReportWrapperBean rw = getReportForFilter(filterId);
    	ReportFilterBean f = null;
    	
        if(rw != null && rw.overrideFilters != null)
        	f = rw.overrideFilters.get(filterId);
        
        return f;
    }
    
    public ReportFieldTemplateBean getTemplateForField(Integer fieldId)
    {
    	if(getFields() == null)
    		return null;
    	
		ReportFieldBean field = (ReportFieldBean)getFields().get(fieldId);
		if(field == null)
			return null;

		ReportFieldTemplateBean ft = null;
		if(getReportFieldTemplates() != null)
			ft = (ReportFieldTemplateBean)getReportFieldTemplates().get(field.getFieldTemplateId());

		// A field from an appended sub-query has its template in the child report.
		if(ft == null && relatedReports != null)
		{
			//could be a field from an appended sub query
			ReportWrapperBean rw = (ReportWrapperBean)relatedReports.get(getAppendChildReportId(fieldId));
			if(rw != null)
			{
				ft = (ReportFieldTemplateBean)rw.getReportFieldTemplates().get(field.getFieldTemplateId());
			}			
		}		
		
		return ft;
    }

    /**
     * Determines if this field may be from an Advanced Analytical team, which means it is part of a sub query.
     * @return boolean
     */
    public boolean isFieldFromAdvancedSubQuery(Integer fieldId)
    {
    	if(relatedReports == null)
    		return false;
    	
		Integer childReportId = getAppendChildReportId(fieldId);
		// A null or zero child id means the field belongs to this report.
		if(childReportId == null || Const.ZERO.equals(childReportId))
			return false;  //normal
				
		ReportWrapperBean rw = (ReportWrapperBean)relatedReports.get(childReportId);
		if(rw == null)
			return false;
		
		// A sub-query on the same source and view is treated as a normal field.
		if(rw.getReportHeader().getSourceId().equals(this.getReportHeader().getSourceId()) && rw.getReportHeader().getViewId().equals(this.getReportHeader().getViewId()))
		{
			//same source and view
			return false;
		}
		else
		{
			//different source or view
			return true;
		}
    }
    
    
    /**
     * Ensures all prompted filters are accounted for, in this report and all its sub-reports,
     * and removes overrides whose filters no longer exist.
     */
    public void ensurePromptFilters()
    {
    	// Any action family other than JASPER and BIRT keeps prompts only for filters that are
    	// user prompts. JASPER and BIRT give every filter key a prompt.
    	if(!"JASPER".equals(getReportHeader().getActionFamilyCode()) && !"BIRT".equals(getReportHeader().getActionFamilyCode()))
    	{
	    	for(ReportFilterBean rf : (Collection<ReportFilterBean>)(Collection)getAllFiltersUnsorted())
	    	{
	    		ReportFilterBean prompt = this.getPromptFilter(rf.getFilterId());
	    		
	        	// Regular filters are tested against the filter context, while param filters below
	        	// are tested against this report.
	        	if(rf.isUserPrompt(this.getFilterContext()))
	        	{
	        		if(prompt == null)
	        			this.resetPromptFilter(rf.getFilterId());  //reload it
	        	}
	        	else
	        	{
	        		//no longer a prompt - remove
	        		if(prompt != null)
	        			removePromptFilter(rf.getFilterId());
	        	}
	    	}
	    	
	    	for(ReportFilterBean rf : getAllParamFilters())
	    	{
	        	if(rf.isUserPrompt(this))  //it's a prompt
	        	{
	        		if(getParamPromptFilter(rf.getFilterId()) == null)
	        			this.resetPromptFilter(rf.getFilterId()); //put it in
	        	}	    		
	    	}
    	}
	    else
	    {
	    	//for JASPER and BIRT reports
	    	Map filters = getFilters();
	    	if(filters != null)
	    	{
		    	for(Object id : getFilters().keySet())
		    	{
		    		ReportFilterBean prompt = getPromptFilter((Integer)id);
		    		if(prompt == null)
		    			resetPromptFilter((Integer)id);
		    	}
	    	}
	    }
    	
    	//now check for overrides whose filter no longer exists
    	if(this.overrideFilters != null)
    	{
    		// Only the keys of the override map are walked. it.remove() deletes the map entry, and
    		// ConcurrentHashMap iterators do not throw on concurrent change.
    		Iterator it = overrideFilters.keySet().iterator();
    		while(it.hasNext())
    		{
    			Object o = it.next();
    			// An override survives only if its key is a regular filter, a param filter or an
    			// advanced analytical prompt of this report.
    			if(getFilters() != null && getFilters().containsKey(o))
    				continue;
    			
    			if(getParamFilters() != null && getParamFilters().containsKey(o))
    				continue;
    			
    			if(getAdvFuncUserPromptedParams().getAllFilters().containsKey(o))
    				continue;
    			
    			//not found
    			it.remove();    			
    		}
    		
    		
    	}
    	
    	// Each child cleans its own overrides after this level is done.
    	for(ReportAssociateBean child : getSubQueryListUnsorted())
    	{
    		ReportWrapperBean crw = (ReportWrapperBean)relatedReports.get(child.getChildReportId());
    		if(crw == null)
    			continue;
    		crw.ensurePromptFilters();
    	}
    }

    /**
     * Remove prompt filter from the current level and from all sub-reports
     */
    public void removePromptFilter(Integer filterId)
    {
    	//override filters
    	if(overrideFilters != null)
    		overrideFilters.remove(filterId);
    	
    	if(overrideParamFilters != null)
    		overrideParamFilters.remove(filterId);

    	//remove from children
    	for(ReportWrapperBean crw : getSubQueryReports().values())
    		crw.removePromptFilter(filterId);
    }    
    
    /**
     * Get NON-PARAM prompt filters only, this and all the children's
     */
    public ArrayList<ReportFilterBean> getPromptFilters()
    {
    	return getPromptFilters(true);
    }
    
    public ArrayList<ReportFilterBean> getPromptFiltersUnsorted()
    {
    	return getPromptFilters(false);
    }    
    
    private ArrayList<ReportFilterBean> getPromptFilters(boolean sort)
    {    	
    	// Reading prompts first adds or drops overrides as a side effect.
    	ensurePromptFilters();
    	ArrayList<ReportFilterBean> pFilters = new ArrayList<ReportFilterBean>();
    	if(overrideFilters != null && overrideFilters.size() > 0)
    	{
    		// Sorting by SortOrder applies within each level, and children's lists are appended
    		// after it. For example, parent orders 2 and 5 plus child order 1 give 2, 5, 1.
    		pFilters.addAll(overrideFilters.values());
    		if(sort)
    			Collections.sort(pFilters, new UtilComparator("SortOrder"));
    	}
    	
    	ArrayList<ReportAssociateBean> children = sort ? getSubQueryList() : getSubQueryListUnsorted();

    	for(ReportAssociateBean child : children)
    	{
    		ReportWrapperBean crw = (ReportWrapperBean)relatedReports.get(child.getChildReportId());
    		if(crw == null)
    			continue;
    		
    		pFilters.addAll(crw.getPromptFilters(sort));    		
    	}    	
    	
    	return pFilters;
    }
 
    /**
     * Get ALL the param prompt filters, this and all the children's
     */
    public ArrayList<ReportFilterBean> getParamPromptFilters()
    {
    	ArrayList<ReportFilterBean> pFilters = new ArrayList<ReportFilterBean>();
    	if(overrideParamFilters != null)
    	{
    		// A zero-length array lets toArray allocate one of the right size.
    		ReportFilterBean[] rfs = new ReportFilterBean[0];
    		rfs = overrideParamFilters.values().toArray(rfs);
    		UtilArray.sortArray(rfs, new UtilComparator("SortOrder"));
    		pFilters.addAll(Arrays.asList(rfs));
    	}

    	// Param prompts always follow the sorted sub-query order.
    	for(ReportAssociateBean child : getSubQueryList())
    	{
    		ReportWrapperBean crw = (ReportWrapperBean)relatedReports.get(child.getChildReportId());
    		if(crw == null)
    			continue;
    		
    		pFilters.addAll(crw.getParamPromptFilters());    		
    	}    	
    	
    	return pFilters;
    	
    	
    }
    
    public boolean hasPromptFilters()
    {
    	if(overrideFilters != null && overrideFilters.size() > 0)
    		return true;
    	
    	for(ReportAssociateBean child : getSubQueryList())
    	{
    		ReportWrapperBean crw = (ReportWrapperBean)relatedReports.get(child.getChildReportId());
    		if(crw.hasPromptFilters())
    			return true;    		
    	} 
    	
    	return false;
    }
    
    public boolean hasMandatoryPromptFilters()
    {
    	// With no prompt at any level, nothing can be mandatory.
    	if(hasPromptFilters() == false)
    		return false;
    		
    	int count = 0;
    	for(Object o : getFilters().values())
    	{
    		if(!(o instanceof ReportFilterBean))
    			continue;
    			
    		ReportFormatBean rf = getFormatForFilter(((ReportFilterBean)o).getFilterId(), "ALLOWOMIT");
    		// A filter is mandatory when its ALLOWOMIT format has the code MANDATORY.
    		if(rf != null && rf.getFormatCode().equals("MANDATORY"))
    			return true;
    	}
    	
    	for(ReportAssociateBean child : getSubQueryList())
    	{
    		ReportWrapperBean crw = (ReportWrapperBean)relatedReports.get(child.getChildReportId());
    		if(crw.hasMandatoryPromptFilters())
    			return true;    		
    	}     	
    	
    	return false;
    }
    
    public boolean hasMandatoryPromptFiltersNoDefault()
    {
    	if(hasPromptFilters() == false)
    		return false;
    		
    	for(Object o : getFilters().values())
    	{
    		if(!(o instanceof ReportFilterBean))
    			continue;
    			
    		ReportFormatBean rf = getFormatForFilter(((ReportFilterBean)o).getFilterId(), "ALLOWOMIT");
    		if(rf != null && rf.getFormatCode().equals("MANDATORY"))
    		{
    			// A mandatory filter with a non-empty first value has a default and does not
    			// count.
    			String valueDataOne = ((ReportFilterBean)getFilters().get(rf.getEntityId())).getValueDataOne();
    			if(valueDataOne != null && !valueDataOne.equals(""))
    				continue;
    			return true;
    		}
    	}
    	
    	for(ReportAssociateBean child : getSubQueryList())
    	{
    		ReportWrapperBean crw = (ReportWrapperBean)relatedReports.get(child.getChildReportId());
    		if(crw.hasMandatoryPromptFiltersNoDefault())
    			return true;    		
    	}     	
    	
    	return false;
    }
    
    /**
     * Only this level is checked, unlike hasPromptFilters.
     */
    public boolean hasParamPromptFilters()
    {
    	if(overrideParamFilters != null && overrideParamFilters.size() > 0)
    		return true;

    	return false;
    }

    /**
     * Search order: this report's regular, dash and param filters, result-set filters, advanced
     * analytical prompts, view-level groups, then children depth-first, then only the master's
     * regular filters. The first match wins, so an id found at two levels resolves to the earlier
     * one. Returns null when nothing holds the id.
     */
    public ReportWrapperBean getReportForFilter(Integer filterId)
    {    	
    	if(getFilters() != null && getFilters().containsKey(filterId))
    		return this;
    	else if(getDashFilters() != null && getDashFilters().containsKey(filterId))
    		return this;
    	else if(getParamFilters() != null && getParamFilters().containsKey(filterId))
    		return this;
    	ReportFilteringSet rfs = getReportResultDataSetFilters();
    	if(null != rfs && null != rfs.getFilter( getReportHeader().getReportId(), filterId ))
    		return this;
    	else if(getAdvFuncUserPromptedParams().getAllFilters().containsKey(filterId))
    		return this;
    	else
    	{
    		for(ReportViewLevelFilterGroupBean rgb : getViewLevelFilterGroups().values())
    		{
    			if(rgb.getFilterGroupFilters().containsKey(filterId))
    				return this;
    		}
    	}
    	
    	for(ReportAssociateBean child : getSubQueryListUnsorted())
    	{
    		ReportWrapperBean crw = (ReportWrapperBean)relatedReports.get(child.getChildReportId());
    		ReportWrapperBean rfb = crw.getReportForFilter(filterId);
   			if(rfb != null)
   				return rfb;
    	} 
    	
    	// The master is not searched recursively, and only its regular filters are checked.
    	if(getMaster() != null)
    	{
    		if(getMaster().getFilters().containsKey(filterId))
    			return getMaster();
    	}
    	
    	return null;  //not found
    }

    /**
     * Entries that are not ReportFilterBean are skipped. uuid must be non-null once such an entry
     * is reached.
     */
    public ReportFilterBean listContainsFilterUUID(Collection filters, String uuid)
    {
		if(filters == null)
			return null;
		for(Object filter : filters)
		{
			if(filter instanceof ReportFilterBean)
			{
				ReportFilterBean rfb = (ReportFilterBean)filter;
				if(uuid.equals(rfb.getFilterUUID()))
					return rfb;
		 	}    		
		}
		return null;      	
    }
    
    /**
     * Locates the filterId for the UUID passed in.
     */
    public Integer getFilterIdForUUID(String uuid)
    {
    	ReportFilterBean target = null;
    	
    	// Same order as getReportForFilter, except view-level groups are not searched.
    	target = listContainsFilterUUID(getFilters().values(), uuid);
    	if(target != null)
    		return target.getFilterId();
    	
    	target = listContainsFilterUUID(getDashFilters().values(), uuid);
    	if(target != null)
    		return target.getFilterId();
    	
    	target = listContainsFilterUUID(getParamFilters().values(), uuid);
    	if(target != null)
    		return target.getFilterId();
    	
    	ReportFilteringSet rfs = getReportResultDataSetFilters();
    	if ( null != rfs )
    	{
    		target = listContainsFilterUUID( rfs.getFilters( getReportHeader().getReportId()), uuid);
    	}
    	if(target != null)
    		return target.getFilterId();    	
    	
    	target = listContainsFilterUUID(getAdvFuncUserPromptedParams().getAllFilters().values(), uuid);
    	if(target != null)
    		return target.getFilterId();    	       

    	//children
    	for(ReportAssociateBean child : getSubQueryListUnsorted())
    	{
    		ReportWrapperBean crw = (ReportWrapperBean)relatedReports.get(child.getChildReportId());
    		Integer childFilterId = crw.getFilterIdForUUID(uuid);
    		if(childFilterId == null)
    			continue;
    		
    		// A child's match counts only if that child holds a prompt override for it. Otherwise
    		// the search moves on to the next child.
    		ReportFilterBean pf = crw.getPromptFilter(childFilterId);
    		if(pf != null)
    			return pf.getFilterId();
    		else
    			continue;
    	}
    	
    	//master
    	if(getMaster() != null && getMaster().getFilters() != null)
    	{
        	target = listContainsFilterUUID(getMaster().getFilters().values(), uuid);
        	if(target != null)
        		return target.getFilterId();	    		
    	}
    	
    	
    	return null;
    	
    }
    
	public ReportWrapperBean getReportForParamFilter(Integer filterId)
	{
	    return getReportForFilter( filterId ) ;
	}    

    public ReportFilterBean getParamPromptFilter(Integer filterId) {
    	ReportWrapperBean rw = getReportForParamFilter(filterId);
    	ReportFilterBean f = null;
    	
        if(rw != null && rw.overrideParamFilters != null)
        	f = rw.overrideParamFilters.get(filterId);
        
        return f;

    }
    
    public ReportFilterBean getAltPromptFilter(Object key)
    {
    	if(overrideFilters == null)
    		return null;
    	
    	return (ReportFilterBean)overrideFilters.get(key);
    }

    /**
     * The prompt goes to the owning report, with its map created on first use. It is dropped when
     * no report owns the filter.
     */
    public void setPromptFilter(ReportFilterBean prompt)
    {
    	ReportWrapperBean rw = getReportForFilter(prompt.getFilterId());
    	if(rw != null)
    	{
        	if(rw.overrideFilters == null)
        		rw.overrideFilters = new ConcurrentHashMap<Object, ReportFilterBean>();
        	
        	rw.overrideFilters.put(prompt.getFilterId(), prompt);
    	}
    }

    public void setParamPromptFilter(ReportFilterBean prompt)
    {
    	ReportWrapperBean rw = getReportForParamFilter(prompt.getFilterId());
    	if(rw != null)
    	{
        	if(rw.overrideParamFilters == null)
        		rw.overrideParamFilters = new ConcurrentHashMap<Object, ReportFilterBean>();
        	
        	rw.overrideParamFilters.put(prompt.getFilterId(), prompt);
    	}
    }

    
    /**
     * Stores on this report under any key, with no owner lookup. Keys that match no filter id are
     * removed by the next ensurePromptFilters.
     */
    public void setAltPromptFilter(Object key, ReportFilterBean prompt)
    {
    	if(overrideFilters != null)
    		overrideFilters.put(key, prompt);
    	else
    	{
    		overrideFilters = new ConcurrentHashMap<Object, ReportFilterBean>();
    		overrideFilters.put(key, prompt);
    	}
    }

	public ReportFieldTemplateBean getTemplateForFilter(Integer filterId)
	{
		ReportWrapperBean rw = getReportForFilter(filterId);

		ReportFieldTemplateBean ft = null;
	
		if(rw != null && rw.getFilters() != null)
		{
			Object o = rw.getFilters().get(filterId);
			// Every source below is reached only when rw has a non-null regular filter map.
			if(o == null && rw.getDashFilters() != null)
				o = rw.getDashFilters().get(filterId);
			if(o == null)
			{
				// Advanced analytical prompts take their template from their own template map and
				// return at once.
				o = rw.getAdvFuncUserPromptedParams().getAllFilters().get(filterId);
				if(null != o)
				{
					ReportFilterBean rf = (ReportFilterBean)o;
					ft = (ReportFieldTemplateBean)rw.getAdvFuncUserPromptedParams().getAllFieldTemplates().get(rf.getFieldTemplateId());
					return ft;
				}
			}
			if( null == o )
			{
				// A result-set template is kept unless a view-level group also holds the id, which
				// replaces it below.
				ReportFilteringSet rfs = rw.getReportResultDataSetFilters();
				if ( null != rfs)
					ft = rfs.getTemplateForFilter( rw.getReportHeader().getReportId(), filterId );
			}
			if(o == null)
			{
				for(ReportViewLevelFilterGroupBean rgb : rw.getViewLevelFilterGroups().values())
				{
					o = rgb.getFilterGroupFilters().get(filterId);
					if(o != null)
						break;
				}
			}
			
			if(o != null && o instanceof ReportFilterBean)
			{
				ReportFilterBean rf = (ReportFilterBean)o;
				if(rw.getReportFieldTemplates() != null)
					ft = (ReportFieldTemplateBean)rw.getReportFieldTemplates().get(rf.getFieldTemplateId());
			}
		}
		
		return ft;
	}	

	/**
	 * Builds a "BIRT template bean" from a BirtReportParameter object.
	 * @return An appropriately populated ReportFieldTemplateBean
	 */
	public ReportFieldTemplateBean getBirtTemplateForFilter(Integer filterId)
	{
		ReportWrapperBean rw = getReportForFilter(filterId);
	
		ReportFieldTemplateBean ft = null;	
		if(rw != null && rw.getFilters() != null)
		{
			Object o = rw.getFilters().get(filterId);
			if(o == null && rw.getDashFilters() != null)
			{
				o = rw.getDashFilters().get(filterId);
			}
			// A new template is built on each call, so its FieldUUID differs every time.
			ft = new ReportFieldTemplateBean();
			
			BirtReportParameter birtParam = (BirtReportParameter)o;
			ft.setDataTypeCode( birtParam.getDataType().name() );
			ft.setConvertedDataType( birtParam.getDataType().name() );
			ft.setLongDescription( birtParam.getDisplayName() );
			ft.setShortDescription( birtParam.getDisplayName() );
			ft.setColumnName( birtParam.getName() );
			ft.setFieldTemplateId( birtParam.getParameterId() );
			ft.setFieldUUID( UUID.randomUUID().toString() );
			ft.setGroupCode( birtParam.getDataType().name() );

		}
		
		return ft;
	}	
	
	
	public String getFilterDisplayName(Integer filterId, LanguageInfo info)
	{
		// Formats and templates come from the master when there is one. The custom description is
		// translated under this report's publish UUID.
		ReportWrapperBean rw = (getMaster() == null ? this : getMaster());
		ReportFormatBean format = rw.getFormatForFilter(filterId, "DESCRIPTION");
		TranslationCache cache = TranslationCache.getInstance(info);
		if(format != null && format.getDescription() != null && format.getDescription().trim().length() > 0)
			return cache.getReportFilterName(getReportHeader().getPublishUUID(), filterId, format.getDescription());
		
		// Without a custom description, the view field name is used, or null when no template is
		// found.
		ReportFieldTemplateBean rfb = rw.getTemplateForFilter(filterId);
		if(rfb == null)
			return null;
		
		return cache.getViewFieldName(rw.getReportView().getPublishUUID(), rfb.getFieldTemplateId(), rfb.getShortDescription());
	}
	
	
	public ReportFieldTemplateBean getTemplateForParamFilter(Integer filterId)
	{
		ReportWrapperBean rw = getReportForParamFilter(filterId);
	
		ReportFieldTemplateBean ft = null;
	
		if(rw != null && rw.getParamFilters() != null)
		{
			ReportFilterBean rf = (ReportFilterBean)rw.getParamFilters().get(filterId);
			if(rf != null)
				ft = (ReportFieldTemplateBean)rw.getReportFieldTemplates().get(rf.getFieldTemplateId());
		}
		
		return ft;
	}		
	
	/**
	 * Gets a list of ALL formats matching this filter, could be on master or child.
	 */
	public ArrayList<ReportFormatBean> getFormatsForFilter(Integer filterId, String formatCode, String formatSubcode)
	{
		ReportWrapperBean rw = getReportForFilter(filterId);
		if(rw == null)
			rw = getReportForParamFilter(filterId);
		
		ArrayList<ReportFormatBean> rfbs = new ArrayList<ReportFormatBean>();
		
		if(rw != null)
			rfbs.addAll(rw.getReportFormats("FILTER", filterId, formatCode, formatSubcode));
		
		return rfbs;
	}    	
	
	/**
	 * Gets the format with the given code for the filter, from the report that holds the filter.
	 */
	public ReportFormatBean getFormatForFilter(Integer filterId, String formatCode)
	{
		ReportWrapperBean rw = getReportForFilter(filterId);
		ReportFormatBean rfb = null;
		
		if(rw != null)
			rfb = rw.getReportFormat("FILTER", filterId, formatCode);
		
		return rfb;				
	}

	
    /**
     * Same lookup as getFormatForFilter
     */
	public ReportFormatBean getFormatForParamFilter(Integer filterId, String formatCode)
	{
		return getFormatForFilter(filterId, formatCode);
	}
	
	
	/**
	 * 
	 * @return all filters (non numeric keys) plus advanced analytical prompts, sorted, including sub-reports.
	 */
	public ArrayList getAllFilters()
	{
		// Returns a new list holding regular, advanced analytical and all sub-report filters.
		return new ArrayList<Object>(this.getAllFilters(true, true));
	}	
	
	public Collection<Object> getAllFiltersUnsorted()
	{
		return (this.getAllFilters(false, true));
	}
	
	/**
	 * 
	 * @param includeChildren whether the filters of sub-reports are included
	 * @return the sorted filters, but only non-numeric ones plus the advanced analytical ones.
	 */
	public List<Object> getAllFilters(boolean includeChildren)
	{
		return getAllFilters(true, includeChildren);
	}
	
	/**
	 * Order: regular filters, then advanced analytical prompts, then each child's full list
	 * depth-first.
	 */
	private List<Object> getAllFilters(boolean sorted, boolean includeChildren)
	{
		List<Object> allFilters = new ArrayList<Object>();
		allFilters.addAll(getRegularFilters(sorted));
		allFilters.addAll(getAdvFuncUserPromptedParams().getAllFilters().values());
	
		if(includeChildren)
		{
			List<Object> children = getAllChildFilters(sorted);
			allFilters.addAll(children);
		}
		
		return allFilters;
	}

	
	private List<Object> getAllChildFilters(boolean sorted)
	{
		List<Object> allFilters = new ArrayList<Object>();
		
		for(ReportAssociateBean child : this.getSubQueryListUnsorted())
		{
			// Without loaded related reports, children are skipped and logged, not treated as an
			// error.
			if(relatedReports == null)
			{
				log.debug("RelatedReports is null - not loaded?");
				continue;
			}
			ReportWrapperBean subReport = (ReportWrapperBean)relatedReports.get(child.getChildReportId());
			if(subReport == null)
			{
				log.debug("Child report " + child.getChildReportId() + " not found for parent " + child.getParentReportId());
				continue;
			}
			
			//all filters for a sub-report, including its own sub-reports
			allFilters.addAll(subReport.getAllFilters(sorted, true));
		}
		
		
		return allFilters;
	}

}
