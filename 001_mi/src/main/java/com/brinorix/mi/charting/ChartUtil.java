package com.brinorix.mi.charting;

import com.brinorix.mi.charting.auto.AutoChartMatchResult;
import com.brinorix.mi.charting.auto.AutoChartMatcher;
import com.brinorix.mi.charting.auto.ChartFieldProblem;
import com.brinorix.mi.charting.auto.MultiChartMatcher;
import com.brinorix.mi.charting.auto.TrellisMatcher;
import com.brinorix.mi.charting.trending.ChartTrendType;
import com.brinorix.mi.custom.format.OrgRefCodeFormatter;
import com.brinorix.mi.data.ChartAnalyticFieldBean;
import com.brinorix.mi.data.ChartFieldBean;
import com.brinorix.mi.data.ReportAlertBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldParameterBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.util.ChartObject;
import com.brinorix.mi.util.TrellisDataset;
import com.brinorix.mi.util.TrendableDataset;
import com.brinorix.util.OrgCache;
import com.brinorix.util.UtilString;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.log4j.Logger;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.DatasetRenderingOrder;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.category.StandardBarPainter;
import org.jfree.data.Range;
import org.jfree.data.category.CategoryDataset;
import org.jfree.data.general.Dataset;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYZDataset;

/**
 * Chart helpers shared by the chart builder, the formatters and the report output: the chart
 * type of a chart (auto charts resolved through the auto chart matchers), the problems of its
 * fields, which options its fields may have, brushing, time series granularity and a few
 * plot-building steps.
 */
public class ChartUtil {
	private static final Logger log = Logger.getLogger(ChartUtil.class);

	/**
	 * What a chart field contributes to the series of a chart.
	 */
	public enum SeriesSettingType {
		/** a series of values (an axis measure) */
		SERIES,
		/** a dimension that splits the data into coloured series */
		COLOUR,
		/** a measure that colours the data */
		METRICCOLOUR,
		/** a measure that sizes the data */
		SIZE,
		/** a date that steps the animation */
		ANIMATION,
		/** none of these */
		NONE;
	}

	private static final String[] COLOUR_LOCATIONS = { "COLOURCODE", "BUBBLECAT", "TRELLISCOLOUR" };
	private static final String[] SIZE_LOCATIONS = { "Z", "SIZE", "TRELLISSIZE" };
	private static final String[] SERIES_LOCATIONS = { "Y", "TRELLISROW", "TRELLISCOLUMN" };
	private static final String[] CATEGORY_LOCATIONS = { "X", "COLOURCODE", "BUBBLECAT", "TRELLISCOLUMN", "TRELLISROW", "TRELLISCOLOUR", "LABEL" };

	/**
	 * The chart types whose X axis may run along time.
	 */
	private static final Set<String> TIME_SERIES_TYPES = new HashSet<String>();
	static {
		String[] types = { "LINE", "STEPPED", "AREA", "STACKEDAREA", "VERTICALBAR", "STACKEDVERTICALBAR", "AUTO", "TIMESERIES" };
		for (String t : types)
			TIME_SERIES_TYPES.add(t);
	}

	/**
	 * The chart type of the chart; an auto chart gives the kind of auto chart it resolves to.
	 * Null for a chart with no type, or a type that is not a chart type.
	 */
	public static ChartType getChartType(ReportWrapperBean rwb, Integer chartId) {
		String type = rwb.getChartType(chartId);
		if (type == null)
			return null;
		if ("AUTO".equals(type))
			return getAutoChartType(rwb, chartId);
		try {
			return ChartType.valueOf(type);
		} catch (IllegalArgumentException e) {
			log.debug("Not a chart type: " + type);
			return null;
		}
	}

	/**
	 * The effective chart type: the sub chart type for an auto chart, the chart type otherwise.
	 */
	private static ChartType getEffectiveChartType(ReportWrapperBean rwb, Integer chartId) {
		if ("AUTO".equals(rwb.getChartType(chartId)))
			return getAutoSubChartType(rwb, chartId);
		return getChartType(rwb, chartId);
	}

	private static AutoChartMatcher[] getAutoChartMatchers() {
		return new AutoChartMatcher[] { new MultiChartMatcher(), new TrellisMatcher() };
	}

