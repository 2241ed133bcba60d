/*
 * Builds the tool tip items of each pie, adding a fifth item: the row or column key that the pie
 * was taken from.
 */
package com.brinorix.mi.charting;

import java.text.NumberFormat;

import org.jfree.chart.labels.StandardPieToolTipGenerator;
import org.jfree.data.category.CategoryToPieDataset;
import org.jfree.data.general.PieDataset;
import org.jfree.util.TableOrder;

/**
 * Tool tips of the pies of a multiple pie chart: {0} section, {1} value, {2} percentage, {3}
 * total, and {4} the category the pie stands for.
 */
public class MultiPieTooltipGenerator extends StandardPieToolTipGenerator {
	private static final long serialVersionUID = 1L;

	public MultiPieTooltipGenerator(String template, NumberFormat numberFormat, NumberFormat percentFormat) {
		// Null formats fall back to the locale's number and percent formats.
		super(template, numberFormat != null ? numberFormat : NumberFormat.getNumberInstance(), percentFormat != null ? percentFormat
				: NumberFormat.getPercentInstance());
	}

	protected Object[] createItemArray(PieDataset dataset, Comparable key) {
		Object[] base = super.createItemArray(dataset, key);
		Object[] result = new Object[5];
		// At most the four standard items are copied; {4} stays empty for a pie not taken from a
		// table.
		System.arraycopy(base, 0, result, 0, Math.min(base.length, 4));
		result[4] = "";
		if (dataset instanceof CategoryToPieDataset) {
			CategoryToPieDataset pie = (CategoryToPieDataset) dataset;
			int index = pie.getExtractIndex();
			// A pie extracted by row stands for the row key at its extract index; otherwise it
			// stands for the column key.
			if (pie.getExtractType() == TableOrder.BY_ROW)
				result[4] = pie.getUnderlyingDataset().getRowKey(index);
			else
				result[4] = pie.getUnderlyingDataset().getColumnKey(index);
		}
		return result;
	}
}
