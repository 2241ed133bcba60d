package com.brinorix.mi.models.report;

/**
 * Plain mutable holder for one report field's state. Nothing here validates input or keeps related
 * fields consistent, so whoever fills it must. Integer ids and Strings read null and booleans read
 * false until set, and unboxing a null id into an int throws NullPointerException.
 */
public class ReportFieldModelImpl implements ReportFieldModel {
	
	//the report-field column, so will be the same as report view fields that are added to the report
	private Integer reportId;
	private Integer fieldId;
	
	//if the report field is a filter on the report, then set these
	private Integer filterId;
	private Integer fieldTemplateId;
	private String  fieldTemplateUUID;
	private String  fieldType;
	private String fieldName;
	private String fieldDescription;
	private String outputLocation;
	private String aggregationType;
	/**
	 * Primitive, so an unset sort order reads 0 and cannot be told apart from an explicit 0. The
	 * Integer ids instead stay null.
	 */
	private int sortOrder;
	private String fieldCategoryCode;
	private Integer parentFieldTemplateId;
	private String nativeDataType;
	private String nativeDataTypeBeforeAggregation;
	private String convertedDataType;
	private String convertedDataTypeDescription;
	private boolean advancedFunctionApplied;
	private String totalType;
	private String crossTabColumnTotalType;
	private String crossTabRowTotalType;
	private boolean hidden;
	/**
	 * appendLinkReportId and appendLinkFieldId are set independently, so either can be null while
	 * the other holds a value.
	 */
	private Integer appendLinkReportId;
	private Integer appendLinkFieldId;
	private String defaultAggregation;
	private String accessFilterCode;
	private String calculatedFieldType;
	
	//flags for if the user can/cannot use the section of the processed as this point on a particular field
	private boolean advancedFunctionAllowed;
	private boolean aggregationAllowed;
	/**
	 * Mandatory flags are not tied to their allowed counterparts here. aggregationMandatory and
	 * totalMandatory can be true while aggregationAllowed or totalsAllowed is false.
	 */
	private boolean aggregationMandatory;
	private boolean sortAllowed;
	private boolean columnGroupingAllowed;
	private boolean totalsAllowed;
	private boolean totalMandatory;
	private boolean conditionalFormatAllowed;
	
	//these are the allow aggregation flags on this report field
	private boolean sumAggregationAllowed;
	private boolean averageAggregationAllowed;
	private boolean minAggregationAllowed;
	private boolean maxAggregationAllowed;
	private boolean countAggregationAllowed;
	private boolean countDistinctAggregationAllowed;
	//the allowed aggregation totals may be different to the actual aggregations allowed
	private boolean sumTotalsAllowed;
	private boolean averageTotalsAllowed;
	private boolean countTotalsAllowed;
	private boolean countDistinctTotalsAllowed;
	private boolean calculatedTotalsAllowed;
	private boolean crossTabColumnTotalAllowed;
	private boolean crossTabRowTotalAllowed;
	/**
	 * The type-allowed flags are not consulted by setCrossTabColumnTotalType or
	 * setCrossTabRowTotalType, which store the types as given.
	 */
	private boolean crossTabColumnTotalTypeAllowed;
	private boolean crossTabRowTotalTypeAllowed;
	private boolean filterAllowed;
	private String filterDisallowedMessage;
	/**
	 * Held as set rather than derived from a data type code, so it goes stale if the data type
	 * fields change without it.
	 */
	private boolean templateDataTypeDate;
	private boolean convertedTypeGeometry;
	private boolean viewLevelFilterSubQueryLinked;
	/** Flag stating whether drill anywhere is generally allowed for the field (i.e. whether any of the output drill anywhere options are allowed). */
	private boolean drillAnywhereAllowed;
	/** Flag stating whether drill anywhere is enabled for the field. */
	private boolean drillAnywhereEnabled;
	private boolean advConditionalFormatPresent;
	private boolean containsAggregation;
	private boolean fieldInHierarchy;
	private boolean packField;
	private boolean disabled = false;

	/**
	 * Leaves every field at its default, so the model must be populated through the setters before
	 * use.
	 */
	public ReportFieldModelImpl() {
	}

