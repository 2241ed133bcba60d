package com.brinorix.mi.data;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.interfaces.AdvAnalyticalFuncParameterFilter;
import com.brinorix.mi.interfaces.AnalyticalFunction;
import com.brinorix.mi.interfaces.birt.BirtReport;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.process.MIReportGeneratorProcess;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.ReportFilterProcess;
import com.brinorix.mi.util.AnalyticalFunctionList;
import com.brinorix.mi.util.PromptFilter;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.util.Const;
import com.brinorix.util.KeyValuePair;
import com.brinorix.util.LanguageInfo;
import com.brinorix.util.LanguageInfoImpl;
import com.brinorix.util.OrgCache;
import com.brinorix.util.RefCodeList;
import com.brinorix.util.SessionUtil;
import com.brinorix.util.i4RequestRegistry;
import java.io.Serializable;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;

import javax.servlet.http.HttpServletRequest;

import org.apache.log4j.Category;
import org.jfree.data.general.Dataset;

/**
 * Session-level view of one report: wraps the ReportDefinitionBean and adds its master, related
 * reports, per-chart datasets, period traversal state, tab count and layer visibility.
 * Serializable, so every non-transient field must stay serializable.
 */
public class ReportWrapperBean implements Serializable {

	static Category log = Category.getInstance(ReportWrapperBean.class.getName());
	
	private ReportDefinitionBean reportDefinition = null;
	private ReportWrapperBean master = null;
	private Map<Integer, ReportWrapperBean> relatedReports = null;
	
	/**
	 * Transient, so it is null after deserialization; both chart dataset accessors recreate it
	 * before use.
	 */
	private transient Map<Integer,Dataset> chartDataSet = new HashMap<Integer, Dataset>();
	
	/** The offset of the period traversal */
	private Integer periodTraverseOffset = 0; // Default

	private int tabPages = 0;
	
	/**
	 * Null means period traversal is off; otherwise it is the filter id whose TRAVERSAL* formats
	 * the period getters read.
	 */
	private Integer periodTraversal = null;
	private HashMap<String,Object> periodTraversalAttributes = null;
	
	private HashMap<Integer,Boolean> displayLayers = null;
	
	
	/**
	 * Determine if a calculated field uses fields from other sources
	 * 
	 * @param templateBean
	 * @return
	 */
	public boolean calcFieldUsesOtherSources(ReportFieldTemplateBean templateBean)  {
		
		// Check if this is a calculated field or not
		if (!"CALCFIELD".equals(templateBean.getRefRltshpTypeCode()) && !"CALCFIELDSIMPLE".equals(templateBean.getRefRltshpTypeCode()))
			return false;
		
		// Get the validation function
		if (templateBean.getValidationFunctionName() == null)
			return false;
		
		// We are dealing with a dynamic calculation
		Matcher matcher = MIReportGeneratorProcess.CALC_FIELD_PATTERN.matcher(templateBean.getValidationFunctionName());
	
		// Each FIELDID token in the calculation is resolved to the report that owns that field.
		// The first token that reaches another source ends the scan with true.
		Integer parentReportId = null;
		ReportWrapperBean sourceReport = null;
		// Get the dependent report id if this is a child report field
		try {
			// group(1) is the token type and group(2) the field id; tokens of any other type are
			// skipped.
			while (matcher.find()) {
				if ("FIELDID".equals(matcher.group(1)))  {
					parentReportId = getAppendChildReportId(Integer.valueOf(matcher.group(2)));  // Returns the REPORTID of the source report
					// A null or zero id means the field belongs to this report itself, so it is no
					// other source.
					if (parentReportId == null || Const.ZERO.equals(parentReportId))
						continue;
					
					// Any exception raised while resolving the dependency is logged below and the
					// method then answers false.
					sourceReport = relatedReports.get(parentReportId);
					
					// The calc field depends on something in the report field list then
					// if the related report is an adhoc, parameter or subquery
					if (this.isReportFromReport() || sourceReport.isReportFromReport()) {
						return true;
					} else {
						// The calc field depends on another report so check if it is an inline subquery or not
						ReportAssociateBean myRab = null;
						// myRab stays null when no associate links this child, and is passed on as
						// null.
						for(ReportAssociateBean rab : getRabList())  {
							if (parentReportId.equals(rab.getChildReportId())) {
								myRab = rab;
								break;
							}	
						}
						
						if (MIReportProcess.isAdvancedSubquery(null, this, myRab))
							return true;
					}
				}
			}
		} catch (Exception e) {
			log.error("Error: " + e, e);
		}
		
		return false;
	}
	
