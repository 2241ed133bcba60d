/*
 * Holds one column's format settings as posted in JSON, with one field behind each
 * ColumnFormatModel getter. fromJSON has Gson build the object through the no-argument constructor
 * and fill the fields by reflection, matching each JSON key to the field of the same name, so
 * renaming a field changes the key it reads. A key missing from the JSON leaves its field at the
 * Java default: null for objects and false for booleans, so a getter cannot tell an absent flag
 * from one posted as false. Nothing in the class changes the fields after parsing.
 */
package com.brinorix.mi.models.report;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Column format settings posted by the column format page, read from JSON to be saved.
 */
public class ColumnFormatModelSaveImpl implements ColumnFormatModel {
	/**
	 * Field names are the JSON keys, so they must match the keys the page posts, case included.
	 */
	private Integer reportId;
	private boolean codisplay;
	private String drillType;
	private List<String> sourceFilters;
	private Integer sourceId;
	private String sourceName;
	private Integer viewId;
	private String viewName;
	/**
	 * Stored as the concrete ReportFieldModelImpl so that Gson can create each element, because
	 * Gson cannot build an interface type on its own.
	 */
	private List<ReportFieldModelImpl> fields;
	private boolean drillThroughEnabled;
	private boolean drillDownEnabled;
	private boolean drillAnywhereEnabled;
	private boolean codisplayEnabled;
	private List<ReportFieldModelImpl> filters;
	private Integer activeRowLimit;
	private Integer editRowLimit;
	private boolean showDuplicateRecords;
	private String menuFieldHeading;
	private String menuFieldFormatter;
	private Map<String, String> mappedFormatParameter;
	private String displayColumn;
	private String displayEmptyValues;
	private String sortOrder;
	private String sortValue;
	private String sortDirection;
	private String dataFont;
	private String dataFontFamily;
	private String dataFontSize;
	private String dataFontColour;
	private String dataFontWeight;
	private String dataFontStyle;
	private String dataTextDecoration;
	private String textAlign;
	private String backgroundColour;
	private String maxLength;
	private String leftBorder;
	private String rightBorder;
	private String topBorder;
	private String bottomBorder;
	private String borderColour;
	private String borderWidth;
	private String dataFontWhiteSpace;
	/**
	 * The raw CustomValue leaves the value type unknown to Gson. Under Gson's default settings
	 * each value is therefore read as a plain JSON value: numbers as Double and objects as maps.
	 */
	private Map<String, ArrayList<CustomValue>> customValues;
	/**
	 * Here the element type names Integer, so Gson reads each option's value as an Integer. A
	 * fractional or non-numeric value makes the parse fail.
	 */
	private ArrayList<CustomValue<Integer>> reportFields;
	private ArrayList<CustomValue<Integer>> reportRows;
	private ArrayList<CustomValue<Integer>> reportMeasures;
	private String totalType;
	private String labelSummaries;
	private String subTotal;
	private String totalStyle;
	private String totalFontFamily;
	private String totalFontSize;
	private String totalFontColour;
	private String totalFontWeight;
	private String totalFontStyle;
	private String totalTextDecoration;
	private String totalTextAlign;
	private String totalBackgroundColour;
	private boolean pivot;
	private String suppressDups;
	private boolean showSummaryList;
	/**
	 * The posted key is "break", a Java keyword that cannot name a field. The annotation maps that
	 * key onto breakField, and isBreak reads it back.
	 */
	@SerializedName("break")
	private boolean breakField;
	private boolean row;
	private boolean column;
	private String columnWidth;
	private String analyticalSummary;
	private boolean hasAnalytic;
	private boolean analyticPivotControlKey;
	private String fieldTotal;
	private String outputLocationCode;
	private boolean olap;
	private String nullsAsZeros;
	private String aggregationType;
	private ArrayList<OptionViewInitModel> displayViews;
	private boolean returnsHtml;
	private boolean sortPermitted;
	private boolean customFunction;
	private boolean customFunctionHasAggregation;
	private Map<String, String> defaultDataStyles;
	private boolean simpleCalculatedField;
	private boolean calculatedFieldHasAggregation;