	/**
	 * @return the reportId
	 */
	public Integer getReportId() {
		return reportId;
	}

	/**
	 * @param reportId the reportId to set
	 */
	public void setReportId(Integer reportId) {
		this.reportId = reportId;
	}

	/**
	 * @return the fieldId
	 */
	public Integer getFieldId() {
		return fieldId;
	}

	/**
	 * @param fieldId the fieldId to set
	 */
	public void setFieldId(Integer fieldId) {
		this.fieldId = fieldId;
	}

	/**
	 * @return the filterId
	 */
	public Integer getFilterId() {
		return filterId;
	}

	/**
	 * @param filterId the filterId to set
	 */
	public void setFilterId(Integer filterId) {
		this.filterId = filterId;
	}

	/**
	 * @return the fieldTemplateId
	 */
	public Integer getFieldTemplateId() {
		return fieldTemplateId;
	}

	/**
	 * @param fieldTemplateId the fieldTemplateId to set
	 */
	public void setFieldTemplateId(Integer fieldTemplateId) {
		// fieldTemplateId and fieldTemplateUUID are set separately, and changing one does not
		// update the other.
		this.fieldTemplateId = fieldTemplateId;
	}

	/**
	 * @return the fieldType
	 */
	public String getFieldType() {
		return fieldType;
	}

	/**
	 * @param fieldType the fieldType to set
	 */
	public void setFieldType(String fieldType) {
		this.fieldType = fieldType;
	}

	/**
	 * @return the fieldName
	 */
	public String getFieldName() {
		return fieldName;
	}

	/**
	 * @param fieldName the fieldName to set
	 */
	public void setFieldName(String fieldName) {
		this.fieldName = fieldName;
	}

	/**
	 * @return the outputLocation
	 */
	public String getOutputLocation() {
		return outputLocation;
	}

	/**
	 * @param outputLocation the outputLocation to set
	 */
	public void setOutputLocation(String outputLocation) {
		this.outputLocation = outputLocation;
	}

	/**
	 * @return the aggregationType
	 */
	public String getAggregationType() {
		return aggregationType;
	}

	/**
	 * @param aggregationType the aggregationType to set
	 */
	public void setAggregationType(String aggregationType) {
		// Not checked against aggregationAllowed, aggregationMandatory or the per-kind flags such
		// as sumAggregationAllowed, so a disallowed type is stored as given.
		this.aggregationType = aggregationType;
	}

	/**
	 * @return the sortOrder
	 */
	public int getSortOrder() {
		return sortOrder;
	}

	/**
	 * @param sortOrder the sortOrder to set
	 */
	public void setSortOrder(int sortOrder) {
		// Any int is accepted, including negatives, with no range check.
		this.sortOrder = sortOrder;
	}

	/**
	 * @return the fieldCategoryCode
	 */
	public String getFieldCategoryCode() {
		return fieldCategoryCode;
	}

	/**
	 * @param fieldCategoryCode the fieldCategoryCode to set
	 */
	public void setFieldCategoryCode(String fieldCategoryCode) {
		this.fieldCategoryCode = fieldCategoryCode;
	}

	/**
	 * @return the parentFieldTemplateId
	 */
	public Integer getParentFieldTemplateId() {
		return parentFieldTemplateId;
	}

	/**
	 * @param parentFieldTemplateId the parentFieldTemplateId to set
	 */
	public void setParentFieldTemplateId(Integer parentFieldTemplateId) {
		this.parentFieldTemplateId = parentFieldTemplateId;
	}

	/**
	 * @return the nativeDataType
	 */
	public String getNativeDataType() {
		return nativeDataType;
	}

	/**
	 * @param nativeDataType the nativeDataType to set
	 */
	public void setNativeDataType(String nativeDataType) {
		// Leaves nativeDataTypeBeforeAggregation unchanged. The two types are stored independently
		// even when no aggregation applies.
		this.nativeDataType = nativeDataType;
	}

	/**
	 * @return the convertedDataType
	 */
	public String getConvertedDataType() {
		return convertedDataType;
	}

