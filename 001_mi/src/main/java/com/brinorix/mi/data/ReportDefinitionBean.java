/*
 * Holds one report's whole definition as a serializable bean: its view, source, header, formats,
 * associations, filter maps, fields, templates, charts, constraints and refresh schedules. Most
 * members are plain accessors. A few getters do real work. Field parameters are grouped by entity
 * id on the first lookup and cached until the list is replaced or the cache is reset. Several
 * collection getters create an empty container on first call, so they never return null. Template
 * lookup falls back to SUBQUERY child reports fetched from ReportDefinitionCache, and the filter
 * and chart lists come back sorted.
 */
package com.brinorix.mi.data;

import com.brinorix.content.data.ContentManagementBean;
import com.brinorix.data.ScheduleWrapperBean;
import com.brinorix.mi.interfaces.birt.BirtReport;
import com.brinorix.mi.reportsummary.ReportSummary;
import com.brinorix.mi.util.ChartObject;
import com.brinorix.mi.util.ReportDefinitionCache;
import com.brinorix.util.UtilArray;
import com.brinorix.util.UtilComparator;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class ReportDefinitionBean implements Serializable {
  /**
   * Shared read-only empty result that getReportFieldParameters(Integer) returns when nothing
   * matches, so callers never get null and cannot add to it.
   */
  static final Collection<ReportFieldParameterBean> EMPTY_FIELD_LIST = Collections.unmodifiableCollection(new LinkedList<ReportFieldParameterBean>());
	private ReportViewBean reportView;
	private ReportViewSourceBean source;
	private ReportHeaderBean reportHeader;
	private ArrayList<ReportFormatBean> reportFormatList;
	private ArrayList<ReportAssociateBean> rabList;
	
	/**
	 * Values are read back as ReportFilterBean by getReportFilterList, so every value stored here
	 * must be of that type or that method's toArray call throws ArrayStoreException.
	 */
	private Map<Integer, ?> filters;
	private Map<Integer, ReportViewLevelFilterGroupBean> viewLevelFilterGroups;
	private Map<Integer, ReportFieldBean> fields;

	private Map<Integer, ReportFieldTemplateBean> reportFieldTemplates;
	private ArrayList<ReportTextLayoutBean> reportTextList;
	private ContentManagementBean cmb;
	
	private Map<Integer, ReportFilterBean> paramFilters;
	private Map<Integer, ReportFilterBean> groupFilters;
	private Map<Integer, ReportFilterBean> subFilters;
	private Map<Integer, ReportFilterBean> dashFilters;
	private ArrayList<ReportFieldConverterBean> converters;
	private BirtReport birtReport;
	private ScheduleWrapperBean refresh;
	private ScheduleWrapperBean filterRefresh;
	private ArrayList<ReportAssociateBean> parentList;
	private ArrayList<ReportFieldParameterBean> reportFieldParameters;
	private boolean childFilterWarning = false;
	private boolean parentFilterWarning = false;
	private ReportSummary reportSummary;
	/**
	 * Derived from reportFieldParameters; null means "not built yet", and the setter and reset
	 * method put it back to null to force a rebuild.
	 */
	private Map<Integer, Collection<ReportFieldParameterBean>> reportFieldsParametersByEnityId;
	/**
	 * Plain flags set by callers; nothing in this class computes or reads them.
	 */
	private boolean containsDynamicFilter;
	private boolean dynamicFiltersChecked;
	private Collection<ReportConstraintBean> constraints;
	private boolean availableAsSource = false;
	private boolean hasSourceFiltersDependencies = false;
	/**
	 * Stays null until getViewDependencies first creates an empty set.
	 */
	private Set<Integer> viewDependencies = null;
	private Map<Integer, ChartObject> chartObjects;
	
	
  /**
   * Builds the grouping only when the cache is null and a parameter list exists; if the list is
   * null the cache stays null, so a later setter call still allows grouping. For example,
   * parameters a and b with entity 5 and c with entity 7 group to {5:[a,b], 7:[c]}: asking for 5
   * returns [a,b], and asking for 9 or null returns EMPTY_FIELD_LIST.
   */
  public Collection<ReportFieldParameterBean> getReportFieldParameters(Integer entityId)
  {
    // Lazily build an unmodifiable lookup of the parameters grouped by entity id
    if ( null == reportFieldsParametersByEnityId && null != reportFieldParameters )
    {
      // Hashtable rejects null keys, so every parameter's entity id must be non-null or the
      // grouping loop throws NullPointerException.
      Map<Integer, Collection<ReportFieldParameterBean>> tmp = new Hashtable<Integer, Collection<ReportFieldParameterBean>>();
      Collection<ReportFieldParameterBean> collection;
      for ( ReportFieldParameterBean curFieldParam : reportFieldParameters )
      {
        // Fetches the existing group and, if there is none, creates and registers it. Insertion
        // order within each group follows the source list.
        if ( null == (collection = tmp.get(curFieldParam.getEntityId())) )
        {
          collection = new LinkedList<ReportFieldParameterBean>();
          tmp.put(curFieldParam.getEntityId(), collection);
        }
        collection.add(curFieldParam);
      }
      
      // Groups are built in tmp first, then published wrapped as unmodifiable, so callers cannot
      // alter the cached groups.
      this.reportFieldsParametersByEnityId = new Hashtable<Integer, Collection<ReportFieldParameterBean>>();
      for ( Integer  curEntityId : tmp.keySet() )
      {
        reportFieldsParametersByEnityId.put(curEntityId, Collections.unmodifiableCollection(tmp.get(curEntityId)));
      }
    }
    
    // A null entityId skips the lookup entirely, which also avoids Hashtable's
    // NullPointerException on a null key.
    Collection<ReportFieldParameterBean> collection = null != entityId && null != reportFieldsParametersByEnityId ? reportFieldsParametersByEnityId.get(entityId) : null;
    return null != collection ? collection : EMPTY_FIELD_LIST;
  }

  /**
   * Returns the live list. Changing it in place does not refresh the grouped cache, so call
   * resetReportFieldsParametersByEnityId afterwards.
   */
  public ArrayList<ReportFieldParameterBean> getReportFieldParameters() {
		return reportFieldParameters;
	}

	public void setReportFieldParameters(
			ArrayList<ReportFieldParameterBean> reportFieldParameters) {
		this.reportFieldParameters = reportFieldParameters;
		// Drops the old grouping so the next entity lookup regroups the new list.
		this.reportFieldsParametersByEnityId = null;
	}
	
	/**
	 * Needed after in-place edits to the parameter list, which the cache cannot detect on its own.
	 */
	public void resetReportFieldsParametersByEnityId() 
	{
	  this.reportFieldsParametersByEnityId = null;
	}
	public ArrayList<ReportAssociateBean> getParentList() {
		return parentList;
	}

	public void setParentList(ArrayList<ReportAssociateBean> parentList) {
		this.parentList = parentList;
	}

	public ReportViewBean getReportView() {
		return reportView;
	}

	public void setReportView(ReportViewBean reportView) {
		this.reportView = reportView;
	}

	public ReportViewSourceBean getSource() {
		return source;
	}

	public void setSource(ReportViewSourceBean source) {
		this.source = source;
	}

	public ReportHeaderBean getReportHeader() {
		return reportHeader;
	}

	public void setReportHeader(ReportHeaderBean reportHeader) {
		this.reportHeader = reportHeader;
	}

	public ArrayList<ReportFormatBean> getReportFormatList() {
		return reportFormatList;
	}

	public void setReportFormatList(ArrayList<ReportFormatBean> reportFormatList) {
		this.reportFormatList = reportFormatList;
	}

	public ArrayList<ReportAssociateBean> getRabList() {
		return rabList;
	}

	public void setRabList(ArrayList<ReportAssociateBean> rabList) {
		this.rabList = rabList;
	}

	public Map<Integer, ?> getFilters() {
		return filters;
	}

	public void setFilters(Map<Integer, ?> filters) {
		this.filters = filters;
	}

	public Map<Integer, ReportFieldBean> getFields() {
		return fields;
	}

	public void setFields(Map<Integer, ReportFieldBean> fields) {
		this.fields = fields;
	}

	public Map<Integer, ReportFieldTemplateBean> getReportFieldTemplates() {
		return reportFieldTemplates;
	}

	public void setReportFieldTemplates(
			Map<Integer, ReportFieldTemplateBean> reportFieldTemplates) {
		this.reportFieldTemplates = reportFieldTemplates;
	}

	public ArrayList<ReportTextLayoutBean> getReportTextList() {
		return reportTextList;
	}

	public void setReportTextList(ArrayList<ReportTextLayoutBean> reportTextList) {
		this.reportTextList = reportTextList;
	}

	public ContentManagementBean getCmb() {
		return cmb;
	}

	public void setCmb(ContentManagementBean cmb) {
		this.cmb = cmb;
	}

	public Map<Integer, ReportFilterBean> getParamFilters() {
		return paramFilters;
	}

	public void setParamFilters(Map<Integer, ReportFilterBean> paramFilters) {
		this.paramFilters = paramFilters;
	}

	public Map<Integer, ReportFilterBean> getGroupFilters() {
		return groupFilters;
	}

	public void setGroupFilters(Map<Integer, ReportFilterBean> groupFilters) {
		this.groupFilters = groupFilters;
	}

	public Map<Integer, ReportFilterBean> getSubFilters() {
		return subFilters;
	}

	public void setSubFilters(Map<Integer, ReportFilterBean> subFilters) {
		this.subFilters = subFilters;
	}

	public Map<Integer, ReportFilterBean> getDashFilters() {
		return dashFilters;
	}

	public void setDashFilters(Map<Integer, ReportFilterBean> dashFilters) {
		this.dashFilters = dashFilters;
	}

	public ArrayList<ReportFieldConverterBean> getConverters() {
		return converters;
	}

	public void setConverters(ArrayList<ReportFieldConverterBean> converters) {
		this.converters = converters;
	}

	public BirtReport getBirtReport() {
		return birtReport;
	}

	public void setBirtReport(BirtReport birtReport) {
		this.birtReport = birtReport;
	}

	public ScheduleWrapperBean getRefresh() {
		return refresh;
	}

	public void setRefresh(ScheduleWrapperBean refresh) {
		this.refresh = refresh;
	}

	public boolean isChildFilterWarning() {
		return childFilterWarning;
	}

	public void setChildFilterWarning(boolean childFilterWarning) {
		this.childFilterWarning = childFilterWarning;
	}

	public boolean isParentFilterWarning() {
		return parentFilterWarning;
	}

	public void setParentFilterWarning(boolean parentFilterWarning) {
		this.parentFilterWarning = parentFilterWarning;
	}

	public ScheduleWrapperBean getFilterRefresh() {
		return filterRefresh;
	}

	public void setFilterRefresh(ScheduleWrapperBean filterRefresh) {
		this.filterRefresh = filterRefresh;
	}

	public Map<Integer, ReportViewLevelFilterGroupBean> getViewLevelFilterGroups() {
		// Lazily creates an empty map; setting null restores this behaviour on the next call.
		if (viewLevelFilterGroups == null) {
			viewLevelFilterGroups = new HashMap<Integer, ReportViewLevelFilterGroupBean>();
		}
		return viewLevelFilterGroups;
	}

	public void setViewLevelFilterGroups(
			Map<Integer, ReportViewLevelFilterGroupBean> viewLevelFilterGroups) {
		this.viewLevelFilterGroups = viewLevelFilterGroups;
	}

	public ReportSummary getReportSummary() {
		// Same lazy creation, so callers always receive a usable summary object.
		if (reportSummary == null) {
			reportSummary = new ReportSummary();
		}
		return reportSummary;
	}

	public void setReportSummary(ReportSummary reportSummary) {
		this.reportSummary = reportSummary;
	}
	
	/**
	 * Returns null when there are no fields or the field id is unknown. Otherwise it resolves the
	 * field's template id first against this report's own templates, then against the templates of
	 * SUBQUERY child reports, in rabList order.
	 */
	public ReportFieldTemplateBean getTemplateForField(Integer fieldId) {
		// If no fields, bail
		if (getFields() == null) {
			return null;
		}
		ReportFieldBean rfb = getFields().get(fieldId);
		if (rfb == null) {
			return null;
		}
		// First, try to get the template from the current level of the report
		ReportFieldTemplateBean returnRftb = null;
		Map<Integer, ReportFieldTemplateBean> rftList = getReportFieldTemplates();
		if (rftList != null) {
			returnRftb = rftList.get(rfb.getFieldTemplateId());
		}
		
		// Falls back to the child reports only when the local lookup missed and association
		// entries exist.
		if (returnRftb == null && rabList != null) {
			// If not present here, then try to get it from the subquery child reports.
			ReportDefinitionCache rdc =  ReportDefinitionCache.getInstance();
			ReportDefinitionBean rdb = null;
			for (ReportAssociateBean rab : rabList) {
				// Checks each child's own template map directly, not that child's children, so the
				// search goes one level deep. The first child that holds the template id wins.
				if (rab.getRltshpTypeCode().equals("SUBQUERY")) {
					// A child missing from the cache yields null and is skipped.
					rdb = rdc.getReportDefinition(rab.getChildReportId());
					if (rdb != null && rdb.getReportFieldTemplates() != null) {
						returnRftb = rdb.getReportFieldTemplates().get(rfb.getFieldTemplateId());
					}
					if (returnRftb != null) {
						break;
					}
				}
			}
		}
		return returnRftb;
	}
	
	public Map<Integer, ChartObject> getChartObjects() {
    // Lazy creation, which also means hasChart and the sorted view never see a null map.
    if ( chartObjects == null )
    {
      chartObjects = new HashMap<Integer, ChartObject>();
    }
    return chartObjects;
  }
	
  /**
   * Copies the map's values into a new list, orders it by each chart's chart order, and returns a
   * read-only view; the map itself is left unchanged.
   */
  public List<ChartObject> getChartObjectsSorted()
  {
    List<ChartObject> unsorted = new ArrayList<ChartObject>(this.getChartObjects().values());
    Collections.sort(unsorted, new Comparator<ChartObject>() 
    {

      @Override
      public int compare(ChartObject arg0, ChartObject arg1)
      {
        return arg0.getChart().getChartOrder().compareTo(arg1.getChart().getChartOrder());
      }
      
    });
    return Collections.unmodifiableList(unsorted);
  }

  public void setChartObjects(Map<Integer, ChartObject> chartObjects) {
		this.chartObjects = chartObjects;
	}

	public boolean isContainsDynamicFilter() {
		return containsDynamicFilter;
	}

	public void setContainsDynamicFilter(boolean containsDynamicFilter) {
		this.containsDynamicFilter = containsDynamicFilter;
	}
	
	public boolean isDynamicFiltersChecked() {
		return dynamicFiltersChecked;
	}

	public void setDynamicFiltersChecked(boolean dynamicFiltersChecked) {
		this.dynamicFiltersChecked = dynamicFiltersChecked;
	}

	// Take an unsorted Map of filters and return a sorted ArrayList
	public ArrayList<ReportFilterBean> getReportFilterList() {
		// No filters gives a fresh empty list rather than null.
		if (this.getFilters() == null) {
			return new ArrayList<ReportFilterBean>();
		} else {
			// A zero-length typed array makes toArray allocate a new ReportFilterBean array of the
			// right size.
			ReportFilterBean rfba[] = new ReportFilterBean[0];
			ReportFilterBean sortedRfba[] = this.getFilters().values().toArray(rfba);
			// Sorts that array in place by the SortOrder property, as UtilComparator compares it.
			UtilArray.sortArray(sortedRfba,
					new UtilComparator("SortOrder"));
			// Copies into a new ArrayList so the result can be resized and is independent of the
			// filters map.
			return new ArrayList<ReportFilterBean>(Arrays.asList(sortedRfba));
		}
	}
	
	public Collection<ReportConstraintBean> getConstraints()
  {
    // Lazily creates an empty list, so callers can add constraints without a null check.
    if ( null == constraints )
    {
      constraints = new ArrayList<ReportConstraintBean>();
    }
    return constraints;
  }

  public void setConstraints(Collection<ReportConstraintBean> constraints)
  {
    this.constraints = constraints;
  }

  public boolean hasChart()
	{
	  // Goes through getChartObjects, so calling it creates the empty chart map as a side effect
	  // if none was set.
	  return this.getChartObjects().size() > 0 ? true : false;
	}
	
	/**
	 * A chart counts as usable when at least one of its chart objects has a non-empty field id
	 * map. The result is false when there are no charts.
	 */
	public boolean hasUsableChart()
  {
	  if(!hasChart())
	  {
	    return false;
	  }
    for ( ChartObject co : this.getChartObjects().values() )
    {
      if ( co.getAllChartFieldsIdMap().size() > 0 )
      {
        return true;
      }
    }
    return false;
  }

  public boolean isAvailableAsSource()
  {
    return availableAsSource;
  }

  public void setAvailableAsSource(boolean availableAsSource)
  {
    this.availableAsSource = availableAsSource;
  }

  public boolean hasSourceFiltersDependencies()
  {
    return hasSourceFiltersDependencies;
  }

  public void setSourceFiltersDependencies(boolean hasSourceFiltersDependencies)
  {
    this.hasSourceFiltersDependencies = hasSourceFiltersDependencies;
  }

  public Set<Integer> getViewDependencies()
  {
    // Lazily creates an empty set, so dependencies can be added directly to the returned set.
    if (viewDependencies==null)
    {
      viewDependencies = new HashSet<>();
    }
    return viewDependencies;
  }

  public void setViewDependencies(Set<Integer> viewDependencies)
  {
    this.viewDependencies = viewDependencies;
  }
}
