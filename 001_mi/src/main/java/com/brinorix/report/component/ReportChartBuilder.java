package com.brinorix.report.component;

import com.brinorix.mi.charting.AutoPlotPlot;
import com.brinorix.mi.charting.ChartType;
import com.brinorix.mi.charting.ChartUtil;
import com.brinorix.mi.charting.ChartUtilAuto;
import com.brinorix.mi.charting.CustomDateAxis;
import com.brinorix.mi.charting.CustomDialPlot;
import com.brinorix.mi.charting.CustomMeterPlot;
import com.brinorix.mi.charting.CustomPiePlot;
import com.brinorix.mi.charting.CustomPiePlot3D;
import com.brinorix.mi.charting.CustomRingPlot;
import com.brinorix.mi.charting.CustomThermometerPlot;
import com.brinorix.mi.charting.CustomXYAreaRenderer;
import com.brinorix.mi.charting.CustomXYBarRenderer;
import com.brinorix.mi.charting.CustomXYBubbleRenderer;
import com.brinorix.mi.charting.CustomXYLineAndShapeRenderer;
import com.brinorix.mi.charting.CustomXYPlot;
import com.brinorix.mi.charting.FunnelPlot;
import com.brinorix.mi.charting.SpiderWebPlot;
import com.brinorix.mi.charting.SquarifiedTreemapPlot;
import com.brinorix.mi.charting.TreemapTooltipGenerator;
import com.brinorix.mi.charting.format.ChartFormatter;
import com.brinorix.mi.charting.format.DialFormatter;
import com.brinorix.mi.charting.format.PieFormatter;
import com.brinorix.mi.charting.format.SpiderwebFormatter;
import com.brinorix.mi.charting.format.ThermometerFormatter;
import com.brinorix.mi.charting.format.XYChartFormatter;
import com.brinorix.mi.data.ChartFieldBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.util.CategoryDataSet;
import com.brinorix.mi.util.GroupHeatMapDataSet;
import com.brinorix.mi.util.MeterDataSet;
import com.brinorix.mi.util.MultipleCategoryDataSet;
import com.brinorix.mi.util.MultipleCombinedRangeDataset;
import com.brinorix.mi.util.MultipleTimeSeriesDataSet;
import com.brinorix.mi.util.MultipleXYZDataSet;
import com.brinorix.mi.util.PieDataSet;
import com.brinorix.mi.util.SinglePointXYZDataSet;
import com.brinorix.mi.util.SubTrellisData;
import com.brinorix.mi.util.TimeSeriesDataSet;
import com.brinorix.mi.util.TreemapDataset;
import com.brinorix.mi.util.TrellisDataset;
import com.brinorix.mi.util.TrellisSubCategoryDataset;
import com.brinorix.report.ReportContext;
import com.brinorix.report.result.ReportDataValue;
import com.brinorix.report.result.ReportResultSet;
import com.brinorix.util.LanguageInfo;

import java.text.DecimalFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.axis.DateAxis;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.general.Dataset;
import org.jfree.data.time.Day;
import org.jfree.data.time.Hour;
import org.jfree.data.time.Minute;
import org.jfree.data.time.Month;
import org.jfree.data.time.Quarter;
import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.Second;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.Week;
import org.jfree.data.time.Year;
import org.jfree.util.TableOrder;

/**
 * Builds the chart of one section of a report the way the chart code expects it: the data set
 * the chart's type is drawn from (ChartType gives its kind), filled from the section's rows and
 * the chart's fields; the chart made from it by the auto chart utilities (the auto charts, value
 * charts, tree maps and group heat maps), or plainly for the types nothing else makes; and the
 * chart's formats applied by the formatter of its kind.
 */
class ReportChartBuilder {

	private static final Logger logger = Logger.getLogger(ReportChartBuilder.class);

	private final ReportContext context;
	private final ReportWrapperBean rwb;
	private final Integer chartId;
	private final int sectionIndex;
	private final ReportResultSet resultSet;
	private final ReportDataValue[][] rows;
	private final LanguageInfo lang;

	ReportChartBuilder(ReportContext context, Integer chartId, int sectionIndex) {
		this.context = context;
		this.rwb = context.getReport();
		this.chartId = chartId;
		this.sectionIndex = sectionIndex;
		this.resultSet = rwb.getResultSet();
		this.rows = resultSet.getSections().get(sectionIndex).getData();
		this.lang = context.getLanguageInfo();
	}