	/**
	 * @param convertedDataType the convertedDataType to set
	 */
	public void setConvertedDataType(String convertedDataType) {
		// Only stores the code. convertedDataTypeDescription and convertedTypeGeometry are not
		// refreshed and must be set to match.
		this.convertedDataType = convertedDataType;
	}

	/**
	 * @return the advancedFunctionApplied
	 */
	public boolean isAdvancedFunctionApplied() {
		return advancedFunctionApplied;
	}

	/**
	 * @param advancedFunctionApplied the advancedFunctionApplied to set
	 */
	public void setAdvancedFunctionApplied(boolean advancedFunctionApplied) {
		// Stored regardless of advancedFunctionAllowed.
		this.advancedFunctionApplied = advancedFunctionApplied;
	}

	/**
	 * @return the defaultAggregation
	 */
	public String getDefaultAggregation() {
		return defaultAggregation;
	}

	/**
	 * @param defaultAggregation the defaultAggregation to set
	 */
	public void setDefaultAggregation(String defaultAggregation) {
		this.defaultAggregation = defaultAggregation;
	}

	/**
	 * @return the aggregationAllowed
	 */
	public boolean isAggregationAllowed() {
		return aggregationAllowed;
	}

	/**
	 * @param aggregationAllowed the aggregationAllowed to set
	 */
	public void setAggregationAllowed(boolean aggregationAllowed) {
		this.aggregationAllowed = aggregationAllowed;
	}

	/**
	 * @return the sortAllowed
	 */
	public boolean isSortAllowed() {
		return sortAllowed;
	}

	/**
	 * @param sortAllowed the sortAllowed to set
	 */
	public void setSortAllowed(boolean sortAllowed) {
		this.sortAllowed = sortAllowed;
	}

	/**
	 * @return the columnGroupingAllowed
	 */
	public boolean isColumnGroupingAllowed() {
		return columnGroupingAllowed;
	}

	/**
	 * @param columnGroupingAllowed the columnGroupingAllowed to set
	 */
	public void setColumnGroupingAllowed(boolean columnGroupingAllowed) {
		this.columnGroupingAllowed = columnGroupingAllowed;
	}

	/**
	 * @return the totalsAllowed
	 */
	public boolean isTotalsAllowed() {
		return totalsAllowed;
	}

	/**
	 * @param totalsAllowed the totalsAllowed to set
	 */
	public void setTotalsAllowed(boolean totalsAllowed) {
		this.totalsAllowed = totalsAllowed;
	}

	/**
	 * @return the conditionalFormatAllowed
	 */
	public boolean isConditionalFormatAllowed() {
		return conditionalFormatAllowed;
	}

	/**
	 * @param conditionalFormatAllowed the conditionalFormatAllowed to set
	 */
	public void setConditionalFormatAllowed(boolean conditionalFormatAllowed) {
		this.conditionalFormatAllowed = conditionalFormatAllowed;
	}

	/**
	 * @return the sumAggregationAllowed
	 */
	public boolean isSumAggregationAllowed() {
		return sumAggregationAllowed;
	}

	/**
	 * @param sumAggregationAllowed the sumAggregationAllowed to set
	 */
	public void setSumAggregationAllowed(boolean sumAggregationAllowed) {
		this.sumAggregationAllowed = sumAggregationAllowed;
	}

	/**
	 * @return the averageAggregationAllowed
	 */
	public boolean isAverageAggregationAllowed() {
		return averageAggregationAllowed;
	}

	/**
	 * @param averageAggregationAllowed the averageAggregationAllowed to set
	 */
	public void setAverageAggregationAllowed(boolean averageAggregationAllowed) {
		this.averageAggregationAllowed = averageAggregationAllowed;
	}

	/**
	 * @return the minAggregationAllowed
	 */
	public boolean isMinAggregationAllowed() {
		return minAggregationAllowed;
	}

	/**
	 * @param minAggregationAllowed the minAggregationAllowed to set
	 */
	public void setMinAggregationAllowed(boolean minAggregationAllowed) {
		this.minAggregationAllowed = minAggregationAllowed;
	}

	/**
	 * @return the maxAggregationAllowed
	 */
	public boolean isMaxAggregationAllowed() {
		return maxAggregationAllowed;
	}

