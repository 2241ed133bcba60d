package com.brinorix.mi.data;
import com.brinorix.data.PersonSearchBean;
import com.brinorix.ip.data.PersonFavouriteBean;
import com.brinorix.mi.charting.ChartType;
import com.brinorix.mi.charting.ChartUtil;
import com.brinorix.mi.charting.DataSetType;
import com.brinorix.mi.process.MIReportGeneratorProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.util.PromptFilter;
import com.brinorix.mi.util.ReportFilterUtils;
import com.brinorix.mi.util.ReportLevelFilterContext;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.mi.web.service.GISMap;
import com.brinorix.mi.web.service.GMap;
import com.brinorix.pool.context.interfaces.ConnectionContext;
import com.brinorix.util.Const;
import com.brinorix.util.LanguageInfo;
import com.brinorix.util.LanguageInfoImpl;
import com.brinorix.util.OrgCache;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Category;

public class ReportWrapperBean implements Serializable {
	
    static Category log = Category.getInstance(ReportWrapperBean.class.getName());
	
	/**
	 * Each warning carries the message key used to display it.
	 */
	public static enum KPIWarning implements Serializable {
		
		NO_ALERTS("mi.text.no.alerts.kpi.msg"),
		ALERT_TYPE("mi.text.kpi.alerttype.msg"),
		VALUE_TYPE("mi.text.kpi.valuetype.msg"),
		TARGET_FIELD("mi.text.kpi.targetfield.msg"),
		ALERT_COUNT("mi.text.kpi.alertcount.msg"),
		DISPLAY_ICON("mi.text.kpi.icon.msg"),
		NO_SCHEDULE("mi.text.kpi.noschedule"),
		USER_PROMPT("error.reports.filter.kpi.msg");
		
		private String messageKey = null;
		
		KPIWarning(String messageKey) {
			this.messageKey = messageKey;
		}
		
		public String getMessageKey() {
			return messageKey;
		}
	}
	
	/**	ReportDefinitionBean */
	private ReportDefinitionBean reportDefinition = null;
	
	/** Map (key:Report Id, value:ReportWrapperBean) */
	private Map<Integer, ReportWrapperBean> relatedReports = null;
	
	private String imagePrefix = null;
	
	/** Last bookmark selected when snapshot was last run. */
	private Integer lastRunBookmarkId = null;
	
	/** The instance id of the next run of this report. */
	private Integer nextRunInstance = null;
	
	private String sliderStartDate = null;
	private String sliderEndDate = null;
	
	/** ArrayList (element: ReportInstanceBean) */
	private ArrayList<ReportInstanceBean> bookmarks = null;
	
	/** Snapshot list */
	private ArrayList<ReportInstanceBean> snapshots = null;
	
	private boolean chartAnimated = false;
	
	private String reportMarker = null;
	
	/** ID of a substituted data source. Null if not used. */
	private Integer substitutedSource = null;
	
	/** GIS maps by map index */
	private Map<Integer, GISMap> gisMaps = null;
	
	/** Google maps by map index */
	private Map<Integer, GMap> googleMaps = null;
	
	/**
	 * key: parent commentId,
	 * value: list of children comments that the user is insightful about
	 */
	private Map<Integer, List<PersonFavouriteBean>> commentInsightfulMap;
	
	private ArrayList<PersonSearchBean> privatePersonGroupComments; 
	
    private Map<String, ArrayList<ReportFieldTemplateBean>> cachedCategories = null;
	
