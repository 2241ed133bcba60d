/*
 * Carries one chart's series format exactly as posted. fromJSON lets Gson build an instance
 * through the no-argument constructor and fill each private field whose name equals a JSON member
 * name, and every getter returns its field unchanged. Nothing is parsed, defaulted or validated
 * here, so a border width stays text and a member absent from the JSON leaves its field null. Gson
 * matches names exactly and case-sensitively, so the field names are the JSON keys, and renaming a
 * field silently stops that key from being read. For example,
 * {"seriescolor":"#ff0000","pivotReport":true} gives getSeriescolor() "#ff0000", isPivotReport()
 * TRUE and null from every other getter.
 */
package com.brinorix.mi.models.report;

import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Map;

/**
 * Series format settings posted by the chart format page, read from JSON to be saved.
 */
public class ChartSeriesFormatModelSaveImpl implements ChartSeriesFormatModel {
	/**
	 * Which report and chart these settings belong to is taken only from the posted body; both
	 * stay null if the JSON omits them.
	 */
	private Integer reportId;
	/**
	 * Gson reads the declared generic type of these three lists, so each element is built as a
	 * CustomValue with Integer as its type argument; a missing or null member leaves the list null
	 * rather than empty.
	 */
	private ArrayList<CustomValue<Integer>> reportFields;
	private ArrayList<CustomValue<Integer>> colourFields;
	private ArrayList<CustomValue<Integer>> sizeFields;
	private String seriescolor;
	private String seriesbordercolour;
	private String seriesborderwidth;
	private String seriesshowalerts;
	private String seriesalertposition;
	private String seriesalertstyle;
	private String serieschart;
	private String seriesstyle;
	private String serieslinethickness;
	private String serieslinestyle;
	private String showlineshapes;
	private String seriesbackgroundcolour;
	private String seriesopacity;
	private String radarseriesopacity;
	private String seriesborderstyle;
	private String serieslabel;
	private String seriessecondaryaxis;
	private String seriesstylegradient;
	private String seriescolortwo;
	private String seriestrend;
	private String pivotformat;
	private String maxcolour;
	private String animationspeed;
	private String coldivergetype;
	private String divergetop;
	private String divergebottom;
	private String divergemiddle;
	/**
	 * Filled from a JSON array of strings; if a single string is sent in place of the array, Gson
	 * throws rather than wrapping it.
	 */
	private ArrayList<String> groupheatcolourscheme;
	private String bubbleshading;
	private String gisbasepointsize;
	private String gisopacity;
	private String gisbordercolour;
	private String gispolygonopacity;
	private ArrayList<String> mapbandcolour;
	private String colourclasses;
	private String classcount;
	private String sliderseries;
	private String chartType;
	/**
	 * Gson builds this map from a JSON object whose member names become the keys; if a member name
	 * is repeated in that object, Gson throws a JsonSyntaxException for the duplicate key.
	 */
	private Map<String, ArrayList<CustomValue>> customValues;
	private Integer chartId;
	/**
	 * Kept as a Boolean so that a missing member stays null and can be told apart from false; its
	 * getter is isPivotReport.
	 */
	private Boolean pivotReport;
	private String timeSeries;
	private String seriesSummaryType;
	private String selectionStyle;
	private String minBubbleSize;
	private String maxBubbleSize;
	private String heatMinBubbleSize;
	private String colourTypeConditional;
	private String colourType;
	/**
	 * colourOnly here, and sortTypeOnly and sortDirectionOnly below, are nullable flags in the
	 * same way as pivotReport.
	 */
	private Boolean colourOnly;
	private String colourTypeRefcode;
	private String colourTypeMonochrome;
	private String monoBase;
	private String seriesSortType;
	private String seriesSortDirection;
	private String seriesSortTarget;
	private Boolean sortTypeOnly;
	private Boolean sortDirectionOnly;
	private String metricColourType;
	private String colourTypeMetricConditional;
	private String colourTypeMetricView;
	private String colourTypeMetricCustom;
	private String metricColour;
	/**
	 * The trending settings are kept as text even where they hold numbers; if a JSON number is
	 * sent for one of them, Gson stores its string form.
	 */
	private String trendingvariables;
	private String trendingvariablealpha;
	private String trendingvariablebeta;
	private String trendingvariablegamma;
	private String trendingvariableapproach;
	private String trendingvariablenumperiods;
	private String trendingvariableorder;
	private String trendingvariableperiodsforward;
	private String trendingvariablemissingvalues;
	private String trendingvariablecontinuereal;
	private String trendingcombinedseries;
	private String trendingvariableconfidenceintervals;
	private String trendingvariablepredictionintervals;
	private String trendingvariableintervalrange;

