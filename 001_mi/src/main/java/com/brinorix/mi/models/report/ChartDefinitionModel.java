package com.brinorix.mi.models.report;

import java.util.List;
import java.util.Map;

/**
 * The definition of one chart of a report as the chart builder shows and posts it: its type, its place among the report's charts and its fields, with what is wrong with the fields for the chart type.
 */
public interface ChartDefinitionModel {
	public Integer getChartId();

	public Integer getReportId();

	public Integer getChartOrder();

	public String getChartType();

	public List<ChartFieldModel> getChartFields();

	public List<Map<String, String>> getFieldProblems();
}
