package com.brinorix.mi.charting;

import com.brinorix.mi.util.MultipleCombinedRangeDataset;
import com.brinorix.mi.util.TrellisDataset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jfree.chart.plot.PlotOrientation;

/**
 * The plot of an auto chart of category subplots sharing a value axis: one combined subplot per
 * data set of the multiple combined range data set, in the order of the data set keys.
 */
public class CombinedRangeCategoryAutoPlotPlot extends AutoPlotPlot {
	private static final long serialVersionUID = 1L;

	public CombinedRangeCategoryAutoPlotPlot(MultipleCombinedRangeDataset dataSet, PlotOrientation orientation) {
		super(orientation);
		List<Integer> keys = new ArrayList<Integer>(dataSet.getDatasets().keySet());
		Collections.sort(keys);
		setKeys(keys);
	}

	/**
	 * The plot of a trellis with one combined subplot.
	 */
	public CombinedRangeCategoryAutoPlotPlot(TrellisDataset dataSet, PlotOrientation orientation) {
		super(orientation);
	}
}
