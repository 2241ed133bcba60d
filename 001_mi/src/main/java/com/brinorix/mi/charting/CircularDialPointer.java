/*
 * Draws a dial needle as a filled triangle from the hub to the point of the current value, with a
 * round hub over its base. The needle's angle comes from the scale and value of the pointer's data
 * set. The tip lies on the pointer's radius and the base corners lie on the hub circle.
 */
package com.brinorix.mi.charting;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.plot.dial.DialPlot;
import org.jfree.chart.plot.dial.DialPointer;
import org.jfree.chart.plot.dial.DialScale;

/**
 * The needle of a dial: a tapering needle from a round hub at the centre to the value.
 */
public class CircularDialPointer extends DialPointer {
	private static final long serialVersionUID = 1L;

	private transient Paint paint = Color.RED;
	/**
	 * The hub's radius as a fraction of the frame, the unit DialPlot.rectangleByRadius takes; the
	 * needle's base spans the hub's diameter.
	 */
	private double hubRadius = 0.05;

	public CircularDialPointer() {
		// Follows data set 0.
		super(0);
	}

	public Paint getPaint() {
		return paint;
	}

	public void setPaint(Paint paint) {
		this.paint = paint;
		// Tells the listeners that the layer changed, so the dial is redrawn in the new paint.
		notifyListeners(new org.jfree.chart.plot.dial.DialLayerChangeEvent(this));
	}

	public void draw(Graphics2D g2, DialPlot plot, Rectangle2D frame, Rectangle2D view) {
		DialScale scale = plot.getScaleForDataset(getDatasetIndex());
		double value = plot.getValue(getDatasetIndex());
		double angle = scale.valueToAngle(value);

		Rectangle2D tipRect = DialPlot.rectangleByRadius(frame, getRadius(), getRadius());
		// An arc of zero extent that starts at the angle; its start point is where that angle
		// meets the pointer's circle, which gives the needle's tip.
		Point2D tip = new Arc2D.Double(tipRect, angle, 0, Arc2D.OPEN).getStartPoint();
		Rectangle2D baseRect = DialPlot.rectangleByRadius(frame, hubRadius, hubRadius);
		// The base corners sit a quarter turn either side of the needle's angle, at opposite ends
		// of a hub diameter.
		Point2D left = new Arc2D.Double(baseRect, angle + 90, 0, Arc2D.OPEN).getStartPoint();
		Point2D right = new Arc2D.Double(baseRect, angle - 90, 0, Arc2D.OPEN).getStartPoint();

		GeneralPath needle = new GeneralPath();
		needle.moveTo((float) tip.getX(), (float) tip.getY());
		needle.lineTo((float) left.getX(), (float) left.getY());
		needle.lineTo((float) right.getX(), (float) right.getY());
		needle.closePath();

		g2.setPaint(paint);
		g2.fill(needle);
		// The hub is filled after the needle so it covers the needle's base, and is then outlined
		// in dark grey.
		g2.fill(new Ellipse2D.Double(baseRect.getX(), baseRect.getY(), baseRect.getWidth(), baseRect.getHeight()));
		g2.setPaint(Color.DARK_GRAY);
		g2.setStroke(new BasicStroke(1f));
		g2.draw(new Ellipse2D.Double(baseRect.getX(), baseRect.getY(), baseRect.getWidth(), baseRect.getHeight()));
	}
}
