package com.brinorix.mi.util;

import java.awt.Font;
import java.util.HashMap;
import java.util.Map;

/**
 * Fonts by family, style and size, each made once.
 */
public class FontCache
{
	private static final Map<String, Font> fonts = new HashMap<String, Font>();

	private FontCache()
	{
	}

	/**
	 * @param family the font family (a logical name such as SansSerif, or an installed family)
	 * @param style Font.PLAIN, Font.BOLD, Font.ITALIC or BOLD|ITALIC
	 * @param size the point size
	 * @return the font
	 */
	public static Font getFont(String family, int style, int size)
	{
		String key = family + "|" + style + "|" + size;
		synchronized (fonts)
		{
			Font font = fonts.get(key);
			if (font == null)
			{
				font = new Font(family, style, size);
				fonts.put(key, font);
			}
			return font;
		}
	}
}
