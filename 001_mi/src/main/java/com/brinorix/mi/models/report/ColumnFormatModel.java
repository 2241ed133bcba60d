/*
 * Read-only view of one report column's format settings: its display, sort, font, border, total,
 * drill and pivot settings, alongside the report's source, view, fields and filters. Every member
 * is a getter, so callers cannot change an implementation through this interface. Most style
 * settings come back as strings, even sizes, widths and lengths, so parsing them is left to
 * whoever reads the model.
 */
package com.brinorix.mi.models.report;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * Format settings of one report column: display, fonts, borders, totals, sorting and formatter.
 */
public interface ColumnFormatModel {
	public Integer getReportId();

	public boolean isCodisplay();

	public String getDrillType();

	public List<String> getSourceFilters();

	public Integer getSourceId();

	public String getSourceName();

	public Integer getViewId();

	public String getViewName();

	/**
	 * Fields and filters are returned as lists of the ReportFieldModel interface. Java generics
	 * are invariant, so an implementation that stores a list of a concrete subtype cannot return
	 * that list directly.
	 */
	public List<ReportFieldModel> getFields();

	public boolean isDrillThroughEnabled();

	public boolean isDrillDownEnabled();

	public boolean isDrillAnywhereEnabled();

	public boolean isCodisplayEnabled();

	public List<ReportFieldModel> getFilters();

	public Integer getActiveRowLimit();

	public Integer getEditRowLimit();

	public boolean isShowDuplicateRecords();

	public String getMenuFieldHeading();

	public String getMenuFieldFormatter();

	public Map<String, String> getMappedFormatParameter();

	public String getDisplayColumn();

	public String getDisplayEmptyValues();

	public String getSortOrder();

	public String getSortValue();

	public String getSortDirection();

	public String getDataFont();

	public String getDataFontFamily();

	public String getDataFontSize();

	public String getDataFontColour();

	public String getDataFontWeight();

	public String getDataFontStyle();

	public String getDataTextDecoration();

	public String getTextAlign();

	public String getBackgroundColour();

	public String getMaxLength();

	public String getLeftBorder();

	public String getRightBorder();

	public String getTopBorder();

	public String getBottomBorder();

	public String getBorderColour();

	public String getBorderWidth();

	public String getDataFontWhiteSpace();

	/**
	 * Options are keyed by a string, and the raw CustomValue type leaves each option's value type
	 * open.
	 */
	public Map<String, ArrayList<CustomValue>> getCustomValues();

	public ArrayList<CustomValue<Integer>> getReportFields();

	public ArrayList<CustomValue<Integer>> getReportRows();

	public ArrayList<CustomValue<Integer>> getReportMeasures();

	public String getTotalType();

	public String getLabelSummaries();

	public String getSubTotal();

	public String getTotalStyle();

	public String getTotalFontFamily();

	public String getTotalFontSize();

	public String getTotalFontColour();

	public String getTotalFontWeight();

	public String getTotalFontStyle();

	public String getTotalTextDecoration();

	public String getTotalTextAlign();

	public String getTotalBackgroundColour();

	public boolean isPivot();

	public String getSuppressDups();

	public boolean isShowSummaryList();

	/**
	 * isBreak names the break setting. Break is a Java keyword, so no field can carry that exact
	 * name.
	 */
	public boolean isBreak();

	public boolean isRow();

	public boolean isColumn();

	public String getColumnWidth();

	public String getAnalyticalSummary();

	public boolean isHasAnalytic();

	public boolean isAnalyticPivotControlKey();

	public String getFieldTotal();

	public String getOutputLocationCode();

	public boolean isOlap();

	public String getNullsAsZeros();

	public String getAggregationType();

	public ArrayList<OptionViewInitModel> getDisplayViews();

	public boolean isReturnsHtml();

	public boolean isSortPermitted();

	public boolean isCustomFunction();

	public boolean getCustomFunctionHasAggregation();

	public Map<String, String> getDefaultDataStyles();

	public boolean isSimpleCalculatedField();

	public boolean getCalculatedFieldHasAggregation();
}