	public boolean isParentFilterWarning()  {
		return reportDefinition.isParentFilterWarning();
	}
	
	public void setParentFilterWarning(boolean flag)  {
		reportDefinition.setParentFilterWarning(flag);
	}
	
	public Integer getPeriodTraverseOffset() {
		return periodTraverseOffset;
	}

	public void setPeriodTraverseOffset(Integer periodTraverseOffset) {
		this.periodTraverseOffset = periodTraverseOffset;
	}

	public boolean isPeriodTravesal() {
		return periodTraversal != null;
	}
	
	public void setPeriodTravesal(Integer periodTraversal) {
		this.periodTraversal = periodTraversal;
	}
	public Integer getPeriodTravesal() {
		return periodTraversal;
	}
	
	public String getPeriodCode()  {
		// All four period getters return null when no format of that kind is stored for the
		// traversal filter.
		ReportFormatBean periodTimeCType = getFormatForFilter(periodTraversal, "TRAVERSALTIMECODE");
		if (periodTimeCType != null)
			return periodTimeCType.getFormatCode();
		
		return null;
	}
	
	public Integer getPeriodLowBound() {
		ReportFormatBean periodLowBound = getFormatForFilter(periodTraversal, "TRAVERSALLOWERBOUND");
		if (periodLowBound != null)
			return periodLowBound.getFormatValue();
		
		return null;
	}
	
	public Integer getPeriodHighBound() {
		ReportFormatBean periodHighBound = getFormatForFilter(periodTraversal, "TRAVERSALUPPERBOUND");
		if (periodHighBound != null)
			return periodHighBound.getFormatValue();
		
		return null;
	}
	
	public Integer getPeriodInterval () {
		ReportFormatBean periodInterval = getFormatForFilter(periodTraversal, "TRAVERSALTIMEINTERVAL");
		if (periodInterval != null)
			return periodInterval.getFormatValue();
		
		return null;
	}
	
	public HashMap<String, Object> getPeriodTraversalAttributes() {
		// Created lazily, so callers never get null and may add to the map directly.
		if (periodTraversalAttributes == null) {
			periodTraversalAttributes = new HashMap<String, Object>();
		}
		return periodTraversalAttributes;
	}

	public void setPeriodTraversalAttributes(
			HashMap<String, Object> periodTraversalAttributes) {
		this.periodTraversalAttributes = periodTraversalAttributes;
	}

	/**
	 * Does this report have at least one section where tabs have been specified?
	 * @return
	 */
	public boolean isSectionTabbed()  {
		// Only BREAK fields are section fields; a SECTIONTAB format with code TRUE marks the
		// tabbed one.
		ReportFormatBean format = null;
		
	
		// Iterate through the fields
		for(ReportFieldBean field : this.getFields().values())  {
			if (!"BREAK".equals(field.getOutputLocationCode()))
				continue;
			
			format = getReportFormat("REPORTFIELD", field.getFieldId(), "SECTIONTAB");
			if (format != null && "TRUE".equals(format.getFormatCode()))
				return true;
		}
		return false;
	}
	