	/**
	 * The first successful match of the auto chart matchers (multi chart first, then trellis),
	 * with the problems of the chart's fields; null when neither fits.
	 */
	private static AutoChartMatchResult matchAutoChart(ReportWrapperBean rwb, Integer chartId) {
		for (AutoChartMatcher matcher : getAutoChartMatchers()) {
			AutoChartMatchResult result = matcher.matches(rwb, chartId);
			if (result != null && result.isSuccess())
				return result;
		}
		return null;
	}

	/**
	 * The kind of auto chart and the chart type that draws it, from the first matcher that
	 * fits; null when neither fits. Only the types are worked out, not the field problems.
	 */
	private static ChartType[] matchAutoChartType(ReportWrapperBean rwb, Integer chartId) {
		for (AutoChartMatcher matcher : getAutoChartMatchers()) {
			ChartType matched = matcher.getChartTypeMatch(rwb, chartId);
			if (matched != null)
				return new ChartType[] { matcher.getChartType(), matched };
		}
		return null;
	}

	/**
	 * The kind of auto chart an AUTO chart resolves to: GISMAP when its first column field is a
	 * geometry, MULTI or TRELLIS when a matcher fits, VALUE for a single measure alone, TREEMAP
	 * for dimensions with no row fields; null otherwise.
	 */
	public static ChartType getAutoChartType(ReportWrapperBean rwb, Integer chartId) {
		if (rwb.isAutoGISChart(chartId))
			return ChartType.GISMAP;
		ChartType[] match = matchAutoChartType(rwb, chartId);
		if (match != null)
			return match[0];
		return getAutoFallbackType(rwb, chartId);
	}

	/**
	 * The chart type that draws an AUTO chart: GISMAP for a geometry chart, the matched type
	 * when a matcher fits (such as VERTICALBAR, LINE, SCATTER or GROUPHEATMAP), otherwise the
	 * same fallback as getAutoChartType.
	 */
	public static ChartType getAutoSubChartType(ReportWrapperBean rwb, Integer chartId) {
		if (rwb.isAutoGISChart(chartId))
			return ChartType.GISMAP;
		ChartType[] match = matchAutoChartType(rwb, chartId);
		if (match != null)
			return match[1];
		return getAutoFallbackType(rwb, chartId);
	}

	private static ChartType getAutoFallbackType(ReportWrapperBean rwb, Integer chartId) {
		int dimensions = 0;
		int measures = 0;
		List<ChartFieldBean> fields = new ArrayList<ChartFieldBean>(rwb.getChartFields(chartId, "TRELLISCOLUMN"));
		int rowFields = rwb.getChartFields(chartId, "TRELLISROW").size();
		fields.addAll(rwb.getChartFields(chartId, "TRELLISROW"));
		for (ChartFieldBean cfb : fields) {
			if (cfb.getChartAnalyticFieldUUID() != null)
				continue;
			if (cfb.isFieldMeasure(rwb))
				measures++;
			else
				dimensions++;
		}
		if (dimensions == 0 && measures == 1)
			return ChartType.VALUE;
		if (dimensions > 0 && rowFields == 0)
			return ChartType.TREEMAP;
		return null;
	}

	/**
	 * The category a chart type is listed under: COLUMN, BAR, LINE, AREA, PIE, SCATTER,
	 * COMBICHARTS, MAP, GAUGE, FINANCIAL or OTHER.
	 */
	public static String getChartCategory(ChartType type) {
		return type == null ? null : type.getCategory();
	}

	/**
	 * True when charts of the given type may draw their X axis along time.
	 */
	public static boolean tsAllowed(String chartType) {
		return chartType != null && TIME_SERIES_TYPES.contains(chartType);
	}

	/**
	 * True when the chart draws bubbles: scatter and bubble charts, bubble maps, and auto charts
	 * drawn as scatters.
	 */
	public static boolean chartIsBubbleType(ReportWrapperBean rwb, Integer chartId) {
		ChartType type = getEffectiveChartType(rwb, chartId);
		return type == ChartType.SCATTER || type == ChartType.BUBBLE || type == ChartType.GISBUBBLEMAP;
	}

	/**
	 * Drops every brushed value, on both axes.
	 */
	public static void clearAllBrushing(ReportWrapperBean rwb) {
		clearDomainBrushing(rwb);
		clearRangeBrushing(rwb);
	}

	public static void clearDomainBrushing(ReportWrapperBean rwb) {
		if (rwb.getBrushableDomainSelection() != null)
			rwb.getBrushableDomainSelection().clear();
	}