	/**
	 * The chart, formatted; null when its type is drawn elsewhere (maps) or its fields give no
	 * chart.
	 */
	JFreeChart build() throws Exception {
		String title = null;
		ReportFormatBean titleFormat = rwb.getReportFormat("CHART", null, "TITLE", null, chartId);
		if (titleFormat != null) {
			title = titleFormat.getDescription();
		}
		if ("AUTO".equals(rwb.getChartType(chartId))) {
			return auto(title);
		}
		ChartType type = ChartUtil.getChartType(rwb, chartId);
		if (type == null) {
			return null;
		}
		if (rwb.hasTimeSeriesChart(chartId.intValue())) {
			return timeSeries(title, type);
		}
		switch (type.getDataSetType()) {
			case CATEGORY:
				return category(title, type);
			case PIE:
				return pie(title, type);
			case XY:
				return timeSeries(title, type);
			case XYZ:
				return scatter(title);
			case METER:
				return meter(title, type);
			case VALUE:
				return ChartUtilAuto.createAutoValue(meterData("MEASURE"), title, rwb, chartId.intValue(), lang);
			case TREEMAP:
				return withTooltips(ChartUtilAuto.createAutoTreemap(treemap("LABEL", "SIZE", "COLOURCODE"), title, rwb, chartId.intValue(), lang));
			case GROUPHEATMAP:
				return ChartUtilAuto.createAutoGroupHeatMap(groupHeatMap(), title, rwb, chartId.intValue(), lang);
			default:
				logger.debug("No chart is drawn here for chart type " + type);
				return null;
		}
	}

	/* ---------------------------------------------------------------- auto charts */

	/**
	 * An auto chart: the kind the matchers resolve it to (multi, trellis, value or tree map) and
	 * the chart type that draws it.
	 */
	private JFreeChart auto(String title) throws Exception {
		ChartType kind = ChartUtil.getAutoChartType(rwb, chartId);
		if (kind == null) {
			return null;
		}
		ChartType sub = ChartUtil.getAutoSubChartType(rwb, chartId);
		int index = chartId.intValue();
		switch (kind) {
			case MULTI:
				return ChartUtilAuto.createAutoChart(title, multi(sub), rwb, index, lang, sub, null);
			case TRELLIS:
				if (sub == ChartType.GROUPHEATMAP) {
					return ChartUtilAuto.createAutoGroupHeatMap(groupHeatMap(), title, rwb, index, lang);
				}
				return ChartUtilAuto.createAutoTrellis(trellis(sub), null, title, rwb, index, lang, sub);
			case VALUE:
				List<ChartFieldBean> fields = rwb.getChartFields(chartId, "TRELLISCOLUMN", true);
				fields.addAll(rwb.getChartFields(chartId, "TRELLISROW", true));
				return ChartUtilAuto.createAutoValue(new MeterDataSet(sum(fields.get(0))), title, rwb, index, lang);
			case TREEMAP:
				return withTooltips(ChartUtilAuto.createAutoTreemap(treemap("TRELLISCOLUMN", "TRELLISSIZE", "TRELLISCOLOUR"), title, rwb, index, lang));
			default:
				logger.debug("No chart is drawn here for auto chart kind " + kind);
				return null;
		}
	}