	/**
	 * Get the section field that has been tabbed
	 * @return A report field
	 */
	public ReportFieldBean getTabbedSectionField() {
		// Returns the first tabbed BREAK field in the iteration order of getFields().
		ReportFormatBean format = null;
		
		// Iterate through the fields
		for(ReportFieldBean field : this.getFields().values())  {
			if (!"BREAK".equals(field.getOutputLocationCode()))
				continue;
			
			format = getReportFormat("REPORTFIELD", field.getFieldId(), "SECTIONTAB");
			if (format != null && "TRUE".equals(format.getFormatCode()))
				return field;
		}
		return null;
	}
	
	/**
	 * Does this report have a section field that is neither tabbed nor paged?
	 * 
	 * @return
	 */
	public boolean hasSinglePagedSection() {
		// True if any BREAK field is marked neither SECTIONTAB nor SECTIONPAGE as TRUE. A report
		// with no BREAK fields gives false.
		ReportFormatBean format = null;
		
		// Iterate through the fields
		for(ReportFieldBean field : this.getFields().values())  {
			if (!"BREAK".equals(field.getOutputLocationCode()))
				continue;
			
			format = getReportFormat("REPORTFIELD", field.getFieldId(), "SECTIONTAB");
			if (format != null && "TRUE".equals(format.getFormatCode()))
				continue;
			
			format = getReportFormat("REPORTFIELD", field.getFieldId(), "SECTIONPAGE");
			if (format != null && "TRUE".equals(format.getFormatCode()))
				continue;
			
			// Found a section field with no indicator for tabbing
			return true;
		}
		
		return false;
	}
	
	
	/**
	 * Sections are defined by sectioned fields
	 * @return
	 */
	public boolean isReportSectioned()  {
		// Iterate through the fields
		for(ReportFieldBean field : this.getFields().values())  {
			if ("BREAK".equals(field.getOutputLocationCode()))
				return true;
		}
		
		return false;
	}
	
	/**
	 * Set the number of tab pages
	 * @param tabPages
	 */
	public void setTabPages(int tabPages)  {
		this.tabPages = tabPages;
	}
	
	/**
	 * @return The number of tabs in the report
	 */
	public int getTabPages()  {
		return tabPages;
	}
	public BirtReport getBirtReport() {
		return reportDefinition.getBirtReport();
	}
	public void setBirtReport(BirtReport birtReport) {
		this.reportDefinition.setBirtReport(birtReport);
	}
	
	
	public HashMap<Integer,Boolean> getDisplayLayers() {
		if (displayLayers == null)  {
			displayLayers = new HashMap<Integer,Boolean>();
		}
		return displayLayers;		
	}
	
	public void setDisplayLayers(HashMap<Integer,Boolean> displayLayers) {
		this.displayLayers = displayLayers;
	}
	
	public String getSubQueryTypeForFilter (ReportFilterBean filter) {
    	
		// A filter on the root report has no subquery type.
		if (filter.getReportId().equals(getReportHeader().getReportId()))  {
    		return null;  // Is the root
    	}
		
		if (getRabList() == null)
			return null;
		
		// Matches the filter's report id against each subquery's child report id and returns that
		// subquery's placement code.
		for (ReportAssociateBean rab : this.getSubQueryList()) {
			// Found the subquery that was associated with the filter
			if (rab.getChildReportId().equals(filter.getReportId())) {
				return rab.getPlacementCode();
			}
		}
		
		// Filter unknown
		return null;
	}
	
	/**
	 * Follows getParent() up to the report with no parent. The parent chain must end, or this loop
	 * never returns.
	 */
	public ReportWrapperBean getRootReport ()  {
		ReportWrapperBean report = this;
		
		do {
			if (null == report.getParent())
				return report;
			
			report = report.getParent();
		} while (true);
	}

	public ReportWrapperBean getMaster() {
		return this.master;
	}
	public void setMaster(ReportWrapperBean master) {
		this.master = master;
	}
	
