package com.brinorix.mi.data;
import com.brinorix.data.RefCodeUtilBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.custom.format.BinaryFormatter;
import com.brinorix.mi.models.report.CustomValue;
import com.brinorix.mi.util.CustomFunction;
import com.brinorix.mi.util.DrillAnywhereObject;
import com.brinorix.mi.util.ReportFieldTemplateComparator;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.report.result.ReportDataValue;
import com.brinorix.report.result.ReportResultSet;
import com.brinorix.util.LanguageInfo;
import com.brinorix.util.OrgCache;
import com.brinorix.util.RefCodeList;
import com.brinorix.util.UtilString;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.ListIterator;
import java.util.Locale;
import java.util.Map;

/**
 * Wraps the report definition bean, and also stores the current state of the report,
 * such as the result set and the related sub-reports.
 */
public class ReportWrapperBean implements Serializable {

	private ReportDefinitionBean reportDefinition = null;
	private Map<Integer, ReportWrapperBean> relatedReports = null;
	private Throwable lastException = null;
	// This is the current result set for the report
	private ReportResultSet resultSet = null;
	// Indicates that the data has changed, and so the report should be
	// re-processed for display.
	private boolean dataRefreshRequired = false;
	private Integer overrideSortFieldId = null;
	private String overrideSortDirection = null;
	// The organisation ID to use when pulling data for this report.
	private Integer contextIpOrg;
	private Locale contextLocale;
	// Keeps track of cached levels for filters on this report and its sub reports
	// sub-reportId -> cached filter group Id -> filter key
	private Map<Integer, Map<Integer, Object[][]>> onDemandCacheFilters = null;
	// Cached auto refresh setting for the charts
	private Boolean chartsAutoRefreshing = null;
	// Flags that co-display processing should stop for this report
	private boolean codisplayStopRun = false;
	// This will be used to keep track of the previous section title selection
	private ReportDataValue previousSelectedSectionTitleDataValue = null;

