package com.brinorix.mi.charting;

import java.text.NumberFormat;

import org.jfree.chart.labels.StandardXYToolTipGenerator;
import org.jfree.data.xy.XYDataset;

/**
 * The standard XY tool tip ({0} series, {1} x, {2} y), left out for items that have no value
 * (such as the gaps of a forecast).
 */
public class YfXYToolTipGenerator extends StandardXYToolTipGenerator {
	private static final long serialVersionUID = 1L;

	public YfXYToolTipGenerator(String format, NumberFormat xFormat, NumberFormat yFormat) {
		super(format, xFormat != null ? xFormat : NumberFormat.getNumberInstance(), yFormat != null ? yFormat : NumberFormat.getNumberInstance());
	}

	public String generateToolTip(XYDataset dataset, int series, int item) {
		Number y = dataset.getY(series, item);
		if (y == null || Double.isNaN(y.doubleValue()))
			return null;
		return super.generateToolTip(dataset, series, item);
	}
}
