/*
 * Adapts a dashboard tab's analytic filter keys to the filter data source contract that the prompt
 * screens use. The constructor splits each pipe-separated key into groups and filter objects, and
 * each object wraps a PromptFilter under a sequential integer id. Values typed by the user are
 * staged in a string map keyed by the filter key. getFilterValues instead reads the live
 * PromptFilter values and may swap MIN/MAX tokens for substitutes. The inner classes read the
 * enclosing dtf and sb, so the form's reports must already be loaded when the constructor runs.
 */
package com.brinorix.mi.models.filter;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportGroupFormatBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.data.UserSelectionOption;
import com.brinorix.mi.models.DateModel;
import com.brinorix.mi.models.TimeModel;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.util.FilterContext;
import com.brinorix.mi.util.FilterPromptOptionIcon;
import com.brinorix.mi.util.PromptFilter;
import com.brinorix.mi.util.ReportFilterDisplayStyle;
import com.brinorix.mi.util.ReportFilterUtils;
import com.brinorix.mi.util.ReportLevelFilterContext;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.mi.web.form.DashboardTabForm;
import com.brinorix.util.ActionErrorsException;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

public class DashboardFilterDataSource extends AbstractFilterDataSource {
	
	private static final Logger log = Logger.getLogger(DashboardFilterDataSource.class.getName());
	
	private DashboardTabForm dtf = null;
	/**
	 * Groups in key order; a default group with id -1 is added when a filter key arrives before
	 * any FILTERGROUP key.
	 */
	private List<DashboardFilterGroup> groups = null;
	/**
	 * Keyed by the sequential id the constructor assigns, starting at 0, not by any id taken from
	 * the key.
	 */
	private Map<Integer,DashboardFilterObject> filterObjects = null;
	/**
	 * Keyed by the report's own filter or parameter id, for FILTER and PARAMETER keys only;
	 * getPromptFilter uses it as a fallback lookup.
	 */
	private Map<Integer,PromptFilter> promptFilterMap = null;
	/**
	 * Keys are a filter object's key plus "|value1", "|value2" or "|dateUnit".
	 */
	private Map<String,String> unappliedFilterValues = null;
	/**
	 * Sequential ids for which setPromptValueData refuses to stage values.
	 */
	private HashSet<Integer> exclusions = null;
	
