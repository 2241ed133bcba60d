package com.brinorix.mi.charting;

import org.jfree.chart.axis.ValueAxis;

/**
 * XY subplots of a trellis sharing one domain axis (dates for lines, numbers for scatters),
 * one subplot per trellis row.
 */
public class CustomCombinedDomainXYPlot extends LabeledCombinedDomainXYPlot {
	private static final long serialVersionUID = 1L;

	public CustomCombinedDomainXYPlot(ValueAxis domainAxis) {
		super(domainAxis);
	}
}