	/**
	 * The data of a multi chart: one data set per measure of the side that holds several
	 * (keyed by its 0-based position there), over the dimensions of the other side.
	 */
	private Dataset multi(ChartType sub) {
		List<ChartFieldBean> colDims = new ArrayList<ChartFieldBean>();
		List<ChartFieldBean> colMeasures = new ArrayList<ChartFieldBean>();
		List<ChartFieldBean> rowDims = new ArrayList<ChartFieldBean>();
		List<ChartFieldBean> rowMeasures = new ArrayList<ChartFieldBean>();
		split("TRELLISCOLUMN", colDims, colMeasures);
		split("TRELLISROW", rowDims, rowMeasures);
		switch (sub) {
			case VERTICALBAR:
			case HORIZONTALBAR: {
				boolean vertical = sub == ChartType.VERTICALBAR;
				ChartFieldBean category = vertical ? colDims.get(0) : rowDims.get(0);
				List<ChartFieldBean> measures = vertical ? rowMeasures : colMeasures;
				MultipleCategoryDataSet data = new MultipleCategoryDataSet();
				for (int i = 0; i < measures.size(); i++) {
					CategoryDataSet ds = new CategoryDataSet();
					for (ReportDataValue[] row : rows) {
						add(ds, value(row, measures.get(i)), title(measures.get(i)), text(row, category));
					}
					data.addDataSet(String.valueOf(i), ds);
				}
				return data;
			}
			case LINE: {
				ChartFieldBean time = colDims.get(0);
				MultipleTimeSeriesDataSet data = new MultipleTimeSeriesDataSet();
				for (int i = 0; i < rowMeasures.size(); i++) {
					TimeSeriesDataSet ds = new TimeSeriesDataSet();
					TimeSeries series = new TimeSeries(title(rowMeasures.get(i)));
					for (ReportDataValue[] row : rows) {
						add(series, period(row, time), value(row, rowMeasures.get(i)));
					}
					ds.addSeries(series);
					data.addDataSet(String.valueOf(i), ds, rowMeasures.get(i));
				}
				return data;
			}
			case SCATTER: {
				boolean manyOnRows = rowMeasures.size() > 1;
				ChartFieldBean x = manyOnRows ? colMeasures.get(0) : rowMeasures.get(0);
				List<ChartFieldBean> ys = manyOnRows ? rowMeasures : colMeasures;
				MultipleXYZDataSet data = new MultipleXYZDataSet();
				for (int i = 0; i < ys.size(); i++) {
					data.addDataSet(String.valueOf(i), points(Arrays.asList(rows), x, ys.get(i), rwb.getChartField(chartId, "TRELLISSIZE"),
							rwb.getChartField(chartId, "TRELLISCOLOUR")), i);
				}
				return data;
			}
			case COMBINEDRANGECATEGORYVERTICAL:
			case COMBINEDRANGECATEGORYHORIZONTAL: {
				boolean vertical = sub == ChartType.COMBINEDRANGECATEGORYVERTICAL;
				List<ChartFieldBean> dims = vertical ? colDims : rowDims;
				List<ChartFieldBean> measures = vertical ? rowMeasures : colMeasures;
				MultipleCombinedRangeDataset data = new MultipleCombinedRangeDataset();
				for (int i = 0; i < measures.size(); i++) {
					MultipleCombinedRangeDataset.Data group = data.getOrCreateData(i, measures.get(i), title(measures.get(i)));
					for (ReportDataValue[] row : rows) {
						String axis = text(row, dims.get(0));
						CategoryDataSet ds = (CategoryDataSet) group.getDataSets().get(axis);
						if (ds == null) {
							ds = new CategoryDataSet();
							group.addDataSet(axis, ds);
						}
						add(ds, value(row, measures.get(i)), title(measures.get(i)), text(row, dims.get(1)));
					}
				}
				return data;
			}
			case COMBINEDRANGEXY: {
				MultipleCombinedRangeDataset data = new MultipleCombinedRangeDataset();
				for (int i = 0; i < rowMeasures.size(); i++) {
					MultipleCombinedRangeDataset.Data group = data.getOrCreateData(i, rowMeasures.get(i), title(rowMeasures.get(i)));
					for (ReportDataValue[] row : rows) {
						String axis = text(row, colDims.get(0));
						TimeSeriesDataSet ds = (TimeSeriesDataSet) group.getDataSets().get(axis);
						if (ds == null) {
							ds = new TimeSeriesDataSet();
							ds.addSeries(new TimeSeries(title(rowMeasures.get(i))));
							group.addDataSet(axis, ds);
						}
						add(ds.getSeries(0), period(row, colDims.get(1)), value(row, rowMeasures.get(i)));
					}
				}
				return data;
			}
			default:
				throw new IllegalArgumentException("Invalid auto chart sub chart type: " + sub);
		}
	}