	/**
	 * @param maxAggregationAllowed the maxAggregationAllowed to set
	 */
	public void setMaxAggregationAllowed(boolean maxAggregationAllowed) {
		this.maxAggregationAllowed = maxAggregationAllowed;
	}

	/**
	 * @return the countAggregationAllowed
	 */
	public boolean isCountAggregationAllowed() {
		return countAggregationAllowed;
	}

	/**
	 * @param countAggregationAllowed the countAggregationAllowed to set
	 */
	public void setCountAggregationAllowed(boolean countAggregationAllowed) {
		this.countAggregationAllowed = countAggregationAllowed;
	}

	/**
	 * @return the countDistinctAggregationAllowed
	 */
	public boolean isCountDistinctAggregationAllowed() {
		return countDistinctAggregationAllowed;
	}

	/**
	 * @param countDistinctAggregationAllowed the countDistinctAggregationAllowed to set
	 */
	public void setCountDistinctAggregationAllowed(boolean countDistinctAggregationAllowed) {
		this.countDistinctAggregationAllowed = countDistinctAggregationAllowed;
	}

	/**
	 * @return the sumTotalsAllowed
	 */
	public boolean isSumTotalsAllowed() {
		return sumTotalsAllowed;
	}

	/**
	 * @param sumTotalsAllowed the sumTotalsAllowed to set
	 */
	public void setSumTotalsAllowed(boolean sumTotalsAllowed) {
		this.sumTotalsAllowed = sumTotalsAllowed;
	}

	/**
	 * @return the averageTotalsAllowed
	 */
	public boolean isAverageTotalsAllowed() {
		return averageTotalsAllowed;
	}

	/**
	 * @param averageTotalsAllowed the averageTotalsAllowed to set
	 */
	public void setAverageTotalsAllowed(boolean averageTotalsAllowed) {
		this.averageTotalsAllowed = averageTotalsAllowed;
	}

	/**
	 * @return the countTotalsAllowed
	 */
	public boolean isCountTotalsAllowed() {
		return countTotalsAllowed;
	}

	/**
	 * @param countTotalsAllowed the countTotalsAllowed to set
	 */
	public void setCountTotalsAllowed(boolean countTotalsAllowed) {
		this.countTotalsAllowed = countTotalsAllowed;
	}

	/**
	 * @return the countDistinctTotalsAllowed
	 */
	public boolean isCountDistinctTotalsAllowed() {
		return countDistinctTotalsAllowed;
	}

	/**
	 * @param countDistinctTotalsAllowed the countDistinctTotalsAllowed to set
	 */
	public void setCountDistinctTotalsAllowed(boolean countDistinctTotalsAllowed) {
		this.countDistinctTotalsAllowed = countDistinctTotalsAllowed;
	}

	/**
	 * @return the calculatedTotalsAllowed
	 */
	public boolean isCalculatedTotalsAllowed() {
		return calculatedTotalsAllowed;
	}

	/**
	 * @param calculatedTotalsAllowed the calculatedTotalsAllowed to set
	 */
	public void setCalculatedTotalsAllowed(boolean calculatedTotalsAllowed) {
		this.calculatedTotalsAllowed = calculatedTotalsAllowed;
	}

	/**
	 * @return the totalType
	 */
	public String getTotalType() {
		return totalType;
	}

	/**
	 * @param totalType the totalType to set
	 */
	public void setTotalType(String totalType) {
		// Not checked against totalsAllowed or the per-kind totals flags.
		this.totalType = totalType;
	}

	/**
	 * @return the hidden
	 */
	public boolean isHidden() {
		return hidden;
	}

	/**
	 * @param hidden the hidden to set
	 */
	public void setHidden(boolean hidden) {
		this.hidden = hidden;
	}

	/**
	 * @return the filterAllowed
	 */
	public boolean isFilterAllowed() {
		return filterAllowed;
	}

	/**
	 * @param filterAllowed the filterAllowed to set
	 */
	public void setFilterAllowed(boolean filterAllowed) {
		// Does not touch filterDisallowedMessage. A message left from an earlier call stays in
		// place after the flag is set back to true.
		this.filterAllowed = filterAllowed;
	}

