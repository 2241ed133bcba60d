package com.brinorix.mi.charting;

import org.jfree.chart.axis.CategoryAxis;

/**
 * The category subplots of a trellis sharing one category axis, one subplot per trellis row.
 */
public class CustomCombinedDomainCategoryPlot extends LabeledCombinedDomainCategoryPlot {
	private static final long serialVersionUID = 1L;

	public CustomCombinedDomainCategoryPlot(CategoryAxis domainAxis) {
		super(domainAxis);
	}
}
