/*
 * Describes, as a set of read-only answers, one column or filter of a report for the report
 * builder: what the user may do with it (sort, group, aggregate, total, filter, drill), its types,
 * names and report settings. In this document one class answers from a report field together with
 * the view field it is built on. Another answers from a bare view field and gives false or null
 * for every setting that needs a report.
 */
package com.brinorix.mi.models.report;

/**
 * One field or filter of a report definition as the report builder shows and edits it.
 */
public interface ReportFieldModel {
	public boolean isTotalsAllowed();

	public boolean isSortAllowed();

	public boolean isConditionalFormatAllowed();

	public boolean isColumnGroupingAllowed();

	public boolean isAggregationAllowed();

	public boolean isAdvancedFunctionAllowed();

	/**
	 * True when an analytical function is set on the field; the field-backed model then refuses
	 * all totals except count totals.
	 */
	public boolean isAdvancedFunctionApplied();

	/**
	 * Never null; an unset order reads as 0.
	 */
	public int getSortOrder();

	public Integer getReportId();

	public Integer getParentFieldTemplateId();

	public String getOutputLocation();

	/**
	 * The native type from the data type alone. getNativeDataType may differ when an aggregation
	 * changes the result type.
	 */
	public String getNativeDataTypeBeforeAggregation();

	public String getNativeDataType();

	public Integer getFilterId();

	public String getFieldType();

	public Integer getFieldTemplateId();

	public String getFieldName();

	public String getFieldDescription();

	public Integer getFieldId();

	public String getFieldCategoryCode();

	public String getDefaultAggregation();

	public String getConvertedDataType();

	public String getConvertedDataTypeDescription();

	public String getAggregationType();

	public boolean isSumAggregationAllowed();

	public boolean isMinAggregationAllowed();

	public boolean isMaxAggregationAllowed();

	public boolean isAverageAggregationAllowed();

	public boolean isCountAggregationAllowed();

	public boolean isCountDistinctAggregationAllowed();

	public boolean isSumTotalsAllowed();

	public boolean isAverageTotalsAllowed();

	public boolean isCountTotalsAllowed();

	public boolean isCountDistinctTotalsAllowed();

	public boolean isCalculatedTotalsAllowed();

	public String getTotalType();

	public boolean isHidden();

	public boolean isFilterAllowed();

	/**
	 * Null whenever isFilterAllowed is true.
	 */
	public String getFilterDisallowedMessage();

	public boolean isTemplateDataTypeDate();

	public boolean isConvertedTypeGeometry();

	public String getAccessFilterCode();

	public Integer getAppendLinkFieldId();

	public Integer getAppendLinkReportId();

	public boolean isCrossTabRowTotalAllowed();

	public boolean isCrossTabColumnTotalAllowed();

	public boolean isAggregationMandatory();

	public boolean isCrossTabColumnTotalTypeAllowed();

	public boolean isCrossTabRowTotalTypeAllowed();

	/**
	 * Read from stored report formats; null when none is set.
	 */
	public String getCrossTabColumnTotalType();

	public String getCrossTabRowTotalType();

	public boolean isTotalMandatory();

	public String getCalculatedFieldType();

	public boolean isViewLevelFilterSubQueryLinked();

	public boolean isDrillAnywhereAllowed();

	public boolean isDrillAnywhereEnabled();

	public boolean isAdvConditionalFormatPresent();

	public String getFieldTemplateUUID();

	/**
	 * True for any aggregation code other than GROUP.
	 */
	public boolean isContainsAggregation();

	public boolean isPackField();

	/**
	 * A greyed-out field is shown but cannot be used, and the template model also refuses it as a
	 * filter.
	 */
	public boolean isGreyedOut();
}
