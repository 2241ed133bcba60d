package com.brinorix.mi.models.report;

import com.google.gson.Gson;

import java.util.List;

/**
 * Combination chart part settings posted by the chart format page, read from JSON to be saved.
 */
public class ChartCombiFormatModelSaveImpl implements ChartCombiFormatModel {
	private Integer reportId;
	private Integer chartId;
	private Integer combinationChartId;
	private List<CustomValue<Integer>> combinationCharts;
	private String multichartType;
	private String serieschart;
	private String seriessecondaryaxis;
	private String multichartTypeOrientation;

	/**
	 * @param json the model as JSON
	 * @return the model, or null for null or empty input
	 */
	public static ChartCombiFormatModelSaveImpl fromJSON(String json) {
		return new Gson().fromJson(json, ChartCombiFormatModelSaveImpl.class);
	}

	public ChartCombiFormatModelSaveImpl() {
	}

	@Override
	public Integer getReportId() {
		return reportId;
	}

	@Override
	public Integer getChartId() {
		return chartId;
	}

	@Override
	public Integer getCombinationChartId() {
		return combinationChartId;
	}

	@Override
	public List<CustomValue<Integer>> getCombinationCharts() {
		return combinationCharts;
	}

	@Override
	public String getMultichartType() {
		return multichartType;
	}

	@Override
	public String getSerieschart() {
		return serieschart;
	}

	@Override
	public String getSeriessecondaryaxis() {
		return seriessecondaryaxis;
	}

	@Override
	public String getMultichartTypeOrientation() {
		return multichartTypeOrientation;
	}
}
