/*
 * Draws a dial scale whose meter intervals show as coloured bands along the inner side of the tick
 * radius. Each interval is first clipped to the scale's bounds, and intervals that fall wholly
 * outside are skipped. The standard ticks and labels are drawn last, on top of the bands.
 */
package com.brinorix.mi.charting;

import java.awt.BasicStroke;
import java.awt.Graphics2D;
import java.awt.geom.Arc2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import org.jfree.chart.plot.MeterInterval;
import org.jfree.chart.plot.dial.DialPlot;
import org.jfree.chart.plot.dial.StandardDialScale;

/**
 * The scale of a dial, drawing the meter bands (intervals) as coloured arcs just inside the
 * tick labels, under the ticks.
 */
public class CircularDialScale extends StandardDialScale {
	private static final long serialVersionUID = 1L;

	private List<MeterInterval> intervals = new ArrayList<MeterInterval>();
	private double bandWidth = 0.06;

	public CircularDialScale(double lowerBound, double upperBound, double startAngle, double extent) {
		// The major ticks split the range into quarters, with 4 minor ticks between them; 0..100
		// gives 25. The floor of 1e-9 keeps the increment above zero when both bounds are equal.
		super(lowerBound, upperBound, startAngle, extent, Math.max((upperBound - lowerBound) / 4, 1e-9), 4);
	}

	public void setIntervals(ArrayList<MeterInterval> intervals) {
		this.intervals = intervals != null ? intervals : new ArrayList<MeterInterval>();
	}

	public List<MeterInterval> getIntervals() {
		return intervals;
	}

	public void draw(Graphics2D g2, DialPlot plot, Rectangle2D frame, Rectangle2D view) {
		// A stroke is centred on its path, so the band's outer edge meets the tick radius.
		double radius = getTickRadius() - bandWidth / 2;
		Rectangle2D arcRect = DialPlot.rectangleByRadius(frame, radius, radius);
		// The stroke is at least 2 pixels wide; a 400-pixel frame gives 400 * 0.06 / 2 = 12.
		double pixels = Math.max(2, frame.getWidth() * bandWidth / 2);
		for (MeterInterval interval : intervals) {
			double from = Math.max(interval.getRange().getLowerBound(), getLowerBound());
			double to = Math.min(interval.getRange().getUpperBound(), getUpperBound());
			// On a 0..100 scale, an interval of 120..150 clips to from 120 and to 100, so it is
			// skipped.
			if (to <= from)
				continue;
			double a0 = valueToAngle(from);
			double a1 = valueToAngle(to);
			// The interval's background paint is used, or its outline paint when it has none.
			g2.setPaint(interval.getBackgroundPaint() != null ? interval.getBackgroundPaint() : interval.getOutlinePaint());
			g2.setStroke(new BasicStroke((float) pixels, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER));
			g2.draw(new Arc2D.Double(arcRect, a0, a1 - a0, Arc2D.OPEN));
		}
		super.draw(g2, plot, frame, view);
	}
}
