package com.brinorix.mi.charting.trending;

/**
 * The method used for a chart trend. The time-based methods need the points at one regular
 * spacing, so empty periods are kept and filled before they run.
 */
public enum ChartTrendSubType {
	AUTOFORECAST(true),
	MOVINGAVERAGE(true),
	SIMPLEEXPONENTIAL(true),
	DOUBLEEXPONENTIAL(true),
	TRIPLEEXPONENTIAL(true),
	MULTIPLELINEAR(false),
	POLYNOMIAL(false),
	MEAN(false),
	MEDIAN(false),
	MODE(false);

	/**
	 * True when the method works on values at equal time steps.
	 */
	public final boolean requiresConsistentIntervals;

	private ChartTrendSubType(boolean requiresConsistentIntervals) {
		this.requiresConsistentIntervals = requiresConsistentIntervals;
	}
}
