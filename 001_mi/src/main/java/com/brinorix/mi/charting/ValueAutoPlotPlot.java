package com.brinorix.mi.charting;

import org.jfree.chart.plot.PlotOrientation;

/**
 * The plot of an auto single value chart, holding the one plot that draws it.
 */
public class ValueAutoPlotPlot extends AutoPlotPlot {
	private static final long serialVersionUID = 1L;

	public ValueAutoPlotPlot(PlotOrientation orientation) {
		super(orientation);
	}
}
