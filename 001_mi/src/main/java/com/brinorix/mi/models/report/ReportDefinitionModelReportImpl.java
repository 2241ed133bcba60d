/*
 * Turns a loaded report wrapper and the user's session into the view model that report screens
 * query. Most methods answer yes or no about an action (drilling, exporting, sharing,
 * broadcasting, editing, KPI use) by combining the report's type and header codes with the current
 * role's functions and with org parameters from OrgCache. Others build child models for fields,
 * filters, subqueries, charts, bookmarks and broadcasts. The constructors do the database-backed
 * loading up front: the parent report header, broadcast details, the user's subscription and any
 * approval task. They log failures instead of throwing them, so those fields stay null. The
 * three-argument constructor also reads the form's toggle states into a section map, and for
 * reports where isExcel() is true it loads view security into the form.
 */
package com.brinorix.mi.models.report;

import com.brinorix.content.data.ContentManagementBean;
import com.brinorix.data.EntityBean;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.mi.data.BroadcastWrapperBean;
import com.brinorix.mi.data.ReportAlertBean;
import com.brinorix.mi.data.ReportAssociateBean;
import com.brinorix.mi.data.ReportBroadcastBean;
import com.brinorix.mi.data.ReportConstraintBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportGroupBean;
import com.brinorix.mi.data.ReportHeaderBean;
import com.brinorix.mi.data.ReportInstanceBean;
import com.brinorix.mi.data.ReportViewBean;
import com.brinorix.mi.data.ReportViewLevelFilterBean;
import com.brinorix.mi.data.ReportViewLevelFilterGroupBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.models.filter.FilterOutputListModel;
import com.brinorix.mi.models.filter.FilterOutputListModelReportImpl;
import com.brinorix.mi.process.ActivityStreamProcess;
import com.brinorix.mi.process.DashboardProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.MIViewProcess;
import com.brinorix.mi.process.ReportBroadcastProcess;
import com.brinorix.mi.util.BirtEngineLoader;
import com.brinorix.mi.util.ChartObject;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.mi.widgetcanvas.WidgetCanvasUtils;
import com.brinorix.pool.DBConnectionManager;
import com.brinorix.pool.JDBCInfo;
import com.brinorix.util.Const;
import com.brinorix.util.DSTCache;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilInteger;
import com.brinorix.util.UtilString;
import com.brinorix.util.i4DateTime;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.json.JSONException;
import org.json.JSONObject;

public class ReportDefinitionModelReportImpl implements ReportDefinitionModel 
{
	private static final String cvsId = "$Id: ReportDefinitionModelReportImpl.java,v 1.81 2014/12/03 02:27:46 devuser Exp $";
	private static final Logger log = Logger.getLogger(ReportDefinitionModelReportImpl.class.getName());
	
    /**
     * Source of nearly every answer. It is held by reference and read again on each call, so later
     * changes to the wrapper show up in later answers.
     */
    private ReportWrapperBean rwb = null;
    private SessionBean sb = null;
    /**
     * Header of the report this one derives from. It is null when the report has no parent id,
     * when the id equals Const.ZERO, or when loading failed. isParentReportToReplace,
     * getParentReportName and isKpiUsedOnKpiDashboardTab all depend on whether it is null.
     */
    private ReportHeaderBean parentRhb = null;
    /**
     * Set only by the three-argument constructor. isFavourite, isDataPreviewEnabled and the CSV
     * data checks test it for null, while isUserEditReportAllowed and the instance models receive
     * it as it is.
     */
    private MIForm form = null;
    /**
     * Maps a section name to its show flag. It stays null when the two-argument constructor is
     * used, so getSectionStatusMap can return null.
     */
    private Map<String, Boolean> sectionStatusMap = null;
    
    /**
     * Parent's last-modified time as a GMT calendar. It is null unless the parent header loaded
     * with a timestamp.
     */
    private Calendar parentLastModifiedCal = null;
    /**
     * Both formatters are set to the user's local time zone in the constructor and are used only
     * by getParentReportModificationDateString.
     */
    private SimpleDateFormat lmdftime = null;
    private SimpleDateFormat lmdfdate = null;
    
    /**
     * Loaded once in the constructor. It is null if loading threw, and getBroadcastList treats
     * that as no broadcasts.
     */
    private List<BroadcastWrapperBean> broadcastList = null;
    /**
     * The viewing person's own subscription details, or null when there are none or loading
     * failed. isUserSubscribed is only a null test on it.
     */
    private BroadcastWrapperBean userSubscription = null;
    
    /**
     * Text id of an approval task found for this report and session, or null.
     */
    private Integer taskApprovalId = null;    
    
    public ReportDefinitionModelReportImpl(ReportWrapperBean rwb, SessionBean sb)
    {
    	this.log.trace(cvsId);
    	this.rwb = rwb;
    	this.sb = sb;
    	
    	// try to get parent Rhb and its last modified date
    	try 
    	{
	    	// Any failure from here through the date conversion is logged and swallowed. A report
	    	// with a broken parent link still gets a model, just without parent details.
	    	Integer parentReportId = rwb.getReportHeader().getParentReportId();
	    	if (parentReportId != null && !Const.ZERO.equals(parentReportId))
	    	{
	    		this.parentRhb = MIReportProcess.loadReportHeader(null, parentReportId);
	        	if (this.parentRhb != null && this.parentRhb.getLastModifiedGMTDateTime() != null) 
	        	{
	        		this.parentLastModifiedCal = i4DateTime.getAsCalendar(this.parentRhb.getLastModifiedGMTDateTime(), "GMT");
	        	}
	    	}
    	}
    	catch (Exception e)
    	{
    		this.log.error("Error: " + e, e);
    	}

    	// The time zone comes from the user's local zone code mapped through DSTCache. Both
    	// formatters share it, so the printed time matches the user's clock, as the today and
    	// yesterday tests do.
    	TimeZone tz = TimeZone.getTimeZone(DSTCache.getJavaTimeZoneID(sb.getUserLocalTimeZoneCode())); 
       	this.lmdftime = new SimpleDateFormat("h:mm a");
       	this.lmdftime.setTimeZone(tz);
       	this.lmdfdate = sb.makeDateFormatter("d", "M", "yyyy", "", "/");
       	this.lmdfdate.setTimeZone(tz);
       	
       	// The broadcast, subscription and approval lookups share one try block. An exception in an
       	// earlier lookup skips the later ones and leaves their fields null.
       	try
       	{
       		broadcastList = ReportBroadcastProcess.loadBroadcastDetails(null, rwb);
       		
       		// The subscription map is keyed by the person's id, so only the viewing user's
       		// subscription is picked up.
       		ReportBroadcastBean rbb = rwb.getSubscriptionMap().get(sb.getPrsnBean().getIpPerson());
       		if (rbb != null) 
       		{
       			userSubscription = ReportBroadcastProcess.loadBroadcastDetails(null, rbb);
       		}
       		
       		TextEntityBean teb = ActivityStreamProcess.findApprovalTask(null, rwb, sb);
       		if (teb != null) 
       		{
       			taskApprovalId = teb.getTextId();
       		}
       	}
       	catch (Exception e)
       	{
       		this.log.error("Error: " + e, e);
       	}
    }

    /**
     * Calls the base constructor first, so all database loading is done before the form-specific
     * setup.
     */
    public ReportDefinitionModelReportImpl(ReportWrapperBean rwb, SessionBean sb, MIForm form) {
    	this(rwb, sb);
    	this.form = form;
    	this.sectionStatusMap = new HashMap<String,Boolean>();
    	
    	// Toggle keys look like 'reportdata|summary'. The part after the prefix becomes the
    	// section name, 'summary' in this case.
    	String rptPrefix = "reportdata|"; // followed by section name
    	String sectionName = null;
    	
    	Boolean show = null; 
    	
    	// scan map for show controls
    	for (String key : form.getToggleStatus().keySet()) 
    	{
    		if (key.startsWith(rptPrefix)) 
    		{
    			String value = form.getToggleStatus().get(key);
    			// Null values are skipped rather than stored as false. Boolean.parseBoolean maps
    			// 'true' in any letter case to true and every other string to false.
    			if (value != null) 
    			{
    				sectionName = key.substring(rptPrefix.length());
        			show = Boolean.parseBoolean(value);
        			sectionStatusMap.put(sectionName, show);
    			}
    		}
    	}
    	// if excel report, load possible CSV levels from source security
    	if (rwb.isExcel())
    	{
    		// The form is changed here as a side effect, and only when this constructor is used.
    		MIViewProcess.loadViewSecurityList(form, rwb.getReportView().getViewId());
    	}
    }
    
  

	@Override
	public boolean isTotalsAllowed() {
		// don't restrict
		return true;
	}

	/**
	 * Sorting is refused only for PIVOT (crosstab) output. Every other output code, null included,
	 * allows it.
	 */
	@Override
	public boolean isSortAllowed() {
		// turn off if crosstab
		return (!"PIVOT".equals(this.rwb.getReportHeader().getDataOutputCode()));
	}