	/**
	 * @return the accessFilterCode
	 */
	public String getAccessFilterCode() {
		return accessFilterCode;
	}

	/**
	 * @param accessFilterCode the accessFilterCode to set
	 */
	public void setAccessFilterCode(String accessFilterCode) {
		this.accessFilterCode = accessFilterCode;
	}

	/**
	 * @return the nativeDataTypeBeforeAggregation
	 */
	public String getNativeDataTypeBeforeAggregation() {
		return nativeDataTypeBeforeAggregation;
	}

	/**
	 * @param nativeDataTypeBeforeAggregation the nativeDataTypeBeforeAggregation to set
	 */
	public void setNativeDataTypeBeforeAggregation(String nativeDataTypeBeforeAggregation) {
		this.nativeDataTypeBeforeAggregation = nativeDataTypeBeforeAggregation;
	}
	
	/**
	 * @return the templateDataTypeDate
	 */
	public boolean isTemplateDataTypeDate() {
		return templateDataTypeDate;
	}

	/**
	 * @param templateDataTypeDate the templateDataTypeDate to set
	 */
	public void setTemplateDataTypeDate(boolean templateDataTypeDate) {
		this.templateDataTypeDate = templateDataTypeDate;
	}
	
	/**
	 * @return the convertedTypeGeometry
	 */
	public boolean isConvertedTypeGeometry() {
		return convertedTypeGeometry;
	}

	/**
	 * @param convertedTypeGeometry the convertedTypeGeometry to set
	 */
	public void setConvertedTypeGeometry(boolean convertedTypeGeometry) {
		this.convertedTypeGeometry = convertedTypeGeometry;
	}


	/**
	 * @return the appendLinkReportId
	 */
	public Integer getAppendLinkReportId() {
		return appendLinkReportId;
	}

	/**
	 * @param appendLinkReportId the appendLinkReportId to set
	 */
	public void setAppendLinkReportId(Integer appendLinkReportId) {
		this.appendLinkReportId = appendLinkReportId;
	}

	/**
	 * @return the appendLinkFieldId
	 */
	public Integer getAppendLinkFieldId() {
		return appendLinkFieldId;
	}

	/**
	 * @param appendLinkFieldId the appendLinkFieldId to set
	 */
	public void setAppendLinkFieldId(Integer appendLinkFieldId) {
		this.appendLinkFieldId = appendLinkFieldId;
	}

	/**
	 * @return the crossTabRowTotalAllowed
	 */
	public boolean isCrossTabRowTotalAllowed() {
		return crossTabRowTotalAllowed;
	}

	/**
	 * @param crossTabRowTotalAllowed the crossTabRowTotalAllowed to set
	 */
	public void setCrossTabRowTotalAllowed(boolean crossTabRowTotalAllowed) {
		this.crossTabRowTotalAllowed = crossTabRowTotalAllowed;
	}

	/**
	 * @return the crossTabColumnTotalAllowed
	 */
	public boolean isCrossTabColumnTotalAllowed() {
		return crossTabColumnTotalAllowed;
	}

	/**
	 * @param crossTabColumnTotalAllowed the crossTabColumnTotalAllowed to set
	 */
	public void setCrossTabColumnTotalAllowed(boolean crossTabColumnTotalAllowed) {
		this.crossTabColumnTotalAllowed = crossTabColumnTotalAllowed;
	}

	/**
	 * @return the aggregationMandatory
	 */
	public boolean isAggregationMandatory() {
		return aggregationMandatory;
	}

	/**
	 * @param aggregationMandatory the aggregationMandatory to set
	 */
	public void setAggregationMandatory(boolean aggregationMandatory) {
		this.aggregationMandatory = aggregationMandatory;
	}

	/**
	 * @return the crossTabColumnTotalTypeAllowed
	 */
	public boolean isCrossTabColumnTotalTypeAllowed() {
		return crossTabColumnTotalTypeAllowed;
	}

	/**
	 * @param crossTabColumnTotalTypeAllowed the crossTabColumnTotalTypeAllowed to set
	 */
	public void setCrossTabColumnTotalTypeAllowed(boolean crossTabColumnTotalTypeAllowed) {
		this.crossTabColumnTotalTypeAllowed = crossTabColumnTotalTypeAllowed;
	}