	public boolean isIncomplete(ReportAssociateBean rab) {
        if ( null == rab ) {
            throw new IllegalArgumentException( "'rab' cannot be null." );
        }

        if ( null == relatedReports ) {
            throw new NullPointerException( "'relatedReports' object is null." );
        }

        // An association whose child report is not among relatedReports is always incomplete. A
        // null relatedReports is rejected above rather than treated as "no children".
        ReportWrapperBean child = (ReportWrapperBean) relatedReports.get( rab.getChildReportId() );
        if ( child == null ) {
            return true;
        }

        // Only relationship types other than CODISPLAY*, DIRECT and TABBED* need a hyperlink
        // field. That field must be one of this report's fields, and getGroupForField must return
        // false for it.
        if ( !rab.getRltshpTypeCode().startsWith( "CODISPLAY" ) && !rab.getRltshpTypeCode().equals( "DIRECT" ) && !rab.getRltshpTypeCode().startsWith( "TABBED" ) ) {
            List<ReportFieldBean> parentFields = new ArrayList<ReportFieldBean>();
            parentFields.addAll( getFields().values() );
            boolean found = false;
            for ( ReportFieldBean rfb : parentFields ) {
                if ( rfb.getFieldId().equals( rab.getHyperlinkFieldId() ) && !getGroupForField( rfb.getFieldId() ) ) {
                    found = true;
                    break;
                }
            }
            if ( !found ) {
                return true;
            }
        }

        List<ReportAssociateFieldBean> raFieldBeans = rab.getReportAssociateFields();
        // Associate fields with a non-zero parent field id are already satisfied. Any other
        // associate field must point at a child filter that the child's filter context lets be
        // omitted.
        if ( !rab.getRltshpTypeCode().equals( "DIRECT" ) && !rab.getRltshpTypeCode().startsWith( "TABBED" ) ) {
            for ( ReportAssociateFieldBean rafb : raFieldBeans ) {
                if ( rafb.getParentFieldId() != null && !Const.ZERO.equals( rafb.getParentFieldId() ) ) {
                    // this condition does not need to be completed
                } else if ( !child.getFilterContext().isAllowOmit( rafb.getChildFilterId() ) ) {
                    return true; // mapped field not optional
                }
            }
        }

        // Apart from CONDITIONALDIRECT, DIRECT and TABBED*, every prompt filter on the child must
        // be the target of some associate field. One unmapped prompt makes the association
        // incomplete.
        if ( !rab.getRltshpTypeCode().equals( "CONDITIONALDIRECT" ) && !rab.getRltshpTypeCode().equals( "DIRECT" ) && !rab.getRltshpTypeCode().startsWith( "TABBED" ) ) {
            ArrayList<ReportFilterBean> filters = child.getPromptFilters();

            List<Integer> mappedFields = new ArrayList<Integer>();
            for ( ReportAssociateFieldBean rafb : raFieldBeans ) {
                mappedFields.add( rafb.getChildFilterId() );
            }

            for ( ReportFilterBean rfb : filters ) {
                if ( !mappedFields.contains( rfb.getFilterId() ) ) {
                    return true; // some prompt filters unmapped
                }
            }
        }

        boolean mapping = false;
        for ( ReportAssociateFieldBean rafb : raFieldBeans ) {
            // A hierarchy level of -1 marks a custom mapping, which needs a real WHERE clause.
            // Commas are removed before the blank test, so " , ," counts as empty.
            if ( rafb.getHierarchyLevel() != null && rafb.getHierarchyLevel().equals( -1 ) ) {
                mapping = true;
                if ( rafb.getSQLWhereClause().replaceAll( ",", "").trim().equals("") ) {
                    return true; // mapped field mapping to nothing
                }
            }
        }

        // CONDITIONALDRILL needs at least one level -1 mapping, even when every other check
        // passes.
        if ( "CONDITIONALDRILL".equals( rab.getRltshpTypeCode() ) && !mapping ) {
            return true; // no drill code
        }

        return false;
    }
	
	public Map<String, ArrayList<ReportFieldTemplateBean>> getCachedCategories() {
        return cachedCategories;
    }

    public void setCachedCategories( Map<String, ArrayList<ReportFieldTemplateBean>> cachedCategories ) {
        this.cachedCategories = cachedCategories;
    }
	
	public String getSliderStartDate()
	{
	    return sliderStartDate;
	}

