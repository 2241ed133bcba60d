package com.brinorix.mi.util;

import java.io.Serializable;

/**
 * What is shown beside an option of a filter prompt: the colour or the image of the option's
 * reference code.
 */
public class FilterPromptOptionIcon implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String colorHex;
	private final Integer imageId;

	/**
	 * @param colorHex the colour (e.g. #FF0000), or null
	 * @param imageId the image, or null
	 */
	public FilterPromptOptionIcon(String colorHex, Integer imageId)
	{
		this.colorHex = colorHex;
		this.imageId = imageId;
	}

	public String getColorHex()
	{
		return colorHex;
	}

	public Integer getImageId()
	{
		return imageId;
	}
}