	//keys are {prefix}|{reportId}|{type}|{id}, drill keys add |{fieldTemplateId}
	public DashboardFilterDataSource(DashboardTabForm dtf, SessionBean sb) {
		
		// Everything is built in locals and assigned to the fields only after the loop. For
		// example, keys "A|12|FILTERGROUP|3" then "A|12|FILTER|7" give group 3 holding one filter
		// object with id 0.
		super(sb);
		this.dtf = dtf;
		this.unappliedFilterValues = new HashMap<String,String>();
		this.exclusions = new HashSet<Integer>();
		
		List<DashboardFilterGroup> groups = new ArrayList<DashboardFilterGroup>();
		Map<Integer,DashboardFilterObject> filterObjects = new HashMap<Integer,DashboardFilterObject>();
		Map<Integer,PromptFilter> promptFilterMap = new HashMap<Integer,PromptFilter>();
		
		DashboardFilterObject dfo = null;
		Integer id = null;

		DashboardFilterGroup dfg = null;
		List<DashboardFilterObject> group = null;
		int index=0;
		
		List<String> keys = dtf.getAnalyticFilterKeys();		
		
		for(String key : keys) {
			
			// The -1 limit keeps trailing empty fields, so they count toward the length checks
			// below.
			String[] keyBits = key.split("\\|",-1);
			if(keyBits.length < 4) {
				log.warn("Invalid analytic filter key: " + key);
				continue;
			}
			if("DRILL".equals(keyBits[2]) && keyBits.length < 5) {
				log.warn("Invalid analytic filter key: " + key);
				continue;
			}

			//new filter group
			if("FILTERGROUP".equals(keyBits[2])) {
				// A group key consumes no id; later filter keys join this group until the next
				// group key.
				dfg = new DashboardFilterGroup(key);
				groups.add(dfg);
				continue;
			}
			
			// A fresh list for each key, because one drill key can expand into several filter
			// objects.
			group = new ArrayList<DashboardFilterObject>();
			
			if("DRILL".equals(keyBits[2])) {
				
				//drill filters are 5 elements long and are broken into separate filters for each drill element. 
				dfo = new DashboardFilterObjectDrill(key, index++, null);
				// The first drill level's id becomes the parent id of every deeper level built
				// from this key.
				id = dfo.id;
				group.add(dfo);
				ReportWrapperBean rwb = dtf.getReport(Integer.valueOf(keyBits[1]));
				ReportFieldTemplateBean parent = rwb.getReportFieldTemplates().get(Integer.valueOf(keyBits[4]));
				// Follows child template ids until a lookup returns null. For example, templates
				// 10 to 11 to 12 with no further child give ids n, n+1 and n+2, and the last two
				// have parent n.
				while((parent = rwb.getReportFieldTemplates().get(parent.getChildFieldTemplateId()))!=null) {
					// Only the fifth element changes, so each drill level gets a distinct key in
					// the value maps.
					key = keyBits[0] + "|" + keyBits[1] + "|" + keyBits[2] + "|" + keyBits[3] + "|" + parent.getFieldTemplateId();
					dfo = new DashboardFilterObjectDrill(key, index++, id);
					group.add(dfo);
				}
				// Every level except the last has a deeper level that depends on it.
				for(int k = 0; k < group.size() - 1; k++) {
					group.get(k).pf.setHasDependencies(Boolean.TRUE);
				}
			} else if ("FILTER".equals(keyBits[2])) {
				dfo = new DashboardFilterObjectFilter(key);
				// These constructors do not set an id, so it is assigned here from the shared
				// counter.
				dfo.id = new Integer(index++);
				group.add(dfo);
				promptFilterMap.put(dfo.pf.getFilterId(), dfo.pf);
			} else if ("PARAMETER".equals(keyBits[2])) {
				dfo = new DashboardFilterObjectParameter(key);
				dfo.id = new Integer(index++);
				group.add(dfo);
				promptFilterMap.put(dfo.pf.getFilterId(), dfo.pf);
			} else {
				// An unknown type consumes no id and creates no group.
				log.warn("Invalid analytic filter key: " + key);
				continue;
			}

			//no group has been defined yet
			if(dfg==null) {
				// The default group has no description, so getFilterGroupName returns null for it.
				dfg = new DashboardFilterGroup();
				groups.add(dfg);
			}
			
			//add a new filter object to the current group and index
			for(DashboardFilterObject dfo1 : group) {
				// Objects always join the most recently created group.
				dfg.filters.add(dfo1);
				filterObjects.put(dfo1.id, dfo1);
			}
			
		}
		
		this.groups = groups;
		this.filterObjects = filterObjects;
		this.promptFilterMap = promptFilterMap;

	}
	
	@Override
	public Integer getReportId() {
		// Returns the dashboard's report group id, not the id of any single report.
		return this.dtf.getRgb().getGroupId();
	}
	
	@Override
	public Collection<Integer> getFilterGroups() {
		// Includes -1 when the default group exists.
		List<Integer> ids = new ArrayList<Integer>();
		for(DashboardFilterGroup dfg : this.groups) {
			ids.add(dfg.groupId);
		}
		return ids;
	}

	@Override
	public Collection<Integer> getFilterIdsForGroup(Integer groupId) {
		// Returns null when no group matches; groupId must not be null because equals is called on
		// it.
		for(DashboardFilterGroup dfg : this.groups) {
			if(groupId.equals(dfg.groupId)) {
				List<Integer> ids = new ArrayList<Integer>();
				for(DashboardFilterObject dfo : dfg.filters) {
					ids.add(dfo.id);
				}
				return ids;
			}	
		}
		return null;
	}