	public static void clearRangeBrushing(ReportWrapperBean rwb) {
		if (rwb.getBrushableRangeSelection() != null)
			rwb.getBrushableRangeSelection().clear();
	}

	/**
	 * The date field a time series chart runs along: the X field of a chart drawn as a time
	 * series, or the first date column field of an auto chart; null when there is none.
	 */
	public static ChartFieldBean getTimeSeriesField(ReportWrapperBean rwb, Integer chartId) {
		if ("AUTO".equals(rwb.getChartType(chartId))) {
			for (ChartFieldBean cfb : rwb.getChartFields(chartId, "TRELLISCOLUMN")) {
				if (cfb.getChartAnalyticFieldUUID() != null)
					continue;
				ReportFieldBean field = rwb.getFields().get(cfb.getFieldId());
				if (field != null && MIReportProcess.isDate(field.getConvertedDataType()))
					return cfb;
			}
			return null;
		}
		if (rwb.hasTimeSeriesChart(chartId))
			return rwb.getChartField(chartId, "X");
		return null;
	}

	/**
	 * The time unit a time series chart groups its dates by: the chart's TIMEGRANULARITY format,
	 * else the default.
	 */
	public static String getChartGranularity(ReportWrapperBean rwb, Integer chartId) {
		ReportFormatBean format = rwb.getReportFormat("CHART", null, "TIMEGRANULARITY", null, chartId);
		if (format != null && !UtilString.isNullOrEmpty(format.getFormatCode()))
			return format.getFormatCode();
		return getDefaultGranularity(rwb, chartId);
	}

	/**
	 * The time unit a new time series chart groups its dates by: DAY for a date, HOUR for a time
	 * of day; null when the chart has no time series field.
	 */
	public static String getDefaultGranularity(ReportWrapperBean rwb, Integer chartId) {
		ChartFieldBean timeField = getTimeSeriesField(rwb, chartId);
		if (timeField == null)
			return null;
		ReportFieldBean field = rwb.getFields().get(timeField.getFieldId());
		if (field != null && "TIME".equals(field.getConvertedDataType()))
			return "HOUR";
		return "DAY";
	}

	/**
	 * What the chart field contributes to the chart's series, from its location and whether it
	 * is a measure.
	 */
	public static SeriesSettingType getFieldSeriesSettingsType(ReportWrapperBean rwb, Integer chartId, Integer chartFieldId) {
		ChartFieldBean cfb = findChartField(rwb, chartId, chartFieldId);
		if (cfb == null || cfb.getLocation() == null)
			return SeriesSettingType.NONE;
		String location = cfb.getLocation();
		boolean measure = cfb.isFieldMeasure(rwb);
		if ("TIMEANIMATION".equals(location))
			return SeriesSettingType.ANIMATION;
		if (contains(SIZE_LOCATIONS, location))
			return measure ? SeriesSettingType.SIZE : SeriesSettingType.NONE;
		if (contains(COLOUR_LOCATIONS, location))
			return measure ? SeriesSettingType.METRICCOLOUR : SeriesSettingType.COLOUR;
		if (contains(SERIES_LOCATIONS, location))
			return measure ? SeriesSettingType.SERIES : SeriesSettingType.NONE;
		if ("X".equals(location) && measure && chartIsBubbleType(rwb, chartId))
			return SeriesSettingType.SERIES;
		return SeriesSettingType.NONE;
	}

	private static ChartFieldBean findChartField(ReportWrapperBean rwb, Integer chartId, Integer chartFieldId) {
		if (chartFieldId == null)
			return null;
		for (ChartFieldBean cfb : rwb.getChartFields(chartId)) {
			if (chartFieldId.equals(cfb.getChartFieldId()))
				return cfb;
		}
		return null;
	}

	private static boolean contains(String[] values, String value) {
		for (String v : values)
			if (v.equals(value))
				return true;
		return false;
	}

	/**
	 * True when the chart field can be given a sort: a dimension on a category location of a
	 * report that is not a pivot, other than a trend or the date of a time series.
	 */
	public static boolean fieldHasSort(ReportWrapperBean rwb, Integer chartId, ChartFieldBean cfb) {
		if (cfb == null || cfb.getChartAnalyticFieldUUID() != null)
			return false;
		if ("PIVOT".equals(rwb.getReportHeader().getDataOutputCode()))
			return false;
		if (!contains(CATEGORY_LOCATIONS, cfb.getLocation()))
			return false;
		if (cfb.isFieldMeasure(rwb))
			return false;
		ChartFieldBean timeField = getTimeSeriesField(rwb, chartId);
		return timeField == null || !timeField.getChartFieldId().equals(cfb.getChartFieldId());
	}