	/**
	 * The data of a trellis chart: one cell per value of the dimensions that split the rows and
	 * the columns (the key "" where there is none), each with the measures over the dimension of
	 * its axis; the data set records the range of the values so that the cells can share axes.
	 */
	private TrellisDataset trellis(ChartType sub) {
		List<ChartFieldBean> colDims = new ArrayList<ChartFieldBean>();
		List<ChartFieldBean> colMeasures = new ArrayList<ChartFieldBean>();
		List<ChartFieldBean> rowDims = new ArrayList<ChartFieldBean>();
		List<ChartFieldBean> rowMeasures = new ArrayList<ChartFieldBean>();
		split("TRELLISCOLUMN", colDims, colMeasures);
		split("TRELLISROW", rowDims, rowMeasures);
		TrellisDataset data = new TrellisDataset(sub);
		boolean horizontal = sub == ChartType.HORIZONTALBAR;
		ChartFieldBean axis = null;
		ChartFieldBean rowSplit = null;
		ChartFieldBean colSplit = null;
		if (horizontal) {
			axis = rowDims.get(0);
			rowSplit = rowDims.size() > 1 ? rowDims.get(1) : null;
			colSplit = colDims.isEmpty() ? null : colDims.get(0);
		} else if (sub == ChartType.SCATTER) {
			rowSplit = rowDims.isEmpty() ? null : rowDims.get(0);
			colSplit = colDims.isEmpty() ? null : colDims.get(0);
		} else {
			axis = colDims.get(0);
			if (sub == ChartType.LINE) {
				for (ChartFieldBean dim : colDims) {
					if (isDate(dim)) {
						axis = dim;
						break;
					}
				}
			}
			rowSplit = rowDims.isEmpty() ? null : rowDims.get(0);
			for (ChartFieldBean dim : colDims) {
				if (dim != axis) {
					colSplit = dim;
				}
			}
		}
		if (sub == ChartType.SCATTER) {
			// a cell holds the points of the rows of its own row and column values
			Map<List<String>, List<ReportDataValue[]>> cells = new LinkedHashMap<List<String>, List<ReportDataValue[]>>();
			for (ReportDataValue[] row : rows) {
				List<String> key = Arrays.asList(text(row, rowSplit), text(row, colSplit));
				if (!cells.containsKey(key)) {
					cells.put(key, new ArrayList<ReportDataValue[]>());
				}
				cells.get(key).add(row);
			}
			for (Map.Entry<List<String>, List<ReportDataValue[]>> cell : cells.entrySet()) {
				SinglePointXYZDataSet points = points(cell.getValue(), colMeasures.get(0), rowMeasures.get(0),
						rwb.getChartField(chartId, "TRELLISSIZE"), rwb.getChartField(chartId, "TRELLISCOLOUR"));
				data.setDataSet(cell.getKey().get(0), cell.getKey().get(1), points);
				for (int s = 0; s < points.getSeriesCount(); s++) {
					for (int i = 0; i < points.getItemCount(s); i++) {
						data.includeRowValue(points.getYValue(s, i));
						data.includeColValue(points.getXValue(s, i));
					}
				}
			}
			return data;
		}
		List<ChartFieldBean> measures = horizontal ? colMeasures : rowMeasures;
		for (ReportDataValue[] row : rows) {
			String rowKey = text(row, rowSplit);
			String colKey = text(row, colSplit);
			SubTrellisData cell = data.getDataSet(rowKey, colKey);
			if (cell == null) {
				if (sub == ChartType.LINE) {
					TimeSeriesDataSet ds = new TimeSeriesDataSet();
					for (ChartFieldBean measure : measures) {
						ds.addSeries(new TimeSeries(title(measure)));
					}
					cell = ds;
				} else {
					cell = new TrellisSubCategoryDataset();
				}
				data.setDataSet(rowKey, colKey, cell);
			}
			for (int i = 0; i < measures.size(); i++) {
				Number value = value(row, measures.get(i));
				if (sub == ChartType.LINE) {
					RegularTimePeriod period = period(row, axis);
					add(((TimeSeriesDataSet) cell).getSeries(i), period, value);
					if (period != null && value != null) {
						data.includeRowValue(value.doubleValue());
						data.includeColValue(period.getFirstMillisecond());
					}
				} else {
					add((CategoryDataSet) cell, value, title(measures.get(i)), text(row, axis));
				}
			}
		}
		if (sub != ChartType.LINE) {
			// bars are stacked: the range holds the sums of each category
			for (String rowKey : data.getSortedKeys(TrellisDataset.Direction.ROW)) {
				for (String colKey : data.getSortedKeys(TrellisDataset.Direction.COL)) {
					CategoryDataSet cell = (CategoryDataSet) data.getDataSet(rowKey, colKey);
					for (int c = 0; cell != null && c < cell.getColumnCount(); c++) {
						double positive = 0;
						double negative = 0;
						for (int r = 0; r < cell.getRowCount(); r++) {
							Number n = cell.getValue(r, c);
							if (n != null && n.doubleValue() > 0) {
								positive += n.doubleValue();
							} else if (n != null) {
								negative += n.doubleValue();
							}
						}
						if (horizontal) {
							data.includeColValue(positive);
							data.includeColValue(negative);
						} else {
							data.includeRowValue(positive);
							data.includeRowValue(negative);
						}
					}
				}
			}
		}
		return data;
	}