    public void setSliderStartDate( String sliderStartDate )
    {
        this.sliderStartDate = sliderStartDate;
    }

    public String getSliderEndDate()
    {
        return sliderEndDate;
    }

    public void setSliderEndDate( String sliderEndDate )
    {
        this.sliderEndDate = sliderEndDate;
    }

    /**
     * Rebuilds the prompt map on every call, using a LanguageInfoImpl with no language, so only
     * filter ids and values matter here.
     */
    public boolean shouldDisplayFilter( Integer filterId )
	{
		// build the map
		Map<Integer, PromptFilter> promptMap = new HashMap<Integer, PromptFilter>();
		List<PromptFilter> promptFilterList =  MIReportProcess.getPromptFilters( this, new LanguageInfoImpl( null, false ) );
		for( PromptFilter pf : promptFilterList )
			promptMap.put( pf.getFilterId(), pf );
		return shouldDisplayFilter( promptMap, filterId );
	}
	
	/**
	 * A prompt is shown when it has no parent, or its parent is not a prompt here. Otherwise the
	 * parent must itself be shown and have a non-blank first value. For example, a child of an
	 * empty parent prompt stays hidden.
	 */
	private boolean shouldDisplayFilter( Map<Integer, PromptFilter> promptFilterMap, Integer filterId )
	{
		PromptFilter rootLevelPrompt = promptFilterMap.get( filterId );
		if( rootLevelPrompt == null )
		{
			return false;
		}
		
		if( rootLevelPrompt.getParentFilterId() == null )
		{
			return true;
		}
		
		PromptFilter parentLevelPrompt = promptFilterMap.get( rootLevelPrompt.getParentFilterId() );
		if( parentLevelPrompt == null )
			return true;
		
		boolean isParentDisplayed = shouldDisplayFilter( promptFilterMap, parentLevelPrompt.getFilterId() );
		
		if( isParentDisplayed == false )
			return false;
		
		if( parentLevelPrompt.getValue1() == null || parentLevelPrompt.getValue1().trim().length() == 0 )
			return false;
		
		return true;
	}
	
	/**
	 * The checks below run in order and the first one that matches decides the result. Returned
	 * codes are NONE, SINGLEPIE, SINGLECAT, MULTIPLE, LEFTPANEL and TOPPANEL.
	 */
	public String getSeriesSelectionType( LanguageInfo languageInfo, int chartIndex )
	{
	    boolean hasTimeSeriesChart = hasTimeSeriesChart( chartIndex );
        
        ReportFormatBean rfb = getReportFormat( "CHART", null, "SHOWVISSERIES", null, chartIndex );
        
        // If rfb is null we will end up with seriesSelection "NONE"
        if ( rfb == null )
        {
            return "NONE";
        }
        
        if ( !"YES".equals( rfb.getFormatCode() ) )
        {
            return "NONE";
        }
        
        // report template code - don't show param if not a NHP
        ReportHeaderBean head = getReportHeader();
        if( "REPORT".equals( head.getReportTemplateCode() ) )
            return "NONE";  
        
        boolean isPivot = "PIVOT".equals( head.getDataOutputCode() );
        
        ChartType chartType = ChartUtil.getChartType( this ,chartIndex );
        DataSetType dsType = chartType.getDataSetType();
        
        // do we have any report fields with output location of 'BREAK'
        Collection<ReportFieldBean> fieldList = getFields().values();
        // A single field with output location BREAK turns series selection off for every chart
        // type.
        for( ReportFieldBean rfb2 : fieldList )
        {
            if( "BREAK".equals( rfb2.getOutputLocationCode() ) )
                return "NONE";
        }
        
        boolean isMultiPanel;

        if( dsType == DataSetType.CATEGORY )
        { 
            // pivot reports use single category selection
            if( isPivot )
                return "SINGLEPIE";
            
            // don't show param if box and whisker
            if( chartType == ChartType.BOXANDWHISKER )
                return "NONE";
            
            int numCharts = getChartFields( chartIndex, "Y" ).size();
            
            ReportFormatBean rfb2 = getReportFormat( "CHART", null, "SELECTIONSTYLE", null, chartIndex );
            // Panel selection needs both a time series chart and a SELECTIONSTYLE of LEFTPANEL or
            // TOPPANEL. The short-circuit keeps rfb2 from being read when it is null.
            isMultiPanel = hasTimeSeriesChart && ( rfb2 != null )
                && ( "LEFTPANEL".equals( rfb2.getFormatCode() ) || "TOPPANEL".equals( rfb2.getFormatCode() ) );
            
            if( isMultiPanel ) 
            {
                if( "LEFTPANEL".equals( rfb2.getFormatCode() ) )
                    return "LEFTPANEL";
                else
                    return "TOPPANEL";
            }
            else
            {
              // One Y field, or any waterfall chart, gives single-category selection; two or more
              // Y fields give MULTIPLE.
              if( numCharts == 1 || chartType == ChartType.WATERFALL )
                  return "SINGLECAT";
              else
                  return "MULTIPLE";
            }
            
        }
        else if( dsType == DataSetType.PIE || dsType == DataSetType.MAP || dsType == DataSetType.METER )
            // pie chart and maps
            return "SINGLEPIE";
        else
        // scatter and grid
            return "NONE";

    }

