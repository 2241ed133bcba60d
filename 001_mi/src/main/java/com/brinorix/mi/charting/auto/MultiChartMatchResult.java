package com.brinorix.mi.charting.auto;

import com.brinorix.mi.charting.ChartType;

import java.util.List;

/**
 * A successful match of an auto chart, saying also whether the matched chart is drawn along
 * time (a line over dates).
 */
public class MultiChartMatchResult extends AutoChartMatchResult {
	private boolean timeSeries;

	private MultiChartMatchResult(ChartType chartType, ChartType matchedChartType, boolean timeSeries, List<ChartFieldProblem> problems) {
		super(chartType, matchedChartType, true, null, problems);
		this.timeSeries = timeSeries;
	}

	public static MultiChartMatchResult createSuccessResult(ChartType chartType, ChartType matchedChartType, boolean timeSeries,
			List<ChartFieldProblem> problems) {
		return new MultiChartMatchResult(chartType, matchedChartType, timeSeries, problems);
	}

	public boolean isTimeSeries() {
		return timeSeries;
	}
}
