/*
 * Pairs a canvas widget with the chart component drawn for it; the chart is null when the widget's
 * chart id has no chart in the report.
 */
package com.brinorix.report.component;

import com.brinorix.mi.widgetcanvas.WidgetItem;

/**
 * A chart placed on the canvas of a multi-chart report.
 */
public class ChartWidgetComponent extends MultiChartWidgetComponent {

	private static final long serialVersionUID = 1L;

	private ReportChartComponent chartComponent = null;

	public ChartWidgetComponent(WidgetItem widget, ReportChartComponent chartComponent) {
		super(widget);
		this.chartComponent = chartComponent;
	}

	public ReportChartComponent getChartComponent() {
		return chartComponent;
	}
}
