/*
 * Fills XY areas as the base renderer does, optionally with a vertical gradient, and marks each
 * point of chosen series with its shape. drawItem records the data area before it delegates, and
 * getItemPaint reads that area back to place the gradient. So shading takes effect only once
 * drawItem has run; until then, or when the paint is not a Color, the plain paint is returned. The
 * added shapes are drawn over the area, and only when the base renderer is not plotting shapes
 * itself.
 */
package com.brinorix.mi.charting;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CrosshairState;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYAreaRenderer;
import org.jfree.chart.renderer.xy.XYItemRendererState;
import org.jfree.data.xy.XYDataset;
import org.jfree.util.BooleanList;

/**
 * The areas of the XY area charts. A shaded area fades from its colour at the top of the data
 * area to a lighter shade at the bottom; each series can show a shape at its points.
 */
public class CustomXYAreaRenderer extends XYAreaRenderer {
	private static final long serialVersionUID = 1L;

	private boolean shaded = false;
	/**
	 * Indexed by series; a series that was never set reads as null and shows no shapes.
	 */
	private BooleanList seriesShapesVisible = new BooleanList();
	/**
	 * Written by each drawItem call and read by getItemPaint; transient, so it is null again after
	 * deserialization.
	 */
	private transient Rectangle2D currentDataArea;

	public CustomXYAreaRenderer() {
		super(XYAreaRenderer.AREA);
	}

	public void setShaded(boolean shaded) {
		this.shaded = shaded;
		fireChangeEvent();
	}

	/**
	 * Sets whether the points of the series are marked with its shape.
	 */
	public void setSeriesShapesVisible(int series, boolean visible) {
		seriesShapesVisible.setBoolean(series, Boolean.valueOf(visible));
		fireChangeEvent();
	}

	public void drawItem(Graphics2D g2, XYItemRendererState state, Rectangle2D dataArea, PlotRenderingInfo info, XYPlot plot,
			ValueAxis domainAxis, ValueAxis rangeAxis, XYDataset dataset, int series, int item, CrosshairState crosshairState, int pass) {
		// Must come before the super call, so the paint the base renderer asks for is laid over
		// this data area.
		currentDataArea = dataArea;
		super.drawItem(g2, state, dataArea, info, plot, domainAxis, rangeAxis, dataset, series, item, crosshairState, pass);
		Boolean shapes = seriesShapesVisible.getBoolean(series);
		// Skipped when getPlotShapes() is true, so points are not marked twice.
		if (shapes != null && shapes.booleanValue() && !getPlotShapes()) {
			double x = dataset.getXValue(series, item);
			double y = dataset.getYValue(series, item);
			// A NaN y has no point to mark.
			if (Double.isNaN(y))
				return;
			double transX = domainAxis.valueToJava2D(x, dataArea, plot.getDomainAxisEdge());
			double transY = rangeAxis.valueToJava2D(y, dataArea, plot.getRangeAxisEdge());
			java.awt.Shape shape = getItemShape(series, item);
			// In a horizontal plot the range value runs along the screen's x, so the two
			// coordinates are swapped.
			if (plot.getOrientation() == org.jfree.chart.plot.PlotOrientation.HORIZONTAL)
				shape = org.jfree.util.ShapeUtilities.createTranslatedShape(shape, transY, transX);
			else
				shape = org.jfree.util.ShapeUtilities.createTranslatedShape(shape, transX, transY);
			// super.getItemPaint gives the flat series colour, so the marker is not filled with
			// the gradient.
			g2.setPaint(super.getItemPaint(series, item));
			g2.fill(shape);
		}
	}

	public Paint getItemPaint(int series, int item) {
		Paint paint = super.getItemPaint(series, item);
		if (!shaded || !(paint instanceof Color) || currentDataArea == null)
			return paint;
		Color c = (Color) paint;
		// Moves each channel three quarters of the way to 255 and keeps alpha; with integer
		// division, red 200 becomes 200 + 55*3/4 = 241, and 0 becomes 191.
		Color light = new Color(c.getRed() + (255 - c.getRed()) * 3 / 4, c.getGreen() + (255 - c.getGreen()) * 3 / 4, c.getBlue()
				+ (255 - c.getBlue()) * 3 / 4, c.getAlpha());
		// Both x values are 0, so the gradient runs straight down, from the top (min y) of the
		// data area to its bottom.
		return new GradientPaint(0, (float) currentDataArea.getMinY(), c, 0, (float) currentDataArea.getMaxY(), light);
	}
}