	/**
	 * True when the chart field's categories can be sorted by series value: a sortable
	 * dimension of a chart drawn from category or pie data.
	 */
	public static boolean isSeriesSortValidForField(ReportWrapperBean rwb, Integer chartId, ChartFieldBean cfb) {
		if (!fieldHasSort(rwb, chartId, cfb))
			return false;
		ChartType type = getEffectiveChartType(rwb, chartId);
		if (type == null)
			return false;
		DataSetType dst = type.getDataSetType();
		return dst == DataSetType.CATEGORY || dst == DataSetType.PIE || dst == DataSetType.COMBINEDRANGE;
	}

	/**
	 * True when the chart field's report field has alerts (conditional formats).
	 */
	public static Boolean isFieldHasConditionalFormatting(ChartFieldBean cfb, ReportWrapperBean rwb) {
		if (cfb == null || cfb.getFieldId() == null)
			return Boolean.FALSE;
		List<ReportAlertBean> alerts = rwb.getAlertsForField(cfb.getFieldId());
		return Boolean.valueOf(alerts != null && alerts.size() > 0);
	}

	/**
	 * True when the chart's colour field has alerts (conditional formats).
	 */
	public static boolean isColourFieldHasConditionalFormatting(ReportWrapperBean rwb, ChartObject chart) {
		if (chart == null)
			return false;
		ChartFieldBean colourField = rwb.getChartColourField(chart.getChart().getChartId());
		return colourField != null && isFieldHasConditionalFormatting(colourField, rwb).booleanValue();
	}

	/**
	 * True when the chart's colour field is formatted from a reference code list, whose codes
	 * carry their own colours.
	 */
	public static boolean isColourFieldHasReferenceCodeColour(ReportWrapperBean rwb, ChartObject chart) {
		if (chart == null)
			return false;
		ChartFieldBean colourField = rwb.getChartColourField(chart.getChart().getChartId());
		if (colourField == null || colourField.getFieldId() == null)
			return false;
		Map<String, ReportFieldParameterBean> parameters = rwb.getMergedFieldParameters(colourField.getFieldId(), OrgRefCodeFormatter.class.getName());
		return parameters != null && parameters.get("REFTYPECODE") != null && parameters.get("REFTYPECODE").getParameterValue() != null;
	}

	/**
	 * True when the chart splits its dates into one line per year (SPLITYEARS).
	 */
	public static boolean hasYearlyComparison(ReportWrapperBean rwb, Integer chartId) {
		ReportFormatBean format = rwb.getReportFormat("CHART", null, "SPLITYEARS", null, chartId);
		return format != null && ("YES".equals(format.getFormatCode()) || "TRUE".equalsIgnoreCase(format.getFormatCode()));
	}

	/**
	 * True when a field on the chart has an analytical function.
	 */
	public static boolean hasFunctionField(ReportWrapperBean rwb, Integer chartId) {
		for (ChartFieldBean cfb : rwb.getChartFields(chartId)) {
			if (cfb.getFieldId() != null && rwb.getAnalyticalFunction(cfb.getFieldId()) != null)
				return true;
		}
		return false;
	}

	/**
	 * True when the chart's series can be combined into one for a trend: the chart has more
	 * than one measure series, or its series are split by a colour field.
	 */
	public static boolean isCombinedSeriesAllowed(ReportWrapperBean rwb, Integer chartId) {
		int series = 0;
		for (ChartFieldBean cfb : rwb.getChartFields(chartId)) {
			if (cfb.getChartAnalyticFieldUUID() != null)
				continue;
			SeriesSettingType type = getFieldSeriesSettingsType(rwb, chartId, cfb.getChartFieldId());
			if (type == SeriesSettingType.SERIES)
				series++;
			else if (type == SeriesSettingType.COLOUR)
				return true;
		}
		return series > 1;
	}

	/**
	 * True when the chart lets the user pick which series are shown.
	 */
	public static boolean isVisibleSeriesSelectionAllowed(ReportWrapperBean rwb, Integer chartId) {
		return rwb.hasVisibleSeriesChart(chartId);
	}

