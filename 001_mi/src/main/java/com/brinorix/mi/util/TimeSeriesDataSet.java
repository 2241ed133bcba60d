package com.brinorix.mi.util;

import com.brinorix.mi.charting.trending.ChartTrendType;
import com.brinorix.mi.charting.trending.TrendDisplayProperties;

import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimeSeries;
import org.jfree.data.time.TimeSeriesCollection;

/**
 * Time series of a chart, with the trends of its series.
 */
public class TimeSeriesDataSet extends TimeSeriesCollection implements TrendableDataset, SubTrellisData
{
	private static final long serialVersionUID = 1L;

	private final TrendSettings trends = new TrendSettings();

	public void setTrendType(int series, ChartTrendType trendType)
	{
		trends.setTrendType(series, trendType);
	}

	public ChartTrendType getTrendType(int series)
	{
		return trends.getTrendType(series);
	}

	public void setTrendProperties(int series, TrendDisplayProperties properties)
	{
		trends.setTrendProperties(series, properties);
	}

	public TrendDisplayProperties getTrendProperties(int series)
	{
		return trends.getTrendProperties(series);
	}

	/**
	 * @return the number of items of all series together
	 */
	public int getAllSeriesItemCount()
	{
		int count = 0;
		for (int i = 0; i < getSeriesCount(); i++)
			count += getSeries(i).getItemCount();
		return count;
	}

	/**
	 * @return the earliest period of any series, or null when there is none
	 */
	public RegularTimePeriod getMinTimeInterval()
	{
		RegularTimePeriod min = null;
		for (int i = 0; i < getSeriesCount(); i++)
		{
			TimeSeries series = getSeries(i);
			if (series.getItemCount() == 0)
				continue;
			RegularTimePeriod first = series.getTimePeriod(0);
			if (min == null || first.compareTo(min) < 0)
				min = first;
		}
		return min;
	}

	/**
	 * @return the latest period of any series, or null when there is none
	 */
	public RegularTimePeriod getMaxTimeInterval()
	{
		RegularTimePeriod max = null;
		for (int i = 0; i < getSeriesCount(); i++)
		{
			TimeSeries series = getSeries(i);
			if (series.getItemCount() == 0)
				continue;
			RegularTimePeriod last = series.getTimePeriod(series.getItemCount() - 1);
			if (max == null || last.compareTo(max) > 0)
				max = last;
		}
		return max;
	}
}