	/**
	 * @param json the model as JSON
	 * @return the model, or null for null or empty input
	 */
	public static ColumnFormatModel fromJSON(String json) {
		// A new Gson instance with default settings is used on each call. Unknown keys in the JSON
		// are ignored, and malformed JSON or a value of the wrong type throws a
		// JsonSyntaxException instead of returning null.
		return new Gson().fromJson(json, ColumnFormatModelSaveImpl.class);
	}

	/**
	 * Gson calls this no-argument constructor to create the instance before writing the fields.
	 */
	public ColumnFormatModelSaveImpl() {
	}

	@Override
	public Integer getReportId() {
		// This is an Integer, not an int, so a report id missing from the JSON stays null rather
		// than becoming 0.
		return reportId;
	}

	@Override
	public boolean isCodisplay() {
		return codisplay;
	}

	@Override
	public String getDrillType() {
		return drillType;
	}

	@Override
	public List<String> getSourceFilters() {
		return sourceFilters;
	}

	@Override
	public Integer getSourceId() {
		return sourceId;
	}

	@Override
	public String getSourceName() {
		return sourceName;
	}

	@Override
	public Integer getViewId() {
		return viewId;
	}

	@Override
	public String getViewName() {
		return viewName;
	}

	@Override
	public List<ReportFieldModel> getFields() {
		// Copies the entries into a new list of the interface type, since a
		// List<ReportFieldModelImpl> is not a List<ReportFieldModel> in Java. Each call makes a
		// new list, so adding or removing entries in it leaves the model unchanged, though the
		// elements themselves are shared. A missing fields key gives null, not an empty list.
		return fields == null ? null : new ArrayList<ReportFieldModel>(fields);
	}

	@Override
	public boolean isDrillThroughEnabled() {
		return drillThroughEnabled;
	}

	@Override
	public boolean isDrillDownEnabled() {
		return drillDownEnabled;
	}

	@Override
	public boolean isDrillAnywhereEnabled() {
		return drillAnywhereEnabled;
	}

	@Override
	public boolean isCodisplayEnabled() {
		return codisplayEnabled;
	}

	@Override
	public List<ReportFieldModel> getFilters() {
		// Works the same way as getFields: it returns a new list on each call, or null when
		// filters was absent from the JSON.
		return filters == null ? null : new ArrayList<ReportFieldModel>(filters);
	}

	@Override
	public Integer getActiveRowLimit() {
		// The row limits are Integer objects as well, so null means no limit was posted. Callers
		// must check for null before unboxing.
		return activeRowLimit;
	}

	@Override
	public Integer getEditRowLimit() {
		return editRowLimit;
	}

	@Override
	public boolean isShowDuplicateRecords() {
		return showDuplicateRecords;
	}

	@Override
	public String getMenuFieldHeading() {
		return menuFieldHeading;
	}

	@Override
	public String getMenuFieldFormatter() {
		return menuFieldFormatter;
	}

	@Override
	public Map<String, String> getMappedFormatParameter() {
		// Returns the stored map itself, so any change a caller makes is seen by later callers.
		// The same holds for every other list and map getter here except fields and filters.
		return mappedFormatParameter;
	}

	@Override
	public String getDisplayColumn() {
		return displayColumn;
	}

	@Override
	public String getDisplayEmptyValues() {
		return displayEmptyValues;
	}

	@Override
	public String getSortOrder() {
		return sortOrder;
	}

	@Override
	public String getSortValue() {
		return sortValue;
	}

	@Override
	public String getSortDirection() {
		return sortDirection;
	}

	@Override
	public String getDataFont() {
		return dataFont;
	}

	@Override
	public String getDataFontFamily() {
		return dataFontFamily;
	}

	@Override
	public String getDataFontSize() {
		return dataFontSize;
	}

	@Override
	public String getDataFontColour() {
		return dataFontColour;
	}

	@Override
	public String getDataFontWeight() {
		return dataFontWeight;
	}

	@Override
	public String getDataFontStyle() {
		return dataFontStyle;
	}

	@Override
	public String getDataTextDecoration() {
		return dataTextDecoration;
	}

	@Override
	public String getTextAlign() {
		return textAlign;
	}

	@Override
	public String getBackgroundColour() {
		return backgroundColour;
	}

