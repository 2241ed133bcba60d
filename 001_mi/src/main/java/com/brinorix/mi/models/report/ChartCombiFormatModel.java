package com.brinorix.mi.models.report;

import java.util.List;

/**
 * Settings of one part of a combination chart: the chart type of the part, the series shown in it and whether they use the secondary axis. A null value means the setting is not stored.
 */
public interface ChartCombiFormatModel {
	public Integer getReportId();

	public Integer getChartId();

	public Integer getCombinationChartId();

	public List<CustomValue<Integer>> getCombinationCharts();

	public String getMultichartType();

	public String getSerieschart();

	public String getSeriessecondaryaxis();

	public String getMultichartTypeOrientation();
}
