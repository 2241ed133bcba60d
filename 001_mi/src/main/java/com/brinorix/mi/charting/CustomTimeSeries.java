package com.brinorix.mi.charting;

import org.jfree.data.time.TimeSeries;

/**
 * A time series with a description, used for the series the chart makes itself (such as the
 * average of combined series).
 */
public class CustomTimeSeries extends TimeSeries {
	private static final long serialVersionUID = 1L;

	public CustomTimeSeries(Comparable name, String description) {
		super(name);
		setDescription(description);
	}
}
