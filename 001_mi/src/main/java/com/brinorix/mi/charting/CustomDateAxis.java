package com.brinorix.mi.charting;

import org.jfree.chart.axis.DateAxis;

/**
 * The date axis of the auto and trellis charts.
 */
public class CustomDateAxis extends DateAxis {
	private static final long serialVersionUID = 1L;

	public CustomDateAxis(String label) {
		super(label);
	}

	/**
	 * Shows the period from the first to the last time in milliseconds, widened by the axis
	 * margins; either end left null keeps the range's current end.
	 */
	public void setRangeWithMargins(Long lower, Long upper) {
		double from = lower != null ? lower.doubleValue() : getLowerBound();
		double to = upper != null ? upper.doubleValue() : getUpperBound();
		if (to < from) {
			double swap = from;
			from = to;
			to = swap;
		}
		if (to == from) {
			// a single instant: show a day around it
			from -= 12L * 60 * 60 * 1000;
			to += 12L * 60 * 60 * 1000;
		}
		setRangeWithMargins(from, to);
	}
}