	@Override
	public String getFilterGroupName(Integer groupId) {
		for(DashboardFilterGroup dfg : this.groups) {
			if(groupId.equals(dfg.groupId)) {
				return dfg.description;
			}	
		}
		return null;
	}
	
	@Override
	public String getFilterDisplayName(Integer id) {
		PromptFilter pf = getPromptFilter(id);
		return pf==null ? null : pf.getDescription();
	}
	
	@Override
	public PromptFilter getPromptFilter(Integer id) {
		// Looks up the sequential id first, then falls back to a report filter id.
		DashboardFilterObject dfo = this.filterObjects.get(id);
		if(dfo!=null) {
			return dfo.pf;
		}
		return this.promptFilterMap.get(id);
	}

	@Override
	public Collection<Integer> getFilterIds() {
		List<Integer> ids = new ArrayList<Integer>();
		for(DashboardFilterGroup dfg : this.groups) {
			for(DashboardFilterObject dfo : dfg.filters) {
				ids.add(dfo.id);
			}	
		}
		return ids;
	}
	
	@Override
	public Boolean setPromptValueData(Integer id, String value1, String value2, String unit) {
		// Excluded or unknown ids return FALSE and stage nothing.
		if(this.exclusions!=null && this.exclusions.contains(id)) {
			return Boolean.FALSE;
		}		
		DashboardFilterObject dfo = this.filterObjects.get(id);
		if(dfo==null) {
			return Boolean.FALSE;
		}		
		// All three entries are stored even when null, which HashMap allows.
		this.unappliedFilterValues.put(dfo.key + "|value1", value1);
		this.unappliedFilterValues.put(dfo.key + "|value2", value2);
		this.unappliedFilterValues.put(dfo.key + "|dateUnit", unit);
		return Boolean.TRUE;
	}
	
	@Override
	public boolean resetPromptValues(Integer id) {
		// The id is ignored; every analytic filter on the form is reset. A failure is logged and
		// reported as false.
		try {
			this.dtf.resetAnalyticFilters(this.sb);
			return true;
		} catch (ActionErrorsException e) {
			log.error("Error resetting analytic filters: " + e, e);
			return false;
		}
	}
	
	@Override
	public Boolean getIsAllowPrompt(Integer id) {
		return Boolean.FALSE;
	}
	
	@Override
	public Boolean getIsAllowOmit(Integer id) {
		PromptFilter pf = getPromptFilter(id);
		return pf==null ? Boolean.FALSE : pf.canOmit();
	}

	@Override
	public Boolean getIsOmitted(Integer id) {
		PromptFilter pf = getPromptFilter(id);
		return pf==null ? Boolean.FALSE : pf.isOmitted();
	}

	@Override
	public Integer getFilterSortOrder(Integer id) {
		// Sort order is the sequential id, so filters appear in key order.
		return id;
	}