	/**
	 * Reads the REPORT-level REMOVEDISTINCT format. When it is absent the answer is false;
	 * otherwise its format code is parsed, so 'true' shows duplicates and any other value hides
	 * them.
	 */
	@Override
	public boolean isShowDuplicateRecords() {
		boolean show = false;
		
		ReportFormatBean rfb = this.rwb.getReportFormat("REPORT", null, "REMOVEDISTINCT"); // can be null
		if (rfb != null)
		{
			show = Boolean.parseBoolean(rfb.getFormatCode());
		}
		
		return show;
	}

	@Override
	public boolean isHideColumnAllowed() {
		// for now everything can hide only the columns
		return true;
	}

	/**
	 * Needs the DRILLTHROUGH role function and a report whose role code is not ADHOC. The same two
	 * checks gate isCodisplayAllowed.
	 */
	@Override
	public boolean isDrillThroughAllowed() {
		// no access to drill-through if user role does not have DRILLTHROUGH permission
		if (this.sb.getCurrRole().hasFunction("DRILLTHROUGH") == false)
		{
			return false;
		}        
		if ("ADHOC".equals(this.rwb.getReportHeader().getRoleCode()))
		{
			return false;
		}
		
		return true;
	}

	/**
	 * Drill-down is also gated on the DRILLTHROUGH function. After that, each report type or shape
	 * that cannot drill returns false, and a report passes only if it has hierarchy fields and
	 * clears every check.
	 */
	@Override
	public boolean isDrillDownAllowed() {
		if (this.sb.getCurrRole().hasFunction("DRILLTHROUGH") == false)
		{
			return false;
		}		
		if (this.rwb.isDragDropSql()) 
		{
			// no drilling on DragDrop
			return false;
		}
		if (this.rwb.isStoredProcedure()) 
		{
			return false;
		}
		if (!this.rwb.hasHierarchies()) 
		{
			// no drilldown on reports without hierarchy fields
			return false;
		}
		if (this.rwb.hasUnionSubQueries())
		{
			// no drill down on union reports - there is more than one dimension source (table) involved
			return false;
		}
		return true;
	}
	
	/**
	 * Uses the same permission gate as drill-down but does not require hierarchies. It also
	 * excludes freehand MDX and third-party reports.
	 */
	@Override
	public boolean isDrillAnywhereAllowed() {
		if (this.sb.getCurrRole().hasFunction("DRILLTHROUGH") == false)
		{
			return false;
		}		
		if (this.rwb.isDragDropSql()) 
		{
			// no drilling on DragDrop
			return false;
		}
		if (this.rwb.isFreehandMDX()) 
		{
			// no drilling on FreehandMDX
			return false;
		}
		if (this.rwb.isStoredProcedure()) 
		{
			return false;
		}
		if (this.rwb.isThirdParty())
		{
			return false;
		}
		if (this.rwb.hasUnionSubQueries())
		{
			// no drill anywhere on union reports
			return false;
		}
		return true;
	}

	@Override
	public boolean isCrosstabTotalsAllowed() {
		// only when output is pivot
		return ("PIVOT".equals(this.rwb.getReportHeader().getDataOutputCode()));
	}

	/**
	 * Report types that never group columns are rejected first. Otherwise the answer comes from
	 * the connection info of the report's source, and a failed lookup counts as no.
	 */
	@Override
	public boolean isColumnGroupingAllowed()
	{
		if (this.rwb.isOlapSource()) 
		{
			return false;
		}
		else if (this.rwb.isFreehandMDX()) 
		{
			return false;
		}
		else if (this.rwb.isDragDropSql()) 
		{
			return false;
		}
		else if (this.rwb.isStoredProcedure()) 
		{
			return false;
		}
		else 
		{
			try
			{
				JDBCInfo ji = DBConnectionManager.getInstance().getJDBCInfo(rwb.getReportHeader().getSourceId());
				return (ji != null && ji.supportsColGrouping()); 
			}
			catch (Exception e)
			{
				this.log.warn("Error: " + e, e);
				return false;
			}
		}
	}

	

	@Override
	public boolean isCodisplayAllowed() {
		// no access to codisplay if user role does not have DRILLTHROUGH permission
		if (this.sb.getCurrRole().hasFunction("DRILLTHROUGH") == false)
		{
			return false;
		}
		if ("ADHOC".equals(this.rwb.getReportHeader().getRoleCode()))
		{
			return false;
		}
		return true;
	}
	
	/**
	 * True when the header's related-reports flag is set or the wrapper has at least one tabbed
	 * co-display report.
	 */
	@Override
	public boolean isCodisplay() {
		return (this.rwb.getReportHeader().getRelatedReportsFlag() || isTabbedCodisplay());
	}
	
	/**
	 * Looks for a CODISPLAY or CODISPLAYFILTER association placed RIGHT. Other placements and
	 * tabbed associations do not count.
	 */
	@Override
	public boolean getHasRightCodisplay() {
		boolean result = false;
		
		for (ReportAssociateBean rab : rwb.getRabList())
		{
			if (("CODISPLAY".equals(rab.getRltshpTypeCode()) || "CODISPLAYFILTER".equals(rab.getRltshpTypeCode())) && "RIGHT".equals(rab.getPlacementCode()))
			{
				result = true;
				break;
			}
		}
		return result;
	}
	
	
	@Override
	public boolean isAggregationAllowed() {
		return true;
	}

	@Override
	public boolean isAdvancedFunctionAllowed() {
		return true;
	}

	/**
	 * Looks up the view description in TranslationCache by the view's publish UUID and passes the
	 * stored description along with it. getSourceName and getReportName follow the same pattern
	 * with their own keys.
	 */
	@Override
	public String getViewName() 
	{
		return TranslationCache.getInstance(this.sb).getViewDescription(this.rwb.getReportView().getPublishUUID(), this.rwb.getReportView().getViewDescription());
	}

	@Override
	public Integer getViewId() {
		return this.rwb.getReportHeader().getViewId();
	}

	@Override
	public String getSourceName() {
		return TranslationCache.getInstance(this.sb).getDatasourceName(this.rwb.getSource().getSourceId(), this.rwb.getSource().getSourceName());
	}

	@Override
	public Integer getSourceId() 
	{
		return this.rwb.getReportHeader().getSourceId();
	}
	
	/**
	 * MIReportProcess splits the header's access filter code into the returned list.
	 */
	@Override
	public List<String> getSourceFilters() {
		return MIReportProcess.parseAccessFilterList(this.rwb.getReportHeader().getAccessFilterCode());
	}
	
	@Override
	public Integer getReportId() 
	{
		return this.rwb.getReportId();
	}
	
	@Override
	public String getReportName() {
		return TranslationCache.getInstance(this.sb).getReportName(this.rwb.getReportHeader().getPublishUUID(), this.rwb.getReportHeader().getReportName());
	}

	/**
	 * Builds one list from three sources in a fixed order: ordinary filters, then parameter
	 * filters, then view-level filter groups.
	 */
	@Override
	public List<ReportFieldModel> getFilters() {
		List<ReportFieldModel> list = new ArrayList<ReportFieldModel>();
		ReportFieldModelFilterImpl imp = null;
	
		for (Object o : this.rwb.getFilters().values()) 
		{
			// Filter map values are untyped, so anything that is not a ReportFilterBean is
			// skipped. View-level filters are left out here because their groups are added below.
			if (o instanceof ReportFilterBean)
			{
				ReportFilterBean rfb = (ReportFilterBean)o;
				// change status 3 marks a deleted filter
				if (rfb.getEBChangeStat() != EntityBean.EBC_DELETE && !ReportViewLevelFilterBean.isViewLevelFilter(rfb))
				{
					imp = new ReportFieldModelFilterImpl(this.rwb, rfb.getFilterId(), this.sb);
					list.add(imp);
				}
			}
		}
		ReportFieldModelParameterImpl impp = null;
		for (ReportFilterBean rfb : this.rwb.getParamFilters().values()) 
		{
			if (rfb.getEBChangeStat() != EntityBean.EBC_DELETE)
			{
				impp = new ReportFieldModelParameterImpl(this.rwb, rfb.getFilterId(), this.sb);
				list.add(impp);
			}
		}
		
		ReportFieldModelViewLevelFilterImpl implf = null;
		// Adds one model per view-level filter group, built from the group's filter id. Change
		// status is not checked for groups.
		for (ReportViewLevelFilterGroupBean rwfgb : this.rwb.getViewLevelFilterGroups().values()) 
		{
			implf = new ReportFieldModelViewLevelFilterImpl(this.rwb, rwfgb.getFilterId(), this.sb);
			list.add(implf);
		}
		return list;
	}

	@Override
	public List<ReportFieldModel> getFields() {
		List<ReportFieldModel> list = new ArrayList<ReportFieldModel>();
		ReportFieldModelFieldImpl imp = null;

		for (ReportFieldBean rfb : this.rwb.getFields().values()) 
		{
			imp = new ReportFieldModelFieldImpl(this.rwb, rfb.getFieldId(), this.sb);
			list.add(imp);
		}
		return list;
	}

	/**
	 * Reads REPORT||EDITROWLIMIT. A missing value, a non-integer value or one equal to Const.ZERO
	 * gives null, meaning no limit. For example '500' gives 500 and 'abc' gives null.
	 */
	@Override
	public Integer getEditRowLimit() {
		Integer limit = null;
		String fmt = this.rwb.getMappedFormat("REPORT||EDITROWLIMIT");
		if (fmt == null) { return null; }
		try {
			limit = Integer.valueOf(fmt);
		} 
		catch (Exception e) {
			return null;
		}
		if (Const.ZERO.equals(limit)) { limit = null; }
		return limit;
	}