	public boolean filterCanUseMinMaxOption( Integer filterId )
	{
		ReportFilterBean rfb = getFilterBean( filterId );
		
		// Only user prompt filters can use min/max defaults; an unknown filter id gives false.
		if( rfb != null && rfb.isUserPrompt( this ) )
		{
			return ReportFilterUtils.canUseMinMaxDefaultValues( rfb, new ReportLevelFilterContext( this ) );
		}
		
		return false;
	}

	/**
	 * @param commentInsightfulMap the commentInsightfulMap to set
	 */
	@Deprecated // delete?
	public void setCommentInsightfulMap(Map<Integer, List<PersonFavouriteBean>> commentInsightfulMap) {
		this.commentInsightfulMap = commentInsightfulMap;
	}

	/**
	 * @return the commentInsightfulMap
	 */
	@Deprecated  // delete?
	public Map<Integer, List<PersonFavouriteBean>> getCommentInsightfulMap() {
		// The empty map returned here is not stored, so entries added to it do not reach this
		// bean.
		if(this.commentInsightfulMap == null)
			return new HashMap<Integer,List<PersonFavouriteBean>>();
		
		return commentInsightfulMap;
	}

	/**
	 * @return the privatePersonGroupComments
	 */
	public ArrayList<PersonSearchBean> getPrivatePersonGroupComments() {
		// Created on first access, so add and remove always work on the stored list.
		if(this.privatePersonGroupComments == null){
			this.privatePersonGroupComments = new ArrayList<PersonSearchBean>(); 
		}
		return privatePersonGroupComments;
	}

	/**
	 * @param psb the person search bean to add to the privatePersonGroupComments
	 */
	public void addPrivatePersonGroupComment(PersonSearchBean psb) {
		ArrayList<PersonSearchBean> privGroupComm = getPrivatePersonGroupComments();
		privGroupComm.add(psb);
		
		this.privatePersonGroupComments = privGroupComm;
	}
	
	/**
	 * Remove the person search bean that matches the ip_person_id
	 * @param ipPersonId
	 */
	public void removePrivatePersonGroupComment(Integer ipPersonId){
		
		ArrayList<PersonSearchBean> privGroupComm = getPrivatePersonGroupComments();
		
		PersonSearchBean removePrivateGroup = null;
		// Removes only the first entry whose person id matches; nothing happens if none match.
		for(PersonSearchBean psb : privGroupComm){
			if(psb.getIpPerson().equals(ipPersonId)){
				removePrivateGroup = psb;
				break;
			}
		}
		
		if(removePrivateGroup != null){
			privGroupComm.remove(removePrivateGroup);
			this.privatePersonGroupComments = privGroupComm;
		}
	}
	