	@Override
	public Collection<ReportFilterValueModel> getPromptValues(Integer id) {
		
		// Returns null for an unknown id, a missing report or a failed option lookup; returns an
		// empty list when there are no options.
		DashboardFilterObject dfo = this.filterObjects.get(id);
		if(dfo==null) {
			return null;
		}
		
		ReportWrapperBean rwb = this.dtf.getReport(dfo.reportId);
		if(rwb==null){
			return null;
		}
		
		boolean desc = false;
		// Only the format code DESCENDING reverses the order; a missing format or any other code
		// sorts ascending.
		ReportFormatBean rfb = rwb.getReportFormat("FILTER", dfo.pf.getFilterId(), "FILTERSORTDIRECTION");
		if(rfb!=null) {
			desc = "DESCENDING".equals(rfb.getFormatCode());
		}

		//option.setIcon  filter options will have configurable icons associated - get the icon code for these options
		Collection<UserSelectionOption> options = null;
		PromptFilter pf = dfo.pf;
		try {
			// The base class check decides whether MIN/MAX entries are included among the options.
			options = MIReportProcess.getPromptFilterUserOptions(rwb, pf, this.sb, canFilterUseMinMaxOptions(dfo.id), false, desc);
		} catch (ActionErrorsException e) {
			log.error("Error retrieving prompt filter options: " + e, e);
			return null;
		}
		
		List<ReportFilterValueModel> units = new ArrayList<ReportFilterValueModel>();
		if(null != options) {
			FilterContext filterContext = new ReportLevelFilterContext(rwb);
			// Only FILTER objects look up a display style and definition; drill and parameter
			// objects keep TEXT and a null definition.
			ReportFilterDisplayStyle filterType = ReportFilterDisplayStyle.TEXT;
			ReportFilterBean filterDef = null;
			if(dfo instanceof DashboardFilterDataSource.DashboardFilterObjectFilter) {
				Integer filterId = ((DashboardFilterObjectFilter)dfo).filterId;
				filterType = filterContext.getFilterDisplayStyle(filterId);
				filterDef = filterContext.getFilter( filterId );
			}
			for(UserSelectionOption option : options) {
				FilterPromptOptionIcon icon = ReportFilterUtils.getFilterPromptOptionIcon(filterContext, filterDef, option.getId(), filterType);
				ReportFilterValueModel rvm = new ReportFilterValueModel(option.setIcon(icon));
				units.add(rvm);
			}
		}		
		return units;
	}
		

	@Override
	public String getFilterTooltip(Integer id) {
		PromptFilter pf = getPromptFilter(id);
		return pf==null ? null : pf.getDecoratedOperator();
		
	}

	@Override
	public Boolean isBetweenOperator(Integer id) {
		PromptFilter pf = getPromptFilter(id);
		return pf==null ? Boolean.FALSE : pf.isBetween();
	}

	@Override
	public DateModel.DateDisplayFormat getDateDisplayFormat(Integer id) {		
		
		// Any failure falls back to DMY, and any value other than MDY or YMD, null included, gives
		// day-month-year.
		String value = null;
		try {
			value = this.sb.getDateFormat();
		} catch (Exception e) {
			//default to D M Y
			value = "DMY";
		}
		
		if("MDY".equals(value)) {
			return DateModel.DateDisplayFormat.MonthDayYear;
		} else if("YMD".equals(value)) {
			return DateModel.DateDisplayFormat.YearMonthDay;
		}
		
		return DateModel.DateDisplayFormat.DayMonthYear;
	}
	
	@Override
	public TimeModel.TimeDisplayFormat getTimeDisplayFormat(Integer id) {
		// The time format is fixed whatever the id.
		return TimeModel.TimeDisplayFormat.HourMinutesSeconds12Hour;
	}

	@Override
	public Boolean canHaveHidden() {
		return Boolean.TRUE;
	}

	@Override
	public Collection<Integer> getExcludedList() {
		// Returns the live set, so a caller's changes affect setPromptValueData.
		return this.exclusions;
	}
	
	@Override
	public void addExclusion(Integer id) {
		this.exclusions.add(id);
	}
	
	/**
	 * Returns the live map; resetUnappliedFilterValues replaces it, so a reference taken earlier
	 * keeps the old entries.
	 */
	public Map<String,String> getUnappliedFilterValues() {
		return this.unappliedFilterValues;
	}
	
