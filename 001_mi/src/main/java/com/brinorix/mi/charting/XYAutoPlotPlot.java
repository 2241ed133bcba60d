package com.brinorix.mi.charting;

import com.brinorix.mi.util.MultipleTimeSeriesDataSet;
import com.brinorix.mi.util.TrellisDataset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jfree.chart.plot.PlotOrientation;

/**
 * The plot of an auto line chart: one time series subplot per data set of the multiple time
 * series data set, in the order of the data set keys.
 */
public class XYAutoPlotPlot extends AutoPlotPlot {
	private static final long serialVersionUID = 1L;

	public XYAutoPlotPlot(MultipleTimeSeriesDataSet dataSet, PlotOrientation orientation) {
		super(orientation);
		List<String> names = new ArrayList<String>(dataSet.getDatasets().keySet());
		List<Integer> keys = new ArrayList<Integer>();
		for (String name : names)
			keys.add(Integer.valueOf(Integer.parseInt(name)));
		Collections.sort(keys);
		setKeys(keys);
	}

	/**
	 * The plot of a one-cell line trellis.
	 */
	public XYAutoPlotPlot(TrellisDataset dataSet, PlotOrientation orientation) {
		super(orientation);
	}
}
