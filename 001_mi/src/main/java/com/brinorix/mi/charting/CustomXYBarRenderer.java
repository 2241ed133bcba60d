package com.brinorix.mi.charting;

import org.jfree.chart.renderer.xy.StandardXYBarPainter;
import org.jfree.chart.renderer.xy.XYBarRenderer;

/**
 * The bars of the XY (time series) bar charts: flat bars with no shadow, whose gradients are
 * laid across each bar by the gradient paint transformer.
 */
public class CustomXYBarRenderer extends XYBarRenderer {
	private static final long serialVersionUID = 1L;

	public CustomXYBarRenderer() {
		this(0.0);
	}

	public CustomXYBarRenderer(double margin) {
		super(margin);
		setBarPainter(new StandardXYBarPainter());
		setShadowVisible(false);
	}
}
