package com.brinorix.mi.util;

import org.jfree.data.general.DefaultValueDataset;

/**
 * The single value of a gauge (dial, meter or thermometer), with the link followed when the
 * gauge is clicked and the text shown when the mouse rests on it.
 */
public class MeterDataSet extends DefaultValueDataset
{
	private static final long serialVersionUID = 1L;

	private String link = null;
	private String tooltipStr = null;

	public MeterDataSet(Number value)
	{
		super(value);
	}

	/**
	 * @return the link followed when the gauge is clicked, or null
	 */
	public String getLink()
	{
		return link;
	}

	/**
	 * @return the text shown for the gauge (HTML), or null for the formatted value
	 */
	public String getTooltipStr()
	{
		return tooltipStr;
	}
}