	/**
	 * Built from each PromptFilter's current values, not from the staged unapplied map.
	 */
	public Map<String,String> getFilterValues() {
		Map<String,String> values = new HashMap<String,String>();
		DashboardFilterObject dfo;
		String value1 = null;
		String value2 = null;
		boolean isVal1MinMax;
		boolean isVal2MinMax;
		boolean foundVal1;
		boolean foundVal2;
		for(Integer fid : this.filterObjects.keySet()) {
			dfo = this.filterObjects.get(fid);
			value1 = dfo.pf.getValue1();
			value2 = dfo.pf.getValue2();
			isVal1MinMax = "MIN".equals(value1) || "MAX".equals(value1);
			isVal2MinMax = "MIN".equals(value2) || "MAX".equals(value2);
			
			//check to see if the current value of the filter is still in the list - if not, ensure that it has the correct min/max setting.
			if((isVal1MinMax || isVal2MinMax) && canFilterUseMinMaxOptions(dfo.id)) {
				Collection<ReportFilterValueModel> promptValues = getPromptValues(dfo.id);
				// With no prompt values to check against, the current values are kept as they are.
				foundVal1 = promptValues == null;
				foundVal2 = promptValues == null;
				for(ReportFilterValueModel rfvm : promptValues == null ? new ArrayList<ReportFilterValueModel>() : promptValues) {
					if(isVal1MinMax && value1.equals(rfvm.getKey())) {
						foundVal1 = true;
					}
					if(isVal2MinMax && value2.equals(rfvm.getKey())) {
						foundVal2 = true;
					}
					// Stops scanning once every token that needs checking has been found.
					if((!isVal1MinMax || foundVal1) && (!isVal2MinMax || foundVal2)) {
						break;
					}
				}
				// A token missing from the option keys is replaced through the base class. For
				// example, value1 "MAX" with no "MAX" option is substituted, while a null value2
				// is never checked.
				if(isVal1MinMax && !foundVal1) {
					value1 = substituteMinMaxValue(dfo.id, value1);
				}
				if(isVal2MinMax && !foundVal2) {
					value2 = substituteMinMaxValue(dfo.id, value2);				
				}
				
			}
			values.put(dfo.key + "|value1", value1);
			values.put(dfo.key + "|value2", value2);
			// The date unit always comes from the PromptFilter and is never substituted.
			values.put(dfo.key + "|dateUnit", dfo.pf.getValueUnitCode());
		}
		return values;
	}
	
	public void resetUnappliedFilterValues() {
		
		// A new map is created rather than the old one cleared.
		this.unappliedFilterValues = new HashMap<String,String>();
		
		for(DashboardFilterGroup dfg : this.groups) {
			for(DashboardFilterObject dfo : dfg.filters) {
				// Each object restores its own stored or drill-down defaults.
				dfo.resetPromptValues();
			}
		}

	}
	
	private String getOverrideDescription(Integer reportId, String type, Integer targetId, String defaultName) {
		
		// The override is read from the DESCRIPTION format at REPORT level; a missing or blank
		// value keeps defaultName.
		ReportGroupFormatBean rgfb = this.dtf.getFormatBean("REPORT", reportId, type, targetId, "DESCRIPTION");
		ReportWrapperBean rwb = this.dtf.getReport(reportId);
		
		String desc = null;
		if(rgfb!=null && rgfb.getFormatValue()!=null && rgfb.getFormatValue().trim().length()>0) {
			
			TranslationCache tc = TranslationCache.getInstance(this.sb);
			if("REPORTFIELD".equals(type)) {
				// Translations are keyed by both the dashboard's and the report's publish UUIDs.
				desc = tc.getDashboardTabFieldName(this.dtf.getRgb().getPublishUUID(), rwb.getReportHeader().getPublishUUID(), targetId, rgfb.getFormatValue().trim());
			} else if("FILTER".equals(type)) {
				desc = tc.getDashboardTabFilterName(this.dtf.getRgb().getPublishUUID(), rwb.getReportHeader().getPublishUUID(), targetId, rgfb.getFormatValue().trim());
			} else if("PARAMETER".equals(type)) {
				desc = tc.getDashboardTabParameterName(this.dtf.getRgb().getPublishUUID(), rwb.getReportHeader().getPublishUUID(), targetId, rgfb.getFormatValue().trim());
			}
			
		}
		// An unmatched type or a null translation returns defaultName.
		return desc==null ? defaultName : desc;
		
	}
	
