package com.brinorix.mi.charting;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Area;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.plot.dial.AbstractDialLayer;
import org.jfree.chart.plot.dial.DialFrame;
import org.jfree.chart.plot.dial.DialPlot;
import org.jfree.ui.GradientPaintTransformer;

/**
 * A round dial frame: a face (the window) inside a ring. The ring runs from the outer radius
 * out by the outer radius margin and can have a bevel on its inner and outer edges; gradients
 * are laid across each part by its own transformer.
 */
public class CircularDialFrame extends AbstractDialLayer implements DialFrame {
	private static final long serialVersionUID = 1L;

	private double innerRadius = 0.0;
	private double outerRadius = 0.8;
	private double outerRadiusMargin = 0.04;
	private transient Paint windowPaint = Color.WHITE;
	private transient Paint outerWindowPaint = Color.GRAY;
	private transient Paint bevelPaint = Color.LIGHT_GRAY;
	private transient Paint foregroundPaint = Color.DARK_GRAY;
	private transient Stroke stroke = new BasicStroke(1f);
	private GradientPaintTransformer windowSgpt;
	private GradientPaintTransformer outerSgpt;
	private GradientPaintTransformer bevelSgpt;
	private boolean hasInnerBevel = false;
	private boolean hasOuterBevel = false;
	private int borderWidth = 0;

	public CircularDialFrame() {
		super();
	}

	public void setInnerRadius(double innerRadius) {
		this.innerRadius = innerRadius;
		notifyListeners(new org.jfree.chart.plot.dial.DialLayerChangeEvent(this));
	}

	public void setOuterRadius(double outerRadius) {
		this.outerRadius = outerRadius;
		notifyListeners(new org.jfree.chart.plot.dial.DialLayerChangeEvent(this));
	}

	/**
	 * The width of the ring outside the face, as a share of the plot.
	 */
	public void setOuterRadiusMargin(double outerRadiusMargin) {
		this.outerRadiusMargin = outerRadiusMargin;
	}

	public void setStroke(Stroke stroke) {
		this.stroke = stroke;
	}

	public void setWindowPaint(Paint windowPaint) {
		this.windowPaint = windowPaint;
	}

	public void setOuterWindowPaint(Paint outerWindowPaint) {
		this.outerWindowPaint = outerWindowPaint;
	}

	public void setBevelPaint(Paint bevelPaint) {
		this.bevelPaint = bevelPaint;
	}

	public void setWindowSgpt(GradientPaintTransformer windowSgpt) {
		this.windowSgpt = windowSgpt;
	}

	public void setOuterSgpt(GradientPaintTransformer outerSgpt) {
		this.outerSgpt = outerSgpt;
	}

	public void setBevelSgpt(GradientPaintTransformer bevelSgpt) {
		this.bevelSgpt = bevelSgpt;
	}

	public void setHasInnerBevel(boolean hasInnerBevel) {
		this.hasInnerBevel = hasInnerBevel;
	}

	public void setHasOuterBevel(boolean hasOuterBevel) {
		this.hasOuterBevel = hasOuterBevel;
	}

	/**
	 * The width of the bevels, in pixels.
	 */
	public void setBorderWidth(int borderWidth) {
		this.borderWidth = borderWidth;
	}

	/**
	 * The face: the circle of the outer radius, less the circle of the inner radius.
	 */
	public Shape getWindow(Rectangle2D frame) {
		Rectangle2D outer = DialPlot.rectangleByRadius(frame, outerRadius, outerRadius);
		Area window = new Area(new Ellipse2D.Double(outer.getX(), outer.getY(), outer.getWidth(), outer.getHeight()));
		if (innerRadius > 0) {
			Rectangle2D inner = DialPlot.rectangleByRadius(frame, innerRadius, innerRadius);
			window.subtract(new Area(new Ellipse2D.Double(inner.getX(), inner.getY(), inner.getWidth(), inner.getHeight())));
		}
		return window;
	}

	public boolean isClippedToWindow() {
		return false;
	}

	private static Paint transform(Paint paint, GradientPaintTransformer t, Shape target) {
		if (paint instanceof GradientPaint && t != null)
			return t.transform((GradientPaint) paint, target);
		return paint;
	}

	/**
	 * Paints the face in the window paint. The dial draws its frame over its scales and needle,
	 * so the face is painted before them, by the dial plot.
	 */
	public void fillWindow(Graphics2D g2, Rectangle2D frame) {
		Shape window = getWindow(frame);
		g2.setPaint(transform(windowPaint, windowSgpt, window));
		g2.fill(window);
	}

	/**
	 * Draws the ring around the face, with its bevels and edge.
	 */
	public void draw(Graphics2D g2, DialPlot plot, Rectangle2D frame, Rectangle2D view) {
		Shape window = getWindow(frame);
		double ringRadius = outerRadius + outerRadiusMargin;
		Rectangle2D ringRect = DialPlot.rectangleByRadius(frame, ringRadius, ringRadius);
		Area ring = new Area(new Ellipse2D.Double(ringRect.getX(), ringRect.getY(), ringRect.getWidth(), ringRect.getHeight()));
		Rectangle2D outer = DialPlot.rectangleByRadius(frame, outerRadius, outerRadius);
		ring.subtract(new Area(new Ellipse2D.Double(outer.getX(), outer.getY(), outer.getWidth(), outer.getHeight())));

		g2.setPaint(transform(outerWindowPaint, outerSgpt, ring));
		g2.fill(ring);

		if (borderWidth > 0 && (hasOuterBevel || hasInnerBevel)) {
			g2.setPaint(transform(bevelPaint, bevelSgpt, ring));
			g2.setStroke(new BasicStroke(Math.max(1f, borderWidth / 4f)));
			if (hasOuterBevel)
				g2.draw(new Ellipse2D.Double(ringRect.getX(), ringRect.getY(), ringRect.getWidth(), ringRect.getHeight()));
			if (hasInnerBevel) {
				Rectangle2D faceRect = DialPlot.rectangleByRadius(frame, outerRadius, outerRadius);
				g2.draw(new Ellipse2D.Double(faceRect.getX(), faceRect.getY(), faceRect.getWidth(), faceRect.getHeight()));
			}
		}

		g2.setPaint(foregroundPaint);
		g2.setStroke(stroke);
		g2.draw(new Ellipse2D.Double(ringRect.getX(), ringRect.getY(), ringRect.getWidth(), ringRect.getHeight()));
	}
}