	/** Return the default chart's dataset.
	 * @deprecated Replaced by getChartDataSet(Integer). */
	@Deprecated
	public Dataset getChartDataSet() {
		return getChartDataSet(null);
	}
	/** Set the default chart's dataset.
	 * @deprecated Replaced by setChartDataSet(Integer, Dataset). */
	@Deprecated
	public void setChartDataSet(Dataset chartDataSet) {
		setChartDataSet(null, chartDataSet);
	}
	
	/** Return the dataset for the given chart ID, or the default if chartId
	 * is null.
	 * @param chartId The ID of the chart to fetch the dataset for. Leave null
	 *        to use the default chart.
	 * @return The dataset for the given chart.
	 */
	public Dataset getChartDataSet (Integer chartId) {
		if (this.chartDataSet == null)
			this.chartDataSet = new HashMap<Integer, Dataset>();
		// A null chartId is mapped to getDefaultChartId(), so the deprecated no-id accessors share
		// the default chart's entry.
		return this.chartDataSet.get(
				chartId != null ? chartId : getDefaultChartId()
			);
	}
	/** Set the chart dataset for the given chart ID, or the default if chartId
	 * is null.
	 * @param chartId The ID of the chart to set the data for. Leave null
	 *        to apply to the default chart.
	 * @param chartDataSet The dataset to apply. */
	public void setChartDataSet (Integer chartId, Dataset chartDataSet) {
		if (this.chartDataSet == null)
			this.chartDataSet = new HashMap<Integer, Dataset>();
		this.chartDataSet.put(
				chartId != null ? chartId : getDefaultChartId(),
				chartDataSet
			);
	}
	
	/**
	 * Get the display description of a parameter filter.
	 * @param reportFilterId
	 * @param language
	 * @return
	 */
	public String getParameterDescription (Integer reportFilterId, LanguageInfo language) {
    	
    	if (reportFilterId == null)
    		return null;
    	
    	TranslationCache viewFieldList = TranslationCache.getInstance(language);
    	String descr = null;
    	ReportFormatBean desc = null;
    	// Parameter filters and formats are looked up on the master when there is one.
    	ReportWrapperBean parentReport  = (getMaster() == null) ? this : getMaster();
    	
    	ReportFieldTemplateBean template = parentReport.getTemplateForParamFilter(reportFilterId);
    	
    	if (template == null)
    		return null;
    	
		// Default it to the Short Description
		descr = viewFieldList.getViewFieldName(parentReport.getReportView().getPublishUUID(), template.getFieldTemplateId(), template.getShortDescription());
    	
    	// Check if we have been given a new display description for the parameter prompt
    	desc = parentReport.getFormatForParamFilter(reportFilterId, "DESCRIPTION");
    	
    	// check if there is a valid description
    	if (desc != null && desc.getDescription() != null && desc.getDescription().trim().length() > 0 )  {
			// A non-blank DESCRIPTION format replaces the translated short description and is not
			// wrapped with an aggregation.
			descr = desc.getDescription().trim();
		} else {
			// Check if we have been given a new display description for the parameter filter
	    	ReportFilterBean filter = parentReport.getParamPromptFilter(reportFilterId);
	    	if (filter == null) {
	    		filter = parentReport.getParamFilterBean(reportFilterId);
	    		// With neither a prompt nor a plain parameter filter, the translated short
	    		// description is returned as is.
	    		if (filter == null) 
	    			return descr;
	    	}
	    	
	    	// Check the parameter filter to see if an aggregation has been set
			if (filter != null && (filter.getGroupDescription() != null) && filter.getGroupDescription().trim().length() > 0) {
				try {
					RefCodeList refCodeList = RefCodeList.getInstance(language);
		    		// The aggregation wraps the name; for example a group description of Sum on
		    		// Revenue gives "Sum(Revenue)". If the ref code lookup throws, the unwrapped
		    		// name is kept.
		    		descr = refCodeList.getRefCodeDesc("GROUPFUNCTION", filter.getGroupDescription()) + "(" + descr + ")";
				} catch (Exception e) {}
			}
		}
    	
    	return descr;
    }
	
