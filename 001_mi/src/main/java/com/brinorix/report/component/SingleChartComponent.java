/*
 * Holds the one chart of a section, which renderers reach through getChartComponent once they see
 * this subclass.
 */
package com.brinorix.report.component;

/**
 * A report section showing one chart.
 */
public class SingleChartComponent extends SectionChartComponent {

	private static final long serialVersionUID = 1L;

	private ReportChartComponent chartComponent = null;

	public SingleChartComponent(int sectionIndex, ReportChartComponent chartComponent) {
		super(sectionIndex);
		this.chartComponent = chartComponent;
	}

	public ReportChartComponent getChartComponent() {
		return chartComponent;
	}
}
