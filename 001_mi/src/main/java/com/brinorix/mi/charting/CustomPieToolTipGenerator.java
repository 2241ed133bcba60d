package com.brinorix.mi.charting;

import java.text.DateFormat;
import java.text.NumberFormat;

import org.jfree.chart.labels.StandardPieToolTipGenerator;
import org.jfree.data.general.PieDataset;

/**
 * Tool tips of the pie charts: {0} section, {1} value, {2} percentage, {3} total, and {4} the
 * date of the animation step shown, when the chart is animated along a date.
 */
public class CustomPieToolTipGenerator extends StandardPieToolTipGenerator {
	private static final long serialVersionUID = 1L;

	private DateFormat dateFormat;
	private String animationDate = "";

	public CustomPieToolTipGenerator(String template, NumberFormat numberFormat, NumberFormat percentFormat, DateFormat dateFormat) {
		super(template, numberFormat != null ? numberFormat : NumberFormat.getNumberInstance(), percentFormat != null ? percentFormat
				: NumberFormat.getPercentInstance());
		this.dateFormat = dateFormat;
	}

	public DateFormat getDateFormat() {
		return dateFormat;
	}

	/**
	 * Sets the date shown for {4}.
	 */
	public void setAnimationDate(java.util.Date date) {
		this.animationDate = date == null || dateFormat == null ? "" : dateFormat.format(date);
	}

	protected Object[] createItemArray(PieDataset dataset, Comparable key) {
		Object[] base = super.createItemArray(dataset, key);
		Object[] result = new Object[5];
		System.arraycopy(base, 0, result, 0, Math.min(base.length, 4));
		result[4] = animationDate;
		return result;
	}
}
