package com.brinorix.mi.charting;

import com.brinorix.mi.data.ChartFieldBean;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYItemRenderer;
import org.jfree.data.xy.XYDataset;

/**
 * The XY plot of the auto and trellis charts. It remembers the chart field its range axis
 * shows, and its legend can be sorted or put in the order of a combined plot's legend.
 */
public class CustomXYPlot extends XYPlot implements SortableLegendPlot, OverridableSeriesOrderPlot {
	private static final long serialVersionUID = 1L;

	private transient ChartFieldBean rangeCfb;
	private LegendItemSorter legendSorter;
	private List<String> overrideOrder;

	public CustomXYPlot() {
		super();
	}

	public CustomXYPlot(XYDataset dataset, ValueAxis domainAxis, ValueAxis rangeAxis, XYItemRenderer renderer) {
		super(dataset, domainAxis, rangeAxis, renderer);
	}

	public void setRangeCfb(ChartFieldBean rangeCfb) {
		this.rangeCfb = rangeCfb;
	}

	public LegendItemSorter getLegendSorter() {
		return legendSorter;
	}

	public void setLegendSorter(LegendItemSorter legendSorter) {
		this.legendSorter = legendSorter;
		fireChangeEvent();
	}

	public void pushLegendItemsIntoOverrideOrder(LegendItemCollection items) {
		overrideOrder = LegendOrder.labels(items);
	}

	public LegendItemCollection getLegendItems() {
		LegendItemCollection items = super.getLegendItems();
		if (getFixedLegendItems() != null)
			return items;
		if (legendSorter != null)
			items = legendSorter.runSort(items);
		if (overrideOrder != null)
			items = LegendOrder.reorder(items, overrideOrder);
		return items;
	}

	/**
	 * Putting legend items in the order of a list of labels.
	 */
	static class LegendOrder {
		static List<String> labels(LegendItemCollection items) {
			List<String> labels = new ArrayList<String>();
			for (Iterator<?> i = items.iterator(); i.hasNext();)
				labels.add(((LegendItem) i.next()).getLabel());
			return labels;
		}

		/**
		 * The items whose labels are in the order come first, in that order; the rest follow as
		 * they were.
		 */
		static LegendItemCollection reorder(LegendItemCollection items, List<String> order) {
			List<LegendItem> rest = new ArrayList<LegendItem>();
			LegendItem[] placed = new LegendItem[order.size()];
			for (Iterator<?> i = items.iterator(); i.hasNext();) {
				LegendItem item = (LegendItem) i.next();
				int position = order.indexOf(item.getLabel());
				if (position >= 0 && placed[position] == null)
					placed[position] = item;
				else
					rest.add(item);
			}
			LegendItemCollection result = new LegendItemCollection();
			for (LegendItem item : placed)
				if (item != null)
					result.add(item);
			for (LegendItem item : rest)
				result.add(item);
			return result;
		}
	}
}