	public List<CustomValue<Integer>> getFieldsAvailableForCustomFunction(CustomFunction.DataType dataType, Integer excludedFieldTemplateId, SessionBean sb) throws Exception {
		RefCodeList refCodeList = RefCodeList.getInstance();
		TranslationCache translationCache = TranslationCache.getInstance(sb);
		OrgCache oc = OrgCache.getInstance();
		// For the available fields, we'll build up a map by group.
		Map<String, List<ReportFieldTemplateBean>> fieldsByGroup = new HashMap<String, List<ReportFieldTemplateBean>>();
		List<ReportFieldTemplateBean> calcFields = new ArrayList<ReportFieldTemplateBean>();

		// Get all the fields from this report definition.
		for(ReportFieldTemplateBean rcp : this.getReportFieldTemplates().values()) {
			// Skip unattached or disconnected fields and fields not permitted in calculations (a
			// null permission counts as not permitted). Also skip filter-only, SQL-relationship
			// and geo-pack-linked fields, and the excluded template. A null
			// excludedFieldTemplateId excludes nothing.
			if("UNATTACHED".equals(rcp.getStatusCode()) || "DISCONNECTED".equals(rcp.getStatusCode())
					|| rcp.getCalculationPermitted() == null || !rcp.getCalculationPermitted() 
					|| "FILTER".equals(rcp.getFieldTypeCode())
					|| "SQL".equals(rcp.getRefRltshpTypeCode())
					|| rcp.getGeoPackFieldRelationshipUUID() != null
					|| rcp.getFieldTemplateId().equals(excludedFieldTemplateId)) {
				continue;
			}
			// Datatype lookup for the field template.
			String fieldDataType = null;
			if(rcp.getDataTypeCode() != null) {
				// The native type is the value2 of the first PRIMARY/DATATYPE/NATIVETYPE
				// relationship for the datatype code. With no code or no match it stays null, and
				// the field then fails each of the type checks below.
				List<RefCodeUtilBean> rltshpList = refCodeList.getRltshpList("PRIMARY", "DATATYPE", "NATIVETYPE", rcp.getDataTypeCode());
				if(rltshpList.size() > 0) {
					fieldDataType = rltshpList.get(0).getValue2();
				}
			}
			// If there is a type mis-match, ignore the field.
			if(((dataType == CustomFunction.DataType.TEXT && !"TEXT".equals(fieldDataType))// Start with text.
					|| (dataType == CustomFunction.DataType.NUMERIC && !"NUMERIC".equals(fieldDataType))
					|| (dataType == CustomFunction.DataType.DATE && !"DATE".equals(fieldDataType))
					|| (dataType == CustomFunction.DataType.TIME && !"TIME".equals(fieldDataType))
					|| (dataType == CustomFunction.DataType.TIMESTAMP && !"TIMESTAMP".equals(fieldDataType))
					|| (dataType == CustomFunction.DataType.DATETIME && !"DATE".equals(fieldDataType) && !"TIME".equals(fieldDataType) && !"TIMESTAMP".equals(fieldDataType)))) {
				continue;
			}

			// Calculated fields bypass the category grouping and are listed last, under their own
			// header.
			if(rcp.isCalculatedField()) {
				calcFields.add(rcp);
				continue;
			}
			
			// The field is valid, so put it into a group.
			List<ReportFieldTemplateBean> groupFields = fieldsByGroup.get(rcp.getGroupCode());
			if(groupFields == null) {
				groupFields = new ArrayList<ReportFieldTemplateBean>();
				fieldsByGroup.put(rcp.getGroupCode(), groupFields);
			}
			groupFields.add(rcp);
		}
		// Map the fields into CustomValue objects, sorted by group.
		Integer groupId = 0;
		// Groups are emitted in the order of the FIELDCATEGORY ref codes: value2 matches the field
		// group code and value3 is the header label. groupId increases only for non-empty groups.
		// Example: A with 2 fields, B empty, C with 1 field gives ids 0 and 1, and the calculated
		// fields get 2.
		List<RefCodeUtilBean> groupRefCodes = oc.getOrgRefCodes(getSource().getIpOrg(), "FIELDCATEGORY");
		List<CustomValue<Integer>> sugggestionItems = new ArrayList<CustomValue<Integer>>();
		ReportFieldTemplateComparator rftComparator = new ReportFieldTemplateComparator();
		for(RefCodeUtilBean rcub : groupRefCodes) {
			// Skip the group if there are no items in that group.
			List<ReportFieldTemplateBean> groupFields = fieldsByGroup.get(rcub.getValue2());
			if(groupFields == null || groupFields.size() == 0) {
				continue;
			}
			// Sort the fields within this category prior to adding onto list.
			Collections.sort(groupFields, rftComparator);
			// Add in a group header
			sugggestionItems.add(new CustomValue<Integer>(null, " - " + rcub.getValue3() + " - ", true, groupId, true, 0, null));
			// Add in each of the fieldTemplates for this group
			for(ReportFieldTemplateBean rcp : groupFields) {
				// Names are translated against the view's publish UUID; calculated fields below
				// use the short description as it stands.
				String fieldName = translationCache.getViewFieldName(getReportView().getPublishUUID(), rcp.getFieldTemplateId(), rcp.getShortDescription());
				Integer fieldId = rcp.getFieldTemplateId();
				sugggestionItems.add(new CustomValue<Integer>(fieldId, fieldName, false, groupId, false, 0, rcp.getFieldTypeCode()));
			}
			groupId++;
		}
		// Also add in any remaining calculated fields at end of list
		if(calcFields.size() > 0) {
			// groupId here is the next id after the last non-empty category.
			sugggestionItems.add(new CustomValue<Integer>(null, " - " + UtilString.getResourceString("mi.text.calcfields") + " - ", true, groupId, true, 0, null));
			for(ReportFieldTemplateBean rcp : calcFields) {
				sugggestionItems.add(new CustomValue<Integer>(rcp.getFieldTemplateId(), rcp.getShortDescription(), false, groupId, false, 0, rcp.getFieldTypeCode()));
			}
		}
		return sugggestionItems;
	}
	
	
	/**
	 * Easy access to all the constraints on the report.
	 * @return The list of constraints for the report.
	 */
	public Collection<ReportConstraintBean> getConstraints(){
		return getReportDefinition().getConstraints();
	}

