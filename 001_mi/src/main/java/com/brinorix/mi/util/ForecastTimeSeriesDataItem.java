package com.brinorix.mi.util;

import org.jfree.data.time.RegularTimePeriod;
import org.jfree.data.time.TimeSeriesDataItem;

/**
 * A forecast point of a time series: the forecast value, with the lower and upper bound of its
 * interval.
 */
public class ForecastTimeSeriesDataItem extends TimeSeriesDataItem
{
	private static final long serialVersionUID = 1L;

	private final String label;
	private final double lowerValue;
	private final double upperValue;

	/**
	 * @param period the period forecast
	 * @param value the forecast value
	 * @param label a label shown for the point, may be null
	 * @param lowerValue the lower bound of the interval
	 * @param upperValue the upper bound of the interval
	 */
	public ForecastTimeSeriesDataItem(RegularTimePeriod period, double value, String label, double lowerValue, double upperValue)
	{
		super(period, value);
		this.label = label;
		this.lowerValue = lowerValue;
		this.upperValue = upperValue;
	}

	public String getLabel()
	{
		return label;
	}

	public double getLowerValue()
	{
		return lowerValue;
	}

	public double getUpperValue()
	{
		return upperValue;
	}

	@Override
	public Object clone()
	{
		return new ForecastTimeSeriesDataItem(getPeriod(), getValue() == null ? 0 : getValue().doubleValue(), label, lowerValue, upperValue);
	}
}
