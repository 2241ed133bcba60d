package com.brinorix.mi.charting.trending;

/**
 * The analytic functions a chart series can be given: an average line, a forecast past the last
 * period, a fitted trend, or the running percentage of the series total.
 */
public enum ChartTrendType {
	AVERAGE,
	FORECAST,
	TREND,
	ACCUMULATION;
}
