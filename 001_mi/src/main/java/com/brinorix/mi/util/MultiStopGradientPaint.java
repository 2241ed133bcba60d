package com.brinorix.mi.util;

import java.awt.Color;
import java.awt.LinearGradientPaint;
import java.awt.Paint;
import java.awt.PaintContext;
import java.awt.Rectangle;
import java.awt.RenderingHints;
import java.awt.Transparency;
import java.awt.geom.AffineTransform;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.ColorModel;

/**
 * A gradient through several colours across the shape it fills, from one side to the other. The
 * colours are spaced by the given fractions of the width (or height): n colours take n - 1
 * fractions, which add up to 1.
 */
public class MultiStopGradientPaint implements Paint
{
	/**
	 * The way the gradient runs.
	 */
	public enum direction
	{
		LEFTRIGHT,
		RIGHTLEFT,
		TOPBOTTOM,
		BOTTOMTOP
	}

	private final Color[] colours;
	private final float[] stops;
	private final direction dir;

	/**
	 * @param colours the colours, at least two
	 * @param fractions the share of the shape between each pair of adjacent colours
	 * @param dir the way the gradient runs
	 */
	public MultiStopGradientPaint(Color[] colours, double[] fractions, direction dir)
	{
		if (colours == null || colours.length < 2)
			throw new IllegalArgumentException("A gradient needs two colours or more");
		this.colours = colours.clone();
		this.dir = dir == null ? direction.LEFTRIGHT : dir;
		stops = new float[colours.length];
		double total = 0;
		for (int i = 0; i < colours.length - 1; i++)
			total += (fractions != null && i < fractions.length) ? fractions[i] : 0;
		double at = 0;
		for (int i = 0; i < colours.length; i++)
		{
			if (i > 0)
			{
				double share = (fractions != null && i - 1 < fractions.length && total > 0) ? fractions[i - 1] / total : 1.0 / (colours.length - 1);
				at += share;
			}
			stops[i] = (float) Math.min(1.0, at);
		}
		stops[stops.length - 1] = 1f;
		for (int i = 1; i < stops.length; i++)
		{
			if (stops[i] <= stops[i - 1])
				stops[i] = Math.min(1f, Math.nextUp(stops[i - 1]));
		}
	}

	public PaintContext createContext(ColorModel cm, Rectangle deviceBounds, Rectangle2D userBounds, AffineTransform xform, RenderingHints hints)
	{
		Point2D start;
		Point2D end;
		switch (dir)
		{
			case RIGHTLEFT:
				start = new Point2D.Double(userBounds.getMaxX(), userBounds.getMinY());
				end = new Point2D.Double(userBounds.getMinX(), userBounds.getMinY());
				break;
			case TOPBOTTOM:
				start = new Point2D.Double(userBounds.getMinX(), userBounds.getMinY());
				end = new Point2D.Double(userBounds.getMinX(), userBounds.getMaxY());
				break;
			case BOTTOMTOP:
				start = new Point2D.Double(userBounds.getMinX(), userBounds.getMaxY());
				end = new Point2D.Double(userBounds.getMinX(), userBounds.getMinY());
				break;
			default:
				start = new Point2D.Double(userBounds.getMinX(), userBounds.getMinY());
				end = new Point2D.Double(userBounds.getMaxX(), userBounds.getMinY());
				break;
		}
		if (start.equals(end))
			end = new Point2D.Double(end.getX() + 1, end.getY() + 1);
		return new LinearGradientPaint(start, end, stops, colours).createContext(cm, deviceBounds, userBounds, xform, hints);
	}

	public int getTransparency()
	{
		for (Color c : colours)
		{
			if (c.getAlpha() != 255)
				return Transparency.TRANSLUCENT;
		}
		return Transparency.OPAQUE;
	}
}
