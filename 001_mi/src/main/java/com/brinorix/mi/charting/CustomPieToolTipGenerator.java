package com.brinorix.mi.charting;

import java.text.DateFormat;
import java.text.NumberFormat;

import org.jfree.chart.labels.StandardPieToolTipGenerator;
import org.jfree.data.general.PieDataset;

/**
 * Tool tips of the pie charts: {0} section, {1} value, {2} percentage, {3} total. The template
 * of a time-animated pie names {4}, the date of the step shown; the generator knows no such
 * date, so {4} shows empty and the date format given is not used.
 */
public class CustomPieToolTipGenerator extends StandardPieToolTipGenerator {
	private static final long serialVersionUID = 1L;

	public CustomPieToolTipGenerator(String template, NumberFormat numberFormat, NumberFormat percentFormat, DateFormat dateFormat) {
		super(template, numberFormat != null ? numberFormat : NumberFormat.getNumberInstance(), percentFormat != null ? percentFormat
				: NumberFormat.getPercentInstance());
	}

	protected Object[] createItemArray(PieDataset dataset, Comparable key) {
		Object[] base = super.createItemArray(dataset, key);
		Object[] result = new Object[5];
		System.arraycopy(base, 0, result, 0, Math.min(base.length, 4));
		result[4] = "";
		return result;
	}
}