	/**
	 * @return the crossTabRowTotalTypeAllowed
	 */
	public boolean isCrossTabRowTotalTypeAllowed() {
		return crossTabRowTotalTypeAllowed;
	}

	/**
	 * @param crossTabRowTotalTypeAllowed the crossTabRowTotalTypeAllowed to set
	 */
	public void setCrossTabRowTotalTypeAllowed(boolean crossTabRowTotalTypeAllowed) {
		this.crossTabRowTotalTypeAllowed = crossTabRowTotalTypeAllowed;
	}

	/**
	 * @return the crossTabColumnTotalType
	 */
	public String getCrossTabColumnTotalType() {
		return crossTabColumnTotalType;
	}

	/**
	 * @param crossTabColumnTotalType the crossTabColumnTotalType to set
	 */
	public void setCrossTabColumnTotalType(String crossTabColumnTotalType) {
		this.crossTabColumnTotalType = crossTabColumnTotalType;
	}

	/**
	 * @return the crossTabRowTotalType
	 */
	public String getCrossTabRowTotalType() {
		return crossTabRowTotalType;
	}

	/**
	 * @param crossTabRowTotalType the crossTabRowTotalType to set
	 */
	public void setCrossTabRowTotalType(String crossTabRowTotalType) {
		this.crossTabRowTotalType = crossTabRowTotalType;
	}

	/**
	 * @return the totalMandatory
	 */
	public boolean isTotalMandatory() {
		return totalMandatory;
	}

	/**
	 * @param totalMandatory the totalMandatory to set
	 */
	public void setTotalMandatory(boolean totalMandatory) {
		this.totalMandatory = totalMandatory;
	}

	/**
	 * @return the filterDisallowedMessage
	 */
	public String getFilterDisallowedMessage() {
		return filterDisallowedMessage;
	}

	/**
	 * @param filterDisallowedMessage the filterDisallowedMessage to set
	 */
	public void setFilterDisallowedMessage(String filterDisallowedMessage) {
		this.filterDisallowedMessage = filterDisallowedMessage;
	}

	/**
	 * @return the calculatedFieldType
	 */
	public String getCalculatedFieldType() {
		return calculatedFieldType;
	}

	/**
	 * @param calculatedFieldType the calculatedFieldType to set
	 */
	public void setCalculatedFieldType(String calculatedFieldType) {
		this.calculatedFieldType = calculatedFieldType;
	}

	/**
	 * @return the viewLevelFilterSubQueryLinked
	 */
	public boolean isViewLevelFilterSubQueryLinked() {
		return viewLevelFilterSubQueryLinked;
	}

	/**
	 * @param viewLevelFilterSubQueryLinked the viewLevelFilterSubQueryLinked to set
	 */
	public void setViewLevelFilterSubQueryLinked(boolean viewLevelFilterSubQueryLinked) {
		this.viewLevelFilterSubQueryLinked = viewLevelFilterSubQueryLinked;
	}

	/**
	 * Flag stating whether drill anywhere is generally allowed for the field (i.e. whether any of the output drill anywhere options are allowed).
	 */
	@Override
	public boolean isDrillAnywhereAllowed() {
		return drillAnywhereAllowed;
	}

	/**
	 * Set flag stating whether drill anywhere is generally allowed for the field (i.e. whether any of the output drill anywhere options are allowed).
	 * @param drillAnywhereAllowed the drillAnywhereAllowed to set
	 */
	public void setDrillAnywhereAllowed(boolean drillAnywhereAllowed) {
		this.drillAnywhereAllowed = drillAnywhereAllowed;
	}

	/**
	 * Flag stating whether drill anywhere is enabled for the field.
	 */
	@Override
	public boolean isDrillAnywhereEnabled() {
		return drillAnywhereEnabled;
	}

	/**
	 * Set flag stating whether drill anywhere is enabled for the field.
	 * @param drillAnywhereEnabled the drillAnywhereEnabled to set
	 */
	public void setDrillAnywhereEnabled(boolean drillAnywhereEnabled) {
		this.drillAnywhereEnabled = drillAnywhereEnabled;
	}

