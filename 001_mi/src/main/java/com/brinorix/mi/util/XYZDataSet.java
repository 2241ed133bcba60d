package com.brinorix.mi.util;

import org.jfree.data.xy.DefaultXYZDataset;

/**
 * Series of x, y and z values (each series given as three arrays of equal length), which knows
 * whether its x values are times in milliseconds.
 */
public class XYZDataSet extends DefaultXYZDataset implements SubTrellisData
{
	private static final long serialVersionUID = 1L;

	private boolean isTimeSeries = false;

	/**
	 * @return whether the x values are times in milliseconds
	 */
	public boolean getIsTimeSeries()
	{
		return isTimeSeries;
	}
}
