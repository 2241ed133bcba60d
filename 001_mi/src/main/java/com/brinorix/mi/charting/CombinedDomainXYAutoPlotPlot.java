package com.brinorix.mi.charting;

import com.brinorix.mi.util.TrellisDataset;

import org.jfree.chart.plot.PlotOrientation;

/**
 * The plot of a trellis drawn as XY subplots sharing a domain axis, one per trellis row.
 */
public class CombinedDomainXYAutoPlotPlot extends AutoPlotPlot {
	private static final long serialVersionUID = 1L;

	public CombinedDomainXYAutoPlotPlot(TrellisDataset dataSet, PlotOrientation orientation) {
		super(orientation);
	}
}
