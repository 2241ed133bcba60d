package com.brinorix.mi.charting;

import com.brinorix.mi.util.GISDataSet;
import com.brinorix.mi.util.GISDataSet.GISDataValue;
import com.brinorix.util.UtilColour;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;

import org.jfree.chart.plot.PlotRenderingInfo;

/**
 * A heat map: every point of the data set spreads its value over the area around where its
 * longitude and latitude fall, falling off with distance (a Gaussian of a radius of a twentieth
 * of the plot's smaller side). The sum at each pixel is shown from transparent through blue,
 * green and yellow to red at the highest sum. A point with no value counts 1; negative values
 * count as their size.
 */
public class GISHeatMapPlot extends GISMapPlot {
	private static final long serialVersionUID = 1L;

	/** The colours of the heat, from the lowest to the highest sum. */
	private static final Color[] RAMP = { new Color(0, 0, 255, 0), new Color(0, 0, 255, 120), new Color(0, 255, 0, 160),
			new Color(255, 255, 0, 190), new Color(255, 0, 0, 220) };

	/**
	 * @param dataset   the points
	 * @param fitToData true to show only the extent of the data, false to show the whole world
	 */
	public GISHeatMapPlot(GISDataSet dataset, boolean fitToData) {
		super(dataset, fitToData);
	}

	public String getPlotType() {
		return "GIS Heat Map";
	}

	protected void drawData(Graphics2D g2, Rectangle2D area, double[] extent, PlotRenderingInfo info) {
		int width = (int) Math.ceil(area.getWidth());
		int height = (int) Math.ceil(area.getHeight());
		if (width <= 0 || height <= 0)
			return;
		double radius = Math.max(4.0, Math.min(width, height) / 20.0);
		int reach = (int) Math.ceil(radius * 3);
		double[] heat = new double[width * height];
		double highest = 0;
		for (GISDataValue v : getDataset().getValues()) {
			if (v.getLongitude() == null || v.getLatitude() == null)
				continue;
			Point2D p = toJava2D(v.getLongitude().doubleValue(), v.getLatitude().doubleValue(), area, extent);
			double weight = v.getValue() == null ? 1.0 : Math.abs(v.getValue().doubleValue());
			int cx = (int) Math.round(p.getX() - area.getMinX());
			int cy = (int) Math.round(p.getY() - area.getMinY());
			for (int y = Math.max(0, cy - reach); y < Math.min(height, cy + reach + 1); y++) {
				for (int x = Math.max(0, cx - reach); x < Math.min(width, cx + reach + 1); x++) {
					double d2 = (x - cx) * (x - cx) + (y - cy) * (y - cy);
					int i = y * width + x;
					heat[i] += weight * Math.exp(-d2 / (2 * radius * radius));
					highest = Math.max(highest, heat[i]);
				}
			}
			// the point itself carries its tool tip and link
			Shape spot = new Ellipse2D.Double(p.getX() - MARK_RADIUS, p.getY() - MARK_RADIUS, MARK_RADIUS * 2, MARK_RADIUS * 2);
			addEntity(info, spot, v);
		}
		if (highest <= 0)
			return;
		BufferedImage image = new BufferedImage(width, height, BufferedImage.TYPE_INT_ARGB);
		for (int i = 0; i < heat.length; i++) {
			if (heat[i] > 0)
				image.setRGB(i % width, i / width, rampColour(heat[i] / highest).getRGB());
		}
		g2.drawImage(image, (int) Math.round(area.getMinX()), (int) Math.round(area.getMinY()), null);
	}

	/**
	 * The colour of a share (0 to 1) of the highest sum.
	 */
	private static Color rampColour(double share) {
		double position = Math.max(0, Math.min(1, share)) * (RAMP.length - 1);
		int lower = (int) Math.floor(position);
		if (lower >= RAMP.length - 1)
			return RAMP[RAMP.length - 1];
		return UtilColour.getIntermediateColor(RAMP[lower], RAMP[lower + 1], position - lower);
	}
}
