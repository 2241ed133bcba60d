package com.brinorix.mi.charting;

import org.jfree.chart.plot.PlotOrientation;

/**
 * The plot of an auto group heat map (a cross table of coloured cells) chart, holding the one plot that draws it.
 */
public class GroupHeatAutoPlotPlot extends AutoPlotPlot {
	private static final long serialVersionUID = 1L;

	public GroupHeatAutoPlotPlot(PlotOrientation orientation) {
		super(orientation);
	}
}
