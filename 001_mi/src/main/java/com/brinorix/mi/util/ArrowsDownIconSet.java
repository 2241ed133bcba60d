package com.brinorix.mi.util;

/**
 * Arrows pointing down, in several colours.
 */
public class ArrowsDownIconSet extends ArrowIconSet
{
	@Override
	protected boolean pointsUp()
	{
		return false;
	}

	public String getIconSetCode()
	{
		return "ARROWSDOWN";
	}

	public String getDescription()
	{
		return "Arrows down";
	}
}
