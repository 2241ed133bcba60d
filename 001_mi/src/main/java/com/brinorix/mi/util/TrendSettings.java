/*
 * Holds the trend settings of each series in two independent maps keyed by the boxed series index:
 * one for the trend type and one for how the trend is drawn. Setting one never touches the other,
 * and a series that was never set gets null from both getters.
 */
package com.brinorix.mi.util;

import com.brinorix.mi.charting.trending.ChartTrendType;
import com.brinorix.mi.charting.trending.TrendDisplayProperties;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Map;

/**
 * The trends of the series of a data set (see {@link TrendableDataset}).
 */
class TrendSettings implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final Map<Integer, ChartTrendType> types = new HashMap<Integer, ChartTrendType>();
	private final Map<Integer, TrendDisplayProperties> properties = new HashMap<Integer, TrendDisplayProperties>();

	void setTrendType(int series, ChartTrendType trendType)
	{
		types.put(Integer.valueOf(series), trendType);
	}

	ChartTrendType getTrendType(int series)
	{
		return types.get(Integer.valueOf(series));
	}

	void setTrendProperties(int series, TrendDisplayProperties p)
	{
		properties.put(Integer.valueOf(series), p);
	}

	TrendDisplayProperties getTrendProperties(int series)
	{
		return properties.get(Integer.valueOf(series));
	}
}
