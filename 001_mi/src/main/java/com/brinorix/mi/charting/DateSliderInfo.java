package com.brinorix.mi.charting;

import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.util.BinaryObject;
import com.brinorix.report.ReportContext;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.geom.GeneralPath;
import java.awt.image.BufferedImage;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.jfree.data.general.Dataset;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

/**
 * The date slider of a time series chart: the dates of the chart's periods, the part of them
 * the user has selected (the report's slider start and end, in milliseconds) and a small
 * preview of the chart's total over time to draw behind the slider.
 */
public class DateSliderInfo {
	public static final int PREVIEW_HEIGHT = 40;

	private static final Color PREVIEW_LINE = new Color(0x7F, 0x9D, 0xB9);

	private List<Long> dateValues = new ArrayList<Long>();
	private int startIndex = -1;
	private int endIndex = -1;
	private BinaryObject previewImg;
	private String dateFormat;

	/**
	 * The slider of the chart of the report, or null when the chart shows no date slider or has
	 * no time series data.
	 */
	public static DateSliderInfo create(ReportContext rc, Integer chartId, int width, boolean withPreview) {
		ReportWrapperBean report = rc.getReport();
		if (!report.hasDateSlider(chartId))
			return null;
		Dataset dataSet = report.getChartDataSet(chartId);
		if (!(dataSet instanceof TimeSeriesCollection))
			return null;
		TimeSeriesCollection collection = (TimeSeriesCollection) dataSet;

		// total of every series per period start
		TreeMap<Long, Double> totals = new TreeMap<Long, Double>();
		for (int s = 0; s < collection.getSeriesCount(); s++) {
			TimeSeries series = collection.getSeries(s);
			for (int i = 0; i < series.getItemCount(); i++) {
				Long time = Long.valueOf(series.getTimePeriod(i).getFirstMillisecond());
				Number value = series.getValue(i);
				Double total = totals.get(time);
				totals.put(time, Double.valueOf((total == null ? 0 : total.doubleValue()) + (value == null ? 0 : value.doubleValue())));
			}
		}
		if (totals.isEmpty())
			return null;

		DateSliderInfo info = new DateSliderInfo();
		info.dateValues.addAll(totals.keySet());
		info.startIndex = info.indexOf(report.getSliderStartDate(), true);
		info.endIndex = info.indexOf(report.getSliderEndDate(), false);
		info.dateFormat = ChartUtil.getChartGranularity(report, chartId);
		if (withPreview)
			info.previewImg = new BinaryObject("dateSliderPreview", Sparklines.toPng(drawPreview(totals, width)), "image/png");
		return info;
	}

	/**
	 * The time unit the chart's periods, and so the slider's dates, are in (the chart's
	 * TIMEGRANULARITY format: DAY, HOUR, MONTH ...).
	 */
	public String getDateFormat() {
		return dateFormat;
	}

	/**
	 * The index of the first date at or after (start) or the last date at or before (end) the
	 * given time in milliseconds; -1 when the time is not set or not a number.
	 */
	private int indexOf(String millis, boolean start) {
		if (millis == null || millis.trim().length() == 0)
			return -1;
		long time;
		try {
			time = Long.parseLong(millis.trim());
		} catch (NumberFormatException e) {
			return -1;
		}
		if (start) {
			for (int i = 0; i < dateValues.size(); i++)
				if (dateValues.get(i).longValue() >= time)
					return i;
			return dateValues.size() - 1;
		}
		for (int i = dateValues.size() - 1; i >= 0; i--)
			if (dateValues.get(i).longValue() <= time)
				return i;
		return 0;
	}

	private static BufferedImage drawPreview(TreeMap<Long, Double> totals, int width) {
		width = Math.max(1, width);
		BufferedImage image = new BufferedImage(width, PREVIEW_HEIGHT, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g2 = Sparklines.prepare(image);
		double min = Double.MAX_VALUE, max = -Double.MAX_VALUE;
		for (Double d : totals.values()) {
			min = Math.min(min, d.doubleValue());
			max = Math.max(max, d.doubleValue());
		}
		min = Math.min(min, 0);
		double range = max - min == 0 ? 1 : max - min;
		long first = totals.firstKey().longValue();
		long span = Math.max(1, totals.lastKey().longValue() - first);

		GeneralPath area = new GeneralPath();
		area.moveTo(0, PREVIEW_HEIGHT);
		for (Map.Entry<Long, Double> e : totals.entrySet()) {
			double x = totals.size() == 1 ? width / 2.0 : (double) (e.getKey().longValue() - first) / span * (width - 1);
			double y = (PREVIEW_HEIGHT - 1) * (1 - (e.getValue().doubleValue() - min) / range);
			area.lineTo((float) x, (float) y);
		}
		area.lineTo(width - 1, PREVIEW_HEIGHT);
		area.closePath();
		g2.setPaint(new GradientPaint(0, 0, PREVIEW_LINE, 0, PREVIEW_HEIGHT, new Color(0xE8, 0xEE, 0xF4)));
		g2.fill(area);
		g2.setPaint(PREVIEW_LINE.darker());
		g2.draw(area);
		g2.dispose();
		return image;
	}

	/**
	 * The first millisecond of each period of the chart, earliest first.
	 */
	public List<Long> getDateValues() {
		return dateValues;
	}

	public boolean isStartIndexSet() {
		return startIndex >= 0;
	}

	public boolean isEndIndexSet() {
		return endIndex >= 0;
	}

	/**
	 * The index in getDateValues() of the first selected date.
	 */
	public int getStartIndex() {
		return startIndex;
	}

	/**
	 * The index in getDateValues() of the last selected date.
	 */
	public int getEndIndex() {
		return endIndex;
	}

	/**
	 * The PNG preview; null when it was not asked for.
	 */
	public BinaryObject getPreviewImg() {
		return previewImg;
	}
}