	/**
	 * A non-static inner class, so it can read sb and dtf.
	 */
	private class DashboardFilterGroup {
		private String key = null;
		private Integer groupId = null;
		private List<DashboardFilterObject> filters = null;
		private String description = null;
		public DashboardFilterGroup(String key) {
			this.key = key;
			String[] parts = key.split("\\|",-1);
			// The fourth key element is the group id.
			this.groupId = Integer.valueOf(parts[3]);

			
			TranslationCache tc = TranslationCache.getInstance(sb);
			// The description override lives at REPORTGROUP level; without one, description stays
			// null.
			ReportGroupFormatBean rgfb = dtf.getFormatBean("REPORTGROUP", dtf.getRgb().getGroupId(), "FILTERGROUP", this.groupId, "DESCRIPTION");				
			if(rgfb!=null && rgfb.getFormatValue()!=null && rgfb.getFormatValue().trim().length()>0) {
				this.description = tc.getDashboardTabGroupFilterName(dtf.getRgb().getPublishUUID(),this.groupId, rgfb.getFormatValue().trim());
			}

			
			this.filters = new ArrayList<DashboardFilterObject>();
		}
		public DashboardFilterGroup() {
			// -1 marks the implicit group made for filters that come before any group key.
			this.groupId = -1;
			this.filters = new ArrayList<DashboardFilterObject>();
		}		
	}
	
	/**
	 * The fields are left null here and filled in by subclass constructors, or by the outer
	 * constructor for the id.
	 */
	private abstract class DashboardFilterObject {
		Integer id;
		String key;
		PromptFilter pf;
		Integer reportId;
		public DashboardFilterObject() {
			this.id = null;
			this.key = null;
			this.pf = null;
			this.reportId = null;
		}
		public abstract void resetPromptValues();
	}
	
	private class DashboardFilterObjectDrill extends DashboardFilterObject {
		
		/**
		 * True when the report field at the reference index uses this same template, meaning this
		 * is the first drill level.
		 */
		boolean topLevelDrill = false;
		Integer fieldTemplateId = null;
		
		public DashboardFilterObjectDrill(String key, Integer index, Integer parentId) {
			this.key = key;
			this.id = index;
			
			String[] parts = key.split("\\|",-1);
			this.reportId = Integer.valueOf(parts[1]);
			// For drill keys, the fourth element indexes the report's field list rather than a
			// filter id.
			Integer referenceIndex = Integer.valueOf(parts[3]);
			this.fieldTemplateId = Integer.valueOf(parts[4]);

			ReportWrapperBean rwb = dtf.getReport(this.reportId);
			
			ReportFieldBean fb = rwb.getFields().get(referenceIndex);
			ReportFieldTemplateBean ftb = rwb.getReportFieldTemplates().get(this.fieldTemplateId);
			this.topLevelDrill = fb.getFieldTemplateId().equals(this.fieldTemplateId);

			PromptFilter pf = new PromptFilter();
			// The filter id is the sequential index, so getFieldId maps a drill object to its own
			// id.
			pf.setFilterId(index);				
			pf.setNativeType("TEXT");
			TranslationCache tc = TranslationCache.getInstance(sb);

			if(this.topLevelDrill) {
				// The first level formats values by the field's type; deeper levels use their
				// template's type.
				pf.setFormatter(fb.getConvertedDataType());
			} else {
				pf.setFormatter(ftb.getConvertedDataType());
			}
			pf.setOperator("EQUAL");
			pf.setDisplay(PromptFilter.Display.TEXT);
			// A String entry is used directly and a String array gives its first element; any
			// other type leaves value1 unset.
			Object o = rwb.getDrillDownMap().get(ftb.getFieldTemplateId());
			if(o!=null) {
				if(o instanceof String) {
					pf.setValue1((String)o);
				} else if(o instanceof String[]) {
					pf.setValue1(((String[])o)[0]);				
				}
			}
			pf.setCanOmit(true);
			String v1 = pf.getValue1();
			// The drill is omitted when it has no non-blank value.
			pf.setOmitted(v1==null || v1.trim().length()==0);
			pf.setDisplaysOperator(false);
			pf.setColumnName(ftb.getColumnName());
			// Null for the first level, so only deeper levels point to a parent.
			pf.setParentFilterId(parentId);
			this.pf = pf;					

			String displayName = null;
			if(this.topLevelDrill) {
				// The first level takes the translated field name and then a REPORTFIELD override
				// keyed by the reference index; deeper levels use the view field name with no
				// override.
				displayName = tc.getReportFieldName(rwb.getReportHeader().getPublishUUID(), fb, ftb, rwb.getReportView().getPublishUUID());
				pf.setDescription(getOverrideDescription(this.reportId, "REPORTFIELD", referenceIndex, displayName));
			} else {
				displayName = tc.getViewFieldName(rwb.getReportView().getPublishUUID(), ftb.getFieldTemplateId(), ftb.getShortDescription());
				pf.setDescription(displayName);				
			}
			
		}
		