	@Override
	public String getDrillType() {
		return this.rwb.getReportHeader().getDrillCode();
	}

	/**
	 * Returns null, not an empty list, when the role lacks ACCESSFILTER or the report is neither a
	 * JAVA action-family report nor an OLAP cube report.
	 */
	@Override
	public List<ReportFieldModel> getAvailableSourceFilters() {
		List<ReportFieldModel> avail = null;
		if (("JAVA".equals(this.rwb.getReportHeader().getActionFamilyCode()) || this.rwb.isOlapCubeReport()) && this.sb.getCurrRole().hasFunction("ACCESSFILTER")) 
		{
			avail = new ArrayList<ReportFieldModel>();
			ReportFieldModel model = null;
			
			// first build map of available templates where filter is specified
			Map<String, ReportFieldTemplateBean> map = new HashMap<String, ReportFieldTemplateBean>();
			// Templates are keyed by their non-blank access filter code. If two share a code, the
			// one iterated later replaces the earlier.
			for (ReportFieldTemplateBean rftb : this.rwb.getReportFieldTemplates().values()) 
			{
				if (rftb.getAccessFilterCode() != null && rftb.getAccessFilterCode().trim().length() > 0) 
				{
					map.put(rftb.getAccessFilterCode(), rftb);
				}
			}
		
			// then pick only those which are in map (map makes sure filter is supported for logical model)
			ReportFieldTemplateBean rftb = null;
			// Looks up each access filter of the user's org by its value2 in that map. Filters
			// with no matching template are skipped, so the result follows the order of the org's
			// filter list.
			for (RefCodeUtilBean cub : (List<RefCodeUtilBean>) this.rwb.getAccessFilters(this.sb.getOrgBean().getIpOrg()))
			{
				rftb = map.get(cub.getValue2());
				if (rftb == null) { continue; };
				model = new ReportFieldModelTemplateImpl(rftb, this.rwb.getReportFieldTemplates().values(), this.rwb.getConstraints(), this.sb);
				avail.add(model);
			}
		}
		return avail;
	}

	/**
	 * A limit of zero or below becomes null, meaning none is shown.
	 */
	@Override
	public Integer getActiveRowLimit() {
		// business logic says if limit reached for any user, show it to all users
		int limit = rwb.getEffectiveMaxActiveRowLimit();
		if (limit <= 0) { return null; }
		return limit;
	}

	@Override
	public String getDataOutputType() 
	{
		return this.rwb.getReportHeader().getDataOutputCode();
	}

	/**
	 * Walks up to five sort slots. Slot 1 uses the keys REPORT||SORTCOLBYFIELD and
	 * REPORT||SORTCOL, and slot n uses SORTCOLnBYFIELD and SORTCOLn. The first slot that is empty
	 * or cannot be resolved ends the search, so later slots are ignored even if they are set.
	 */
	@Override
	public Integer[] getSortFieldIds() {
		List<Integer> list = new ArrayList<Integer>();
		ReportFieldBean rfb = null;
		// try to find up to 5 sort column fields from the report formats, in sequence of definition
		// by default set to all 5, but if one cannot be found in the reportfield map, we stop looking
		String tmp = null;
		for (int i = 1; i <= 5; i++) 
		{
			// The by-field key holds a field id that is looked up directly in the field map. If
			// the key is set but the id is not found, the search stops without trying the legacy
			// key.
			tmp = this.rwb.getMappedFormat("REPORT||SORTCOL" + (i==1?"":String.valueOf(i)) + "BYFIELD"); // try by field (new)
			if (!UtilString.isNullOrEmpty(tmp)) 
			{
				rfb = this.rwb.getFields().get(UtilInteger.TryParse(tmp)); // can be null by design
				if (rfb == null) 
				{
					break; // too
				}
				else 
				{
					list.add(rfb.getFieldId());
				}
			} 
			else
			{
				// else try to parse as headerpart (legacy)
				tmp = this.rwb.getMappedFormat("REPORT||SORTCOL" + (i==1?"":String.valueOf(i)));
				// The legacy key holds a header part number resolved with findField. A blank
				// value, a non-integer or an unknown part stops the search. Example:
				// SORTCOLBYFIELD '12' matching field 12 adds 12; SORTCOL2BYFIELD empty with
				// SORTCOL2 '3' resolving to field 40 adds 40; an empty slot 3 ends with [12, 40].
				if (tmp == null || tmp.trim().length() == 0) { break; }
				try 
				{
					int hp = Integer.parseInt(tmp);
					rfb = this.rwb.findField(hp); // can be null by design
					if (rfb == null) { break; } // too
					list.add(rfb.getFieldId());
				} 
				catch (Exception e) 
				{
					break; // too
				}
			}
		}
		// Sized to the list, so toArray fills and returns this same array.
		Integer[] na = new Integer[list.size()];
		return list.toArray(na);
	}

	/**
	 * Pairs directions with fields by position: slot 1 reads REPORT||SORTDIRECTION and slot n
	 * reads REPORT||SORTDIRECTIONn. The array always has the length of getSortFieldIds. Any value
	 * other than DESCENDING, null included, becomes ASCENDING.
	 */
	@Override
	public String[] getSortFieldDirections() {
		Integer[] fields = getSortFieldIds();
		String[] directions = new String[fields.length];
		String tmp = null;
		for (int i = 0; i < fields.length; i++) 
		{
			// try to find the mapformat for our 5 possible sort direction entries and match to fields
			tmp = this.rwb.getMappedFormat("REPORT||SORTDIRECTION" + (i==0?"":String.valueOf(i+1)));
			// if missing or invalid, assume ASC
			if (!"DESCENDING".equals(tmp))
			{
				tmp = "ASCENDING"; 
			}
			directions[i] = tmp;
		}
		return directions;
	}	
	
	@Override
	public boolean isOlap() {
		return (this.rwb.isOlapSource());
	}
	
	/**
	 * Turns each subquery association into a model chosen by placement code. UNION and UNIONALL
	 * share one model, MINUS and INTERSECT each have their own, and the three APPEND codes share
	 * one. Any other code is left out.
	 */
	@Override
	public List<SubQueryDefinitionModel> getSubQueries() {
		List<SubQueryDefinitionModel> list = new ArrayList<SubQueryDefinitionModel>();
		for (ReportAssociateBean rab : this.rwb.getSubQueryList()) 
		{
			if ("UNION".equals(rab.getPlacementCode()) || "UNIONALL".equals(rab.getPlacementCode())) 
			{
				list.add(new UnionSubQueryDefinitionModelReportImpl(this.rwb, rab, this.sb));
			} 
			else if ("MINUS".equals(rab.getPlacementCode())) 
			{
				list.add(new MinusSubQueryDefinitionModelReportImpl(this.rwb, rab, this.sb));
			} 
			else if ("INTERSECT".equals(rab.getPlacementCode())) 
			{
				list.add(new IntersectSubQueryDefinitionModelReportImpl(this.rwb, rab, this.sb));
			} 
			else if ("APPEND".equals(rab.getPlacementCode()) ||
					 "APPENDLEFT".equals(rab.getPlacementCode()) ||
					 "APPENDINNER".equals(rab.getPlacementCode())) 
			{
				list.add(new AppendSubQueryDefinitionModelReportImpl(this.rwb, rab, this.sb));
			}
		}
		return list;
	}
	
	@Override
	public boolean isReportSubQueryCreationAllowed() {
		return true;
	}

	@Override
	public boolean isDataSourceSubQueryCreationAllowed() {
		return true;
	}

	@Override
	public boolean isUserSubQueryCreationAllowed() {
		// depends on the SUBQUERIES function
		return this.sb.getCurrRole().hasFunction("SUBQUERIES");
	}
	
	/**
	 * Only PIVOT output can have column grand totals, and a null flag on the header counts as
	 * false. isCrosstabRowTotals applies the same rule to the row flag.
	 */
	@Override
	public boolean isCrosstabColumnTotals() {
		if (!"PIVOT".equals(this.rwb.getReportHeader().getDataOutputCode())) { return false; }
		return (this.rwb.getReportHeader().getColumnGrandTotalFlag() != null) ? this.rwb.getReportHeader().getColumnGrandTotalFlag() : false ;
	}

	@Override
	public boolean isCrosstabRowTotals() {
		if (!"PIVOT".equals(this.rwb.getReportHeader().getDataOutputCode())) { return false; }
		return (this.rwb.getReportHeader().getRowGrandTotalFlag() != null) ? this.rwb.getReportHeader().getRowGrandTotalFlag() : false ;
	}
	
	@Override
	public List<ChartDefinitionModel> getCharts() {
		List<ChartDefinitionModel> charts = new ArrayList<ChartDefinitionModel>();
		for (ChartObject co : rwb.getReportDefinition().getChartObjects().values()) 
		{
			charts.add(new ChartDefinitionModelChartImpl(co, this.rwb, this.sb));
		}
		return charts;
	}

