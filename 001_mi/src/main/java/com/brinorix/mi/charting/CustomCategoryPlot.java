package com.brinorix.mi.charting;

import com.brinorix.mi.data.ChartFieldBean;

import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.renderer.category.CategoryItemRenderer;
import org.jfree.data.category.CategoryDataset;

/**
 * The category plot of the auto and trellis charts. It remembers the chart field its range
 * axis shows, can leave out the items of some columns (cells of a trellis that have no data of
 * their own), and its legend can be sorted or put in the order of a combined plot's legend.
 */
public class CustomCategoryPlot extends CategoryPlot implements SortableLegendPlot, OverridableSeriesOrderPlot {
	private static final long serialVersionUID = 1L;

	private transient ChartFieldBean rangeCfb;
	private Set<Object> hiddenColumns = new HashSet<Object>();
	private LegendItemSorter legendSorter;
	private List<String> overrideOrder;

	public CustomCategoryPlot() {
		super();
	}

	public CustomCategoryPlot(CategoryDataset dataset, CategoryAxis domainAxis, ValueAxis rangeAxis, CategoryItemRenderer renderer) {
		super(dataset, domainAxis, rangeAxis, renderer);
	}

	public void setRangeCfb(ChartFieldBean rangeCfb) {
		this.rangeCfb = rangeCfb;
	}

	/**
	 * Leaves the items of the given column keys undrawn; null adds nothing.
	 */
	public void addHideItems(Collection<?> columnKeys) {
		if (columnKeys != null)
			hiddenColumns.addAll(columnKeys);
	}

	/**
	 * True when the items of the column key are left undrawn.
	 */
	public boolean isItemHidden(Comparable<?> columnKey) {
		return columnKey != null && hiddenColumns.contains(columnKey);
	}

	public LegendItemSorter getLegendSorter() {
		return legendSorter;
	}

	public void setLegendSorter(LegendItemSorter legendSorter) {
		this.legendSorter = legendSorter;
		fireChangeEvent();
	}

	public void pushLegendItemsIntoOverrideOrder(LegendItemCollection items) {
		overrideOrder = CustomXYPlot.LegendOrder.labels(items);
	}

	public LegendItemCollection getLegendItems() {
		LegendItemCollection items = super.getLegendItems();
		if (getFixedLegendItems() != null)
			return items;
		if (legendSorter != null)
			items = legendSorter.runSort(items);
		if (overrideOrder != null)
			items = CustomXYPlot.LegendOrder.reorder(items, overrideOrder);
		return items;
	}
}