	/**
	 * The table of a group heat map: the values of the row dimensions by the values of the column
	 * dimensions, each cell the sum of the colour measure (or the number of rows without one).
	 */
	private GroupHeatMapDataSet groupHeatMap() {
		List<ChartFieldBean> colDims = rwb.getChartFields(chartId, "TRELLISCOLUMN", true);
		List<ChartFieldBean> rowDims = rwb.getChartFields(chartId, "TRELLISROW", true);
		ChartFieldBean colour = rwb.getChartField(chartId, "TRELLISCOLOUR");
		GroupHeatMapDataSet data = new GroupHeatMapDataSet();
		for (ReportDataValue[] row : rows) {
			Number value = colour == null ? Integer.valueOf(1) : value(row, colour);
			String rowKey = joined(row, rowDims);
			String colKey = joined(row, colDims);
			if (value == null) {
				continue;
			}
			Number old = data.getRowIndex(rowKey) >= 0 && data.getColumnIndex(colKey) >= 0 ? data.getValue(rowKey, colKey) : null;
			data.setValue(old == null ? value.doubleValue() : old.doubleValue() + value.doubleValue(), rowKey, colKey);
		}
		return data;
	}

	/**
	 * The cells of a tree map: up to three levels of labels, sized by the size measure (or the
	 * first measure among the labels, or 1 a row), coloured by the colour field.
	 */
	private TreemapDataset treemap(String labelLocation, String sizeLocation, String colourLocation) {
		List<ChartFieldBean> labels = new ArrayList<ChartFieldBean>();
		List<ChartFieldBean> measures = new ArrayList<ChartFieldBean>();
		split(labelLocation, labels, measures);
		ChartFieldBean size = rwb.getChartField(chartId, sizeLocation);
		if (size == null && !measures.isEmpty()) {
			size = measures.get(0);
		}
		ChartFieldBean colour = rwb.getChartField(chartId, colourLocation);
		boolean metricColour = colour != null && colour.isFieldMeasure(rwb);
		TreemapDataset data = new TreemapDataset(metricColour);
		for (ReportDataValue[] row : rows) {
			Number value = size == null ? Integer.valueOf(1) : value(row, size);
			data.addValue(text(row, labels.size() > 0 ? labels.get(0) : null), text(row, labels.size() > 1 ? labels.get(1) : null),
					text(row, labels.size() > 2 ? labels.get(2) : null), value == null ? Integer.valueOf(0) : value,
					colour == null || metricColour ? null : text(row, colour), metricColour ? value(row, colour) : null, null);
		}
		return data;
	}

	/**
	 * A tree map with the tool tips of its cells (the plot draws a tool tip for each cell).
	 */
	private static JFreeChart withTooltips(JFreeChart treemap) {
		((SquarifiedTreemapPlot) ((AutoPlotPlot) treemap.getPlot()).getPlotList().get(0)).setTooltipGenerator(new TreemapTooltipGenerator(null, null));
		return treemap;
	}

	/* ---------------------------------------------------------------- other chart types */

