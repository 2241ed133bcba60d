package com.brinorix.mi.charting;

import java.text.DateFormat;
import java.text.Format;
import java.text.NumberFormat;

import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.data.xy.XYDataset;
import org.jfree.data.xy.XYZDataset;

/**
 * Tool tips of the scatter charts. The template holds {0} for x, {1} for y, {2} for the colour
 * value, {3} for the size (z) and {4} for the series name; x is written with a date format or
 * a number format, as is the colour value.
 */
public class ScatterToolTipGenerator implements XYToolTipGenerator {
	private String template;
	private Format xFormat;
	private NumberFormat yFormat;
	private NumberFormat zFormat;
	private Format colourFormat;
	private DateFormat timeFormat;

	public ScatterToolTipGenerator(String template, Format xFormat, NumberFormat yFormat, NumberFormat zFormat, Format colourFormat,
			DateFormat timeFormat) {
		this.template = template;
		this.xFormat = xFormat;
		this.yFormat = yFormat;
		this.zFormat = zFormat;
		this.colourFormat = colourFormat;
		this.timeFormat = timeFormat;
	}

	public String generateToolTip(XYDataset dataset, int series, int item) {
		Object[] values = new Object[5];
		values[0] = CustomXYZToolTipGenerator.formatValue(xFormat, dataset.getX(series, item));
		values[1] = CustomXYZToolTipGenerator.formatValue(yFormat, dataset.getY(series, item));
		values[2] = CustomXYZToolTipGenerator.formatValue(colourFormat, CustomXYZToolTipGenerator.colourValue(dataset, series, item));
		values[3] = dataset instanceof XYZDataset ? CustomXYZToolTipGenerator.formatValue(zFormat, ((XYZDataset) dataset).getZ(series, item)) : "";
		values[4] = dataset.getSeriesKey(series) == null ? "" : dataset.getSeriesKey(series).toString();
		return CustomXYZToolTipGenerator.fill(template, values);
	}
}