	/**
	 * Get the display description of a filter.
	 * @param reportFilterId
	 * @param language
	 * @return
	 */
	public String getFilterDescription (Integer reportFilterId, LanguageInfo language) {
    	
    	if (reportFilterId == null)
    		return null;
    	
    	TranslationCache viewFieldList = TranslationCache.getInstance(language);
    	String descr = null;
    	ReportFormatBean desc = null;
    	ReportWrapperBean parentReport  = (getMaster() == null) ? this : getMaster();
    	
    	// Report server reports (BIRT / Jasper) use the alternative prompt description
    	if ("BIRT".equals(parentReport.getReportHeader().getActionFamilyCode()) || "JASPER".equals(parentReport.getReportHeader().getActionFamilyCode())) {
    		// BIRT and Jasper reports take their text from the alternative prompt filter, not from
    		// a field template.
    		descr = getAltPromptFilter(reportFilterId).getFilterAltDescription();
    	} else {
    		ReportFieldTemplateBean template = parentReport.getTemplateForFilter(reportFilterId);
    		if (template != null) {
				// Default it to the Short Description
    			descr = viewFieldList.getViewFieldName(getReportView().getPublishUUID(), template.getFieldTemplateId(), template.getShortDescription());
			}
    	}
    	
    	// Check if we have been given a new display description for the filter prompt
    	desc = parentReport.getFormatForFilter(reportFilterId, "DESCRIPTION");
    	
    	// check if there is a valid description
    	if (desc != null && desc.getDescription() != null && desc.getDescription().trim().length() > 0 )  {
			// The custom description goes through the translation cache, keyed by this report's
			// publish UUID and the filter id.
			descr = viewFieldList.getReportFilterName(getReportHeader().getPublishUUID(), reportFilterId, desc.getDescription().trim());
		} else {
			// Check if we have been given a new display description for the filter
	    	ReportFilterBean filter = parentReport.getPromptFilter(reportFilterId);
	    	if (filter == null) {
	    		filter = parentReport.getFilterBean(reportFilterId);
	    	}
	    	
	    	// Check the filter to see if an aggregation has been set
			if (filter != null && (filter.getGroupDescription() != null) && filter.getGroupDescription().trim().length() > 0) {
				try {
					RefCodeList refCodeList = RefCodeList.getInstance(language);
		    		// Unlike parameter descriptions, the aggregation here is a prefix separated by
		    		// a space, for example "Sum Revenue".
		    		descr = refCodeList.getRefCodeDesc("GROUPFUNCTION", filter.getGroupDescription()) + " " + descr;
				} catch (Exception e) {}
			}
		}
    	
    	// Check for advanced analytical function non-source filters
		if (null == descr)
			descr = getAdvFuncParameterFilterDescription(reportFilterId, language);
    	
    	return descr;
    }

	public String getAdvFuncParameterFilterDescription (Integer filterId, LanguageInfo language) {
		// Returns null unless the filter, its converter and the function class are all found.
		AdvAnalyticalFuncParameterFilter filter = getAdvFuncUserPromptedParams().getParamFilter(filterId);
		if (null != filter) {
			ReportFieldConverterBean converter = getAnalyticalFunction(filter.getReportFieldId());
			if (null != converter) {
				AnalyticalFunction fnImpl = AnalyticalFunctionList.getInstance().getAnalyticalFunction(converter.getClassName());
				if (null != fnImpl) {
					return filter.getDisplayDescription(fnImpl);
				}
			}
		}
		return null;
	}

