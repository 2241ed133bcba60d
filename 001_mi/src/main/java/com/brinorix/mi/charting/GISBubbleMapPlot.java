package com.brinorix.mi.charting;

import com.brinorix.mi.util.GISDataSet;
import com.brinorix.mi.util.GISDataSet.GISDataValue;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.jfree.chart.plot.PlotRenderingInfo;

/**
 * A point map: each point of the data set is drawn where its longitude and latitude fall, either
 * as a marker (a pin) or, when the chart has a size field, as a bubble whose area grows with the
 * point's size. Pins and bubbles take the colour of their value as on the thematic map; bubbles
 * are drawn largest first, so that small ones stay visible.
 */
public class GISBubbleMapPlot extends GISMapPlot {
	private static final long serialVersionUID = 1L;

	/** The radius of the largest bubble, as a part of the smaller side of the plot area. */
	private static final double MAX_BUBBLE_FRACTION = 0.08;

	/** The radius of the smallest bubble. */
	private static final double MIN_BUBBLE_RADIUS = 3.0;

	private boolean useMarker;

	/**
	 * @param dataset   the points
	 * @param fitToData true to show only the extent of the data, false to show the whole world
	 * @param useMarker true to draw each point as a pin, false as a bubble sized by its size
	 */
	public GISBubbleMapPlot(GISDataSet dataset, boolean fitToData, boolean useMarker) {
		super(dataset, fitToData);
		this.useMarker = useMarker;
	}

	public String getPlotType() {
		return "GIS Bubble Map";
	}

	protected void drawData(Graphics2D g2, Rectangle2D area, double[] extent, PlotRenderingInfo info) {
		List<GISDataValue> values = new ArrayList<GISDataValue>();
		double maxSize = 0;
		for (GISDataValue v : getDataset().getValues()) {
			if (v.getLongitude() == null || v.getLatitude() == null)
				continue;
			values.add(v);
			Number size = sizeOf(v);
			if (size != null)
				maxSize = Math.max(maxSize, Math.abs(size.doubleValue()));
		}
		if (!useMarker) {
			Collections.sort(values, new Comparator<GISDataValue>() {
				public int compare(GISDataValue a, GISDataValue b) {
					double sa = sizeOf(a) == null ? 0 : Math.abs(sizeOf(a).doubleValue());
					double sb = sizeOf(b) == null ? 0 : Math.abs(sizeOf(b).doubleValue());
					return Double.compare(sb, sa);
				}
			});
		}
		double maxRadius = Math.max(MIN_BUBBLE_RADIUS, Math.min(area.getWidth(), area.getHeight()) * MAX_BUBBLE_FRACTION);
		for (GISDataValue v : values) {
			Point2D p = toJava2D(v.getLongitude().doubleValue(), v.getLatitude().doubleValue(), area, extent);
			Shape shape;
			if (useMarker) {
				shape = createPin(p);
			} else {
				Number size = sizeOf(v);
				double radius = MIN_BUBBLE_RADIUS;
				if (size != null && maxSize > 0)
					radius = Math.max(MIN_BUBBLE_RADIUS, maxRadius * Math.sqrt(Math.abs(size.doubleValue()) / maxSize));
				shape = new Ellipse2D.Double(p.getX() - radius, p.getY() - radius, radius * 2, radius * 2);
			}
			Color colour = getItemPaint(v);
			g2.setPaint(useMarker ? colour : new Color(colour.getRed(), colour.getGreen(), colour.getBlue(), 180));
			g2.fill(shape);
			g2.setPaint(Color.DARK_GRAY);
			g2.setStroke(new BasicStroke(0.5f));
			g2.draw(shape);
			addEntity(info, shape, v);
		}
	}

	/**
	 * The size of a point: its size, else its value.
	 */
	private static Number sizeOf(GISDataValue v) {
		return v.getSize() != null ? v.getSize() : v.getValue();
	}

	/**
	 * A pin whose point is at the given position: a round head above a point.
	 */
	private static Shape createPin(Point2D p) {
		double r = MARK_RADIUS;
		double x = p.getX();
		double y = p.getY();
		GeneralPath pin = new GeneralPath();
		pin.moveTo((float) x, (float) y);
		pin.append(new Arc2D.Double(x - r, y - r * 3, r * 2, r * 2, 216, -252, Arc2D.OPEN), true);
		pin.closePath();
		return pin;
	}
}