	/**
	 * Sets the privatePersonGroupComments variable to null
	 */
	public void resetPrivatePersonGroupComment(){
		this.privatePersonGroupComments = null;
	}
	
	public ReportDefinitionBean getReportDefinition() {
        return reportDefinition;
    }

    public void setReportDefinition( ReportDefinitionBean reportDefn ) {
        this.reportDefinition = reportDefn;
    }
    
    public GISMap getGISMap( Integer index ) 
    {
    	// Returns null, not an empty result, until a map has been created.
    	if( null != gisMaps ) {
    		return gisMaps.get( index );
    	} else {
    		return null;
    	}
    }
    
    /**
     * Get the GISMap under the specified index. Create
     * and save one if it does not exist.
     * @param index
     * @return never null
     */
    public GISMap getCreateGISMap( Integer index ) 
    {
    	// Null is rejected because the HashMap would otherwise accept it as a key.
    	if(null==index) {
    		throw new IllegalArgumentException("'mapIndex' cannot be null");
    	}
    	
    	// map is uninitialized
    	if( null == gisMaps ) {
    		gisMaps = new HashMap<Integer, GISMap>();
    	}
    	
    	GISMap map = gisMaps.get( index );
    	if ( null == map ) {
    		map = new GISMap( index );
    		gisMaps.put( index, map );
    	}
    	
    	return map;
    }
    
    public Collection<GISMap> getGISMaps() {
    	// Returns the live values view of the map, or null before any map is created.
    	if( null != gisMaps ) {
    		return gisMaps.values();
    	} else {
    		return null;
    	}
    }
    
    public GMap getGoogleMap( Integer index ) 
    {
    	if( null != googleMaps ) {
    		return googleMaps.get( index );
    	} else {
    		return null;
    	}
    }
    
    /**
     * Same contract as getCreateGISMap: never returns null and stores the created map under the
     * index.
     */
    public GMap getCreateGoogleMap( Integer index ) 
    {
    	if(null==index) {
    		throw new IllegalArgumentException("'mapIndex' cannot be null");
    	}
    	
    	// map is uninitialized
    	if( null == googleMaps ) {
    		googleMaps = new HashMap<Integer, GMap>();
    	}
    	
    	GMap map = googleMaps.get( index );
    	if ( null == map ) {
    		map = new GMap( Integer.valueOf(index) );
    		googleMaps.put( index, map );
    	}
    	
    	return map;
    }
    
    public Collection<GMap> getGoogleMaps() {
    	if( null != googleMaps ) {
    		return googleMaps.values();
    	} else {
    		return null;
    	}
    }

	public String getReportMarker() {
		return reportMarker;
	}

	public void setReportMarker(String reportMarker) {
		this.reportMarker = reportMarker;
	}
	
	public boolean isFieldDisplay( Integer fieldId )
	{
		return isFieldDisplay( (ReportFieldBean)getFields().get(fieldId) );
	}
	
	
	public boolean isFieldDisplay( ReportFieldBean rfb )
	{
		ReportFieldTemplateBean rt = this.getTemplateForField( rfb.getFieldId() );
		// A template without display permission hides the field whatever its formats say.
		if( rt.getDisplayPermitted() == null || rt.getDisplayPermitted() == false )
			return false;
		
		ReportFormatBean sectionTab = this.getReportFormat( "REPORTFIELD", rfb.getFieldId(), "SECTIONTAB" );
		// A SECTIONTAB format of TRUE forces display before DISPLAYCOLUMN is looked at.
		if( sectionTab != null && "TRUE".equals( sectionTab.getFormatCode() ) )
		{
			return true;
		}
				
		ReportFormatBean rfb2 = getReportFormat( "REPORTFIELD", rfb.getFieldId(), "DISPLAYCOLUMN" );
		// With no DISPLAYCOLUMN format the field is shown. Otherwise only a code equal to "true",
		// ignoring case, shows it.
		if( rfb2 == null )
			return true;
		else
			return new Boolean( rfb2.getFormatCode() );
	}

