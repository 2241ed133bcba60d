package com.brinorix.mi.charting;

import org.jfree.chart.plot.PlotOrientation;

/**
 * The plot of an auto tree map chart, holding the one plot that draws it.
 */
public class TreeMapAutoPlotPlot extends AutoPlotPlot {
	private static final long serialVersionUID = 1L;

	public TreeMapAutoPlotPlot(PlotOrientation orientation) {
		super(orientation);
	}
}