	/**
	 * True when the trend type can be drawn on the chart: trends, averages and accumulations go
	 * on charts of category, XY or combined-range data (accumulations not on scatters), and
	 * forecasts only on charts along time.
	 */
	public static boolean isTrendTypeValidForChart(ReportWrapperBean rwb, Integer chartId, ChartTrendType trendType) {
		ChartType type = getEffectiveChartType(rwb, chartId);
		if (type == null || trendType == null)
			return false;
		DataSetType dst = type.getDataSetType();
		boolean xyz = dst == DataSetType.XYZ;
		boolean drawable = dst == DataSetType.CATEGORY || dst == DataSetType.XY || xyz || dst == DataSetType.COMBINEDRANGE
				|| dst == DataSetType.COMBINEDRANGEXY;
		if (!drawable || type == ChartType.BOXANDWHISKER || type == ChartType.SPIDER || type == ChartType.CATEGORYPIE)
			return false;
		switch (trendType) {
			case FORECAST:
				return getTimeSeriesField(rwb, chartId) != null;
			case ACCUMULATION:
				return !xyz;
			default:
				return true;
		}
	}

	/**
	 * The name a trend series is shown under, from its function type.
	 */
	public static String getTrendFieldNamePrefix(ChartAnalyticFieldBean analyticField) {
		String function = analyticField.getFunctionType();
		if ("FORECAST".equals(function))
			return UtilString.getResourceString("mi.text.forecast");
		if ("AVERAGE".equals(function))
			return UtilString.getResourceString("mi.text.average");
		if ("ACCUMULATION".equals(function))
			return UtilString.getResourceString("mi.text.accumulation");
		return UtilString.getResourceString("mi.text.trend");
	}

	/**
	 * The problems of the chart's fields. An auto chart gives the problems found by the matcher
	 * that fits it. Any other chart is checked against the field areas of its type: fields on a
	 * colour or size location the type does not have, more fields on an area than it takes, and
	 * then its trends.
	 */
	public static List<ChartFieldProblem> getChartFieldProblems(ReportWrapperBean rwb, Integer chartId) {
		List<ChartFieldProblem> problems = new ArrayList<ChartFieldProblem>();
		String chartType = rwb.getChartType(chartId);
		if (chartType == null)
			return problems;
		if ("AUTO".equals(chartType)) {
			AutoChartMatchResult result = matchAutoChart(rwb, chartId);
			if (result != null)
				problems.addAll(result.getProblems());
			return problems;
		}

		boolean pivot = "PIVOT".equals(rwb.getReportHeader().getDataOutputCode());
		ChartFieldDefinition[] definitions = pivot ? ChartFieldDefinitions.getPivotFieldDefinitions(chartType)
				: ChartFieldDefinitions.getFieldDefinitions(chartType);
		if (definitions != null) {
			for (ChartFieldBean cfb : rwb.getChartFields(chartId)) {
				if (cfb.getChartAnalyticFieldUUID() != null || cfb.getLocation() == null)
					continue;
				ChartFieldDefinition definition = null;
				for (ChartFieldDefinition d : definitions) {
					if (cfb.getLocation().equals(d.getAxisCode())) {
						definition = d;
						break;
					}
				}
				if (definition == null) {
					if (contains(COLOUR_LOCATIONS, cfb.getLocation()))
						problems.add(new ChartFieldProblem(cfb, ChartFieldProblem.ProblemType.COLOURNOTAPPLICABLE, "error.chart.problem.colour.msg"));
					else if (contains(SIZE_LOCATIONS, cfb.getLocation()))
						problems.add(new ChartFieldProblem(cfb, ChartFieldProblem.ProblemType.SIZENOTAPPLICABLE, "error.chart.problem.size.msg"));
					continue;
				}
				if (definition.getMaxFields() > 0 && cfb.getLocationOrder() != null && cfb.getLocationOrder().intValue() > definition.getMaxFields()) {
					problems.add(new ChartFieldProblem(cfb, ChartFieldProblem.ProblemType.LIMITREACHED, "error.chart.max.n.fields.chart.type",
							new String[] { String.valueOf(definition.getMaxFields()) }));
				}
			}
		}
		problems.addAll(getChartAnalyticFieldProblems(rwb, chartId, Collections.unmodifiableList(problems)));
		return problems;
	}

