package com.brinorix.report.component;

import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.XYPlot;
import com.brinorix.mi.charting.format.PieFormatter;
import com.brinorix.mi.charting.format.XYChartFormatter;
import com.brinorix.mi.data.ChartFieldBean;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.util.BinaryObject;
import com.brinorix.mi.widgetcanvas.WidgetItem;
import com.brinorix.report.ReportContext;
import com.brinorix.report.render.options.RenderOptions;
import com.brinorix.report.render.options.ReportSizeInfo;
import com.brinorix.report.result.ReportDataValue;
import com.brinorix.report.result.ReportResultSet;
import com.brinorix.report.result.ReportResultSetSection;
import com.brinorix.util.UtilString;

import java.awt.Color;
import java.io.Serializable;
import java.util.List;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartFactory;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.data.category.DefaultCategoryDataset;
import org.jfree.data.general.DefaultPieDataset;
import org.jfree.data.xy.XYSeries;
import org.jfree.data.xy.XYSeriesCollection;

/**
 * One chart of a report section, drawn from the section's rows: the chart's X field gives the
 * categories and each Y field a series. The image is kept on the report (so the image actions can
 * serve it) and on the context (so documents and mails can embed it).
 */
public class ReportChartComponent implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final Logger logger = Logger.getLogger(ReportChartComponent.class);

	/**
	 * The drawn image of a chart.
	 */
	public static class ChartImage implements Serializable {

		private static final long serialVersionUID = 1L;

		private final String imageKey;
		private final int sectionIndex;
		private final int width;
		private final int height;
		private final double scale;

		public ChartImage(String imageKey, int sectionIndex, int width, int height, double scale) {
			this.imageKey = imageKey;
			this.sectionIndex = sectionIndex;
			this.width = width;
			this.height = height;
			this.scale = scale;
		}

		/** Key of the image on the report and the context. */
		public String getImageKey() {
			return imageKey;
		}

		public int getSectionIndex() {
			return sectionIndex;
		}

		public int getWidth() {
			return width;
		}

		public int getHeight() {
			return height;
		}

		/** Pixels of the image per pixel shown. */
		public double getScale() {
			return scale;
		}
	}

	protected Integer chartId = null;
	protected int sectionIndex = 0;
	protected String chartType = null;
	protected int containerWidth = 0;
	protected int containerHeight = 0;
	protected ChartImage chart = null;
	protected String svgChartImgKey = null;
	protected WidgetItem widget = null;

	protected ReportChartComponent(Integer chartId, int sectionIndex, String chartType, int width, int height) {
		this.chartId = chartId;
		this.sectionIndex = sectionIndex;
		this.chartType = chartType;
		this.containerWidth = width;
		this.containerHeight = height;
	}

	/**
	 * Builds (and draws) one chart of a section.
	 * @param sectionIndex section whose rows are charted
	 * @param chartId chart to draw, null for the report's default chart
	 * @param drawImage false to lay the chart out without drawing it
	 * @param width width to draw at, 0 for the chart's own or the default width
	 * @param height height to draw at, 0 for the chart's own or the default height
	 * @param widget canvas item the chart is placed in, null outside a multi-chart canvas
	 * @param widgetIndex position of that item on the canvas, -1 outside a canvas
	 */
	public static ReportChartComponent create(ReportContext context, RenderOptions renderOptions, int sectionIndex, Integer chartId, boolean drawImage,
			int width, int height, WidgetItem widget, int widgetIndex) {
		ReportWrapperBean report = context.getReport();
		if (chartId == null || chartId.intValue() == 0) {
			chartId = report.getDefaultChartId();
		}
		String chartType = report.getChartType(chartId);
		ReportSizeInfo sizeInfo = renderOptions.getReportSizeInfo();
		if (width <= 0 && sizeInfo.isHonourChartFormatSize()) {
			width = formatValue(report, "WIDTH", chartId);
		}
		if (height <= 0 && sizeInfo.isHonourChartFormatSize()) {
			height = formatValue(report, "HEIGHT", chartId);
		}
		if (width <= 0) {
			width = sizeInfo.getDefaultChartWidth().getPixelValue();
		}
		if (height <= 0) {
			height = sizeInfo.getDefaultChartHeight().getPixelValue();
		}

		ReportChartComponent component;
		if ("GMAP".equals(chartType) || "GISGMAP".equals(chartType)) {
			component = new GoogleMapChartComponent(chartId, sectionIndex, chartType, width, height);
		} else {
			component = new ReportChartComponent(chartId, sectionIndex, chartType, width, height);
		}
		component.widget = widget;
		if (drawImage) {
			component.draw(context, widgetIndex);
		}
		return component;
	}

	private static int formatValue(ReportWrapperBean report, String formatType, Integer chartId) {
		ReportFormatBean format = report.getReportFormat("CHART", null, formatType, null, chartId);
		if (format != null && format.getFormatValue() != null) {
			return format.getFormatValue().intValue();
		}
		return 0;
	}

	/**
	 * Draws the chart as a PNG image and stores it on the report and the context.
	 */
	protected void draw(ReportContext context, int widgetIndex) {
		ReportWrapperBean report = context.getReport();
		ReportResultSet resultSet = report.getResultSet();
		if (resultSet == null || resultSet.getSections().size() <= sectionIndex) {
			return;
		}
		try {
			JFreeChart jfc = buildChart(context, resultSet.getSections().get(sectionIndex));
			// The chart's formats (title, legend, colours, labels, axes) are applied by the chart
			// formatter of its kind of plot.
			if (jfc.getPlot() instanceof PiePlot) {
				new PieFormatter(jfc, context, chartId.intValue()).format();
			} else if (jfc.getPlot() instanceof XYPlot) {
				new XYChartFormatter(jfc, context, sectionIndex, chartId.intValue()).format();
			}
			byte[] png = ChartUtilities.encodeAsPNG(jfc.createBufferedImage(containerWidth, containerHeight));
			String key = "chart_" + report.getReportId() + "_" + sectionIndex + "_" + chartId + (widgetIndex >= 0 ? "_" + widgetIndex : "");
			BinaryObject image = new BinaryObject(key, png, "image/png");
			image.setUniqueKey(key);
			report.getImages().put(key, image);
			report.setChartImageData(Integer.valueOf(sectionIndex), chartId.intValue(), png);
			report.setChartImageMimeType(Integer.valueOf(sectionIndex), chartId.intValue(), "image/png");
			if (sectionIndex == 0) {
				report.setChartImageData(chartId.intValue(), png);
				report.setChartImageMimeType(chartId.intValue(), "image/png");
			}
			context.addEmbeddedImage(image);
			chart = new ChartImage(key, sectionIndex, containerWidth, containerHeight, 1.0);
		} catch (Exception e) {
			logger.error("Error drawing chart " + chartId + " of report " + report.getReportId() + ": " + e, e);
		}
	}

	/**
	 * The chart of the section's rows, of the kind the chart type names.
	 */
	protected JFreeChart buildChart(ReportContext context, ReportResultSetSection section) {
		ReportWrapperBean report = context.getReport();
		ReportResultSet resultSet = report.getResultSet();
		List<ChartFieldBean> xFields = report.getChartFields(chartId, "X", true);
		List<ChartFieldBean> yFields = report.getChartFields(chartId, "Y", true);
		int xColumn = xFields.isEmpty() ? -1 : resultSet.getColumnForField(xFields.get(0).getFieldId());
		String title = null;
		ReportFormatBean titleFormat = report.getReportFormat("CHART", null, "TITLE", null, chartId);
		if (titleFormat != null) {
			title = titleFormat.getFormatCode();
		}
		String xLabel = xFields.isEmpty() ? null : heading(report, xFields.get(0).getFieldId());
		String yLabel = yFields.isEmpty() ? null : heading(report, yFields.get(0).getFieldId());
		ReportDataValue[][] data = section.getData();
		String type = chartType == null ? "" : chartType;

		JFreeChart jfc;
		if (type.contains("PIE")) {
			DefaultPieDataset dataset = new DefaultPieDataset();
			int yColumn = yFields.isEmpty() ? -1 : resultSet.getColumnForField(yFields.get(0).getFieldId());
			for (ReportDataValue[] row : data) {
				String category = xColumn >= 0 ? label(row[xColumn]) : "";
				Number value = yColumn >= 0 ? number(row[yColumn]) : null;
				if (value != null) {
					Number existing = dataset.getIndex(category) >= 0 ? dataset.getValue(category) : null;
					dataset.setValue(category, existing == null ? value.doubleValue() : existing.doubleValue() + value.doubleValue());
				}
			}
			jfc = type.contains("3D") ? ChartFactory.createPieChart3D(title, dataset, true, false, false) : ChartFactory.createPieChart(title, dataset, true, false, false);
		} else if ("SCATTER".equals(type) || type.startsWith("BUBBLE")) {
			XYSeriesCollection dataset = new XYSeriesCollection();
			for (ChartFieldBean y : yFields) {
				int yColumn = resultSet.getColumnForField(y.getFieldId());
				XYSeries series = new XYSeries(heading(report, y.getFieldId()));
				for (ReportDataValue[] row : data) {
					Number xv = xColumn >= 0 ? number(row[xColumn]) : null;
					Number yv = yColumn >= 0 ? number(row[yColumn]) : null;
					if (xv != null && yv != null) {
						series.add(xv, yv);
					}
				}
				dataset.addSeries(series);
			}
			jfc = ChartFactory.createScatterPlot(title, xLabel, yLabel, dataset, PlotOrientation.VERTICAL, true, false, false);
		} else {
			DefaultCategoryDataset dataset = new DefaultCategoryDataset();
			for (ChartFieldBean y : yFields) {
				int yColumn = resultSet.getColumnForField(y.getFieldId());
				String series = heading(report, y.getFieldId());
				for (ReportDataValue[] row : data) {
					String category = xColumn >= 0 ? label(row[xColumn]) : "";
					Number value = yColumn >= 0 ? number(row[yColumn]) : null;
					if (value == null) {
						continue;
					}
					Number existing = null;
					if (dataset.getRowIndex(series) >= 0 && dataset.getColumnIndex(category) >= 0) {
						existing = dataset.getValue(series, category);
					}
					dataset.setValue(existing == null ? value.doubleValue() : existing.doubleValue() + value.doubleValue(), series, category);
				}
			}
			PlotOrientation orientation = type.contains("HORIZONTAL") ? PlotOrientation.HORIZONTAL : PlotOrientation.VERTICAL;
			if (type.startsWith("LINE") || "TIMESERIES".equals(type)) {
				jfc = type.contains("3D") ? ChartFactory.createLineChart3D(title, xLabel, yLabel, dataset, orientation, true, false, false)
						: ChartFactory.createLineChart(title, xLabel, yLabel, dataset, orientation, true, false, false);
			} else if ("STACKEDAREA".equals(type)) {
				jfc = ChartFactory.createStackedAreaChart(title, xLabel, yLabel, dataset, orientation, true, false, false);
			} else if (type.startsWith("AREA")) {
				jfc = ChartFactory.createAreaChart(title, xLabel, yLabel, dataset, orientation, true, false, false);
			} else if (type.startsWith("STACKED")) {
				jfc = ChartFactory.createStackedBarChart(title, xLabel, yLabel, dataset, orientation, true, false, false);
			} else {
				jfc = ChartFactory.createBarChart(title, xLabel, yLabel, dataset, orientation, true, false, false);
			}
		}
		jfc.setBackgroundPaint(Color.WHITE);
		ReportFormatBean background = report.getReportFormat("CHART", null, "BACKGROUNDCOLOUR", null, chartId);
		if (background != null && background.getFormatCode() != null) {
			Color colour = UtilString.getColour(background.getFormatCode());
			if (colour != null) {
				jfc.setBackgroundPaint(colour);
			}
		}
		return jfc;
	}

	static String heading(ReportWrapperBean report, Integer fieldId) {
		ReportFieldBean field = report.getFields().get(fieldId);
		return field == null ? "" : field.getColumnHeading();
	}

	static String label(ReportDataValue value) {
		return value == null || value.getFormattedValue() == null ? "" : value.getFormattedValue();
	}

	static Number number(ReportDataValue value) {
		if (value == null) {
			return null;
		}
		Object raw = value.getRawValue();
		if (raw instanceof Number) {
			return (Number) raw;
		}
		if (raw != null) {
			try {
				return Double.valueOf(raw.toString().trim());
			} catch (NumberFormatException e) {
				return null;
			}
		}
		return null;
	}

	public Integer getChartId() {
		return chartId;
	}

	public int getSectionIndex() {
		return sectionIndex;
	}

	public String getChartType() {
		return chartType;
	}

	/** Width the chart is drawn at. */
	public int getContainerWidth() {
		return containerWidth;
	}

	/** Height the chart is drawn at. */
	public int getContainerHeight() {
		return containerHeight;
	}

	/** The drawn image, null when the chart was not drawn. */
	public ChartImage getChart() {
		return chart;
	}

	/** Key of the chart's animated (SVG) image, null when it has none. */
	public String getSvgChartImgKey() {
		return svgChartImgKey;
	}

	/** Canvas item the chart is placed in, null outside a multi-chart canvas. */
	public WidgetItem getWidget() {
		return widget;
	}
}
