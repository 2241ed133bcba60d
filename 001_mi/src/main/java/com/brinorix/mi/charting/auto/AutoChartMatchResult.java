package com.brinorix.mi.charting.auto;

import com.brinorix.mi.charting.ChartType;

import java.util.ArrayList;
import java.util.List;

/**
 * The outcome of matching an auto chart against one kind of auto chart: whether it matched,
 * the chart type that draws it, and the problems of its fields (or why it did not match).
 */
public class AutoChartMatchResult {
	private ChartType chartType;
	private ChartType matchedChartType;
	private boolean success;
	private String failureReason;
	private List<ChartFieldProblem> problems;

	protected AutoChartMatchResult(ChartType chartType, ChartType matchedChartType, boolean success, String failureReason,
			List<ChartFieldProblem> problems) {
		this.chartType = chartType;
		this.matchedChartType = matchedChartType;
		this.success = success;
		this.failureReason = failureReason;
		this.problems = problems != null ? problems : new ArrayList<ChartFieldProblem>();
	}

	/**
	 * A result saying the chart's fields do not fit the kind of auto chart.
	 */
	public static AutoChartMatchResult createFailureResult(ChartType chartType, String failureReason) {
		return new AutoChartMatchResult(chartType, null, false, failureReason, null);
	}

	/**
	 * The kind of auto chart matched against (MULTI or TRELLIS).
	 */
	public ChartType getChartType() {
		return chartType;
	}

	/**
	 * The chart type that draws the chart; null when it did not match.
	 */
	public ChartType getMatchedChartType() {
		return matchedChartType;
	}

	public boolean isSuccess() {
		return success;
	}

	public String getFailureReason() {
		return failureReason;
	}

	public List<ChartFieldProblem> getProblems() {
		return problems;
	}
}
