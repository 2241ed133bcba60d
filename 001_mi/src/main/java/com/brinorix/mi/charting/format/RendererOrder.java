package com.brinorix.mi.charting.format;

/**
 * The renderers of an XY chart by their index on the plot: the chart's own series, and the
 * trends and forecasts drawn over them.
 */
public enum RendererOrder {
	NORMAL(0),
	FORECAST(1);

	/**
	 * The renderer (and dataset) index on the plot.
	 */
	public final int renderOrder;

	private RendererOrder(int renderOrder) {
		this.renderOrder = renderOrder;
	}
}
