package com.brinorix.mi.charting;

import com.brinorix.mi.util.MultipleCategoryDataSet;
import com.brinorix.mi.util.TrellisDataset;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.jfree.chart.plot.PlotOrientation;

/**
 * The plot of an auto bar chart: one category subplot per data set of the multiple category
 * data set, in the order of the data set keys.
 */
public class CategoryAutoPlotPlot extends AutoPlotPlot {
	private static final long serialVersionUID = 1L;

	public CategoryAutoPlotPlot(MultipleCategoryDataSet dataSet, PlotOrientation orientation) {
		super(orientation);
		List<String> names = new ArrayList<String>(dataSet.getDatasets().keySet());
		List<Integer> keys = new ArrayList<Integer>();
		for (String name : names)
			keys.add(Integer.valueOf(Integer.parseInt(name)));
		Collections.sort(keys);
		setKeys(keys);
	}

	/**
	 * The plot of a one-cell bar trellis.
	 */
	public CategoryAutoPlotPlot(TrellisDataset dataSet, PlotOrientation orientation) {
		super(orientation);
	}
}
