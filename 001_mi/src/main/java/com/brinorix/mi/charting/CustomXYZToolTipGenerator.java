package com.brinorix.mi.charting;

import com.brinorix.mi.util.SinglePointXYZDataSet;

import java.text.DateFormat;
import java.text.Format;
import java.text.MessageFormat;
import java.text.NumberFormat;
import java.util.Date;

import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYZDataset;

/**
 * Tool tips of the bubble charts. The template holds {0} for the colour value, {1} for x, {2}
 * for y, {3} for the size (z) and {4} for the series name; each value is written with its own
 * format (a date format for dates).
 */
public class CustomXYZToolTipGenerator implements XYToolTipGenerator {
	protected String template;
	protected Format xFormat;
	protected NumberFormat yFormat;
	protected NumberFormat zFormat;
	protected Format colourFormat;
	protected DateFormat timeFormat;

	public CustomXYZToolTipGenerator(String template, NumberFormat xFormat, NumberFormat yFormat, NumberFormat zFormat, Format colourFormat,
			DateFormat timeFormat) {
		this.template = template;
		this.xFormat = xFormat;
		this.yFormat = yFormat;
		this.zFormat = zFormat;
		this.colourFormat = colourFormat;
		this.timeFormat = timeFormat;
	}

	public String generateToolTip(XYDataset dataset, int series, int item) {
		Object[] values = new Object[6];
		values[0] = formatValue(colourFormat, colourValue(dataset, series, item));
		values[1] = formatValue(xFormat, dataset.getX(series, item));
		values[2] = formatValue(yFormat, dataset.getY(series, item));
		values[3] = dataset instanceof XYZDataset ? formatValue(zFormat, ((XYZDataset) dataset).getZ(series, item)) : "";
		values[4] = dataset.getSeriesKey(series) == null ? "" : dataset.getSeriesKey(series).toString();
		values[5] = "";
		return fill(template, values);
	}

	/**
	 * The colour value of the item, for data that has one; else null.
	 */
	static Object colourValue(XYDataset dataset, int series, int item) {
		if (dataset instanceof SinglePointXYZDataSet)
			return ((SinglePointXYZDataSet) dataset).getColour(series, item);
		return null;
	}

	/**
	 * The value written with the format: a date format gets a Date (numbers are taken as
	 * milliseconds), a number format a Number; null is written as "".
	 */
	static String formatValue(Format format, Object value) {
		if (value == null)
			return "";
		try {
			if (format instanceof DateFormat) {
				if (value instanceof Number)
					return format.format(new Date(((Number) value).longValue()));
				if (value instanceof Date)
					return format.format(value);
			} else if (format instanceof NumberFormat && value instanceof Number) {
				return format.format(value);
			}
		} catch (IllegalArgumentException e) {
			// written as text below
		}
		return value.toString();
	}

	/**
	 * The template with its placeholders replaced; the values are not themselves read as
	 * patterns.
	 */
	static String fill(String template, Object[] values) {
		if (template == null)
			return null;
		String escaped = template.replace("'", "''");
		return MessageFormat.format(escaped, values);
	}
}