	public boolean canRefresh()  {
		// Checks run in order and the first match refuses a refresh. Only KPI reports skip the
		// version history requirement.
		if ("ADHOC".equals(getReportHeader().getRoleCode()))
			return false;
		if ("SUBQUERY".equals(getReportHeader().getRoleCode()))
			return false;
		if (isJasper())
			return false;
		if (isBirt())
			return false;
		if (isMDX())
			return false;
		if (hasPromptFilters())
			return false;

		if (!"KPI".equals(getReportHeader().getRoleCode()) && (getCmb() == null || getCmb().getVersionHistoryRequiredFlag() == null || !getCmb().getVersionHistoryRequiredFlag()))
			return false;
		
		if (sourceFiltersRequired() && "CORPORATE".equals(getReportHeader().getExternalAccessCode()))
			return false;
		
		// If the KPI is a TIME KPI, then don't display the refresh button
		if ("KPI".equals(getReportHeader().getRoleCode()) && "TIME".equals(getMappedFormat("KPI||KPITYPE")))
			return false;

		return true;
	}
	
	private String sourceField = null;
	public boolean isKpi ()
	{
		return "KPI".equals(getReportHeader().getRoleCode());
	}
	public String getSourceField()
	{
		return sourceField;
	}
	public void setSourceField(String sourceField)
	{
		this.sourceField = sourceField;
	}

	/**
	 * All three conditions must hold: status OPEN, role not ADHOC, and the report owned by
	 * clientOrgId.
	 */
	public boolean canUseExternalApi(Integer clientOrgId)
	{
		// only OPEN reports are available through the external api
		if (!"OPEN".equals(getReportHeader().getReportStatusCode()))
			return false;
		// ADHOC reports are not available either
		if ("ADHOC".equals(getReportHeader().getRoleCode()))
			return false;
		// Only reports belonging to the given organisation are accessible
		if (!this.getReportHeader().getIpOrg().equals(clientOrgId))
			return false;
		return true;
	}

	public String getExternalApiURL (Integer clientOrgId, boolean allowRunWithoutParent, ReportInstanceBean reportInstance, Integer chartId) {
		ArrayList<KeyValuePair<String>> urlParams = new ArrayList<KeyValuePair<String>>();

		// Set the width and height - charts only
		if ("CHART".equals(getReportHeader().getReportTemplateCode()) || "REPORTANDCHART".equals(getReportHeader().getReportTemplateCode()) ) {
			// Width and height are sent only for chart templates and only when a numeric value is
			// stored for that chart.
			ReportFormatBean param = getReportFormat("CHART", null, "WIDTH", null, chartId);
			if (param != null && param.getFormatValue() != null) {
				urlParams.add(new KeyValuePair<String> ("width", param.getFormatValue().toString()));
			}
			param = getReportFormat("CHART", null, "HEIGHT", null, chartId);
			if (param != null && param.getFormatValue() != null) {
				urlParams.add(new KeyValuePair<String> ("height", param.getFormatValue().toString()));
			}
		}

		if (null != reportInstance) {
			// An instance with a blank publish UUID counts as absent, so the prompt filter values
			// below are added instead.
			if (null != reportInstance.getPublishUUID() && reportInstance.getPublishUUID().trim().length() != 0) {
				// Check if we are dealing with a snapshot
				if ("SNAPSHOT".equals(reportInstance.getReportStatusCode())) {
					urlParams.add(new KeyValuePair<String> ("snapshotUUID", reportInstance.getPublishUUID()));
				} else {
					urlParams.add(new KeyValuePair<String> ("bookmarkUUID", reportInstance.getPublishUUID()));
				}
			} else {
				reportInstance = null;
			}
		}

		if (null == reportInstance && allowRunWithoutParent) {
			LanguageInfo language = new LanguageInfoImpl(null, false);

			// Cycle the applied filters
			for(PromptFilter filter : MIReportProcess.getPromptFilters(this, language))  {
				// Do nothing is the filter is to be omitted
				if (filter.isOmitted())
					continue;
				String paramBean = filter.getValue1();
				if (paramBean == null)
					continue;
				
				if (filter.isBetween()) {
					ArrayList<String> values = new ArrayList<String>();
					values.add(paramBean);
					values.add(filter.getValue2());
					// Between filters send both values as one list value built by
					// ReportFilterProcess.
					paramBean = ReportFilterProcess.convertFilterListElements(values);
				}
				// External API filter parameters are named "yfFilter" followed by the filter UUID.
				urlParams.add(new KeyValuePair<String> ("yfFilter" + filter.getFilterUUID(), paramBean));
			}
		}

		return getExternalAPIURL(clientOrgId, urlParams);
	}