	public ArrayList<ReportInstanceBean> getBookmarks() {
		if ( bookmarks == null ) {
			bookmarks = new ArrayList<ReportInstanceBean>();
		}
		return bookmarks;
	}

	public void setBookmarks( ArrayList<ReportInstanceBean> bkmrks ) {
		this.bookmarks = bkmrks;
	}

	public ArrayList<ReportInstanceBean> getSnapshots() {
		if ( snapshots == null ) {
			snapshots = new ArrayList<ReportInstanceBean>();
		}
		return snapshots;
	}

	public void setSnapshots( ArrayList<ReportInstanceBean> bkmrks ) {
		this.snapshots = bkmrks;
	}
	
	/**
	 * Checked recursively through sub-query children. Children missing from relatedReports are
	 * skipped, not treated as requiring filters.
	 */
	public boolean sourceFiltersRequired() {
        ReportDefinitionBean rdb = reportDefinition;
        if ( rdb.hasSourceFiltersDependencies() ) {
            return true;
        } else if ( MIReportProcess.parseAccessFilterList( getReportHeader().getAccessFilterCode() ).size() > 0 ) {
            return true;
        }

        ReportWrapperBean child = null;
        for ( ReportAssociateBean currentAssoc : getSubQueryList() ) {
            child = (ReportWrapperBean) getRelatedReports().get( currentAssoc.getChildReportId() );
            if ( child == null ) {
                continue;
            } else if ( child.sourceFiltersRequired() ) {
                return true;
            }
        }
        
        return false;
    }
	
	/**
	 * Does this have a DynamicFilter view?
	 * 
	 * @return true if the report uses a dynamic filter
	 */
	public boolean usesDynamicFilters()
	{
	    return usesDynamicFilters( null );
	}

	/**
	 * The result is cached on the report definition. The checked flag is set before the work
	 * starts, and every exit path below stores containsDynamicFilter, so later calls return the
	 * cached answer.
	 */
	public boolean usesDynamicFilters( ConnectionContext cc )
	{
	    if( reportDefinition.isDynamicFiltersChecked() )
	        return reportDefinition.isContainsDynamicFilter();
	    log.debug( "ReportDefinition: " + reportDefinition );
	    log.debug( "ReportId: " + reportDefinition.getReportHeader().getReportId() );
	    reportDefinition.setDynamicFiltersChecked( true );
        ReportHeaderBean rhb = this.getReportHeader();
        // Only JAVA reports on drag-and-drop views qualify; OLAP sources, stored procedures and
        // views with a cached view never do. Any failure while collecting the used view elements
        // is logged and recorded as no dynamic filter.
        if( "JAVA".equals( rhb.getActionFamilyCode() ) && !isOlapSource() && !isStoredProcedure() ) // no stored procedures
        {
            if( !"DRAGANDDROP".equals( getReportView().getViewTypeCode() ) )
            {
                reportDefinition.setContainsDynamicFilter( false );
                return false;
            }
            if( MIReportProcess.getCachedViewForView( getReportView().getViewId(), null ) != null )
            {
                reportDefinition.setContainsDynamicFilter( false );
                return false;
            }
            Map<Integer, ViewElementWrapperBean> viewMap = null;
            try
            {
                viewMap = MIReportGeneratorProcess
                        .getUsedViewElements( null, this, null, null, cc );
            }
            catch( Exception e )
            {
                log.error( e, e );
                reportDefinition.setContainsDynamicFilter( false );
                return false;
            }
            if( rhb.getViewId() == null || Const.ZERO.equals( rhb.getViewId() ) )
            {
                reportDefinition.setContainsDynamicFilter( false );
                return false;
            }
            Map<Integer, ViewElementWrapperBean> map = ViewCache.getInstance().getChildElements( null, null, rhb.getViewId() );
            if( map != null )
            {
                for( Iterator<ViewElementWrapperBean> i = map.values().iterator(); i.hasNext(); )
                {
                    ViewElementWrapperBean veb = i.next();
                    // True only when a used view element has a DYNAMICFILTER relationship whose
                    // child view is also used by this report.
                    if( viewMap.containsKey( veb.getReportView().getViewId() ) )
                    {
                        for( Iterator i2 = veb.getFilters().iterator(); i2.hasNext(); )
                        {
                            ReportViewRltshpBean rvrb = (ReportViewRltshpBean) i2.next();
                            if( !"DYNAMICFILTER".equals( rvrb.getRelationshipTypeCode() ) )
                                continue;
                            else
                            {
                                if( viewMap.containsKey( rvrb.getChildViewId() ) )
                                {
                                    reportDefinition.setContainsDynamicFilter( true );
                                    return true;
                                }
                            }
                        }
                    }
                }
            }
            reportDefinition.setContainsDynamicFilter( false );
            return false;
        }
        reportDefinition.setContainsDynamicFilter( false );
        return false;
	}

