/*
 * Holds one view field template as a serializable bean whose private fields all start as null and
 * are read and written only through their own get/set pairs. Nothing here validates, converts or
 * links values, so every property may be null or any string or number the caller sets. Field names
 * begin with a capital letter while the accessors follow the usual get/set pattern. Bean tools
 * therefore see properties by the accessor names, and Java serialization sees them by the field
 * names.
 */
package com.brinorix.mi.xml.v1;

import java.io.Serializable;
import java.math.BigDecimal;

/**
 * A view field (field template) in a version 1 export file.
 */
public class ReportFieldTemplateBeanV1 implements Serializable {

	/**
	 * Renaming a field such as this one changes the default serialized form, so objects written
	 * before the rename no longer restore it. Renaming the getter instead changes the bean
	 * property name, which here is accessCode.
	 */
	private String AccessCode = null;
	private String AccessFilterCode = null;
	private Integer AssociatedReportId = null;
	/**
	 * The Boolean fields, this one and the other *Permitted ones, have three states: true, false,
	 * or null when not set. Unboxing a null into a boolean throws NullPointerException.
	 */
	private Boolean CalculationPermitted = null;
	private String ChildColumnName = null;
	private String ColumnName = null;
	private String CustomDataType = null;
	private String DataTypeCode = null;
	/**
	 * Stored as given with no range check, so negative or null counts pass through unchanged.
	 */
	private Integer DecimalCount = null;
	private String DefaultGroupFunctionCode = null;
	private Boolean DisplayPermitted = null;
	private String FieldTypeCode = null;
	private String FormatCode = null;
	private String GroupCode = null;
	private Boolean GroupingPermitted = null;
	private Integer HierarchyLevel = null;
	private String LongDescription = null;
	/**
	 * Kept as a BigDecimal number rather than a date object, and this class does no conversion.
	 * BigDecimal is immutable, so the reference shared with the caller cannot change under this
	 * bean.
	 */
	private BigDecimal ModifiedDate = null;
	private String RefRltshpTypeCode = null;
	private String RefTypeCode = null;
	private String ReportSymbol = null;
	/**
	 * Held as plain text, and the bean neither parses nor checks it.
	 */
	private String SQLClause = null;
	private String ShortDescription = null;
	/**
	 * Integer fields like this one default to null rather than 0. Compare them with equals,
	 * because == on boxed values matches reliably only in the small cached range.
	 */
	private Integer SortOrder = null;
	private Boolean SortPermitted = null;
	private String StatusCode = null;
	private Integer SubViewId = null;
	private String TrendCode = null;
	private String ValidationFunctionName = null;
	private Integer ViewId = null;

	public String getAccessCode() {
		return AccessCode;
	}

	public void setAccessCode(String accessCode) {
		this.AccessCode = accessCode;
	}

	public String getAccessFilterCode() {
		return AccessFilterCode;
	}

	public void setAccessFilterCode(String accessFilterCode) {
		this.AccessFilterCode = accessFilterCode;
	}

	public Integer getAssociatedReportId() {
		return AssociatedReportId;
	}

	public void setAssociatedReportId(Integer associatedReportId) {
		this.AssociatedReportId = associatedReportId;
	}

	public Boolean getCalculationPermitted() {
		return CalculationPermitted;
	}

	public void setCalculationPermitted(Boolean calculationPermitted) {
		this.CalculationPermitted = calculationPermitted;
	}

	public String getChildColumnName() {
		return ChildColumnName;
	}

	public void setChildColumnName(String childColumnName) {
		this.ChildColumnName = childColumnName;
	}

	public String getColumnName() {
		return ColumnName;
	}

	public void setColumnName(String columnName) {
		this.ColumnName = columnName;
	}

	public String getCustomDataType() {
		return CustomDataType;
	}

	public void setCustomDataType(String customDataType) {
		this.CustomDataType = customDataType;
	}

	public String getDataTypeCode() {
		return DataTypeCode;
	}

	public void setDataTypeCode(String dataTypeCode) {
		this.DataTypeCode = dataTypeCode;
	}

	public Integer getDecimalCount() {
		return DecimalCount;
	}

