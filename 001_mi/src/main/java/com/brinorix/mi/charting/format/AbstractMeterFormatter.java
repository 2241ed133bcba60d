package com.brinorix.mi.charting.format;

import com.brinorix.mi.data.ChartFieldBean;
import com.brinorix.mi.data.ReportAlertBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.util.MeterDataSet;
import com.brinorix.report.ReportContext;
import com.brinorix.util.UtilString;

import java.awt.BasicStroke;
import java.awt.Color;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Logger;
import org.jfree.chart.JFreeChart;
import org.jfree.chart.plot.MeterInterval;
import org.jfree.data.Range;

/**
 * Base of the formatters of the meter charts (dial, thermometer): the bands of the meter come
 * from the alerts of the measure, and the default scale from its value.
 */
public abstract class AbstractMeterFormatter extends ChartFormatter {
	private static final Logger logger = Logger.getLogger(AbstractMeterFormatter.class);

	protected MeterDataSet meterDataSet;
	protected int sectionIndex;

	public AbstractMeterFormatter(JFreeChart chart, ReportContext context, MeterDataSet meterDataSet, int chartId, int sectionIndex) {
		super(chart, context, chartId);
		this.meterDataSet = meterDataSet;
		this.sectionIndex = sectionIndex;
	}

	/**
	 * One band per alert of the measure (the chart's MEASURE field) whose first condition is a
	 * range (BETWEEN two numbers), in the alert's colour and named by its description.
	 */
	protected ArrayList<MeterInterval> loadIntervals() {
		ArrayList<MeterInterval> intervals = new ArrayList<MeterInterval>();
		ChartFieldBean measure = rwb.getChartField(Integer.valueOf(chartId), "MEASURE");
		if (measure == null)
			return intervals;
		List<ReportAlertBean> alerts = rwb.getAlertsForField(measure.getFieldId());
		for (ReportAlertBean alert : alerts) {
			List<ReportFilterBean> filters = alert.getLogicFilters();
			if (filters == null || filters.isEmpty())
				continue;
			ReportFilterBean filter = filters.get(0);
			if (!"BETWEEN".equals(filter.getColumnOperator()))
				continue;
			try {
				double from = Double.parseDouble(filter.getValueDataOne());
				double to = Double.parseDouble(filter.getValueDataTwo());
				Color colour = UtilString.getColour(alert.getColourCode());
				if (colour == null)
					colour = Color.LIGHT_GRAY;
				String label = alert.getAlertDescription() == null ? "" : alert.getAlertDescription();
				intervals.add(new MeterInterval(label, new Range(Math.min(from, to), Math.max(from, to)), colour, new BasicStroke(1.0f), colour));
			} catch (Exception e) {
				logger.debug("Alert is not a numeric range: " + alert.getAlertDescription());
			}
		}
		return intervals;
	}

	/**
	 * The scale shown without bands: from 0 (or the value, when negative) to a round number at
	 * or above the value, such as 0 to 500 for 430.
	 */
	protected Range getDefaultRange() {
		double value = 0;
		if (meterDataSet != null && meterDataSet.getValue() != null)
			value = meterDataSet.getValue().doubleValue();
		double lower = Math.min(0, value);
		double upper = Math.max(0, value);
		upper = roundUp(upper);
		lower = -roundUp(-lower);
		if (upper == lower)
			upper = lower + 100;
		return new Range(lower, upper);
	}

	/**
	 * The value rounded up to 1, 2 or 5 times a power of ten; 0 stays 0.
	 */
	private static double roundUp(double value) {
		if (value <= 0)
			return 0;
		double power = Math.pow(10, Math.floor(Math.log10(value)));
		double[] steps = { 1, 2, 5, 10 };
		for (double step : steps) {
			if (step * power >= value)
				return step * power;
		}
		return 10 * power;
	}
}
