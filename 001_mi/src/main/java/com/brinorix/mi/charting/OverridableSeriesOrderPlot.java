package com.brinorix.mi.charting;

import org.jfree.chart.LegendItemCollection;

/**
 * A plot that can be told to list its series in the order of a (sorted) legend, so that the
 * subplots of a combined plot all follow the legend of the whole.
 */
public interface OverridableSeriesOrderPlot {

	/**
	 * Takes the order of the series from the labels of the given legend items.
	 */
	public void pushLegendItemsIntoOverrideOrder(LegendItemCollection items);
}