	/**
	 * Reads REPORT||EDITDATAREFRESH. The value VIEW is replaced by AUTO or MANUAL from the view's
	 * auto-refresh setting. Any other value, null included, is returned unchanged.
	 */
	@Override
	public String getEditDataRefreshType() {
		String mappedFormat = this.rwb.getMappedFormat("REPORT||EDITDATAREFRESH");
		if ("VIEW".equals(mappedFormat)) {
			mappedFormat = this.rwb.getReportView().getAutoRefresh() ? "AUTO" : "MANUAL";
		}
		return mappedFormat;
	}

	/**
	 * Checks run in order. A report where isSSRS() is true needs the SSRS function, and one where
	 * isJasper() or isSQL() is true needs RUNTYPE. Only after that does the header's own delete
	 * access decide.
	 */
	@Override
	public boolean isUserDeleteReportAllowed() {
		
		// a SSRS report cannot be deleted by default
		if (this.rwb.isSSRS() && this.sb.hasFunction("SSRS") == false)
		{
			return false;
		}
		else if (this.rwb.isJasper() || this.rwb.isSQL())
		{
			// if user does not have special RUNTYPE functions, deny access
			if (!this.sb.hasFunction("RUNTYPE"))
			{
				return false;
			}
		}
		return this.rwb.getReportHeader().userHasDeleteAccess(this.sb);
	}
	
	@Override
	public boolean isUserCreateReportAllowed() {
		return this.sb.userCanCreateReports();
	}

	/**
	 * Applies the same type-based checks as delete, then two more: a report with subqueries needs
	 * the SUBQUERIES function, and the user must have access to every field. The header's copy
	 * access decides last.
	 */
	@Override
	public boolean isUserCopyReportAllowed() {
    	// a SSRS report cannot be copied by default
    	if (this.rwb.isSSRS() && this.sb.hasFunction("SSRS") == false)
    	{
    		return false;
    	}
    	else if (this.rwb.isJasper() || this.rwb.isSQL())
    	{
    		// if user does not have special RUNTYPE functions, deny access
    		if (!this.sb.hasFunction("RUNTYPE"))
    		{
    			return false;
    		}
    	}
    	// subqueries present and user has no subqueries function, deny
    	if (this.rwb.getSubQueryList().size() > 0 && this.sb.hasFunction("SUBQUERIES") == false) 
    	{
			return false;
    	}
    	// else if user doesn't have access to all fields, deny
    	else if (!this.rwb.doesUserHaveAccessToAllFields(this.sb)) 
    	{
    		return false;
    	}
    	return this.rwb.getReportHeader().userHasCopyAccess(this.sb);
	}

	/**
	 * Edit access is decided by the wrapper from the session and the form. The form may be null
	 * when the two-argument constructor was used.
	 */
	@Override
	public boolean isUserEditReportAllowed() {
		// deny if subqueries present and user has no subqueries function
		if (this.rwb.getSubQueryList().size() > 0 && this.sb.hasFunction("SUBQUERIES") == false) {
			return false;
		} 
		return this.rwb.userHasEditAccess(this.sb, this.form);
	}
	
	@Override
	public boolean isParentReportToReplace() {
		if (this.parentRhb != null) {
			return true;
		} else {
			return false;
		}
	}
	
	@Override
	public String getParentReportName() {
		if (this.parentRhb != null) {
			return TranslationCache.getInstance(this.sb).getReportName(this.parentRhb.getPublishUUID(), this.parentRhb.getReportName());
		} else {
			return null;
		}
	}	
	
	/**
	 * Formats the parent's modification time relative to the user's zone. A time from today gives
	 * the 'today' resource text, a comma and the time, such as '3:05 PM'. Yesterday works the same
	 * way, and older dates use the date-only formatter. Returns null when no parent time was
	 * loaded.
	 */
	@Override
	public String getParentReportModificationDateString() {
		String res = null;  	
    	if (this.parentLastModifiedCal != null) 
    	{
    		if (i4DateTime.isToday(this.sb.getUserLocalTimeZoneCode(), this.parentLastModifiedCal.getTime())) 
    		{
    			res = UtilString.getResourceString("mi.text.today") + ", " + this.lmdftime.format(this.parentLastModifiedCal.getTime());
    		}
    		else if (i4DateTime.isYesterday(this.sb.getUserLocalTimeZoneCode(), this.parentLastModifiedCal.getTime()))
    		{
    			res = UtilString.getResourceString("mi.text.yesterday") + ", " + this.lmdftime.format(this.parentLastModifiedCal.getTime());
    		}
    		else
    		{
    			res = this.lmdfdate.format(this.parentLastModifiedCal.getTime());
    		}
    	}
    	return res;
	}
	
	@Override
	public boolean isSqlReport() {
		return this.rwb.isDragDropSql();
	}
	
	@Override
	public boolean isMdxReport() 
	{
		return this.rwb.isMDX();
	}
	
	@Override
	public boolean isJasperReport() {
		return this.rwb.isJasper();
	}
	
	@Override
	public boolean isBirtReport() {
		return this.rwb.isBirt();
	}
	
	@Override
	public boolean isExcelReport() {
		return this.rwb.isExcel();
	}
	
	@Override
	public boolean isSsrsReport() {
		return this.rwb.isSSRS();
	}
	
	/**
	 * For reports where isSSRS() is true, the name is taken from the header's SQL text; for all
	 * others null is returned.
	 */
	@Override
	public String getSsrsReportName() {
		String res = null;
		if (this.isSsrsReport()) {
			res = this.rwb.getReportHeader().getSQLText();
		}	
		return res;
	}
	
	/**
	 * Reads the REPORT-level NONEMPTY format. Unlike the duplicate-records setting, the default
	 * when it is absent is true.
	 */
	@Override
	public boolean isRemoveEmptyRows() {
		boolean res = true;
		ReportFormatBean rfb = this.rwb.getReportFormat("REPORT", null, "NONEMPTY");
		if (rfb != null) {
			res = Boolean.parseBoolean(rfb.getFormatCode());
		}
		return res;
	}

	@Override
	public boolean isChartsAllowed() {
		// reports other than MI cannot have any charts
		if (this.rwb.isJasper() || this.rwb.isBirt() || this.rwb.isSSRS())
		{
			return false;
		}
		return true;
	}

	@Override
	public boolean isStoredProcedure()
	{
		return (this.rwb.isStoredProcedure());
	}


	@Override
	public boolean isThirdParty() 
	{
		return (this.rwb.isThirdParty());		
	}
	
	/**
	 * Asks the engine whether it has an emitter for the format. Returns false when the engine is
	 * unsupported, and any Throwable from loading the engine or looking up the emitter also counts
	 * as no emitter.
	 */
	private boolean canBirtExportToFormat(String fmt)
	{
		if (!BirtEngineLoader.isBirtSupported()) { return false; }
		boolean res = false;
		try
		{
			if (BirtEngineLoader.getBirtEngine().getEmitterInfo(fmt) != null)
			{
				res = true;
			}
		}
		catch (Throwable t)
		{
			// no emitter available for this format
		}
		return res;
	}
	
	
	/**
	 * Every condition must hold: the EXPORTCSV function, the wrapper allowing CSV,
	 * hasBirtOrJasperCodisplay false, isJasperReport and isSsrsReport false, a csv emitter if
	 * isBirtReport is true, and a REPORT or REPORTANDCHART template. Short-circuiting means
	 * canBirtExportToFormat runs only for BIRT reports.
	 */
	@Override
	public boolean isCsvExportAllowed() 
	{
		ReportHeaderBean rhb = this.rwb.getReportHeader();
		boolean perm = this.sb.getCurrRole().hasFunction("EXPORTCSV");
		// first check if report template is Report or Report and Chart
		boolean tpl = "REPORT".equals(rhb.getReportTemplateCode()) || "REPORTANDCHART".equals(rhb.getReportTemplateCode());
		
		return (perm && rwb.canBeExportedToCsv() && !hasBirtOrJasperCodisplay() && !isJasperReport() && !this.isSsrsReport() && (!isBirtReport() || canBirtExportToFormat("csv")) && tpl);
	}
	
	/**
	 * Works like the CSV check without the template test, and is also refused when the widget
	 * canvas is enabled for the report.
	 */
	@Override
	public boolean isDocExportAllowed() 
	{
		boolean perm = this.sb.getCurrRole().hasFunction("EXPORTDOC");
		boolean widgetCanvasEnableForReport = WidgetCanvasUtils.isReportWidgetCanvasEnabledForReport(rwb); 
		// csv and doc not allowed on jasper/codisplay jasper
		return (perm && rwb.canBeExportedToDoc() && !widgetCanvasEnableForReport && !hasBirtOrJasperCodisplay() && !isJasperReport() && !this.isSsrsReport() && (!isBirtReport() || canBirtExportToFormat("doc")));
	}
	
	/**
	 * PDF has the fewest restrictions. Reports where isJasperReport or isSsrsReport is true are
	 * not excluded, only BIRT reports without a pdf emitter and reports with a co-display found by
	 * hasBirtOrJasperCodisplay.
	 */
	@Override
	public boolean isPdfExportAllowed() 
	{
		boolean perm = this.sb.getCurrRole().hasFunction("EXPORTPDF");
    	return (perm && rwb.canBeExportedToPdf() && !hasBirtOrJasperCodisplay() && (!isBirtReport() || canBirtExportToFormat("pdf")));
	}

