package com.brinorix.mi.charting;

import org.jfree.chart.urls.XYURLGenerator;
import org.jfree.data.xy.XYDataset;

/**
 * Names each point of a bubble chart for the chart's image map: the series key and the item
 * index, separated by "|".
 */
public class SinglePointXYZUrlGenerator implements XYURLGenerator {

	public String generateURL(XYDataset dataset, int series, int item) {
		Comparable key = dataset.getSeriesKey(series);
		return (key == null ? "" : key.toString()) + "|" + item;
	}
}