	public Integer getLastRunBookmarkId() {
		return lastRunBookmarkId;
	}

	public void setLastRunBookmarkId( Integer lastRunBookmarkId ) {
		this.lastRunBookmarkId = lastRunBookmarkId;
	}

    public Integer getNextRunInstance() {
        return nextRunInstance;
    }

    public void setNextRunInstance( Integer nextRunInstance ) {
        this.nextRunInstance = nextRunInstance;
    }
    
    public Integer getSubstitutedSource() 
    {
        return substitutedSource; 
    }

    public void setSubstitutedSource( Integer data )
    {
        this.substitutedSource = data;
    }

	public List<KPIWarning> getKPIWarnings() {
		
		List<KPIWarning> warnings = new ArrayList<KPIWarning>();
		
		// Only KPI reports get warnings. Warnings are added in a fixed order, so callers can show
		// them in that order.
		if ("KPI".equals(getReportHeader().getRoleCode())) {
			// if KPI report has no alerts, alert
			
			String keyMetricFieldIdS = getMappedFormat("KPI||METRICFIELD");
			Integer keyMetricFieldId = null;
			// Integer.parseInt throws NumberFormatException if the stored metric field format is
			// not numeric.
			if ( keyMetricFieldIdS != null )
				keyMetricFieldId = Integer.parseInt(keyMetricFieldIdS);
			
			Integer targetFieldId = null;
			if (getMappedFormat("KPI||TARGETFIELD") != null)
				targetFieldId = Integer.valueOf(getMappedFormat("KPI||TARGETFIELD"));
			String targetType = getMappedFormat("KPI||TARGETTYPE");
			
			ReportFieldBean fieldBean = (ReportFieldBean) getFields().get( keyMetricFieldId );
			// All alert and schedule warnings depend on the metric field resolving to a report
			// field. USER_PROMPT is checked regardless.
			if ( fieldBean != null ) {
				ArrayList<ReportAlertBean> alertList = new ArrayList<ReportAlertBean>( getAlertsForField(fieldBean.getFieldId()) );
				if (alertList.size() == 0) {
					warnings.add( KPIWarning.NO_ALERTS );
				}
				
				boolean alertTypeFound = false;
				boolean valueTypeFound = false;
				boolean targetFieldFound = false;
				if (alertList.size() > 0) {
					ReportFilterBean filter = null;
					
					for (ReportAlertBean rab : alertList) {
						filter = null;
						
						// Only the first logic filter of each alert is consulted for its compare
						// field.
						if (rab.getLogicFilters().size() > 0)
							filter = (ReportFilterBean) rab.getLogicFilters().get(0);
						
						// warn if alert type is not Simple
						if ( !"SIMPLEALERT".equals(rab.getAlertType()) )  // make sure alert is simple ?
							alertTypeFound = true;
						
						// warn if alert value type is Percent of something
						if ( "PERCENTOFMAX".equals(rab.getValueTypeCode()) || "PERCENTOFTOTAL".equals(rab.getValueTypeCode()) ) // make sure value type is raw ?	
							valueTypeFound = true;
						
						// warn if filter type is Compare to Column and Compare Field is different that selected target in KPI config
						if ( ( "COMPARECOLUMN".equals(rab.getValueTypeCode()) || "PERCENTOFCOLUMN".equals(rab.getValueTypeCode()) ) && "FIELD".equals(targetType)
								&& filter != null && filter.getCompareFieldId() != null && !filter.getCompareFieldId().equals(targetFieldId) ) // check target field ?
							targetFieldFound = true;
					}
				}
				
				if (alertTypeFound)
					warnings.add( KPIWarning.ALERT_TYPE );
				
				if (valueTypeFound)
					warnings.add( KPIWarning.VALUE_TYPE );
				
				if (targetFieldFound)
					warnings.add( KPIWarning.TARGET_FIELD );
				
				// More than three alerts, for example four, triggers ALERT_COUNT.
				if ( alertList.size() > 3 )
					warnings.add( KPIWarning.ALERT_COUNT );
				
				// A missing refresh, missing schedule or blank frequency type all count as no
				// schedule.
				if ( getRefresh() == null || getRefresh().getTsb() == null
						|| getRefresh().getTsb().getFrequencyTypeCode() == null || getRefresh().getTsb().getFrequencyTypeCode().trim().length() == 0 )
					warnings.add( KPIWarning.NO_SCHEDULE );
			}
			
			// if KPI report has prompt filter
			if ( this.hasPromptFilters() )
				warnings.add( KPIWarning.USER_PROMPT );
			
		}
		
		return warnings;
	}
    