	@Override
	public String getMaxLength() {
		// The maximum length is kept as posted text. If the page sends a JSON number, Gson stores
		// its text in this String field.
		return maxLength;
	}

	@Override
	public String getLeftBorder() {
		return leftBorder;
	}

	@Override
	public String getRightBorder() {
		return rightBorder;
	}

	@Override
	public String getTopBorder() {
		return topBorder;
	}

	@Override
	public String getBottomBorder() {
		return bottomBorder;
	}

	@Override
	public String getBorderColour() {
		return borderColour;
	}

	@Override
	public String getBorderWidth() {
		return borderWidth;
	}

	@Override
	public String getDataFontWhiteSpace() {
		return dataFontWhiteSpace;
	}

	@Override
	public Map<String, ArrayList<CustomValue>> getCustomValues() {
		return customValues;
	}

	@Override
	public ArrayList<CustomValue<Integer>> getReportFields() {
		return reportFields;
	}

	@Override
	public ArrayList<CustomValue<Integer>> getReportRows() {
		return reportRows;
	}

	@Override
	public ArrayList<CustomValue<Integer>> getReportMeasures() {
		return reportMeasures;
	}

	@Override
	public String getTotalType() {
		return totalType;
	}

	@Override
	public String getLabelSummaries() {
		return labelSummaries;
	}

	@Override
	public String getSubTotal() {
		return subTotal;
	}

	@Override
	public String getTotalStyle() {
		return totalStyle;
	}

	@Override
	public String getTotalFontFamily() {
		return totalFontFamily;
	}

	@Override
	public String getTotalFontSize() {
		return totalFontSize;
	}

	@Override
	public String getTotalFontColour() {
		return totalFontColour;
	}

	@Override
	public String getTotalFontWeight() {
		return totalFontWeight;
	}

	@Override
	public String getTotalFontStyle() {
		return totalFontStyle;
	}

	@Override
	public String getTotalTextDecoration() {
		return totalTextDecoration;
	}

	@Override
	public String getTotalTextAlign() {
		return totalTextAlign;
	}

	@Override
	public String getTotalBackgroundColour() {
		return totalBackgroundColour;
	}

	@Override
	public boolean isPivot() {
		// Pivot, row and column are independent booleans, and nothing here stops more than one of
		// them from being true.
		return pivot;
	}

	@Override
	public String getSuppressDups() {
		return suppressDups;
	}

	@Override
	public boolean isShowSummaryList() {
		return showSummaryList;
	}

	@Override
	public boolean isBreak() {
		return breakField;
	}

	@Override
	public boolean isRow() {
		return row;
	}

	@Override
	public boolean isColumn() {
		return column;
	}

	@Override
	public String getColumnWidth() {
		return columnWidth;
	}

	@Override
	public String getAnalyticalSummary() {
		return analyticalSummary;
	}

	@Override
	public boolean isHasAnalytic() {
		return hasAnalytic;
	}

	@Override
	public boolean isAnalyticPivotControlKey() {
		return analyticPivotControlKey;
	}

	@Override
	public String getFieldTotal() {
		return fieldTotal;
	}

	@Override
	public String getOutputLocationCode() {
		return outputLocationCode;
	}

	@Override
	public boolean isOlap() {
		return olap;
	}

	@Override
	public String getNullsAsZeros() {
		return nullsAsZeros;
	}

	@Override
	public String getAggregationType() {
		return aggregationType;
	}

	@Override
	public ArrayList<OptionViewInitModel> getDisplayViews() {
		return displayViews;
	}

	@Override
	public boolean isReturnsHtml() {
		return returnsHtml;
	}

	@Override
	public boolean isSortPermitted() {
		return sortPermitted;
	}

	@Override
	public boolean isCustomFunction() {
		return customFunction;
	}

	@Override
	public boolean getCustomFunctionHasAggregation() {
		return customFunctionHasAggregation;
	}

	@Override
	public Map<String, String> getDefaultDataStyles() {
		return defaultDataStyles;
	}

	@Override
	public boolean isSimpleCalculatedField() {
		return simpleCalculatedField;
	}

	@Override
	public boolean getCalculatedFieldHasAggregation() {
		return calculatedFieldHasAggregation;
	}
}
