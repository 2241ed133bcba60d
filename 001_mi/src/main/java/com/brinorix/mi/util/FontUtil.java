/*
 * Groups the server's installed fonts by family once, when the lazily built single instance is
 * first asked for, and hands out copies of that grouping. The constructor reads every font from
 * the local graphics environment, files each one under its family, and then sorts each family's
 * list by font name. getFontDisplayMap copies the map and each of its lists, so callers cannot
 * change the shared one.
 */
package com.brinorix.mi.util;

import java.awt.Font;
import java.awt.GraphicsEnvironment;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Logger;

/**
 * The fonts installed on the server, by family, read once.
 */
public class FontUtil
{
	private static final Logger logger = Logger.getLogger(FontUtil.class);

	private static FontUtil instance = null;

	private final Map<String, List<FontObject>> fontDisplayMap = new HashMap<String, List<FontObject>>();

	private FontUtil()
	{
		Font[] fonts;
		try
		{
			fonts = GraphicsEnvironment.getLocalGraphicsEnvironment().getAllFonts();
		}
		catch (Throwable t)
		{
			logger.error("Installed fonts not read: " + t, t);
			// When reading fails, the map is left empty instead of the instance failing to build.
			fonts = new Font[0];
		}
		for (Font font : fonts)
		{
			List<FontObject> list = fontDisplayMap.get(font.getFamily());
			if (list == null)
			{
				list = new ArrayList<FontObject>();
				fontDisplayMap.put(font.getFamily(), list);
			}
			list.add(new FontObject(font.getFamily(), font.getFontName()));
		}
		for (List<FontObject> list : fontDisplayMap.values())
		{
			Collections.sort(list, new java.util.Comparator<FontObject>()
			{
				public int compare(FontObject a, FontObject b)
				{
					return a.getFontDisplayName().compareTo(b.getFontDisplayName());
				}
			});
		}
	}

	/**
	 * Synchronized so that two first callers cannot build two instances.
	 */
	public static synchronized FontUtil getInstance()
	{
		if (instance == null)
			instance = new FontUtil();
		return instance;
	}

	/**
	 * @return the installed fonts by family (a copy)
	 */
	public Map<String, List<FontObject>> getFontDisplayMap()
	{
		Map<String, List<FontObject>> copy = new HashMap<String, List<FontObject>>();
		for (Map.Entry<String, List<FontObject>> entry : fontDisplayMap.entrySet())
			copy.put(entry.getKey(), new ArrayList<FontObject>(entry.getValue()));
		return copy;
	}
}