	/**
	 * Excludes reports where isSsrsReport is true, but not those where isJasperReport is true.
	 */
	@Override
	public boolean isXlsExportAllowed() 
	{
		boolean perm = this.sb.getCurrRole().hasFunction("EXPORTEXCEL");
		return (perm && rwb.canBeExportedToXls() && !hasBirtOrJasperCodisplay() && !isSsrsReport() && (!isBirtReport() || canBirtExportToFormat("xls")));
	}	
	
	
	// used to control if Print link available in code
	public boolean isPrintAllowed()
	{
		// HIDEPRINT is a negative function: print stays on unless the role carries it.
		return !this.sb.getCurrRole().hasFunction("HIDEPRINT");
	}
	
	
	@Override
	public boolean isReportDetailsMenuAllowed() {
		return !this.sb.getCurrRole().hasFunction("HIDERPTMENUDETAILS");
	}	
	
	/**
	 * Needs both the ANNOTATIONS function and read rights under the ANNOTATIONS CRUD entry.
	 */
	@Override
	public boolean isAnnotationsAllowed() {
		boolean perm = (this.sb.getCurrRole().hasFunction("ANNOTATIONS") 
		&& this.sb.getCurrRole().isCRUD("ANNOTATIONS", null, "R"));
		return perm;
	}

	/**
	 * Stored procedure, drag-drop SQL, third-party and freehand MDX reports are allowed only when
	 * at least one subquery uses an APPEND, APPENDLEFT or APPENDINNER placement. Every other
	 * report type is always allowed.
	 */
	@Override
	public boolean isCalculatedFieldCreationAllowed() 
	{
		// not allowed for SP, DragDrop, 3rd party tools
		// allowed if report contains subqueries of type append/left/inner
		if (this.rwb.isStoredProcedure() || this.rwb.isDragDropSql() || this.rwb.isThirdParty() || this.rwb.isFreehandMDX()) 
		{
			for (ReportAssociateBean rab : this.rwb.getSubQueryList()) 
			{
				if ("APPEND".equals(rab.getPlacementCode()) ||
						"APPENDLEFT".equals(rab.getPlacementCode()) ||
						"APPENDINNER".equals(rab.getPlacementCode())) 
				{
					return true;
				}
			}
			return false;
		}
		return true;
	}

	/**
	 * Counts co-display and tabbed associations, with or without filter. getHasRightCodisplay, by
	 * contrast, looks only at right-placed co-displays.
	 */
	@Override
	public boolean getHasRelatedReports() {
		boolean result = false;
		
		for (ReportAssociateBean rab : rwb.getRabList())
		{
			if ("CODISPLAY".equals(rab.getRltshpTypeCode()) || "CODISPLAYFILTER".equals(rab.getRltshpTypeCode()) || "TABBED".equals(rab.getRltshpTypeCode()) || "TABBEDFILTER".equals(rab.getRltshpTypeCode()))
			{
				result = true;
				break;
			}
		}
		return result;
	}
	
	/**
	 * A table is shown for the REPORT and REPORTANDCHART templates, the same pair
	 * isCsvExportAllowed requires.
	 */
	@Override
	public boolean isTableDisplay() {
		String temp = this.rwb.getReportHeader().getReportTemplateCode();
		return ("REPORTANDCHART".equals(temp) || "REPORT".equals(temp));
	}
	
	public boolean isUsableChart() {
		return this.rwb.hasUsableChart();
	}
	
	
	@Override
	public boolean isDraft() {
		return this.rwb.getReportHeader().isDraft();
	}
	
	@Override
	public boolean isTranslationImportExportAllowed() {
		return this.sb.isMultiLanguage() && this.sb.getCurrRole().hasFunction("ALLOWTRANSLATE");
	}
	
	/**
	 * A bookmark needs an OPEN report, the BOOKMARKS function and something that can vary between
	 * runs: prompt filters or a DRILLDOWN or DRILLANYWHERE drill code.
	 */
	@Override
	public boolean isBookmarkCreationAllowed() {
   		String reportStatus = this.rwb.getReportHeader().getReportStatusCode();
   		return "OPEN".equals(reportStatus) && this.sb.getCurrRole().hasFunction("BOOKMARKS")
   				&& (this.rwb.hasPromptFilters() 
   						|| "DRILLDOWN".equals(this.rwb.getReportHeader().getDrillCode()) 
   						|| "DRILLANYWHERE".equals(this.rwb.getReportHeader().getDrillCode()));	// any prompt filter allows for bookmark
	}

	/**
	 * Snapshots reuse the BOOKMARKS function but need the content settings' version history flag
	 * set to true and no required source filters. A null flag counts as false.
	 */
	@Override
	public boolean isSnapshotCreationAllowed() {
		String reportStatus = this.rwb.getReportHeader().getReportStatusCode();
		return "OPEN".equals(reportStatus) && this.sb.getCurrRole().hasFunction("BOOKMARKS") && this.rwb.getCmb().getVersionHistoryRequiredFlag() != null && this.rwb.getCmb().getVersionHistoryRequiredFlag() && this.rwb.sourceFiltersRequired() != true;	// no source filters
	}
	
	@Override
	public boolean isUserFavouritesAllowed() {
		return this.sb.getCurrRole().hasFunction("FAVOURITES"); // no additional restriction
	}
		
	/**
	 * Sharing is offered if any one channel is available: distribution, ad hoc email, advanced
	 * links or embed links. A pending report offers none of them.
	 */
	@Override
	public boolean isUserShareAllowed() {
		
		if(rwb.getReportHeader().isPending()){
			//no options while report is pending its publication
			return false;
		}
		
		// Each channel is worked out on its own and the results are ORed in the return, so a new
		// channel needs its own flag added there.
		boolean distribute = false;
		boolean email = false;
		boolean advanced = false;
		boolean embed = false;
		
		// Corporate means a non-ADHOC report whose external access code is CORPORATE; only such
		// reports can be distributed, and never as drafts. Email separately needs REPORTEMAIL, ad
		// hoc email enabled on the header, and an UNSECURE, USERLOGIN or USERVALIDATE external
		// security code.
		boolean corp = !"ADHOC".equals(this.rwb.getReportHeader().getRoleCode()) && ("CORPORATE".equals(this.rwb.getReportHeader().getExternalAccessCode()) ? true : false);
		
		// check for distribution 
		// no distribution for draft reports
		distribute = corp && this.sb.getCurrRole().hasFunction("DISTRIBUTEREPORT") && !this.rwb.getReportHeader().isDraft();		
		
		// check for email 
		email = this.sb.getCurrRole().hasFunction("REPORTEMAIL") && this.rwb.getReportHeader().isAdhocEmailEnabled() 
			&& ("UNSECURE".equals(this.rwb.getReportHeader().getExternalSecurityCode())
				|| "USERLOGIN".equals(this.rwb.getReportHeader().getExternalSecurityCode())
				|| "USERVALIDATE".equals(this.rwb.getReportHeader().getExternalSecurityCode()));

		// Advanced links are on unless the role holds HIDEADVANCEDDETAILS or HIDEEXTLINKS.
		advanced = this.sb.hasFunction("HIDEADVANCEDDETAILS") != true;
		if (sb.hasFunction("HIDEADVANCEDDETAILS") || sb.hasFunction("HIDEEXTLINKS"))
		{
			advanced = false;
		}
		
		// check for embed link
		embed = this.sb.hasFunction("HIDEEMBEDLINKS") != true && this.rwb.canUseExternalApi(this.sb.getOrgBean().getIpOrg()); 
		// Embed links need HIDEEMBEDLINKS to be absent and the wrapper's approval to use the
		// external API for the user's org.
		return distribute || email || advanced || embed;
	}
	
	@Override
	public List<ReportInstanceModel> getBookmarks() {
		List<ReportInstanceModel> models = new ArrayList<ReportInstanceModel>();		
		for (ReportInstanceBean rib : this.rwb.getBookmarks()) 
		{
			models.add(new ReportInstanceModelReportImpl(this.rwb, rib, this.sb, this.form));
		}
		return models;
	}

	@Override
	public List<ReportInstanceModel> getSnapshots() {
		List<ReportInstanceModel> models = new ArrayList<ReportInstanceModel>();		
		for (ReportInstanceBean rib : this.rwb.getSnapshots()) 
		{
			models.add(new ReportInstanceModelReportImpl(this.rwb, rib, this.sb, this.form));
		}
		return models;
	}	
	
	/**
	 * Returns null, not an empty list, when history is disabled, so callers can tell 'off' apart
	 * from 'no runs'.
	 */
	@Override
	public List<ReportInstanceModel> getHistory() {
		
		if(!isHistoryEnabled()){
			return null;
		}
				
		List<ReportInstanceModel> history = new ArrayList<ReportInstanceModel>();		
		for (ReportInstanceBean rib : this.rwb.getMiInstances()) 
		{
			history.add(new ReportInstanceModelHistoryImpl(rwb, rib, sb));
		}
		
		// cut list according to max display count
		int maxDisplayCount = rwb.getCmb().getMaxDisplayCount();
		// Keeps only the first maxDisplayCount entries, in the order getMiInstances returns them.
		// With 12 instances and a count of 10, the last 2 are dropped.
		if (history.size() > maxDisplayCount) {
			history.subList(maxDisplayCount, history.size()).clear();
		}
		return history;
	}
	
	@Override
	public boolean isFavourite() {
		if (this.form == null) { return false; }
		return this.form.isReportFavourite(this.rwb.getReportId());
	}
		