	/**
	 * @param json the model as JSON
	 * @return the model, or null for null or empty input
	 */
	public static ChartSeriesFormatModel fromJSON(String json) {
		// A fresh Gson with default settings is used on every call, so no custom naming policy or
		// type adapter applies. Malformed JSON, or a value Gson cannot convert to a field's type
		// (such as text for chartId), makes this throw instead of returning a partial model.
		return new Gson().fromJson(json, ChartSeriesFormatModelSaveImpl.class);
	}

	/**
	 * Gson creates instances through this public no-argument constructor. Any field initializer
	 * added to the class would take effect only because of it, since without one Gson allocates
	 * the object without running a constructor.
	 */
	public ChartSeriesFormatModelSaveImpl() {
	}

	@Override
	public Integer getReportId() {
		return reportId;
	}

	@Override
	public ArrayList<CustomValue<Integer>> getReportFields() {
		// Returns the list Gson built, not a copy, so a change a caller makes to it is seen by
		// every later call on this model.
		return reportFields;
	}

	@Override
	public ArrayList<CustomValue<Integer>> getColourFields() {
		return colourFields;
	}

	@Override
	public ArrayList<CustomValue<Integer>> getSizeFields() {
		return sizeFields;
	}

	@Override
	public String getSeriescolor() {
		return seriescolor;
	}

	@Override
	public String getSeriesbordercolour() {
		return seriesbordercolour;
	}

	@Override
	public String getSeriesborderwidth() {
		return seriesborderwidth;
	}

	@Override
	public String getSeriesshowalerts() {
		return seriesshowalerts;
	}

	@Override
	public String getSeriesalertposition() {
		return seriesalertposition;
	}

	@Override
	public String getSeriesalertstyle() {
		return seriesalertstyle;
	}

	@Override
	public String getSerieschart() {
		return serieschart;
	}

	@Override
	public String getSeriesstyle() {
		return seriesstyle;
	}

	@Override
	public String getSerieslinethickness() {
		return serieslinethickness;
	}

	@Override
	public String getSerieslinestyle() {
		return serieslinestyle;
	}

	@Override
	public String getShowlineshapes() {
		return showlineshapes;
	}

	@Override
	public String getSeriesbackgroundcolour() {
		return seriesbackgroundcolour;
	}

	@Override
	public String getSeriesopacity() {
		return seriesopacity;
	}

	@Override
	public String getRadarseriesopacity() {
		return radarseriesopacity;
	}

	@Override
	public String getSeriesborderstyle() {
		return seriesborderstyle;
	}

	@Override
	public String getSerieslabel() {
		return serieslabel;
	}

	@Override
	public String getSeriessecondaryaxis() {
		return seriessecondaryaxis;
	}

	@Override
	public String getSeriesstylegradient() {
		return seriesstylegradient;
	}

	@Override
	public String getSeriescolortwo() {
		return seriescolortwo;
	}

	@Override
	public String getSeriestrend() {
		return seriestrend;
	}

	@Override
	public String getPivotformat() {
		return pivotformat;
	}

	@Override
	public String getMaxcolour() {
		return maxcolour;
	}

	@Override
	public String getAnimationspeed() {
		return animationspeed;
	}

	@Override
	public String getColdivergetype() {
		return coldivergetype;
	}

	@Override
	public String getDivergetop() {
		return divergetop;
	}

	@Override
	public String getDivergebottom() {
		return divergebottom;
	}

	@Override
	public String getDivergemiddle() {
		return divergemiddle;
	}

	@Override
	public ArrayList<String> getGroupheatcolourscheme() {
		return groupheatcolourscheme;
	}

	@Override
	public String getBubbleshading() {
		return bubbleshading;
	}

	@Override
	public String getGisbasepointsize() {
		return gisbasepointsize;
	}

	@Override
	public String getGisopacity() {
		return gisopacity;
	}

	@Override
	public String getGisbordercolour() {
		return gisbordercolour;
	}

	@Override
	public String getGispolygonopacity() {
		return gispolygonopacity;
	}

	@Override
	public ArrayList<String> getMapbandcolour() {
		return mapbandcolour;
	}

