package com.brinorix.report.component;

import com.brinorix.mi.charting.ChartUtil;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.util.BinaryObject;
import com.brinorix.mi.util.ChartObject;
import com.brinorix.mi.widgetcanvas.WidgetItem;
import com.brinorix.report.ReportContext;
import com.brinorix.report.render.options.RenderOptions;
import com.brinorix.report.render.options.ReportSizeInfo;
import com.brinorix.report.result.ReportDataValue;
import com.brinorix.report.result.ReportResultSet;

import java.io.Serializable;

import org.apache.log4j.Logger;
import org.jfree.chart.ChartRenderingInfo;
import org.jfree.chart.ChartUtilities;
import org.jfree.chart.JFreeChart;

/**
 * One chart of a report section, drawn from the section's rows by the chart code (see
 * ReportChartBuilder). The image is kept on the report (so the image actions can serve it) and on
 * the context (so documents and mails can embed it).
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
	protected transient JFreeChart jfreeChart = null;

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
	 * Draws the chart of the section's rows as a PNG image and stores it on the report and the
	 * context. The chart is built by the chart code (ReportChartBuilder) from the report's chart
	 * object, whose field problems are found first.
	 */
	protected void draw(ReportContext context, int widgetIndex) {
		ReportWrapperBean report = context.getReport();
		ReportResultSet resultSet = report.getResultSet();
		ChartObject chartObject = report.getChart(chartId);
		if (resultSet == null || resultSet.getSections().size() <= sectionIndex || chartObject == null) {
			return;
		}
		try {
			chartObject.setFieldProblems(ChartUtil.getChartFieldProblems(report, chartId));
			JFreeChart jfc = new ReportChartBuilder(context, chartId, sectionIndex).build();
			if (jfc == null) {
				logger.debug("Chart " + chartId + " of report " + report.getReportId() + " (" + chartType + ") gives no image");
				return;
			}
			// drawn with rendering info: plots such as the tree map record the tool tip of each item
			byte[] png = ChartUtilities.encodeAsPNG(jfc.createBufferedImage(containerWidth, containerHeight, new ChartRenderingInfo()));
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
			jfreeChart = jfc;
		} catch (Exception e) {
			logger.error("Error drawing chart " + chartId + " of report " + report.getReportId() + ": " + e, e);
		}
	}

	/**
	 * The heading of a field of the report; a heading left blank (the save blanks one equal to the
	 * view field's name) shows the view field's name.
	 */
	public static String heading(ReportWrapperBean report, Integer fieldId) {
		ReportFieldBean field = report.getFields().get(fieldId);
		if (field == null)
			return "";
		ReportFieldTemplateBean template = field.getColumnHeading() == null || field.getColumnHeading().length() == 0 ? report.getTemplateForField(fieldId) : null;
		return template != null ? template.getShortDescription() : field.getColumnHeading();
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

	/** The chart drawn, null when it was not drawn (or the component was serialised since). */
	public JFreeChart getJFreeChart() {
		return jfreeChart;
	}

	/** Canvas item the chart is placed in, null outside a multi-chart canvas. */
	public WidgetItem getWidget() {
		return widget;
	}
}
