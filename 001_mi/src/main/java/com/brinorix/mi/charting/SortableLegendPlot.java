package com.brinorix.mi.charting;

/**
 * A plot whose legend items can be put in another order than the order of its series.
 */
public interface SortableLegendPlot {

	public LegendItemSorter getLegendSorter();

	/**
	 * Sets the sorter applied to the legend items; null keeps the plot's own order.
	 */
	public void setLegendSorter(LegendItemSorter sorter);
}