	public void setDecimalCount(Integer decimalCount) {
		this.DecimalCount = decimalCount;
	}

	public String getDefaultGroupFunctionCode() {
		return DefaultGroupFunctionCode;
	}

	public void setDefaultGroupFunctionCode(String defaultGroupFunctionCode) {
		this.DefaultGroupFunctionCode = defaultGroupFunctionCode;
	}

	public Boolean getDisplayPermitted() {
		return DisplayPermitted;
	}

	public void setDisplayPermitted(Boolean displayPermitted) {
		this.DisplayPermitted = displayPermitted;
	}

	public String getFieldTypeCode() {
		return FieldTypeCode;
	}

	public void setFieldTypeCode(String fieldTypeCode) {
		this.FieldTypeCode = fieldTypeCode;
	}

	public String getFormatCode() {
		return FormatCode;
	}

	public void setFormatCode(String formatCode) {
		this.FormatCode = formatCode;
	}

	public String getGroupCode() {
		return GroupCode;
	}

	public void setGroupCode(String groupCode) {
		this.GroupCode = groupCode;
	}

	public Boolean getGroupingPermitted() {
		return GroupingPermitted;
	}

	public void setGroupingPermitted(Boolean groupingPermitted) {
		this.GroupingPermitted = groupingPermitted;
	}

	public Integer getHierarchyLevel() {
		return HierarchyLevel;
	}

	public void setHierarchyLevel(Integer hierarchyLevel) {
		this.HierarchyLevel = hierarchyLevel;
	}

	public String getLongDescription() {
		return LongDescription;
	}

	public void setLongDescription(String longDescription) {
		this.LongDescription = longDescription;
	}

	public BigDecimal getModifiedDate() {
		return ModifiedDate;
	}

	public void setModifiedDate(BigDecimal modifiedDate) {
		this.ModifiedDate = modifiedDate;
	}

	public String getRefRltshpTypeCode() {
		return RefRltshpTypeCode;
	}

	public void setRefRltshpTypeCode(String refRltshpTypeCode) {
		this.RefRltshpTypeCode = refRltshpTypeCode;
	}

	public String getRefTypeCode() {
		return RefTypeCode;
	}

	public void setRefTypeCode(String refTypeCode) {
		this.RefTypeCode = refTypeCode;
	}

	public String getReportSymbol() {
		return ReportSymbol;
	}

	public void setReportSymbol(String reportSymbol) {
		this.ReportSymbol = reportSymbol;
	}

	/**
	 * The name after get starts with two capitals, so bean introspection keeps the property name
	 * as SQLClause rather than lowering the first letter.
	 */
	public String getSQLClause() {
		return SQLClause;
	}

	/**
	 * The parameter name sQLClause comes from lowering only the first letter of SQLClause, and it
	 * has no effect outside this method.
	 */
	public void setSQLClause(String sQLClause) {
		this.SQLClause = sQLClause;
	}

	public String getShortDescription() {
		return ShortDescription;
	}

	public void setShortDescription(String shortDescription) {
		this.ShortDescription = shortDescription;
	}

	public Integer getSortOrder() {
		return SortOrder;
	}

	public void setSortOrder(Integer sortOrder) {
		this.SortOrder = sortOrder;
	}

	public Boolean getSortPermitted() {
		return SortPermitted;
	}

	public void setSortPermitted(Boolean sortPermitted) {
		this.SortPermitted = sortPermitted;
	}

	public String getStatusCode() {
		return StatusCode;
	}

	public void setStatusCode(String statusCode) {
		this.StatusCode = statusCode;
	}

	public Integer getSubViewId() {
		return SubViewId;
	}

	public void setSubViewId(Integer subViewId) {
		this.SubViewId = subViewId;
	}

	public String getTrendCode() {
		return TrendCode;
	}

	public void setTrendCode(String trendCode) {
		this.TrendCode = trendCode;
	}

	public String getValidationFunctionName() {
		return ValidationFunctionName;
	}

	public void setValidationFunctionName(String validationFunctionName) {
		this.ValidationFunctionName = validationFunctionName;
	}

	public Integer getViewId() {
		return ViewId;
	}

	public void setViewId(Integer viewId) {
		this.ViewId = viewId;
	}

}
