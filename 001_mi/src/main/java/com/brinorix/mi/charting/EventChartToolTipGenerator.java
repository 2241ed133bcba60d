package com.brinorix.mi.charting;

import java.text.DateFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.jfree.chart.labels.XYToolTipGenerator;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;
import org.jfree.data.xy.IntervalXYDataset;
import org.jfree.data.xy.XYDataset;

/**
 * Tool tips of the events of an event chart, with what the value series did over each event.
 * The template holds {0} for the event, {1} and {2} for its start and end dates, {3} for the
 * name of the value series, {4} and {5} for its values at the start and end, and {6} for the
 * change in percent.
 */
public class EventChartToolTipGenerator implements XYToolTipGenerator {
	private String template;
	private DateFormat dateFormat;
	private TimeSeriesCollection valueData;
	private NumberFormat valueFormat;

	public EventChartToolTipGenerator(String template, DateFormat dateFormat, TimeSeriesCollection valueData, NumberFormat valueFormat) {
		this.template = template;
		this.dateFormat = dateFormat != null ? dateFormat : new SimpleDateFormat();
		this.valueData = valueData;
		this.valueFormat = valueFormat != null ? valueFormat : NumberFormat.getNumberInstance();
	}

	public String generateToolTip(XYDataset dataset, int series, int item) {
		double start = dataset.getXValue(series, item);
		double end = start;
		if (dataset instanceof IntervalXYDataset) {
			start = ((IntervalXYDataset) dataset).getStartXValue(series, item);
			end = ((IntervalXYDataset) dataset).getEndXValue(series, item);
		}
		Object[] values = new Object[7];
		values[0] = dataset.getSeriesKey(series) == null ? "" : dataset.getSeriesKey(series).toString();
		values[1] = dateFormat.format(new Date((long) start));
		values[2] = dateFormat.format(new Date((long) end));
		values[3] = "";
		values[4] = "";
		values[5] = "";
		values[6] = "";
		if (valueData != null && valueData.getSeriesCount() > 0) {
			TimeSeries valueSeries = valueData.getSeries(0);
			values[3] = valueSeries.getKey() == null ? "" : valueSeries.getKey().toString();
			Number startValue = valueAt(valueSeries, (long) start);
			Number endValue = valueAt(valueSeries, (long) end);
			values[4] = startValue == null ? "" : valueFormat.format(startValue);
			values[5] = endValue == null ? "" : valueFormat.format(endValue);
			if (startValue != null && endValue != null && startValue.doubleValue() != 0) {
				double change = (endValue.doubleValue() - startValue.doubleValue()) / Math.abs(startValue.doubleValue()) * 100.0;
				values[6] = NumberFormat.getNumberInstance().format(change);
			}
		}
		return CustomXYZToolTipGenerator.fill(template, values);
	}

	/**
	 * The value of the last period of the series that starts at or before the time (the first
	 * period when all start after it); null for an empty series.
	 */
	private static Number valueAt(TimeSeries series, long time) {
		Number value = null;
		for (int i = 0; i < series.getItemCount(); i++) {
			if (series.getTimePeriod(i).getFirstMillisecond() > time)
				return value != null ? value : series.getValue(i);
			value = series.getValue(i);
		}
		return value;
	}
}
