/*
 * Describes, without setters, the series format of one chart in a report, identified by
 * getReportId and getChartId. Most settings come back as plain Strings that this interface does
 * not interpret, so numbers, colours and flags are parsed by the caller. The exceptions are the
 * three field lists, the two string lists, the custom value map and the Boolean flags.
 * ChartSeriesFormatModelSaveImpl fills it from posted JSON and hands back each value as it was
 * sent.
 */
package com.brinorix.mi.models.report;

import java.util.ArrayList;
import java.util.Map;

/**
 * Format settings of a chart's series: colours, styles, alerts, trends and colour schemes. A null value means the setting is not stored.
 */
public interface ChartSeriesFormatModel {
	public Integer getReportId();

	/**
	 * Pairs report fields with Integer values through CustomValue; getColourFields and
	 * getSizeFields use the same element type, so one piece of handling code fits all three lists.
	 */
	public ArrayList<CustomValue<Integer>> getReportFields();

	public ArrayList<CustomValue<Integer>> getColourFields();

	public ArrayList<CustomValue<Integer>> getSizeFields();

	public String getSeriescolor();

	public String getSeriesbordercolour();

	public String getSeriesborderwidth();

	public String getSeriesshowalerts();

	public String getSeriesalertposition();

	public String getSeriesalertstyle();

	public String getSerieschart();

	public String getSeriesstyle();

	public String getSerieslinethickness();

	public String getSerieslinestyle();

	public String getShowlineshapes();

	public String getSeriesbackgroundcolour();

	public String getSeriesopacity();

	public String getRadarseriesopacity();

	public String getSeriesborderstyle();

	public String getSerieslabel();

	public String getSeriessecondaryaxis();

	public String getSeriesstylegradient();

	public String getSeriescolortwo();

	public String getSeriestrend();

	public String getPivotformat();

	public String getMaxcolour();

	public String getAnimationspeed();

	public String getColdivergetype();

	public String getDivergetop();

	public String getDivergebottom();

	public String getDivergemiddle();

	/**
	 * Unlike the single-string settings, the heat colour scheme is a list of strings;
	 * getMapbandcolour below has the same shape.
	 */
	public ArrayList<String> getGroupheatcolourscheme();

	public String getBubbleshading();

	public String getGisbasepointsize();

	public String getGisopacity();

	public String getGisbordercolour();

	public String getGispolygonopacity();

	public ArrayList<String> getMapbandcolour();

	public String getColourclasses();

	public String getClasscount();

	public String getSliderseries();

	public String getChartType();

	/**
	 * CustomValue is used here without a type argument, so callers get its values with the type
	 * argument erased.
	 */
	public Map<String, ArrayList<CustomValue>> getCustomValues();

	public Integer getChartId();

	/**
	 * Returns a Boolean wrapper rather than boolean, so it can be null, and unboxing it in a
	 * condition such as if (model.isPivotReport()) then throws NullPointerException.
	 */
	public Boolean isPivotReport();

	public String getTimeSeries();

	public String getSeriesSummaryType();

	public String getSelectionStyle();

	public String getMinBubbleSize();

	public String getMaxBubbleSize();

	public String getHeatMinBubbleSize();

	public String getColourTypeConditional();

	public String getColourType();

	/**
	 * getColourOnly, getSortTypeOnly and getSortDirectionOnly are nullable Booleans too, so
	 * Boolean.TRUE.equals(...) tests them without unboxing.
	 */
	public Boolean getColourOnly();

	public String getColourTypeRefcode();

	public String getColourTypeMonochrome();

	public String getMonoBase();

	public String getSeriesSortType();

	public String getSeriesSortDirection();

	public String getSeriesSortTarget();

	public Boolean getSortTypeOnly();

	public Boolean getSortDirectionOnly();

	public String getMetricColourType();

	public String getColourTypeMetricConditional();

	public String getColourTypeMetricView();

	public String getColourTypeMetricCustom();

	public String getMetricColour();

	/**
	 * The trending settings from here to the end are all plain strings, including numeric ones
	 * such as alpha, beta, gamma and period counts, so any conversion or range check is done by
	 * the caller.
	 */
	public String getTrendingvariables();

	public String getTrendingvariablealpha();

	public String getTrendingvariablebeta();

	public String getTrendingvariablegamma();

	public String getTrendingvariableapproach();

	public String getTrendingvariablenumperiods();

	public String getTrendingvariableorder();

	public String getTrendingvariableperiodsforward();

	public String getTrendingvariablemissingvalues();

	public String getTrendingvariablecontinuereal();

	public String getTrendingcombinedseries();

	public String getTrendingvariableconfidenceintervals();

	public String getTrendingvariablepredictionintervals();

	public String getTrendingvariableintervalrange();
}
