package com.brinorix.mi.charting;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;

/**
 * Puts legend items in order by their labels: alphanumerically (numbers by value, other text
 * by the collation of the locale), or in a given order of labels (such as the order of a
 * reference code list), ascending or descending. Labels not in a given order follow the others
 * in their own order.
 */
public class LegendItemSorter {
	private boolean ascending;
	private Map<String, Integer> labelOrder;

	/**
	 * Sorts alphanumerically.
	 */
	public LegendItemSorter(boolean ascending) {
		this(null, ascending);
	}

	/**
	 * Sorts by the position each label has in the given map; null to sort alphanumerically.
	 */
	public LegendItemSorter(Map<String, Integer> labelOrder, boolean ascending) {
		this.labelOrder = labelOrder;
		this.ascending = ascending;
	}

	/**
	 * A new collection holding the items in order; the given collection is left as it is.
	 */
	public LegendItemCollection runSort(LegendItemCollection items) {
		List<LegendItem> list = new ArrayList<LegendItem>();
		for (Iterator<?> i = items.iterator(); i.hasNext();)
			list.add((LegendItem) i.next());

		final Collator collator = Collator.getInstance();
		Comparator<LegendItem> comparator = new Comparator<LegendItem>() {
			public int compare(LegendItem a, LegendItem b) {
				int result;
				if (labelOrder != null) {
					Integer pa = labelOrder.get(a.getLabel());
					Integer pb = labelOrder.get(b.getLabel());
					if (pa == null || pb == null)
						return pa == null ? (pb == null ? 0 : 1) : -1;
					result = pa.compareTo(pb);
				} else {
					result = compareLabels(collator, a.getLabel(), b.getLabel());
				}
				return ascending ? result : -result;
			}
		};
		Collections.sort(list, comparator);

		LegendItemCollection sorted = new LegendItemCollection();
		for (LegendItem item : list)
			sorted.add(item);
		return sorted;
	}

	private static int compareLabels(Collator collator, String a, String b) {
		if (a == null || b == null)
			return a == null ? (b == null ? 0 : -1) : 1;
		try {
			return Double.compare(Double.parseDouble(a.trim()), Double.parseDouble(b.trim()));
		} catch (NumberFormatException e) {
			return collator.compare(a, b);
		}
	}
}