	/**
	 * A chart of categories: the X field's values along the axis, a series per Y field.
	 */
	private JFreeChart category(String title, ChartType type) {
		ChartFieldBean x = rwb.getChartField(chartId, "X");
		List<ChartFieldBean> ys = rwb.getChartFields(chartId, "Y", true);
		CategoryDataSet ds = new CategoryDataSet();
		for (ChartFieldBean y : ys) {
			for (ReportDataValue[] row : rows) {
				add(ds, value(row, y), title(y), text(row, x));
			}
		}
		String xLabel = title(x);
		String yLabel = ys.isEmpty() ? "" : title(ys.get(0));
		String name = type.name();
		PlotOrientation orientation = name.contains("HORIZONTAL") ? PlotOrientation.HORIZONTAL : PlotOrientation.VERTICAL;
		JFreeChart jfc;
		switch (type) {
			case SPIDER:
				jfc = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, new SpiderWebPlot(ds), true);
				new SpiderwebFormatter(jfc, context, chartId.intValue(), sectionIndex).format();
				return jfc;
			case CATEGORYPIE:
				jfc = ChartFactory.createMultiplePieChart(title, ds, TableOrder.BY_ROW, true, false, false);
				new PieFormatter(jfc, context, chartId.intValue()).format();
				return jfc;
			case LINE:
			case STEPPED:
			case ZCHART:
				return ChartFactory.createLineChart(title, xLabel, yLabel, ds, orientation, true, false, false);
			case LINE3D:
				return ChartFactory.createLineChart3D(title, xLabel, yLabel, ds, orientation, true, false, false);
			case AREA:
				return ChartFactory.createAreaChart(title, xLabel, yLabel, ds, orientation, true, false, false);
			case STACKEDAREA:
				return ChartFactory.createStackedAreaChart(title, xLabel, yLabel, ds, orientation, true, false, false);
			case STACKEDVERTICALBAR:
			case STACKEDHORIZONTALBAR:
				return ChartFactory.createStackedBarChart(title, xLabel, yLabel, ds, orientation, true, false, false);
			case STACKEDVERTICALBAR3D:
				return ChartFactory.createStackedBarChart3D(title, xLabel, yLabel, ds, orientation, true, false, false);
			case VERTICALBAR3D:
			case HORIZONTALBAR3D:
				return ChartFactory.createBarChart3D(title, xLabel, yLabel, ds, orientation, true, false, false);
			case WATERFALL:
				return ChartFactory.createWaterfallChart(title, xLabel, yLabel, ds, orientation, true, false, false);
			case BOXANDWHISKER:
				logger.debug("No chart is drawn here for chart type " + type);
				return null;
			default:
				return ChartFactory.createBarChart(title, xLabel, yLabel, ds, orientation, true, false, false);
		}
	}

	/**
	 * A pie: a section per value of the X field, sized by the Y field.
	 */
	private JFreeChart pie(String title, ChartType type) {
		ChartFieldBean x = rwb.getChartField(chartId, "X");
		ChartFieldBean y = rwb.getChartField(chartId, "Y");
		PieDataSet ds = new PieDataSet();
		for (ReportDataValue[] row : rows) {
			Number value = value(row, y);
			if (value == null) {
				continue;
			}
			String key = text(row, x);
			Number old = ds.getIndex(key) >= 0 ? ds.getValue(key) : null;
			Number total = old == null ? value : Double.valueOf(old.doubleValue() + value.doubleValue());
			ds.setValue(key, total, total);
		}
		PiePlot plot;
		switch (type) {
			case PIE3D:
				plot = new CustomPiePlot3D(ds);
				break;
			case RING:
				plot = new CustomRingPlot(ds);
				break;
			case FUNNELCHART:
				plot = new FunnelPlot(ds);
				break;
			case PIE:
				plot = new CustomPiePlot(ds);
				break;
			default:
				logger.debug("No chart is drawn here for chart type " + type);
				return null;
		}
		JFreeChart jfc = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, true);
		new PieFormatter(jfc, context, chartId.intValue()).format();
		return jfc;
	}

	/**
	 * A chart along time: the X field's dates in periods of the chart's granularity, a series
	 * per Y field.
	 */
	private JFreeChart timeSeries(String title, ChartType type) {
		ChartFieldBean x = rwb.getChartField(chartId, "X");
		TimeSeriesDataSet ds = new TimeSeriesDataSet();
		String yLabel = "";
		for (ChartFieldBean y : rwb.getChartFields(chartId, "Y", true)) {
			TimeSeries series = new TimeSeries(title(y));
			for (ReportDataValue[] row : rows) {
				add(series, period(row, x), value(row, y));
			}
			ds.addSeries(series);
			yLabel = yLabel.length() == 0 ? title(y) : yLabel;
		}
		XYItemRenderer renderer;
		String name = type.name();
		if (name.contains("BAR")) {
			renderer = new CustomXYBarRenderer();
		} else if (name.startsWith("AREA") || name.equals("STACKEDAREA")) {
			renderer = new CustomXYAreaRenderer();
		} else {
			renderer = new CustomXYLineAndShapeRenderer(rwb);
		}
		CustomXYPlot plot = new CustomXYPlot(ds, new CustomDateAxis(title(x)), new NumberAxis(yLabel), renderer);
		JFreeChart jfc = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, true);
		new XYChartFormatter(jfc, context, sectionIndex, chartId.intValue()).format();
		return jfc;
	}

	/**
	 * A scatter or bubble chart: a point per row at the X and Y fields, sized by the Z field and
	 * coloured (a series each) by the colour field.
	 */
	private JFreeChart scatter(String title) {
		ChartFieldBean x = rwb.getChartField(chartId, "X");
		ChartFieldBean y = rwb.getChartField(chartId, "Y");
		SinglePointXYZDataSet ds = points(Arrays.asList(rows), x, y, rwb.getChartField(chartId, "Z"), rwb.getChartField(chartId, "BUBBLECAT"));
		ValueAxis xAxis = ds.getIsTimeSeries() ? new DateAxis(title(x)) : new NumberAxis(title(x));
		CustomXYPlot plot = new CustomXYPlot(ds, xAxis, new NumberAxis(title(y)), new CustomXYBubbleRenderer(rwb));
		JFreeChart jfc = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, true);
		new XYChartFormatter(jfc, context, sectionIndex, chartId.intValue()).format();
		return jfc;
	}

	/**
	 * A gauge of the MEASURE field's total: a dial, a thermometer or a meter.
	 */
	private JFreeChart meter(String title, ChartType type) {
		MeterDataSet ds = meterData("MEASURE");
		Plot plot;
		if (type == ChartType.DIAL) {
			plot = new CustomDialPlot(ds);
		} else if (type == ChartType.THERMOMETER) {
			plot = new CustomThermometerPlot(ds);
		} else {
			// the meter writes its value into its tool tip
			CustomMeterPlot meter = new CustomMeterPlot(ds);
			meter.setTtFormat(new DecimalFormat());
			plot = meter;
		}
		JFreeChart jfc = new JFreeChart(title, JFreeChart.DEFAULT_TITLE_FONT, plot, true);
		if (type == ChartType.DIAL) {
			new DialFormatter(jfc, context, ds, chartId.intValue(), sectionIndex).format();
		} else if (type == ChartType.THERMOMETER) {
			new ThermometerFormatter(jfc, context, ds, chartId.intValue(), sectionIndex).format();
		}
		return jfc;
	}

	/* ---------------------------------------------------------------- data */

	private MeterDataSet meterData(String location) {
		return new MeterDataSet(sum(rwb.getChartField(chartId, location)));
	}

	/**
	 * The points of a scatter: a point per row with an X and a Y, in a series per value of the
	 * colour field (or one named after the Y field), sized by the size field (1 each without one).
	 */
	private SinglePointXYZDataSet points(List<ReportDataValue[]> pointRows, ChartFieldBean x, ChartFieldBean y, ChartFieldBean size, ChartFieldBean colour) {
		SinglePointXYZDataSet ds = new SinglePointXYZDataSet();
		ds.setHasZ(size != null);
		ds.setIsTimeSeries(isDate(x));
		for (ReportDataValue[] row : pointRows) {
			Number yv = value(row, y);
			Number xv = ds.getIsTimeSeries() ? millis(row, x) : value(row, x);
			if (xv == null || yv == null) {
				continue;
			}
			Number zv = size == null ? null : value(row, size);
			ds.addValue(colour == null ? title(y) : text(row, colour), xv.doubleValue(), yv.doubleValue(), zv == null ? 1 : zv.doubleValue(),
					column(colour) < 0 ? null : row[column(colour)].getRawValue(), null);
		}
		return ds;
	}

	/**
	 * The chart fields of a location (analytic fields aside) that have a column in the result,
	 * split into dimensions (dates among them) and measures.
	 */
	private void split(String location, List<ChartFieldBean> dims, List<ChartFieldBean> measures) {
		for (ChartFieldBean cfb : rwb.getChartFields(chartId, location, true)) {
			ReportFieldBean field = rwb.getFields().get(cfb.getFieldId());
			if (field == null || column(cfb) < 0) {
				continue;
			}
			boolean date = MIReportProcess.isDate(field.getConvertedDataType());
			if (date || "DIMENSION".equals(field.getEffectiveFieldTypeCode(rwb.getAnalyticalFunction(field.getFieldId()) != null))) {
				dims.add(cfb);
			} else {
				measures.add(cfb);
			}
		}
	}

	private boolean isDate(ChartFieldBean cfb) {
		ReportFieldBean field = cfb == null ? null : rwb.getFields().get(cfb.getFieldId());
		return field != null && MIReportProcess.isDate(field.getConvertedDataType());
	}

	private int column(ChartFieldBean cfb) {
		return cfb == null ? -1 : resultSet.getColumnForField(cfb.getFieldId());
	}

	/** The field's name as the chart shows it, "" without a field. */
	private String title(ChartFieldBean cfb) {
		return cfb == null ? "" : ChartFormatter.getFieldTitleWithDrillDown(cfb.getFieldId(), rwb, lang);
	}

	/** The row's shown value of the field, "" without the field. */
	private String text(ReportDataValue[] row, ChartFieldBean cfb) {
		int column = column(cfb);
		return column < 0 ? "" : ReportChartComponent.label(row[column]);
	}

	private String joined(ReportDataValue[] row, List<ChartFieldBean> fields) {
		StringBuffer sb = new StringBuffer();
		for (ChartFieldBean cfb : fields) {
			sb.append(sb.length() == 0 ? "" : " / ").append(text(row, cfb));
		}
		return sb.toString();
	}

	private Number value(ReportDataValue[] row, ChartFieldBean cfb) {
		int column = column(cfb);
		return column < 0 ? null : ReportChartComponent.number(row[column]);
	}

	private Number millis(ReportDataValue[] row, ChartFieldBean cfb) {
		int column = column(cfb);
		Object raw = column < 0 ? null : row[column].getRawValue();
		return raw instanceof Date ? Long.valueOf(((Date) raw).getTime()) : null;
	}

	/** The total of the field over the rows, null when there is no value. */
	private Number sum(ChartFieldBean cfb) {
		Double total = null;
		for (ReportDataValue[] row : rows) {
			Number n = value(row, cfb);
			if (n != null) {
				total = Double.valueOf((total == null ? 0 : total.doubleValue()) + n.doubleValue());
			}
		}
		return total;
	}

	/** The period of the chart's granularity that holds the row's date, null without a date. */
	private RegularTimePeriod period(ReportDataValue[] row, ChartFieldBean cfb) {
		Number millis = millis(row, cfb);
		if (millis == null) {
			return null;
		}
		String granularity = ChartUtil.getChartGranularity(rwb, chartId);
		Class<?> unit = "YEAR".equals(granularity) ? Year.class : "QUARTER".equals(granularity) ? Quarter.class
				: "MONTH".equals(granularity) ? Month.class : "WEEK".equals(granularity) ? Week.class : "HOUR".equals(granularity) ? Hour.class
						: "MINUTE".equals(granularity) ? Minute.class : "SECOND".equals(granularity) ? Second.class : Day.class;
		return RegularTimePeriod.createInstance(unit, new Date(millis.longValue()), TimeZone.getDefault());
	}

	/** Adds the value to the one already at the series and category. */
	private static void add(CategoryDataSet ds, Number value, String series, String category) {
		if (value == null) {
			return;
		}
		Number old = ds.getRowIndex(series) >= 0 && ds.getColumnIndex(category) >= 0 ? ds.getValue(series, category) : null;
		ds.setValue(old == null ? value.doubleValue() : old.doubleValue() + value.doubleValue(), series, category);
	}

	/** Adds the value to the one already at the period. */
	private static void add(TimeSeries series, RegularTimePeriod period, Number value) {
		if (period == null || value == null) {
			return;
		}
		Number old = series.getValue(period);
		series.addOrUpdate(period, old == null ? value.doubleValue() : old.doubleValue() + value.doubleValue());
	}
}
