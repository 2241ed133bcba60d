package com.brinorix.mi.charting;

import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.plot.PiePlot3D;
import org.jfree.data.general.PieDataset;

/**
 * The pie of the 3D pie charts; its legend can be replaced by fixed items (such as the colours
 * of conditional formats).
 */
public class CustomPiePlot3D extends PiePlot3D {
	private static final long serialVersionUID = 1L;

	private LegendItemCollection fixedLegendItems;

	public CustomPiePlot3D(PieDataset dataset) {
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
