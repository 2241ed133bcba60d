package com.brinorix.mi.charting;

import org.jfree.chart.JFreeChart;

/**
 * Work done to a report's chart after it has been built and formatted, before it is drawn.
 */
public interface ChartPostProcessor {

	public void process(JFreeChart chart);
}
