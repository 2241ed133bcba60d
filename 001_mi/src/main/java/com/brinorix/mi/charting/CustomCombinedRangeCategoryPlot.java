package com.brinorix.mi.charting;

import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;

/**
 * Category subplots sharing one value axis, one subplot per trellis cell or series group.
 */
public class CustomCombinedRangeCategoryPlot extends LabeledCombinedRangeCategoryPlot {
	private static final long serialVersionUID = 1L;

	/**
	 * With a plain number axis of its own.
	 */
	public CustomCombinedRangeCategoryPlot() {
		this(new NumberAxis());
	}

	public CustomCombinedRangeCategoryPlot(ValueAxis rangeAxis) {
		super(rangeAxis);
	}
}
