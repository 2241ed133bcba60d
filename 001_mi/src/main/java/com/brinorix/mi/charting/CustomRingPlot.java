package com.brinorix.mi.charting;

import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.plot.RingPlot;
import org.jfree.data.general.PieDataset;

/**
 * The ring of the ring charts; its legend can be replaced by fixed items (such as the colours
 * of conditional formats).
 */
public class CustomRingPlot extends RingPlot {
	private static final long serialVersionUID = 1L;

	private LegendItemCollection fixedLegendItems;

	public CustomRingPlot(PieDataset dataset) {
		super(dataset);
	}

	public LegendItemCollection getFixedLegendItems() {
		return fixedLegendItems;
	}

	public void setFixedLegendItems(LegendItemCollection items) {
		this.fixedLegendItems = items;
		fireChangeEvent();
	}

	public LegendItemCollection getLegendItems() {
		if (fixedLegendItems != null)
			return fixedLegendItems;
		return super.getLegendItems();
	}
}