	/**
	 * The problems of the chart's trend fields, given the problems already found: a trend whose
	 * field is not (or only with a problem) on the chart at the trend's location, and a trend the
	 * chart cannot draw.
	 */
	public static List<ChartFieldProblem> getChartAnalyticFieldProblems(ReportWrapperBean rwb, Integer chartId, List<ChartFieldProblem> problems) {
		List<ChartFieldProblem> result = new ArrayList<ChartFieldProblem>();
		ChartObject chart = rwb.getChart(chartId);
		if (chart == null)
			return result;
		for (ChartFieldBean cfb : rwb.getChartFields(chartId)) {
			if (cfb.getChartAnalyticFieldUUID() == null)
				continue;
			ChartAnalyticFieldBean analytic = chart.getAnalyticField(cfb.getChartAnalyticFieldUUID());
			if (analytic == null)
				continue;
			if (!analyticBackingFieldOnChart(analytic, cfb.getLocation(), rwb, chartId, problems)) {
				result.add(new ChartFieldProblem(cfb, ChartFieldProblem.ProblemType.ANALYTICFIELDNOTONCHART, "error.chart.problem.trend.field.msg"));
				continue;
			}
			ChartTrendType trendType = null;
			try {
				trendType = ChartTrendType.valueOf(analytic.getFunctionType());
			} catch (Exception e) {
				// an unknown function type cannot be drawn
			}
			if (!isTrendTypeValidForChart(rwb, chartId, trendType))
				result.add(new ChartFieldProblem(cfb, ChartFieldProblem.ProblemType.ANALYTICNOTAPPLICABLE, "error.chart.problem.trend.msg"));
		}
		return result;
	}

	/**
	 * True when the field a trend is calculated on is on the chart at the given location, as a
	 * plain (non-trend) field that has none of the given problems.
	 */
	public static boolean analyticBackingFieldOnChart(ChartAnalyticFieldBean analytic, String location, ReportWrapperBean rwb, Integer chartId,
			List<ChartFieldProblem> problems) {
		Set<Integer> problemFields = new HashSet<Integer>();
		if (problems != null) {
			for (ChartFieldProblem p : problems)
				if (p.getChartFieldBean() != null)
					problemFields.add(p.getChartFieldBean().getChartFieldId());
		}
		Collection<ChartFieldBean> fields = location == null ? rwb.getChartFields(chartId) : rwb.getChartFields(chartId, location);
		for (ChartFieldBean cfb : fields) {
			if (cfb.getChartAnalyticFieldUUID() != null)
				continue;
			if (analytic.getFieldId() != null && analytic.getFieldId().equals(cfb.getFieldId()) && !problemFields.contains(cfb.getChartFieldId()))
				return true;
		}
		return false;
	}

	/**
	 * True when the organisation shows charts animated in the browser (ACTIVECHARTS).
	 */
	public static boolean isActiveChartsEnabled(Integer orgId) {
		String value = orgParm(orgId, "ACTIVECHARTS");
		return "TRUE".equalsIgnoreCase(value) || "YES".equalsIgnoreCase(value) || "ON".equalsIgnoreCase(value);
	}

	/**
	 * The style of the organisation's animated charts (ACTIVECHARTSSTYLE).
	 */
	public static String getActiveChartsStyle(Integer orgId) {
		return orgParm(orgId, "ACTIVECHARTSSTYLE");
	}

	private static String orgParm(Integer orgId, String name) {
		try {
			return OrgCache.getInstance().getOrgParm(orgId, name);
		} catch (Exception e) {
			log.error("Unable to read organisation parameter " + name + ": " + e, e);
			return null;
		}
	}

	/**
	 * Draws a second data set over the plot's own: lines (or the points of a scatter's trend)
	 * on dataset index 1, drawn after the primary data.
	 */
	public static void applySecondaryDataSet(CustomXYPlot plot, ReportWrapperBean rwb, XYDataset dataSet) {
		if (dataSet == null)
			return;
		plot.setDataset(1, dataSet);
		if (dataSet instanceof XYZDataset)
			plot.setRenderer(1, new CustomXYLineAndShapeRenderer(rwb));
		else
			plot.setRenderer(1, new CustomXYLineAndShapeRenderer(rwb, true));
		plot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
		if (dataSet instanceof TimeSeriesCollection)
			addAccumulationAxis(plot, dataSet, true);
	}