	private String getExternalAPIURL (Integer clientOrgId, ArrayList<KeyValuePair<String>> parameters) {
		OrgCache orgCache = null;

		// Attempt to get the external API location
		try {
			orgCache = OrgCache.getInstance();
		} catch (Exception e) {
			log.error("Error: " + e, e);
			return null;
		}

		// A missing or blank EXTERNALURL leaves a relative "JsAPI?..." URL. Otherwise a slash is
		// added so the path joins cleanly.
		String urlBean = orgCache.getOrgParm(clientOrgId, "EXTERNALURL");
		if (urlBean == null)
			urlBean = "";
		urlBean = urlBean.trim();
		if (urlBean.length() > 0 && !urlBean.endsWith("/")) {
			urlBean = urlBean + "/";
		}	
		urlBean = urlBean + "JsAPI";

		urlBean = urlBean + "?reportUUID=" + getReportHeader().getPublishUUID();

		if (parameters != null) {
			for(KeyValuePair<String> pair : parameters) {
				try {
					// Only values are UTF-8 encoded; keys are appended as they are.
					urlBean = urlBean + "&" + pair.getKey() + "=" + URLEncoder.encode(pair.getValue(), "UTF-8");
				} catch (UnsupportedEncodingException e) {}
			}
		}

		return urlBean;
	}

	public String getExternalRunURL (SessionBean session, boolean convertReportUuid, boolean allowRunWithoutParent, ReportInstanceBean reportInstance) {
		return getExternalRunURL (session.getOrgBean().getIpOrg(), session.getPersonSearchIpOrg(), convertReportUuid, allowRunWithoutParent, reportInstance);
	}
	
	public String getExternalRunURL (Integer primaryOrgId, Integer clientOrgId, boolean convertReportUuid, boolean allowRunWithoutParent, ReportInstanceBean reportInstance) {
    	OrgCache orgCache = null;
    	
    	// Attempt to get the external API location	
    	try {
    		orgCache = OrgCache.getInstance();
    	} catch (Exception e) {
    		log.error("Error: " + e, e);
    		return null;
    	}
    	
    	String urlBean = orgCache.getOrgParm(primaryOrgId, "EXTERNALURL");
    	if (urlBean == null)
    		urlBean = "";
    	urlBean = urlBean.trim();
    	// Removes one trailing slash, because the internal run URL always starts with
    	// "/RunReport.i4".
    	if (urlBean.length() > 0 && urlBean.endsWith("/")) {
    		urlBean = urlBean.substring(0,urlBean.length()-1);
    	}	
    	return urlBean + getInternalRunURL(primaryOrgId, clientOrgId, convertReportUuid, allowRunWithoutParent, reportInstance, false);
	}

	public static String generateInternalRunURL (
			String reportUuid, HttpServletRequest request, Integer primaryOrgId, Integer clientOrgId,
			ArrayList<KeyValuePair<String>> parameters, boolean encodeUrl
	) {
		StringBuilder url = new StringBuilder();
		// SessionUtil.encodeURL is applied only to the path, before the query string is added.
		if (encodeUrl) {
			url.append(SessionUtil.encodeURL("/RunReport.i4",request));
		} else {
			url.append("/RunReport.i4");
		}
		url.append("?reportUUID=");
		url.append(reportUuid);

		url.append("&primaryOrg=");
		// Org ids are appended as they are; StringBuilder writes a null id as the text "null".
		url.append(primaryOrgId);
		url.append("&clientOrg=");
		url.append(clientOrgId);

		if (parameters != null) {
			for(KeyValuePair<String> pair : parameters) {
				try {
					url.append("&");
					url.append(pair.getKey());
					url.append("=");
					url.append(URLEncoder.encode(pair.getValue(), "UTF-8"));
				} catch (UnsupportedEncodingException e) {}
			}
		}

		// Further org parameters for clientOrgId come last, after the caller's parameters.
		MIAdminProcess.appendOrgUrlParameters(url, clientOrgId);

		return url.toString();
	}