	/**
	 * Derives the maximum number of rows this report should return based on the constraints from source, view and header
	 * @return the max limit
	 */
	public int getEffectiveMaxActiveRowLimit() {
		// Start at -1 so "no limit seen yet" differs from a source limit of 0. The view and header
		// limits below replace it only when they are positive and either nothing positive is set
		// yet or they are smaller. Example: source 1000, view 500, header 800 gives 500. Source 0
		// and view 200 gives 200. Nothing set at all ends as 0.
		int maxLimit = -1;
		ReportViewSourceBean sourceBean = getSource();
		if(sourceBean != null && sourceBean.getMaxRowCount() != null) {
			maxLimit = sourceBean.getMaxRowCount();
		}
		ReportViewBean reportViewBean = getReportView();
		// The view limit applies only when it is positive and tighter than the source limit, or
		// when the source limit is unset or not positive.
		if(reportViewBean != null && reportViewBean.getViewRowLimit() != null && (reportViewBean.getViewRowLimit() > 0) && (maxLimit <= 0 || (reportViewBean.getViewRowLimit() < maxLimit))) {
			maxLimit = reportViewBean.getViewRowLimit();
		}
		Integer headerLimit = getReportHeader().getMaxRowReturnedCount();
		// The header limit uses the same rule, so the smallest positive limit of the three always
		// wins.
		if(headerLimit != null && headerLimit > 0 && (maxLimit <= 0 || headerLimit < maxLimit)) {
			maxLimit = headerLimit;
		}
		// If none of the constraints was set, set it to 0 (i.e. no limit)
		if(maxLimit < 0) {
			maxLimit = 0;
		}
		return maxLimit;
	}

	/**
	 * Gets the value for native type for this field
	 * @param fieldId
	 * @return "TEXT", "NUMERIC", "DATE", "TIMESTAMP" or "TIME"
	 */
	public String getNativeType(Integer fieldId) {
		// Returns null when the ID is not in this report's fields.
		return getNativeType(getFields().get(fieldId));
	}
	
	/**
	 * Gets the value for native type for this field
	 * @param field
	 * @return "TEXT", "NUMERIC", "DATE", "TIMESTAMP" or "TIME"
	 */
	public String getNativeType(ReportFieldBean field) {
		if(field == null) {
			return null;
		}
		String nativeType = null;
		// A converted type on the field takes precedence over the template's.
		if(!UtilString.isNullOrEmpty(field.getConvertedDataType())) {
			nativeType = field.getConvertedDataType(); 
		} else {
			ReportFieldTemplateBean rft = this.getTemplateForField(field.getFieldId());
			nativeType = rft.getConvertedDataType();
		}
		// Overriding native type with numeric based on implied changes from 
		// non-numeric fields
		if("COUNT".equals(field.getGroupFunctionCode()) ||
				"COUNTDISTINCT".equals(field.getGroupFunctionCode())) {
			nativeType = "NUMERIC";
		}
		return nativeType;
	}

    public String getFieldDisplayName(Integer fieldId, LanguageInfo languageInfo) {
        ReportFieldBean reportFieldBean = this.getFields().get(fieldId);
        ReportFieldTemplateBean reportFieldTemplateBean = getTemplateForField(fieldId);
        TranslationCache tc = TranslationCache.getInstance(languageInfo);
        // Use the translated field name when the field and its template are known.
        if (reportFieldBean != null && reportFieldTemplateBean != null) {
            return tc.getReportFieldName(getReportHeader().getPublishUUID(), reportFieldBean, reportFieldTemplateBean, getReportView().getPublishUUID());
        } else {
            return reportFieldBean.getColumnHeading();
        }
    }

	public boolean doesUserHaveAccessToAllFields(SessionBean sessionBean) {
		for(ReportFieldBean rfb : this.getFields().values()) {
			ReportFieldTemplateBean rftb = this.getTemplateForField(rfb.getFieldId());
			// If it is restricted, then get access check
			if("RESTRICTED".equals(rftb.getAccessCode())) {
				if(!sessionBean.hasRVColAccess(rftb.getViewId())) {
					return false;
				}
			}
		}
		return true;
	}
	
	
	/**
	 * Checks if drill down can be shown on this report. The requirement is 
	 * that the user's role has the DRILLTHROUGH function, the report is neither 
	 * drag drop SQL nor a stored procedure, and it has hierarchies. 
	 * @param sessionBean 
	 * @return True if drill down mode is available.
	 */
	public boolean isDrillDownAllowed(SessionBean sessionBean) {
		// First check if they have this role.
		if(!sessionBean.getCurrRole().hasFunction("DRILLTHROUGH")) {
			return false;
		}
		if(isDragDropSql()) {
			return false;
		}
		if(isStoredProcedure()) {
			return false;
		}
		// Now check if the report has any drill-down hierarchies.
		if(!hasHierarchies()) {
			return false;
		}
		return true;
	}
	