		@Override
		public void resetPromptValues() {
			// Values are cleared first, so a level with no drill-down entry ends up empty and
			// omitted.
			this.pf.setValue1(null);
			this.pf.setValue2(null);
			this.pf.setValueUnitCode(null);
			Object o = dtf.getReport(this.reportId).getDrillDownMap().get(this.fieldTemplateId);
			if(o!=null) {
				if(o instanceof String) {
					pf.setValue1((String)o);
				} else if(o instanceof String[]) {
					pf.setValue1(((String[])o)[0]);				
				}
			}
			String v1 = pf.getValue1();
			pf.setOmitted(v1==null || v1.trim().length()==0);
		}
		
	}
	
	private class DashboardFilterObjectFilter extends DashboardFilterObject {
		
		Integer filterId = null;
		
		public DashboardFilterObjectFilter(String key) {
			
			this.key = key;
			
			String[] parts = key.split("\\|",-1);
			this.reportId = Integer.valueOf(parts[1]);
			this.filterId = Integer.valueOf(parts[3]);
			
			PromptFilter pf = MIReportProcess.getPromptFilter(dtf.getReport(this.reportId), this.filterId, sb);
			String v1 = pf.getValue1();
			pf.setOmitted( v1==null || v1.trim().length()==0 );

			//use the override on list display type if necessary
			if(pf.isDropdownList() && pf.isList()) {
				ReportGroupFormatBean rgfb = dtf.getFormatBean("REPORT", this.reportId, "FILTER", this.filterId, "LISTDISPLAY");
				if(rgfb!=null) {
					if("CHECKBOX".equals(rgfb.getFormatValue())) {
						pf.setDisplay(PromptFilter.Display.CHECKBOX_LIST);
					} else if("POPUP".equals(rgfb.getFormatValue())) {
						pf.setDisplay(PromptFilter.Display.POPUP_LIST);
					}
				}
			}
			this.pf = pf;
			
			//check for an override description
			pf.setDescription(getOverrideDescription(this.reportId, "FILTER", this.filterId, pf.getDescription()));

		}

		@Override
		public void resetPromptValues() {

			//reload the stored prompt filter and copy its values
			PromptFilter pft = MIReportProcess.getPromptFilter(dtf.getReport(this.reportId), this.filterId, sb);
			
			this.pf.setValue1(pft.getValue1());
			this.pf.setValue2(pft.getValue2());
			this.pf.setValueUnitCode(pft.getValueUnitCode());
			String v1 = pft.getValue1();
			this.pf.setOmitted(v1==null || v1.trim().length()==0);
		}
		
	}
	
	private class DashboardFilterObjectParameter extends DashboardFilterObject {
		
		Integer filterId = null;
		
