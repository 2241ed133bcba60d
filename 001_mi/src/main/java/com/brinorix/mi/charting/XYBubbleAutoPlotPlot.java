package com.brinorix.mi.charting;

import com.brinorix.mi.util.MultipleXYZDataSet;

import java.util.ArrayList;
import java.util.List;

import org.jfree.chart.plot.PlotOrientation;

/**
 * The plot of an auto scatter chart: one bubble subplot per data set of the multiple XYZ data
 * set, in the order the data set lists its keys.
 */
public class XYBubbleAutoPlotPlot extends AutoPlotPlot {
	private static final long serialVersionUID = 1L;

	public XYBubbleAutoPlotPlot(MultipleXYZDataSet dataSet, PlotOrientation orientation) {
		super(orientation);
		List<Integer> keys = new ArrayList<Integer>();
		for (String name : dataSet.getDatasets().keySet())
			keys.add(Integer.valueOf(Integer.parseInt(name)));
		setKeys(keys);
	}

	/**
	 * The plot of a one-cell scatter trellis.
	 */
	public XYBubbleAutoPlotPlot(PlotOrientation orientation) {
		super(orientation);
	}
}