	/**
	 * Broadcasting needs a non-ADHOC, non-draft report, a source that supports background jobs and
	 * permits broadcast, the BROADCAST function, and a BROADCASTONLY or BROADCASTSUBSCRIBE access
	 * code.
	 */
	@Override
	public boolean isUserBroadcastAllowed() {
		boolean adhoc = "ADHOC".equals(this.rwb.getReportHeader().getRoleCode());
		boolean sourceEnabled = isBroadcastEnabledForSource();
		boolean reportEnabled = isBroadcastEnabledForReport();
		boolean isDraft = !adhoc && this.rwb.getReportHeader().isDraft();
		return !adhoc && !isDraft && sourceEnabled && this.sb.getCurrRole().hasFunction("BROADCAST") && reportEnabled;
	}

	/**
	 * A source missing from the wrapper, or without background job support, is never enabled.
	 * Otherwise permission flag 1 decides; subscribing uses flag 2.
	 */
	@Override
	public boolean isBroadcastEnabledForSource() {
		boolean enabled = false;
		if (this.rwb.getSource() != null && DBConnectionManager.getInstance().doesSourceSupportBackgroundJobs(this.rwb.getSource().getSourceId())) {
			enabled = this.rwb.getSource().isPermitted(1);
		}
		return enabled;
	}
		
	@Override
	public boolean isSubscribeEnabledForSource() {
		boolean enabled = false;
		if (this.rwb.getSource() != null && DBConnectionManager.getInstance().doesSourceSupportBackgroundJobs(this.rwb.getSource().getSourceId())) {
			enabled = this.rwb.getSource().isPermitted(2);
		}
		return enabled;
	}
	
	/**
	 * Update rights on either DATASOURCE or DATASOURCEADMIN let the user turn broadcasting on for
	 * the source.
	 */
	@Override
	public boolean isBroadcastCanBeEnabledForSource() {
		return this.sb.getCurrRole().isCRUD("DATASOURCE", "U") || this.sb.getCurrRole().isCRUD("DATASOURCEADMIN", "U");
	}
	
	@Override
	public boolean isBroadcastEnabledForReport() {
		return "BROADCASTONLY".equals(this.rwb.getReportHeader().getBroadcastAccessCode()) || "BROADCASTSUBSCRIBE".equals(this.rwb.getReportHeader().getBroadcastAccessCode());
	}
		
	@Override
	public boolean isSubscribeEnabledForReport() {
		return "SUBSCRIBEONLY".equals(this.rwb.getReportHeader().getBroadcastAccessCode()) || "BROADCASTSUBSCRIBE".equals(this.rwb.getReportHeader().getBroadcastAccessCode());
	}	
	
	/**
	 * Includes full edit permission through isUserEditReportAllowed, so the answer also depends on
	 * the form.
	 */
	@Override
	public boolean isBroadcastCanBeEnabledForReport() {
		if ("ADHOC".equals(this.rwb.getReportHeader().getRoleCode())) { return false; }
		if (this.rwb.getReportHeader().isDraft()) { return false; }
		if (!this.sb.getCurrRole().hasFunction("BROADCAST")) { return false; }
		if (!isUserEditReportAllowed()) { return false; }
		return true;
	}
	
	/**
	 * An OrgCache failure means no. Otherwise broadcasting must be allowed, and the user needs
	 * MULTICAST or the org's FTPENABLED parameter set to ON. A report with a non-blank access
	 * filter code also needs MULTICASTSRCFILTER.
	 */
	@Override
	public boolean isUserFtpBroadcastAllowed() {
		
		OrgCache orgCache = null;
		try {
			orgCache = OrgCache.getInstance();
		}
		catch (Exception e) {
			return false;
		}
		boolean ftpEnabled = "ON".equals(orgCache.getOrgParm(this.sb.getPersonSearchIpOrg(), "FTPENABLED"));
		boolean retval = isUserBroadcastAllowed() && (this.sb.getCurrRole().hasFunction("MULTICAST") || ftpEnabled);
		if (retval && this.rwb.getReportHeader().getAccessFilterCode() != null && this.rwb.getReportHeader().getAccessFilterCode().trim().length() > 0 
				&& !this.sb.getCurrRole().hasFunction("MULTICASTSRCFILTER")) { 
			retval = false; 
		}
		return retval;
	}

	@Override
	public boolean isUserTaskBroadcastAllowed() {
		return isUserBroadcastAllowed();
	}
		
	/**
	 * Repeats the tests of isSubscribeEnabledForSource and isSubscribeEnabledForReport inline,
	 * plus the ADHOC, draft and BROADCAST checks. A change to those rules has to be made in both
	 * places.
	 */
	@Override
	public boolean isUserSubscribeAllowed() {
		
		boolean adhoc = "ADHOC".equals(this.rwb.getReportHeader().getRoleCode());
		boolean sourceEnabled = false;
		if (this.rwb.getSource() != null && DBConnectionManager.getInstance().doesSourceSupportBackgroundJobs(this.rwb.getSource().getSourceId())) {
			sourceEnabled = this.rwb.getSource().isPermitted(2);
		}
		boolean isDraft = !adhoc && this.rwb.getReportHeader().isDraft();
		return !adhoc && !isDraft && sourceEnabled && this.sb.getCurrRole().hasFunction("BROADCAST") && ("SUBSCRIBEONLY".equals(this.rwb.getReportHeader().getBroadcastAccessCode()) || "BROADCASTSUBSCRIBE".equals(this.rwb.getReportHeader().getBroadcastAccessCode()));
	}

	@Override
	public boolean isUserSubscribed() {
		return this.userSubscription != null;
	}

	/**
	 * Wraps each loaded broadcast in a new model on every call. Returns an empty list when loading
	 * failed.
	 */
	@Override
	public List<ReportBroadcastModel> getBroadcastList() {
		List<ReportBroadcastModel> result = new ArrayList<ReportBroadcastModel>();
		
		if (this.broadcastList != null) {
		
			for (BroadcastWrapperBean broadcast : this.broadcastList) {
				result.add(new ReportBroadcastModelReportImpl(this.sb, this.rwb, broadcast));
			}			
		}
		
		return result;
	}

	@Override
	public ReportBroadcastModel getUserSubscription() {
		if (this.userSubscription != null) {
			return new ReportBroadcastModelReportImpl(this.sb, this.rwb, this.userSubscription);
		}
		return null;
	}
	/**
	 * Reports built from reports are never editable here. Otherwise a report is considered only
	 * when isBirt, isJasper, isFreehandMDX and isDragDropSql are all false and its source belongs
	 * to the user's search org.
	 */
	@Override
	public boolean isUserEditViewAllowed() 
	{
		boolean edit = false;
		if (this.rwb.isReportFromReport()) { return edit; }
		if (!this.rwb.isBirt() && !this.rwb.isJasper() && !this.rwb.isFreehandMDX() && !this.rwb.isDragDropSql() && this.rwb.getSource().getIpOrg().equals(this.sb.getPersonSearchIpOrg())) 
		{
			edit = this.sb.getCurrRole().isCRUD("DATAVIEW", "U");
			ReportViewBean rvb = this.rwb.getReportView();
			// non-composite views also need update access to the source
			if (rvb != null && !"COMPOSITE".equals(rvb.getViewTypeCode())) 
			{
				if (!this.sb.checkSourceAccess(rvb.getSourceId(), "UPDATE")) { edit = false; }
			}
			// Order matters here. DATASOURCEADMIN update rights restore access lost through the
			// source check, but a view marked not editable still denies access because that test
			// runs last.
			if (this.sb.getCurrRole().isCRUD("DATASOURCEADMIN", "U"))
			{
				edit = true;
			}
			// views that are not editable deny access
			if (rvb != null && !rvb.isEditable()) 
			{
				edit = false;
			}
		}
		return edit;
	}

	@Override
	public Map<String, Boolean> getSectionStatusMap() {
		return this.sectionStatusMap;
	}

	@Override
	public boolean isKpiReport() {
		return "KPI".equals(this.rwb.getReportHeader().getRoleCode());
	}

	/**
	 * A field can feed a KPI if it is a MEASURE or is aggregated with COUNT or COUNTDISTINCT.
	 */
	private boolean isKpiUsableForField(ReportFieldBean rfb) {
		return ("MEASURE".equals(rfb.getFieldTypeCode()) || "COUNT".equals(rfb.getGroupFunctionCode()) || "COUNTDISTINCT".equals(rfb.getGroupFunctionCode())); 
	}
	
	/**
	 * A valid field also needs either no alerts or a first alert of type SIMPLEALERT. Only the
	 * first alert is examined.
	 */
	private boolean isKpiValidForField(ReportFieldBean rfb) {
		return isKpiUsableForField(rfb) && (rfb.getAlerts() == null || rfb.getAlerts().size() == 0 || "SIMPLEALERT".equals(rfb.getAlerts().get(0).getAlertType()));
	}

	private boolean hasUsableFieldsForKpi() {
		boolean result = false;
		for (ReportFieldBean rfb : this.rwb.getFields().values()) {
			if (isKpiUsableForField(rfb)) {
				result = true;
				break;
			}		
		}
		return result;
	}
	