	@Override
	public String getColourclasses() {
		return colourclasses;
	}

	@Override
	public String getClasscount() {
		return classcount;
	}

	@Override
	public String getSliderseries() {
		return sliderseries;
	}

	@Override
	public String getChartType() {
		return chartType;
	}

	@Override
	public Map<String, ArrayList<CustomValue>> getCustomValues() {
		// Returns the map as Gson built it, so callers share it and can change it; it is null, not
		// empty, when the JSON has no customValues member.
		return customValues;
	}

	@Override
	public Integer getChartId() {
		return chartId;
	}

	@Override
	public Boolean isPivotReport() {
		// Returns the wrapper as stored, so a caller writing if (model.isPivotReport()) gets a
		// NullPointerException whenever the JSON omitted pivotReport.
		return pivotReport;
	}

	@Override
	public String getTimeSeries() {
		return timeSeries;
	}

	@Override
	public String getSeriesSummaryType() {
		return seriesSummaryType;
	}

	@Override
	public String getSelectionStyle() {
		return selectionStyle;
	}

	@Override
	public String getMinBubbleSize() {
		return minBubbleSize;
	}

	@Override
	public String getMaxBubbleSize() {
		return maxBubbleSize;
	}

	@Override
	public String getHeatMinBubbleSize() {
		return heatMinBubbleSize;
	}

	@Override
	public String getColourTypeConditional() {
		return colourTypeConditional;
	}

	@Override
	public String getColourType() {
		return colourType;
	}

	@Override
	public Boolean getColourOnly() {
		return colourOnly;
	}

	@Override
	public String getColourTypeRefcode() {
		return colourTypeRefcode;
	}

	@Override
	public String getColourTypeMonochrome() {
		return colourTypeMonochrome;
	}

	@Override
	public String getMonoBase() {
		return monoBase;
	}

	@Override
	public String getSeriesSortType() {
		return seriesSortType;
	}

	@Override
	public String getSeriesSortDirection() {
		return seriesSortDirection;
	}

	@Override
	public String getSeriesSortTarget() {
		return seriesSortTarget;
	}

	@Override
	public Boolean getSortTypeOnly() {
		return sortTypeOnly;
	}

	@Override
	public Boolean getSortDirectionOnly() {
		return sortDirectionOnly;
	}

	@Override
	public String getMetricColourType() {
		return metricColourType;
	}

	@Override
	public String getColourTypeMetricConditional() {
		return colourTypeMetricConditional;
	}

	@Override
	public String getColourTypeMetricView() {
		return colourTypeMetricView;
	}

	@Override
	public String getColourTypeMetricCustom() {
		return colourTypeMetricCustom;
	}

	@Override
	public String getMetricColour() {
		return metricColour;
	}

	@Override
	public String getTrendingvariables() {
		// Returned exactly as posted; nothing here checks it against the individual trending
		// values that follow.
		return trendingvariables;
	}

	@Override
	public String getTrendingvariablealpha() {
		return trendingvariablealpha;
	}

	@Override
	public String getTrendingvariablebeta() {
		return trendingvariablebeta;
	}

	@Override
	public String getTrendingvariablegamma() {
		return trendingvariablegamma;
	}

	@Override
	public String getTrendingvariableapproach() {
		return trendingvariableapproach;
	}

	@Override
	public String getTrendingvariablenumperiods() {
		return trendingvariablenumperiods;
	}

	@Override
	public String getTrendingvariableorder() {
		return trendingvariableorder;
	}

	@Override
	public String getTrendingvariableperiodsforward() {
		return trendingvariableperiodsforward;
	}

	@Override
	public String getTrendingvariablemissingvalues() {
		return trendingvariablemissingvalues;
	}

	@Override
	public String getTrendingvariablecontinuereal() {
		return trendingvariablecontinuereal;
	}

	@Override
	public String getTrendingcombinedseries() {
		return trendingcombinedseries;
	}

	@Override
	public String getTrendingvariableconfidenceintervals() {
		return trendingvariableconfidenceintervals;
	}

	@Override
	public String getTrendingvariablepredictionintervals() {
		return trendingvariablepredictionintervals;
	}

	@Override
	public String getTrendingvariableintervalrange() {
		// Last of the getters. A new setting needs a field whose name equals its JSON key, a
		// getter here and a matching method in ChartSeriesFormatModel.
		return trendingvariableintervalrange;
	}
}