	/**
	 * Draws a second data set over the plot's own as lines on dataset index 1.
	 */
	public static void applySecondaryDataSet(CustomCategoryPlot plot, ReportWrapperBean rwb, CategoryDataset dataSet) {
		if (dataSet == null)
			return;
		plot.setDataset(1, dataSet);
		plot.setRenderer(1, new CustomLineAndShapeRenderer());
		plot.setDatasetRenderingOrder(DatasetRenderingOrder.FORWARD);
		addAccumulationAxis(plot, dataSet, true);
	}

	/**
	 * When the plot's second data set holds an accumulation (running percentage of the total),
	 * maps it to a 0 to 100% axis of its own, shown when showAxis is set.
	 */
	public static void addAccumulationAxis(XYPlot plot, XYDataset dataSet, boolean showAxis) {
		if (!isAccumulation(dataSet, dataSet.getSeriesCount()))
			return;
		int index = plot.indexOf(dataSet);
		if (index < 0)
			return;
		plot.setRangeAxis(1, createAccumulationAxis(showAxis));
		plot.mapDatasetToRangeAxis(index, 1);
	}

	/**
	 * When the plot's second data set holds an accumulation (running percentage of the total),
	 * maps it to a 0 to 100% axis of its own, shown when showAxis is set.
	 */
	public static void addAccumulationAxis(CategoryPlot plot, CategoryDataset dataSet, boolean showAxis) {
		if (!isAccumulation(dataSet, dataSet.getRowCount()))
			return;
		int index = plot.indexOf(dataSet);
		if (index < 0)
			return;
		plot.setRangeAxis(1, createAccumulationAxis(showAxis));
		plot.mapDatasetToRangeAxis(index, 1);
	}

	private static boolean isAccumulation(Dataset dataSet, int seriesCount) {
		if (!(dataSet instanceof TrendableDataset))
			return false;
		for (int s = 0; s < seriesCount; s++) {
			if (((TrendableDataset) dataSet).getTrendType(s) == ChartTrendType.ACCUMULATION)
				return true;
		}
		return false;
	}

	private static NumberAxis createAccumulationAxis(boolean visible) {
		NumberAxis axis = new NumberAxis();
		axis.setRange(new Range(0, 100));
		axis.setAutoRange(false);
		axis.setNumberFormatOverride(new DecimalFormat("0'%'"));
		axis.setVisible(visible);
		return axis;
	}

	/**
	 * A chart of the single cell of a one-by-one trellis: bars for a bar trellis, lines along
	 * time for a line trellis, bubbles for a scatter trellis, with the given axis labels. The
	 * second data set is not drawn here.
	 */
	public static JFreeChart createTrellis(TrellisDataset rows, TrellisDataset cols, String title, ReportWrapperBean wrapper, String domainLabel,
			String rangeLabel) {
		String rowKey = null;
		for (String key : rows.getSortedKeys(TrellisDataset.Direction.ROW)) {
			rowKey = key;
			break;
		}
		Object dataSet = rows.getDataSet(rowKey, rows.getColumnKey(0));
		ChartType type = rows.getType();
		Plot plot;
		if (type == ChartType.LINE) {
			CustomXYPlot xyPlot = new CustomXYPlot();
			xyPlot.setDataset((XYDataset) dataSet);
			xyPlot.setDomainAxis(new CustomDateAxis(domainLabel));
			xyPlot.setRangeAxis(new NumberAxis(rangeLabel));
			xyPlot.setRenderer(new CustomXYLineAndShapeRenderer(wrapper));
			plot = xyPlot;
		} else if (type == ChartType.SCATTER) {
			CustomXYPlot xyPlot = new CustomXYPlot();
			xyPlot.setDataset((XYDataset) dataSet);
			xyPlot.setDomainAxis(new NumberAxis(domainLabel));
			xyPlot.setRangeAxis(new NumberAxis(rangeLabel));
			xyPlot.setRenderer(new CustomXYBubbleRenderer(wrapper));
			plot = xyPlot;
		} else {
			CustomStackedBarRenderer renderer = new CustomStackedBarRenderer(wrapper);
			renderer.setBarPainter(new StandardBarPainter());
			renderer.setShadowVisible(false);
			CustomCategoryPlot catPlot = new CustomCategoryPlot((CategoryDataset) dataSet, new CategoryAxis(domainLabel), new NumberAxis(rangeLabel),
					renderer);
			catPlot.setOrientation(type == ChartType.HORIZONTALBAR ? PlotOrientation.HORIZONTAL : PlotOrientation.VERTICAL);
			plot = catPlot;
		}
		return new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, false);
	}
}