    public String getImagePrefix() {
		// Built once from the report id and then cached. With id 42 it is
		// "MIReportImage.i4?reportId=42&img=", and it is not rebuilt if the header changes later.
		if ( imagePrefix == null ) {
			imagePrefix = "MIReportImage.i4?reportId=" + getReportHeader().getReportId() + "&img=";
		}
		return imagePrefix;
	}

	public void setImagePrefix( String prefix ) {
		this.imagePrefix = prefix;
	}
	
	/**
	 * Report-level values outside TOP, BOTTOM, LEFT, RIGHT and LEFTSIDENAV defer to the
	 * organisation parameter FILTERLOCATION. If that parameter is unrecognised, or the lookup
	 * throws, the result is TOP. For example, report "MIDDLE" with org "LEFT" gives LEFT.
	 */
	public String getPromptFilterLocation( Integer orgId ) {
        String location = getMappedFormat( "REPORT||PROMPTFILTERDISPLAY" );
        boolean validFormat = "TOP".equals( location ) || "BOTTOM".equals( location ) || "LEFT".equals( location ) || "RIGHT".equals( location ) || "LEFTSIDENAV".equals( location );
        if ( !validFormat ) {
            location = "DEFAULT";
        }

        if ( "DEFAULT".equals( location ) ) {
            try {
                location = OrgCache.getInstance().getOrgParm( orgId, "FILTERLOCATION" );
            } catch ( Exception eTol ) {
                log.error( "Error: " + eTol, eTol );
            }
            
            if ( !( "BOTTOM".equals( location ) || "LEFT".equals( location ) || "RIGHT".equals( location ) || "LEFTSIDENAV".equals( location ) ) ) {
                location = "TOP";
            }
        }
        return location;
	}

	public boolean isChartAnimated() {
		return chartAnimated;
	}

	public void setChartAnimated( boolean oldChart ) {
		this.chartAnimated = oldChart;
	}

}
