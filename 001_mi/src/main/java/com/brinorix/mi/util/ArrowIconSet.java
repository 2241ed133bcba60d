/*
 * Draws arrow icons in five colours as 16 by 16 PNG images when they are first asked for, and
 * keeps the bytes per icon name. Subclasses choose the direction through pointsUp, which both the
 * drawing and the description read. getIconImageData maps a name to its colour, then returns the
 * cached bytes or draws them and stores them; it is synchronized, so the cache map is used by one
 * thread at a time.
 */
package com.brinorix.mi.util;

import com.brinorix.mi.interfaces.IconSet;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Polygon;
import java.awt.RenderingHints;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.HashMap;
import java.util.Map;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

/**
 * A set of arrow icons of several colours, drawn as 16 by 16 PNG images.
 */
abstract class ArrowIconSet implements IconSet
{
	private static final Logger logger = Logger.getLogger(ArrowIconSet.class);

	private static final int SIZE = 16;

	/**
	 * Every name here has an entry in COLOURS, and getIcons hands out a copy so callers cannot
	 * change this array.
	 */
	private static final String[] ICONS = { "BLUE", "GREEN", "ORANGE", "RED", "GREY" };

	private static final Map<String, Color> COLOURS = new HashMap<String, Color>();
	static
	{
		COLOURS.put("BLUE", new Color(0x2A, 0x6E, 0xBB));
		COLOURS.put("GREEN", new Color(0x3A, 0x9A, 0x3A));
		COLOURS.put("ORANGE", new Color(0xF0, 0x8C, 0x1E));
		COLOURS.put("RED", new Color(0xCC, 0x22, 0x22));
		COLOURS.put("GREY", new Color(0x88, 0x88, 0x88));
	}

	/**
	 * Per instance, so up and down arrows of the same colour never share bytes.
	 */
	private final Map<String, byte[]> images = new HashMap<String, byte[]>();

	/**
	 * @return true for arrows that point up
	 */
	protected abstract boolean pointsUp();

	public String[] getIcons()
	{
		return ICONS.clone();
	}

	public String getIconDescription(String icon)
	{
		if (icon == null)
			return null;
		// Keeps the first letter and lowercases the rest, so "GREEN" on an up set gives "Green
		// arrow up".
		return icon.substring(0, 1) + icon.substring(1).toLowerCase() + (pointsUp() ? " arrow up" : " arrow down");
	}

	public String getIconDescriptionKey(String icon)
	{
		return null;
	}

	public String getIconMimeType(String icon)
	{
		return "image/png";
	}

	public String getDescriptionKey()
	{
		return null;
	}

	public synchronized byte[] getIconImageData(String icon)
	{
		Color colour = icon == null ? null : COLOURS.get(icon);
		// A null or unknown name returns before anything is drawn or cached.
		if (colour == null)
			return null;
		byte[] data = images.get(icon);
		if (data == null)
		{
			data = draw(colour);
			// Failed drawing is not stored, so the next call tries again.
			if (data != null)
				images.put(icon, data);
		}
		return data;
	}

	private byte[] draw(Color colour)
	{
		BufferedImage image = new BufferedImage(SIZE, SIZE, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = image.createGraphics();
		try
		{
			g.setRenderingHint(RenderingHints.KEY_ANTIALIASING, RenderingHints.VALUE_ANTIALIAS_ON);
			g.setColor(colour);
			Polygon arrow = new Polygon();
			if (pointsUp())
			{
				// Tip at (8,1), head corners at x 1 and 15 on row 8, shaft from x 5 to 11 down to
				// row 15; the down arrow mirrors these rows.
				arrow.addPoint(8, 1);
				arrow.addPoint(15, 8);
				arrow.addPoint(11, 8);
				arrow.addPoint(11, 15);
				arrow.addPoint(5, 15);
				arrow.addPoint(5, 8);
				arrow.addPoint(1, 8);
			}
			else
			{
				arrow.addPoint(8, 15);
				arrow.addPoint(15, 8);
				arrow.addPoint(11, 8);
				arrow.addPoint(11, 1);
				arrow.addPoint(5, 1);
				arrow.addPoint(5, 8);
				arrow.addPoint(1, 8);
			}
			g.fillPolygon(arrow);
		}
		finally
		{
			g.dispose();
		}
		try
		{
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			ImageIO.write(image, "png", out);
			return out.toByteArray();
		}
		catch (Exception e)
		{
			logger.error("Arrow icon not drawn: " + e, e);
			return null;
		}
	}
}