	private boolean hasValidFieldsForKpi() {
		boolean result = false;
		for (ReportFieldBean rfb : this.rwb.getFields().values()) {
			if (isKpiValidForField(rfb)) {
				result = true;
				break;
			}		
		}
		return result;
	}
	
	private boolean isCrossTab() {
		return "PIVOT".equals(this.rwb.getReportHeader().getDataOutputCode());
	}
	
	private boolean hasPromptFilters() {
		return this.rwb.hasPromptFilters();
	}
	
	private boolean hasSections() {
		return this.rwb.isContainsBreaks();
	}

	/**
	 * Uses the same checks as getKpiDisallowedMessage, which reports the first failing one in the
	 * same order, so the two must change together.
	 */
	@Override
	public boolean isKpiAllowed() {
		return hasUsableFieldsForKpi() && hasValidFieldsForKpi() && !isCrossTab() && !hasPromptFilters() && !hasSections();
	}
	
	/**
	 * Returns null when every KPI condition passes.
	 */
	@Override
	public String getKpiDisallowedMessage() {
		if (!hasUsableFieldsForKpi()) {
			return UtilString.getResourceString("mi.text.nokpi.nometric.msg");
		} else if (!hasValidFieldsForKpi()) {
			return UtilString.getResourceString("mi.text.nokpi.novalidmetric.msg");
		} else if (isCrossTab()) {
			return UtilString.getResourceString("mi.text.nokpi.crosstab.msg");
		} else if (hasPromptFilters()) {
			return UtilString.getResourceString("mi.text.nokpi.promptfilters.msg");
		} else if (hasSections()) {
			return UtilString.getResourceString("mi.text.nokpi.sections.msg");
		}
		return null;
	}

	/**
	 * Checks only KPI reports with a loaded parent, returning true if any dashboard group holding
	 * the parent has type KPI. Lookup errors count as not used.
	 */
	@Override
	public boolean isKpiUsedOnKpiDashboardTab() {
		try {
			if (isKpiReport() && this.parentRhb != null) {
				List<ReportGroupBean> groups = DashboardProcess.getReportGroupsForReport(null, parentRhb.getReportId());
				for (ReportGroupBean rgb : groups) {
					if ("KPI".equals(rgb.getGroupTypeCode())) {
						return true;
					}
				}
			} 
		} catch (Exception e0) {
			// treat errors as not used
		}	
		return false;
	}

	/**
	 * Needs the EXCELREPORTS function and a view. An UNSECURE view grants access for any report
	 * type. Otherwise isExcel() must be true and the user must have READ access to the view.
	 */
	@Override
	public boolean getHasCsvAccess() 
	{
		if (!sb.getCurrRole().hasFunction("EXCELREPORTS")) { return false; }
		if (this.rwb != null && this.rwb.getReportView() != null)
		{
			if ("UNSECURE".equals(rwb.getReportView().getAccessCode()))
			{
				return true;
			}
			else if ((this.rwb.isExcel() && this.sb.hasRVAccess(this.rwb.getReportView().getViewId(), "READ") == true))
			{
				return true;
			}
			return false;
		}
		else 
		{
			return false;
		}
	}
	
	@Override
	public List<ReportConstraintModel> getConstraintList() 
	{
		List<ReportConstraintModel> list = new ArrayList<ReportConstraintModel>();
		ReportConstraintModelConstraintImpl imp = null;
		
		// create models
		for (ReportConstraintBean rcb : this.rwb.getConstraints())
		{
			imp = new ReportConstraintModelConstraintImpl(rcb);
			list.add(imp);
		}
		return list;
	}

	/**
	 * True when any of the report's alerts has type ALERT. An empty alert list gives false.
	 */
	@Override
	public boolean isAdvConditionalFormatPresent()
	{
		boolean advance = false;
		for (ReportAlertBean ra : this.rwb.getAllAlerts())
		{
			if("ALERT".equals(ra.getAlertType()))
			{
				advance = true;
				break;
			}
		}	
		return advance;
	}
	
	@Override
	public boolean isHasValidCharts() 
	{
		return rwb.hasUsableChart();
	}
	
	/**
	 * Related reports are offered if co-display or drill-through is. Both come down to the same
	 * DRILLTHROUGH and non-ADHOC tests.
	 */
	@Override
	public boolean isRelatedReportsAllowed() {
		return this.isCodisplayAllowed() || this.isDrillThroughAllowed();
	}
	
	public boolean isTabbedCodisplay() {
		List<ReportWrapperBean> tabbedReports = this.rwb.getTabbedCodisplayList();
		return tabbedReports != null && !tabbedReports.isEmpty();
	}
	
	/**
	 * Looks up each co-display association's child in the related reports map. A missing child is
	 * skipped, and the first child where isBirt or isJasper is true ends the search.
	 */
	private boolean hasBirtOrJasperCodisplay()
	{
		boolean res = false;
		
		ReportWrapperBean rwb2 = null;
		for (ReportAssociateBean rab : rwb.getRabList())
		{
			if ("CODISPLAY".equals(rab.getRltshpTypeCode()) || "CODISPLAYFILTER".equals(rab.getRltshpTypeCode()))
			{
				rwb2 = rwb.getRelatedReports().get(rab.getChildReportId());
				if (rwb2 != null && (rwb2.isBirt() || rwb2.isJasper()))
				{
					res = true;
					break;
				}
			}
		}
		return res;
	}
	
	/**
	 * Defaults to true when OrgCache cannot be loaded, when there is no form, or when the org's
	 * REPORTDATAPREVIEW parameter is blank. A true parameter turns preview on for everyone. Any
	 * other value defers to the user's own REPORTDATAPREVIEW setting, and a missing entry there
	 * parses as false.
	 */
	@Override
	public boolean isDataPreviewEnabled()
	{
		OrgCache orgCache = null;
		try {
			orgCache = OrgCache.getInstance();
		}
		catch (Exception e) {
			log.error("Error: " + e, e);
			return true;
		}
		if (this.form == null) { return true; }
		String dataPreview = orgCache.getOrgParm(this.form.getIpOrg(), "REPORTDATAPREVIEW");
		if (dataPreview == null || dataPreview.trim().length() == 0) {
			return true;
		} else {
			// org parm fetched and not null
			boolean targetVal = Boolean.parseBoolean(dataPreview);
			if (targetVal) {
				// if org parm is TRUE, allow for all users
				return true;
			} else {
				// else get just for this user
				return Boolean.parseBoolean(this.sb.getUserConfigMap().get("REPORTDATAPREVIEW"));
			}
		}
	}

	/**
	 * An UPDATE or DELETE access level on the form allows editing, while deleting below needs
	 * DELETE. Both also need CSV access and a source whose platform type is TARGET.
	 */
	@Override
	public boolean isEditCsvDataAllowed()
	{
		boolean delete = false;
		if (this.form != null && this.form.getUserCSVAccessLevelBean() != null)
	    {
			if ("DELETE".equals(this.form.getUserCSVAccessLevelBean().getAccessLevelCode())) { delete = true; }
			if ("UPDATE".equals(this.form.getUserCSVAccessLevelBean().getAccessLevelCode())) { delete = true; }
	    }
		return (delete && getHasCsvAccess() && "TARGET".equals(this.rwb.getSource().getPlatformTypeCode()));
	}
	
	@Override
	public boolean isDeleteCsvDataAllowed()
	{
		boolean delete = false;
		if (this.form != null && this.form.getUserCSVAccessLevelBean() != null)
	    {
			if ("DELETE".equals(this.form.getUserCSVAccessLevelBean().getAccessLevelCode())) { delete = true; }
	    }
		return (delete && getHasCsvAccess() && "TARGET".equals(this.rwb.getSource().getPlatformTypeCode()));
	}
	
	public Boolean isHideSql() 
	{
	    	return this.sb.getCurrRole().hasFunction("HIDESQL");
	}

 	@Override
	public boolean isFreehandSqlCalcFieldAllowed() 
 	{
	    	return this.sb.hasFunction("ALLOWFREEHANDSQLCALCFIELD"); // no additional restriction
 	}

	/**
	 * Reads the org's CHANGECJKFONT parameter. A cache error or any value other than true leaves
	 * the link hidden.
	 */
	public Boolean isShowCjkFont() {
		Boolean showLink = false;
		try {
			OrgCache orgCache = OrgCache.getInstance();
			String chgLink = orgCache.getOrgParm(this.sb.getPersonSearchIpOrg(), "CHANGECJKFONT");
			showLink = Boolean.parseBoolean(chgLink);
		}
		catch (Exception e0) {
			// do nothing
		}
		return showLink;
	}

	@Override
	public FilterOutputListModel getOutputFilterModel() {
		return new FilterOutputListModelReportImpl(this.rwb, this.sb);
	}
	
	
	
