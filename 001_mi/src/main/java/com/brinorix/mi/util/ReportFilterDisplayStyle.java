package com.brinorix.mi.util;

/**
 * How the options of a filter prompt are shown: as text, or with the colour or the image of their
 * reference code beside the text. The code is the filter's DISPLAYSTYLE format.
 */
public enum ReportFilterDisplayStyle
{
	TEXT,
	IMAGEANDTEXT,
	COLOURANDTEXT;

	/**
	 * @return the style of the given code; text for a missing or unknown code
	 */
	public static ReportFilterDisplayStyle fromCode(String code)
	{
		if (code != null)
		{
			for (ReportFilterDisplayStyle style : values())
			{
				if (style.name().equals(code.trim()))
					return style;
			}
		}
		return TEXT;
	}
}