	public String getInternalRunURL (
			Integer primaryOrgId, Integer clientOrgId, boolean convertReportUuid, boolean allowRunWithoutParent,
			ReportInstanceBean reportInstance, boolean encodeUrl
	) {
		ArrayList<KeyValuePair<String>> parameters = new ArrayList<KeyValuePair<String>>();

		KeyValuePair<String> pair = null;
		// The authenticate flag is the first parameter and is added only when convertReportUuid is
		// set.
		if (convertReportUuid) {
			pair = new KeyValuePair<String> ("authenticate", "true");
			parameters.add(pair);
		}

		if (null != reportInstance) {
			if (null != reportInstance.getPublishUUID() && reportInstance.getPublishUUID().trim().length() != 0) {
				if ("SNAPSHOT".equals(reportInstance.getReportStatusCode())) {
					parameters.add(new KeyValuePair<String> ("snapshotUUID", reportInstance.getPublishUUID()));
				} else {
					parameters.add(new KeyValuePair<String> ("bookmarkUUID", reportInstance.getPublishUUID()));
				}
			} else {
				reportInstance = null;
			}
		}

		try {
			if (reportInstance == null && allowRunWithoutParent) {
				LanguageInfo language = new LanguageInfoImpl(null, false);

				// Cycle the applied filters
				for (PromptFilter filter : MIReportProcess.getPromptFilters(this, language)) {
					// Do nothing is the filter is to be omitted
					if (filter.isOmitted())
						continue;
					String paramBean = filter.getValue1();
					if (paramBean == null)
						continue;
					
					if (filter.isBetween()) {
						// The two values are joined by the two characters backslash and pipe. This
						// differs from the list format the external API URL uses.
						paramBean = paramBean + "\\|" + filter.getValue2();
					}
					// Internal run URL filter parameters are named "filterUUID" followed by the
					// filter UUID.
					parameters.add(new KeyValuePair<String> ("filterUUID" + filter.getFilterUUID(), paramBean));
				}
			}
		} catch (Exception e) {
			// On failure the URL is still built, holding whatever filter parameters were gathered
			// before the error.
			log.error("Error generating the list of filters for a report URL");
			e.printStackTrace();
		}

		// The current request matters only when encodeUrl is true.
		HttpServletRequest currentRequest = i4RequestRegistry.getInstance().getCurrentRequest();

		return generateInternalRunURL(getReportHeader().getPublishUUID(), currentRequest, primaryOrgId, clientOrgId, parameters, encodeUrl);
	}
	
	/* ******************* User Chart Unit Selections ******************* */
	private Map<Integer, String> chartUserUnitSelection = new HashMap<Integer, String>();
	
	/** Return the unit selection specified by the session user. Leave the
	 * chartId null to use the default chart.
	 * @param chartId The ID of the chart to fetch unit selection for. Leave
	 *        null to use the default chart.
	 * @return The unit selection for the given chart.
	 */
	public String getUserUnitSelection (Integer chartId) {
		// Same default-chart key as the datasets, so a null id and the default chart id reach the
		// same entry.
		if (null == chartId)
			chartId = getDefaultChartId();
		return this.chartUserUnitSelection.get(chartId);
	}
	
	/** @deprecated To be replaced by {@link #setUserUnitSelection(Integer, String)}
	 * @param unitSelection */
	@Deprecated
	public void setUserUnitSelection (String unitSelection) {
		// Passes null so the selection is stored under the default chart id.
		this.setUserUnitSelection(null, unitSelection);
	}
}