		public DashboardFilterObjectParameter(String key) {
			
			this.key = key;
			
			String[] parts = key.split("\\|",-1);
			this.reportId = Integer.valueOf(parts[1]);
			this.filterId = Integer.valueOf(parts[3]);
			PromptFilter pf = MIReportProcess.getPromptParameter(dtf.getReport(this.reportId), this.filterId, sb);
			String v1 = pf.getValue1();
			pf.setOmitted(v1==null || v1.trim().length()==0);
			this.pf = pf;
				
			pf.setDescription(getOverrideDescription(this.reportId, "PARAMETER", this.filterId, pf.getDescription()));
			
		}
		
		@Override
		public void resetPromptValues() {

			//reload the stored prompt parameter and copy its values
			PromptFilter pft = MIReportProcess.getPromptParameter(dtf.getReport(this.reportId), this.filterId, sb);
			
			this.pf.setValue1(pft.getValue1());
			this.pf.setValue2(pft.getValue2());
			this.pf.setValueUnitCode(pft.getValueUnitCode());
			String v1 = pft.getValue1();
			this.pf.setOmitted(v1==null || v1.trim().length()==0);
			
		}
		
	}
	
	@Override
	public boolean hasCachedFilterValues() {
		// This source keeps no cached filter values, so neither cache query ever reports any.
		return false;
	}
	
	@Override
	public boolean hasRefreshableCachedFilterValues() {
		return false;
	}
	
	@Override
	public ReportFilterFormatterParams getFilterFormatterParams(Integer filterId) {
		DashboardFilterObject dfo = this.filterObjects.get(filterId);
		if(dfo==null) {
			// An unknown id or missing report yields default, empty parameters.
			return new ReportFilterFormatterParams();
		}
		
		ReportWrapperBean rwb = this.dtf.getReport(dfo.reportId);
		if(rwb==null){
			return new ReportFilterFormatterParams();
		}
		
		// Prompt filters are ensured on the report before they are looked up by the PromptFilter's
		// filter id.
		rwb.ensurePromptFilters();
		PromptFilter pf = getPromptFilter(filterId);
		return ReportFilterUtils.getFilterFormatterParams(rwb.getPromptFilter(pf.getFilterId()), pf, new ReportLevelFilterContext(rwb));
	}
	
	@Override
	protected FilterContext getFilterContext(Integer id) {

		// Returns null for an unknown id or a missing report, and callers such as
		// getISCSVEntryEnabled then treat the filter as plain.
		DashboardFilterObject dfo = this.filterObjects.get(id);
		if(null != dfo) {		
			ReportWrapperBean rwb = this.dtf.getReport(dfo.reportId);
			if(null != rwb) {
				return new ReportLevelFilterContext(rwb);
			}
		}

		return null;
	}

	@Override
	protected Integer getFieldId(Integer id) {
		
		DashboardFilterObject dfo = this.filterObjects.get(id);
		// Known ids map to their PromptFilter's filter id, which is the report filter id for
		// FILTER and PARAMETER objects; unknown ids pass through unchanged.
		return null != dfo ? dfo.pf.getFilterId() : id;
	}
	
	@Override
	public Calendar getUserTimezoneCalendar() {
		return getUserCalander();
	}

	@Override
	public Boolean getISCSVEntryEnabled(Integer id) {
		FilterContext filterContext = getFilterContext(id);
		if(null != filterContext) {
			// CSV entry is enabled only when the ALLOWCSVENTRY format code is exactly TRUE; a
			// missing context or format gives FALSE.
			ReportFormatBean formatForFilter = filterContext.getFormatForFilter(getFieldId(id), "ALLOWCSVENTRY");
			if(null != formatForFilter) {
				return "TRUE".equals(formatForFilter.getFormatCode());
			} else {
				return Boolean.FALSE;
			}
		} else {
			return Boolean.FALSE;		
		}
	}

	@Override
	public Collection<Integer> getAllFilterIds(Integer groupId) {		
		// Same result as getFilterIdsForGroup, so an unknown group returns null.
		return getFilterIdsForGroup(groupId);
	}
}
