package com.brinorix.mi.util;

/**
 * Arrows pointing up, in several colours.
 */
public class ArrowsUpIconSet extends ArrowIconSet
{
	@Override
	protected boolean pointsUp()
	{
		return true;
	}

	public String getIconSetCode()
	{
		return "ARROWSUP";
	}

	public String getDescription()
	{
		return "Arrows up";
	}
}
