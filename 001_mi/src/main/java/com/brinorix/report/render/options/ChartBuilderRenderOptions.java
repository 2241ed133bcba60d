/*
 * Builds render options for the chart builder: one chart, drawn at the canvas size with each
 * chart's own format size ignored.
 */
package com.brinorix.report.render.options;

import javax.servlet.http.HttpSession;

/**
 * Options of the chart builder: one chart at the size of the builder's canvas.
 */
public class ChartBuilderRenderOptions extends RenderOptions {

	private static final long serialVersionUID = 1L;

	public ChartBuilderRenderOptions(HttpSession session, Integer chartWidth, Integer chartHeight, Integer chartId) {
		this.chartId = chartId;
		this.reportDisplayTemplate = "CHART";
		// A null width or height falls back to the default size of 600 by 400 pixels.
		int width = chartWidth != null ? chartWidth.intValue() : ReportSizeInfo.DEFAULT.getDefaultChartWidth().getPixelValue();
		int height = chartHeight != null ? chartHeight.intValue() : ReportSizeInfo.DEFAULT.getDefaultChartHeight().getPixelValue();
		this.reportSizeInfo = new ReportSizeInfo(new ReportSizeInfo.Size(width), new ReportSizeInfo.Size(height), false);
	}
}