	/**
	 * Builds a JSON entry with reportId and translated reportName for each co-display child found
	 * in the related reports map. An entry that fails to build is logged and left out, and the
	 * others are still returned.
	 */
	@Override
	public List<JSONObject> getCoDisplayReports() 
	{
		TranslationCache tc = TranslationCache.getInstance(this.sb);
		List<JSONObject> temp = new ArrayList<JSONObject>();
		JSONObject jobj = null;
		
		ReportWrapperBean rwb2 = null;
		for (ReportAssociateBean rab : this.rwb.getRabList())
		{
			if ("CODISPLAY".equals(rab.getRltshpTypeCode()) || "CODISPLAYFILTER".equals(rab.getRltshpTypeCode()))
			{
				rwb2 = this.rwb.getRelatedReports().get(rab.getChildReportId());
				if (rwb2 == null) { continue; }
				try 
				{
					jobj = new JSONObject();
					jobj.put("reportId", rwb2.getReportId());
					jobj.put("reportName", tc.getReportName(rwb2.getReportHeader().getPublishUUID(), rwb2.getReportHeader().getReportName()));
					temp.add(jobj);
				} 
				catch (JSONException e) 
				{
					log.warn("Error: " + e, e);
				}
			}
		}
		return temp;
	}

	@Override
	public List<JSONObject> getTabbedCoDisplayReports() 
	{
		TranslationCache tc = TranslationCache.getInstance(this.sb);
		List<JSONObject> temp = new ArrayList<JSONObject>();
		JSONObject jobj = null;
		
		// The loop variable rwb shadows the field and names each tabbed report. Its entries carry
		// the same two keys as getCoDisplayReports.
		for (ReportWrapperBean rwb : this.rwb.getTabbedCodisplayList())
		{
			try 
			{
				jobj = new JSONObject();
				jobj.put("reportId", rwb.getReportId());
				jobj.put("reportName", tc.getReportName(rwb.getReportHeader().getPublishUUID(), rwb.getReportHeader().getReportName()));
				temp.add(jobj);
			} 
			catch (JSONException e) {
				log.warn("Error: " + e, e);
			}
		}
		return temp;
	}

	
	
	@Override
	public String getLocalReportRunURL()
	{
		String url = rwb.getInternalRunURL(sb.getOrgBean().getIpOrg(), sb.getPersonSearchIpOrg(), false, false, null, true);
		// Removes only one leading slash, so '/abc' becomes 'abc'.
		if (url.startsWith("/")) 
		{
			url = url.substring(1);
		}
		return url;
	}

	/**
	 * The report setting comes first: TOP, LEFT or LEFTSIDENAV is used as stored. Anything else,
	 * null included, falls through to the org's FILTERLOCATION parameter, which is kept only if it
	 * is LEFT or LEFTSIDENAV and otherwise becomes TOP. Example: report value RIGHT and org value
	 * LEFT give LEFT; with no org value the result is TOP.
	 */
	@Override
	public String getFilterLocation() 
	{
		String filterDisplay = this.rwb.getMappedFormat("REPORT||PROMPTFILTERDISPLAY");
		if (!"TOP".equals(filterDisplay) && !"LEFT".equals(filterDisplay) && !"LEFTSIDENAV".equals(filterDisplay))
		{
			filterDisplay = "DEFAULT";
		}
		
		if ("DEFAULT".equals(filterDisplay)) 
		{
			filterDisplay = null; // so we don't use null as default, but use setting from system config if cache is loaded
			if (this.sb != null) 
			{
				OrgCache orgCache = null;
				try 
				{
					orgCache = OrgCache.getInstance();
				} 
				catch (Exception e) 
				{
					log.error("Error: " + e, e);
					// A cache failure returns null instead of TOP. It is the only path that does
					// not give one of the three values.
					return null;
				}
				filterDisplay = orgCache.getOrgParm(this.sb.getPersonSearchIpOrg(), "FILTERLOCATION");
			}
			if (!"LEFT".equals(filterDisplay) && !"LEFTSIDENAV".equals(filterDisplay))
			{
				filterDisplay = "TOP";
			}
		}
		// at this point, should be one of TOP, LEFT or LEFTSIDENAV
		return filterDisplay;
	}

	@Override
	public boolean isMultiChartEnabled() 
	{
		return Boolean.valueOf(WidgetCanvasUtils.isReportWidgetCanvasEnabledForReport(this.rwb));
	}
	
	@Override
	public boolean isFilterOverlay() 
	{
		return "TRUE".equals(this.rwb.getMappedFormat("REPORT||PROMPTFILTEROVERLAY"));
	}

	@Override
	public String getSortOverrideDirection() {
		return rwb.getOverrideSortDirection();
	}
	
	@Override
	public Integer getSortOverrideFieldId() {
		return rwb.getOverrideSortFieldId();
	}

	/**
	 * A value set on the wrapper wins. Without one, the logic matches isDataPreviewEnabled, using
	 * the CHARTDATAPREVIEW parameter of the session's org and the user's CHARTDATAPREVIEW setting,
	 * and a cache error gives true.
	 */
	@Override
	public boolean isAutoRefreshingCharts() 
	{
		Boolean res = rwb.getChartsAutoRefreshing();
		if (res == null) 
		{
			// passed value not availble, default to org parm
			OrgCache orgCache = null;
			try 
			{
				orgCache = OrgCache.getInstance();
			} 
			catch (Exception e) 
			{
				// default to true if cache error
				return true;
			}
			String gridRefresh = orgCache.getOrgParm(this.sb.getOrgBean().getIpOrg(), "CHARTDATAPREVIEW");
			if (gridRefresh == null || gridRefresh.trim().length() == 0) {
				return true;
			} else {
				boolean targetVal = Boolean.parseBoolean(gridRefresh);
				if (targetVal) {
					// if org parm is TRUE, allow for all users
					return true;
				} else {
					// else get just for this user
					return Boolean.parseBoolean(this.sb.getUserConfigMap().get("CHARTDATAPREVIEW"));
				}
			}
	        
	    } 
		else 
	    {
			return res;
		} 
	}
	
   /**
    * True when the advanced function's user-prompted parameters hold at least one filter.
    */
   @Override
	public boolean isAdvancedFuncPromptedParams() 
   {
	   return this.rwb.getAdvFuncUserPromptedParams().getAllFilters().size() > 0;
   }
   
   
	/**
	 * Any of these checks turns history off: draft status, a report that cannot refresh, a null or
	 * zero max display count, or a version history flag not set to true. Past those, only MI or
	 * KPI reports on a MANUAL or AUTO schedule qualify.
	 */
	@Override
	public boolean isHistoryEnabled() {
		if (this.rwb.isDraftStatus()) {
			return false;
		}
		if (!this.rwb.canRefresh()) {
			return false;
		}		
		
		ContentManagementBean cmb = rwb.getCmb();
		if (cmb.getMaxDisplayCount() == null || cmb.getMaxDisplayCount().intValue() == 0) {
			return false;
		}
		if (cmb.getVersionHistoryRequiredFlag() == null || cmb.getVersionHistoryRequiredFlag() == false) {
			return false;
		}
		
		// ok, but only for specific report types with specific schedule
		if ("MI".equals(rwb.getReportHeader().getRoleCode()) || "KPI".equals(rwb.getReportHeader().getRoleCode())) {
			String scheduleType = rwb.getReportHeader().getScheduleTypeCode();
			if ("MANUAL".equals(scheduleType) || "AUTO".equals(scheduleType)) {
				return true;
			}
		}
		return false;
	}

	
	@Override
	public boolean isCanRefreshHistory()
	{
		// Manual history refresh is offered only when history is enabled and the schedule is
		// MANUAL, not AUTO.
		if (!isHistoryEnabled()) { return false; }
		return "MANUAL".equals(this.rwb.getReportHeader().getScheduleTypeCode());
	}
	
	@Override
	public boolean isHasUserPromptFilters() 
	{
		return (this.rwb.getPromptFilters().size() > 0 || this.rwb.getParamPromptFilters().size() > 0);
	}
 	
    public Integer getTaskApprovalId() {
       	return this.taskApprovalId;
       }

    /**
     * Reports that are not third-party always enable application-level filters. Third-party ones
     * enable them only when their source does not allow the view's columns as filters, and an
     * error turns them off.
     */
    public boolean isEnableApplicationLevelFilters()
    {
    	if (this.rwb.isThirdParty())
    	{
    		try
    		{
    			return (!DBConnectionManager.getInstance().getThirdPartyInfo(rwb.getSource().getSourceId()).allowsColumnsAsFilters(this.rwb.getReportView().getViewName()));
    		}
    		catch (Exception e)
    		{
    			log.error("Error: " + e, e);
    			return false;
    		}
    	}
    	return true;
    }

	/**
	 * REPORT||PROMPTFILTERWIDTH is used as stored unless it is empty or SYSTEM; in those cases the
	 * org's FILTERWIDTH parameter is returned. Unlike getFilterLocation there is no final default,
	 * so the result can be null, and stored values pass through unchecked.
	 */
	@Override
	public String getFilterWidth() 
	{
		String filterWidth = this.rwb.getMappedFormat("REPORT||PROMPTFILTERWIDTH");
		if (UtilString.isNullOrEmpty(filterWidth)) 
		{
			filterWidth = "SYSTEM";
		}
		
		if ("SYSTEM".equals(filterWidth)) 
		{
			filterWidth = null; // so we don't use null as default, but use setting from system config if cache is loaded
			if (this.sb != null) 
			{
				OrgCache orgCache = null;
				try 
				{
					orgCache = OrgCache.getInstance();
				} 
				catch (Exception e) 
				{
					log.error("Error: " + e, e);
					return null;
				}
				filterWidth = orgCache.getOrgParm(this.sb.getPersonSearchIpOrg(), "FILTERWIDTH");
			}
		}
		return filterWidth;
	}
}
