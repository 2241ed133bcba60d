package com.brinorix.mi.util;

import java.io.Serializable;

/**
 * A font installed on the server: its family and the name it is shown by.
 */
public class FontObject implements Serializable
{
	private static final long serialVersionUID = 1L;

	private final String fontFamily;
	private final String fontDisplayName;

	public FontObject(String fontFamily, String fontDisplayName)
	{
		this.fontFamily = fontFamily;
		this.fontDisplayName = fontDisplayName;
	}

	public String getFontDisplayName()
	{
		return fontDisplayName;
	}
}