	/**
	 * Checks if drill-down is applied for the field, and if so return the current 
	 * drill level.
	 * @param fieldId 
	 * @return The current drill template field, the field's own template if no drill is active, 
	 * or null if the field has no template.
	 */
	public ReportFieldTemplateBean getEffectiveFieldTemplateWithDrill(Integer fieldId) {
		// Get the sub-report ID and template collection, if the field is on one.
		Integer reportId = getAppendChildReportId(fieldId);
		Map<Integer,ReportFieldTemplateBean> templateMap = getReportFieldTemplates();
		// Child templates are looked up in the sub-report's templates when the field belongs to
		// one. The starting template still comes from getTemplateForField.
		if(reportId != null && this.relatedReports != null) {
			// Use the sub-report field templates
			templateMap = relatedReports.get(reportId).getReportFieldTemplates();
		}
		ReportFieldTemplateBean rfTemplate = this.getTemplateForField(fieldId);
		if(rfTemplate == null) {
			return null;
		}
		if("DRILLDOWN".equals(getReportHeader().getDrillCode())) {
			// This is Drill-Down mode, so traverse the templates and return last one used, 
			// if any active.  
			while(getDrillDownMap().containsKey(rfTemplate.getFieldTemplateId())) {
				// Switch to the child field in the recursive hierarchy.
				rfTemplate = templateMap.get(rfTemplate.getChildFieldTemplateId());
			}
		} else if("DRILLANYWHERE".equals(getReportHeader().getDrillCode())) {
			// This is Drill-Anywhere mode, which uses an alternative structure based on path, not 1 level per template.
			DrillAnywhereObject lastDrillObject = getLastDrillAnywhereObject(fieldId);
			if(lastDrillObject != null) {
				rfTemplate = templateMap.get(lastDrillObject.getNewReportFieldTemplateId());
			}
		}
		return rfTemplate;
	}
	
