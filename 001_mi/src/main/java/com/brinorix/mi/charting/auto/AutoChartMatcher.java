package com.brinorix.mi.charting.auto;

import com.brinorix.mi.charting.ChartType;
import com.brinorix.mi.data.ReportWrapperBean;

/**
 * Decides whether the fields of an auto chart fit one kind of auto chart (multi chart or
 * trellis), and which chart type draws them.
 */
public interface AutoChartMatcher {

	/**
	 * The kind of auto chart this matcher stands for.
	 */
	public ChartType getChartType();

	/**
	 * The chart type that draws the chart's fields, or null when they do not fit.
	 */
	public ChartType getChartTypeMatch(ReportWrapperBean reportWrapperBean, Integer chartId);

	public AutoChartMatchResult matches(ReportWrapperBean reportWrapperBean, Integer chartId);
}
