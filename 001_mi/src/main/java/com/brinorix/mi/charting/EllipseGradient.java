package com.brinorix.mi.charting;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.MultipleGradientPaint;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.geom.AffineTransform;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

/**
 * Fills an ellipse with a gradient running from one colour at its centre to another at its rim,
 * stretched to the ellipse's proportions (used for the glass highlight of the meters).
 */
public class EllipseGradient {

	public static void applyGradient(Graphics2D g2, Rectangle2D bounds, Color centre, Color rim) {
		if (bounds.getWidth() <= 0 || bounds.getHeight() <= 0)
			return;
		double radius = bounds.getWidth() / 2;
		AffineTransform stretch = new AffineTransform();
		stretch.translate(bounds.getCenterX(), bounds.getCenterY());
		stretch.scale(1.0, bounds.getHeight() / bounds.getWidth());
		stretch.translate(-bounds.getCenterX(), -bounds.getCenterY());
		Paint gradient = new RadialGradientPaint(new Point2D.Double(bounds.getCenterX(), bounds.getCenterY()), (float) radius,
				new Point2D.Double(bounds.getCenterX(), bounds.getCenterY()), new float[] { 0f, 1f }, new Color[] { centre, rim },
				MultipleGradientPaint.CycleMethod.NO_CYCLE, MultipleGradientPaint.ColorSpaceType.SRGB, stretch);
		Paint saved = g2.getPaint();
		g2.setPaint(gradient);
		g2.fill(new Ellipse2D.Double(bounds.getX(), bounds.getY(), bounds.getWidth(), bounds.getHeight()));
		g2.setPaint(saved);
	}
}