	/**
	 * Checks if the field template has drill down active for it.
	 * @param fieldId
	 * @return True if drill active on that field
	 */
	public boolean isDrillDownApplied(Integer fieldId) {
		if("DRILLDOWN".equals(getReportHeader().getDrillCode())) {
			// This is Drill-Down mode, so check if the template is currently drilled into.
			ReportFieldTemplateBean rfTemplate = this.getTemplateForField(fieldId);
			// Only the field's own template level is checked, not deeper levels in its chain.
			if(rfTemplate != null && this.getDrillDownMap().containsKey(rfTemplate.getFieldTemplateId())) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Checks if this field has drill-anywhere active for it.
	 * @param fieldId 
	 * @return True if drill-anywhere active on this field.
	 */
	public boolean isDrillAnywhereApplied(Integer fieldId) {
		if("DRILLANYWHERE".equals(getReportHeader().getDrillCode())) {
			// This is Drill-Anywhere mode, so check if latest path was used.
			DrillAnywhereObject lastDrillObject = getLastDrillAnywhereObject(fieldId);
			if(lastDrillObject != null) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * Main flag used to trigger an application refresh of data. Also true
	 * when any sub-report requires a refresh.
	 * @return True if refresh is required. 
	 */
	public boolean isDataRefreshRequired() {
		// Recursive, so a refresh needed by a sub-report at any depth makes the parent report
		// true.
		if(dataRefreshRequired) {
			return true;
		}
		// Check sub-reports too, since they might be displayed.
		for(ReportWrapperBean subReport : getSubQueryReports().values()) {
			if(subReport.isDataRefreshRequired()) {
				return true;
			}
		}
		return false;
	}
	
	/**
	 * setter for dataRefreshRequired - a reset is passed down to the sub-reports.
	 * @param refreshReq
	 */
	public void setDataRefreshRequired(boolean refreshReq) {
		this.dataRefreshRequired = refreshReq;
		// Only a reset propagates downward. Setting true marks just this report, which the parent
		// still sees through the sub-report scan above.
		if(!refreshReq) {
			// When reset, pass this down to sub-reports too.
			for(ReportWrapperBean subReport : getSubQueryReports().values()) {
				subReport.setDataRefreshRequired(refreshReq);
			}
		}
	}
	
	/**
	 * @return a map of all of the templates which pertain to calculations 
	 */
	public Map<Integer, ReportFieldTemplateBean> getCalculatedFields(){
		Map<Integer, ReportFieldTemplateBean> calcFields = new HashMap<Integer, ReportFieldTemplateBean>();
		for(ReportFieldTemplateBean rcp : getReportFieldTemplates().values()) {
			if("CALCFIELD".equals(rcp.getRefRltshpTypeCode()) || 
					"CALCFIELDSIMPLE".equals(rcp.getRefRltshpTypeCode()) ||
					"CUSTOMFUNCTIONREPORT".equals(rcp.getRefRltshpTypeCode()) ||
					"SQLREPORT".equals(rcp.getRefRltshpTypeCode())){
				// Only calculation templates tied to a nonzero associated report are counted.
				if(rcp.getAssociatedReportId().intValue() != 0) {
					calcFields.put(rcp.getFieldTemplateId(), rcp);
				}
			}
		}	
		return calcFields;
	}
	
	/**
	 * This removes all calculated field templates from the report.
	 */
	public void removeCalculatedFields() {
		// getCalculatedFields returns a new map, so removing templates does not alter the
		// collection being iterated.
		for(ReportFieldTemplateBean rfTemp : getCalculatedFields().values()) {
			removeReportFieldTemplate(rfTemp.getFieldTemplateId());
		}
	}
	
	/**
	 * @return the contextIpOrg
	 */
	public Integer getContextIpOrg() {
		return contextIpOrg;
	}

	
	/**
	 * @param contextIpOrg the contextIpOrg to set
	 */
	public void setContextIpOrg(Integer contextIpOrg) {
		this.contextIpOrg = contextIpOrg;
	}

	
	/**
	 * @return the result set
	 */
	public ReportResultSet getResultSet() {
		return resultSet;
	}

	
	/**
	 * @param resultSet the resultSet to set
	 */
	public void setResultSet(ReportResultSet resultSet) {
		this.resultSet = resultSet;
	}

	/**
	 * Returns the list of prompt filters excluding those that are view level filters on a subquery
	 * Because those filters will have to be applied against subqueries and not the report
	 * @return A list of prompt filters excluding relevant cached filters
	 */
	public List<ReportFilterBean> getPromptFiltersExcludingLinkedToSubQueries() {
		// Removal goes through the iterator so the list can be edited while it is scanned. Filters
		// belonging to this report are always kept. Only view-level filters from other reports
		// whose group links to sub-queries are dropped. A null list is returned as null.
		List<ReportFilterBean> promptFilters = getPromptFilters();
		if(promptFilters != null) {
			ListIterator<ReportFilterBean> filterIter = promptFilters.listIterator();
			while(filterIter.hasNext()) {
				ReportFilterBean rfb = filterIter.next();
				// If the filter doesn't belong to this report, check if it is an on demand filter linked to subreport 
				if(!getReportId().equals(rfb.getReportId()) && ReportViewLevelFilterBean.isViewLevelFilter(rfb) ) {
					ReportViewLevelFilterGroupBean rfgb = getViewLevelGroupForFilter(rfb.getViewLevelCachedFilterGroupId());
					if(rfgb != null && rfgb.getLinkToSubQueries()) {
						filterIter.remove();
					}
				}
			}
		}
		return promptFilters;
	}
	
	/**
	 * @return the contextLocale
	 */
	public Locale getContextLocale() {
		return contextLocale;
	}

	
	/**
	 * @param contextLocale the contextLocale to set
	 */
	public void setContextLocale(Locale contextLocale) {
		this.contextLocale = contextLocale;
	}

	
	/**
	 * @return the lastException
	 */
	public Throwable getLastException() {
		return lastException;
	}

	
	/**
	 * @param lastException the lastException to set
	 */
	public void setLastException(Throwable lastException) {
		this.lastException = lastException;
	}

	/**
	 * Checks if the date slider should be displayed.
	 * @param secondarySeriesFieldId the chart to check, or null for the default chart
	 * @return True if the chart is a time series chart and the date slider flag 
	 * is set to YES.
	 */
	public boolean hasDateSlider(Integer secondarySeriesFieldId) {
		// A null ID means the default chart.
		if(secondarySeriesFieldId == null) {
			secondarySeriesFieldId = getDefaultChartId();
		}
		// Check this is a time series chart.
		if(!hasTimeSeriesChart(secondarySeriesFieldId)) {
			return false;
		}
		ReportFormatBean dateSliderFormat = getReportFormat("CHART", null, "SHOWDATESLIDER", null, secondarySeriesFieldId);
		// Only the exact format code "YES" shows the slider.
		if(dateSliderFormat != null && "YES".equals(dateSliderFormat.getFormatCode())) {
			return true;
		}
		return false;
	}


	/**
	 * @return the overrideSortFieldId
	 */
	public Integer getOverrideSortFieldId() {
		return overrideSortFieldId;
	}


	/**
	 * @param overrideSortFieldId the overrideSortFieldId to set
	 */
	public void setOverrideSortFieldId(Integer overrideSortFieldId) {
		this.overrideSortFieldId = overrideSortFieldId;
	}


	/**
	 * @return the overrideSortDirection
	 */
	public String getOverrideSortDirection() {
		return overrideSortDirection;
	}


	/**
	 * @param overrideSortDirection the overrideSortDirection to set
	 */
	public void setOverrideSortDirection(String overrideSortDirection) {
		this.overrideSortDirection = overrideSortDirection;
	}


	/**
	 * @return the chartsAutoRefreshing
	 */
	public Boolean getChartsAutoRefreshing() {
		return chartsAutoRefreshing;
	}


	/**
	 * @param chartsAutoRefreshing the chartsAutoRefreshing to set
	 */
	public void setChartsAutoRefreshing(Boolean chartsAutoRefreshing) {
		this.chartsAutoRefreshing = chartsAutoRefreshing;
	}	
	
	/**
	 * Go through all the field templates for this report and its sub-query reports
	 * @param templateId
	 * @return template or null
	 */
	public ReportFieldTemplateBean findFieldTemplateById(Integer templateId) {
		// This report's own templates are searched first. Among sub-reports, the first match in
		// the map's iteration order wins.
		ReportFieldTemplateBean result = getReportFieldTemplates().get(templateId);
		if(result == null) {
			// Loop childReports
			for(ReportWrapperBean subRwb : getSubQueryReports().values()){
				 result = subRwb.getReportFieldTemplates().get(templateId);
				 if(result != null){
					 break;
				 }
			}
		}
		return result;
	}
	
	/**
	 * Tells whether a binary field should be handled as an image binary field given binary formatting logic
	 * @param fieldId
	 * @return true if should be handled as binary image field, else false
	 */
	public boolean isImageFormattedBinaryField(Integer fieldId) {
		boolean handleFieldAsImage = false;
		ReportFieldBean rfb = this.getFields().get(fieldId);
		if(rfb != null) {
			// Check if the binary formatter parameter is there and set to image
			if(BinaryFormatter.class.getName().equals(rfb.getCustomDataType())) {
				ReportFieldParameterBean rfp = getMergedFieldParameters(rfb.getFieldId(), rfb.getCustomDataType()).get("BINARYFORMAT");
				if(rfp != null) {
					if("IMAGE".equals(rfp.getParameterValue())){
						handleFieldAsImage = true;
					}
				}
			}
		}
		return handleFieldAsImage;
	}
	
	/**
	 * @return true if available as sub-query source
	 */
	public boolean isAvailableAsSource(){
		return this.reportDefinition.isAvailableAsSource();
	}

	/**
	 * @return true if pivot report (dataOutputCode)
	 */
	public boolean isPivot(){
		return "PIVOT".equals(getReportHeader().getDataOutputCode());
	}

	/**
	 * @return true if the report should stop running 
	 */
	public boolean isCodisplayStopRun() {
		return codisplayStopRun;
	}


	/**
	 * should be set to true when the report reaches a point where it should stop running
	 * @param codisplayStopRun
	 */
	public void setCodisplayStopRun(boolean codisplayStopRun) {
		this.codisplayStopRun = codisplayStopRun;
	}


	/**
	 * To allow multiple cached filters for a single report, each reportId and cachedFilterGroupId pair needs to know what which filters were applied to the results
	 * of each cached filter.
	 * @return a map containing each subreportId mapped to another map containing the cachedFilterGroupId mapped to the key it chose for that group
	 */
	public Map<Integer,Map<Integer, Object[][]>> getOnDemandCacheFilters() {
		// Created lazily and kept, so every call returns the same map and callers can always add
		// to it.
		if(this.onDemandCacheFilters == null) {
			onDemandCacheFilters = new HashMap<Integer,Map<Integer, Object[][]>>();
		}
		return onDemandCacheFilters;
	}
	

	/**
	 * Checks the report format setting that enables the report as an access filter source.
	 * @return True if the "ACCESS_FILTER_LOAD_ENABLED" report format property has a value of "true". 
	 */
	public boolean isEnabledAsAccessFilterSource() {
		ReportFormatBean rfb = getReportFormat("REPORT",null,"ACCESS_FILTER_LOAD_ENABLED");
		if(rfb != null) {
			// parseBoolean treats anything but a case-insensitive "true" as false.
			return Boolean.parseBoolean(rfb.getFormatCode());
		} else {
			return false;
		}
	}
	

	public boolean canBeExportedToCsv() {
		return canBeExportedTo("EXPORTCSV");
	}

	public boolean canBeExportedToDoc() {
		return canBeExportedTo("EXPORTDOC");
	}

	public boolean canBeExportedToPdf() {
		return canBeExportedTo("EXPORTPDF");
	}

	public boolean canBeExportedToXls() {
		return canBeExportedTo("EXPORTEXCEL");
	}
	
	/**
	 * @param exportFormatTypeCode (EXPORTCSV, EXPORTDOC, EXPORTEXCEL, EXPORTPDF)
	 * @return true if allowed to be exported to the type specified
	 */
	public boolean canBeExportedTo(String exportFormatTypeCode) {
		// Unknown codes return false before any format lookup.
		String exportParm = null;
		
		if("EXPORTCSV".equals(exportFormatTypeCode)) {
			exportParm = "REPORTDEFAULTCSVEXPORT";
		} else if("EXPORTDOC".equals(exportFormatTypeCode)) {
			exportParm = "REPORTDEFAULTDOCEXPORT";
		} else if("EXPORTPDF".equals(exportFormatTypeCode)) {
			exportParm = "REPORTDEFAULTPDFEXPORT";
		} else if("EXPORTEXCEL".equals(exportFormatTypeCode)) {
			exportParm = "REPORTDEFAULTEXCELEXPORT";
		} else {
			return false;
		}
		
		// Export is allowed by default: no format, or a blank format code, leaves this true.
		boolean canBeExported = true;
		ReportFormatBean formatForExport = getReportFormat("REPORT", 0, exportFormatTypeCode);
		if(formatForExport != null && !UtilString.isNullOrEmpty(formatForExport.getFormatCode())) {
			// "DEFAULT" defers to the org parameter for contextIpOrg. A blank value or any
			// exception during lookup allows export; otherwise only a case-insensitive "true"
			// allows it. Any other format code allows export only when it is exactly "ON".
			if("DEFAULT".equals(formatForExport.getFormatCode())) {
				// look at the org parm
				try {
					String setting = OrgCache.getInstance().getOrgParm(this.contextIpOrg, exportParm);
					if(UtilString.isNullOrEmpty(setting)) {
						// if org parm is null -> allow it to be exported (defaults to true if org parm null)
						canBeExported = true;
					} else {
						canBeExported = Boolean.parseBoolean(setting);
					}
				} catch (Exception e) {
					canBeExported = true;
				}
			} else {
				// if they choose yes, allow it to be exported.
				// if they choose no , set this to false
				canBeExported = "ON".equals(formatForExport.getFormatCode());
			}
		}
		
		return canBeExported;
	}
	
	/**
	 * Resets the drill down stored on the report to default thus undoing all drilling
	 */
	public void resetDrillDown() {
		// Clears every drill level on every field at once.
		setDrillDownMap(null);
	}
	
	/**
	 * Resets a specific section of the drill down map
	 * @param firstFieldId The field whose drill down to reset
	 */
	public void resetDrillDown(Integer firstFieldId) {
		ReportFieldTemplateBean origFirstFieldTemplate = getTemplateForField(firstFieldId);
		// Reset all drilling for this fieldTemplate
		ReportFieldTemplateBean currentFT = origFirstFieldTemplate;
		// Walks the child chain from the field's template, removing each level so deeper drilling
		// is undone too. It stops when a child ID is not found among this report's templates; a
		// field with no template removes nothing.
		while(currentFT != null) {
			getDrillDownMap().remove(currentFT.getFieldTemplateId());
			currentFT = getReportFieldTemplates().get(currentFT.getChildFieldTemplateId());
		}
	}
	
	public ReportDataValue getPreviousSelectedSectionTitleDataValue(){
		return previousSelectedSectionTitleDataValue;
	}

	public void setPreviousSelectedSectionTitleDataValue(ReportDataValue previousSelectedSectionTitleDataValue){
		this.previousSelectedSectionTitleDataValue = previousSelectedSectionTitleDataValue;
	}
}
