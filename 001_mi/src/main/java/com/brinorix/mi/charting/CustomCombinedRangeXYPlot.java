package com.brinorix.mi.charting;

import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.ValueAxis;

/**
 * XY subplots sharing one value axis, one subplot per trellis cell or series group.
 */
public class CustomCombinedRangeXYPlot extends LabeledCombinedRangeXYPlot {
	private static final long serialVersionUID = 1L;

	/**
	 * With a plain number axis of its own.
	 */
	public CustomCombinedRangeXYPlot() {
		this(new NumberAxis());
	}

	public CustomCombinedRangeXYPlot(ValueAxis rangeAxis) {
		super(rangeAxis);
	}
}
