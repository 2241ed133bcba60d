package com.brinorix.mi.util;

import com.brinorix.mi.charting.trending.ChartTrendType;
import com.brinorix.mi.charting.trending.TrendDisplayProperties;

/**
 * A chart data set whose series can be replaced by a trend: it remembers, per series, the kind
 * of trend and how it is drawn.
 */
public interface TrendableDataset
{
	public void setTrendType(int series, ChartTrendType trendType);

	/**
	 * @return the trend of the series, or null when it shows the data itself
	 */
	public ChartTrendType getTrendType(int series);

	public void setTrendProperties(int series, TrendDisplayProperties properties);

	/**
	 * @return how the series' trend is drawn, or null
	 */
	public TrendDisplayProperties getTrendProperties(int series);
}