	/**
	 * @return the advancedFunctionAllowed
	 */
	public boolean isAdvancedFunctionAllowed() {
		return advancedFunctionAllowed;
	}

	/**
	 * @param advancedFunctionAllowed the advancedFunctionAllowed to set
	 */
	public void setAdvancedFunctionAllowed(boolean advancedFunctionAllowed) {
		this.advancedFunctionAllowed = advancedFunctionAllowed;
	}

	/**
	 * @return the fieldDescription
	 */
	public String getFieldDescription() {
		return fieldDescription;
	}

	/**
	 * @param fieldDescription the fieldDescription to set
	 */
	public void setFieldDescription(String fieldDescription) {
		this.fieldDescription = fieldDescription;
	}

	/*
	 * (non-Javadoc)
	 * @see com.brinorix.mi.models.report.ReportFieldModel#getConvertedDataTypeDescription()
	 */
	@Override
	public String getConvertedDataTypeDescription() {
		return convertedDataTypeDescription;
	}
	
	/**
	 * Sets the converted data type description
	 * @param convertedDataTypeDescription the converted data type description
	 */
	public void setConvertedDataTypeDescription(String convertedDataTypeDescription) {
		this.convertedDataTypeDescription = convertedDataTypeDescription;
	}
	
	/**
	 * Sets a flag to signify whether or not an advanced conditional format has been applied for the field.
	 * @param advConditionalFormatPresent a Flag to signify whether or not an advanced conditional format has been applied for the field.
	 */
	public void setAdvConditionalFormatPresent(boolean advConditionalFormatPresent) {
		// Stored regardless of conditionalFormatAllowed.
		this.advConditionalFormatPresent=advConditionalFormatPresent;
	}

	/*
	 * (non-Javadoc)
	 * @see com.brinorix.mi.models.report.ReportFieldModel#isAdvConditionalFormatPresent()
	 */
	@Override
	public boolean isAdvConditionalFormatPresent() {
		return this.advConditionalFormatPresent;
	}

	/**
	 * @return the fieldTemplateUUID
	 */
	public String getFieldTemplateUUID() {
		return fieldTemplateUUID;
	}

	/**
	 * @param fieldTemplateUUID the fieldTemplateUUID to set
	 */
	public void setFieldTemplateUUID(String fieldTemplateUUID) {
		this.fieldTemplateUUID = fieldTemplateUUID;
	}

	
	/**
	 * Sets whether the field is part of a hierarchy.
	 * @param fieldInHierarchy flag to state whether the field is part of a hierarchy.
	 */
	public void setFieldInHierarchy(boolean fieldInHierarchy) {
		this.fieldInHierarchy = fieldInHierarchy;
	}

	/**
	 * Return whether the field is part of a hierarchy.
	 * @return boolean flag to state whether the field is part of a hierarchy.
	 */
	public boolean isFieldInHierarchy() {
		return fieldInHierarchy;
	}

	/*
	 * (non-Javadoc)
	 * @see com.brinorix.mi.models.report.ReportFieldModel#isContainsAggregation()
	 * Get whether the filter(s) applied to this field contain an aggregation.
	 */
	@Override
	public boolean isContainsAggregation() {
		return containsAggregation;
	}
	
	/**
	 * Set whether the filter(s) applied to this field contain an aggregation.
	 * @param containsAggregation whether the filter(s) applied to this field contain an aggregation.
	 */
	public void setContainsAggregation(boolean containsAggregation) {
		// Stored as given. Unlike the parameter model, nothing here derives it from the field's
		// filters.
		this.containsAggregation = containsAggregation;
	}

	/**
	 * @return the packField
	 */
	public boolean isPackField() {
		return packField;
	}

	/**
	 * @param packField the packField to set
	 */
	public void setPackField(boolean packField) {
		this.packField = packField;
	}

	/**
	 * @return the disabled
	 */
	public boolean isGreyedOut() {
		// Reads the disabled field, which only its initializer assigns in this class, so every
		// instance reports false here.
		return disabled;
	}

}
