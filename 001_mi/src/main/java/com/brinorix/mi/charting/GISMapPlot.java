package com.brinorix.mi.charting;

import com.brinorix.mi.util.GISDataSet;
import com.brinorix.mi.util.GISDataSet.GISDataValue;
import com.brinorix.util.UtilColour;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.NumberFormat;

import org.jfree.chart.entity.ChartEntity;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.plot.DefaultDrawingSupplier;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.PlotState;
import org.jfree.ui.RectangleInsets;

/**
 * A map chart (the thematic map): each area or point of the data set is drawn where its
 * longitude and latitude fall, coloured by its value between a pale and a full shade of the
 * first series colour of the charts. The map is a plain longitude/latitude grid: either the extent of
 * the data (with a margin) or the whole world. An area or point without a longitude and latitude
 * is not drawn. Each item drawn carries its label and value as tool tip and its link.
 * <p>
 * Subclasses draw the items in other ways (bubbles, heat).
 */
public class GISMapPlot extends Plot {
	private static final long serialVersionUID = 1L;

	/** The radius of the mark of an area or point. */
	protected static final double MARK_RADIUS = 6.0;

	private static final Color GRID_PAINT = new Color(0xDD, 0xDD, 0xDD);

	private GISDataSet dataset;
	private boolean fitToData;
	private NumberFormat valueFormat = NumberFormat.getNumberInstance();

	/**
	 * @param dataset   the areas and points
	 * @param fitToData true to show only the extent of the data, false to show the whole world
	 */
	public GISMapPlot(GISDataSet dataset, boolean fitToData) {
		super();
		this.dataset = dataset;
		this.fitToData = fitToData;
		if (dataset != null)
			dataset.addChangeListener(this);
		setInsets(new RectangleInsets(4, 4, 4, 4));
	}

	public String getPlotType() {
		return "GIS Map";
	}

	/**
	 * The areas and points drawn.
	 */
	protected GISDataSet getDataset() {
		return dataset;
	}

	public void draw(Graphics2D g2, Rectangle2D area, Point2D anchor, PlotState parentState, PlotRenderingInfo info) {
		getInsets().trim(area);
		if (info != null)
			info.setPlotArea(area);
		drawBackground(g2, area);
		double[] extent = getExtent();
		drawGrid(g2, area, extent);
		if (dataset != null && dataset.getItemCount() > 0) {
			Shape savedClip = g2.getClip();
			g2.clip(area);
			drawData(g2, area, extent, info);
			g2.setClip(savedClip);
		} else {
			drawNoDataMessage(g2, area);
		}
		drawOutline(g2, area);
	}

	/**
	 * The longitudes and latitudes shown: west, east, south and north.
	 */
	protected double[] getExtent() {
		if (!fitToData || dataset == null)
			return new double[] { -180, 180, -90, 90 };
		double west = Double.NaN, east = Double.NaN, south = Double.NaN, north = Double.NaN;
		for (GISDataValue v : dataset.getValues()) {
			if (v.getLongitude() == null || v.getLatitude() == null)
				continue;
			double lon = v.getLongitude().doubleValue();
			double lat = v.getLatitude().doubleValue();
			west = Double.isNaN(west) ? lon : Math.min(west, lon);
			east = Double.isNaN(east) ? lon : Math.max(east, lon);
			south = Double.isNaN(south) ? lat : Math.min(south, lat);
			north = Double.isNaN(north) ? lat : Math.max(north, lat);
		}
		if (Double.isNaN(west))
			return new double[] { -180, 180, -90, 90 };
		// a margin of a tenth of the extent, at least a degree, on each side
		double lonMargin = Math.max((east - west) * 0.1, 1.0);
		double latMargin = Math.max((north - south) * 0.1, 1.0);
		return new double[] { Math.max(west - lonMargin, -180), Math.min(east + lonMargin, 180), Math.max(south - latMargin, -90),
				Math.min(north + latMargin, 90) };
	}

	/**
	 * Where a longitude and latitude fall in the plot area.
	 */
	protected Point2D toJava2D(double longitude, double latitude, Rectangle2D area, double[] extent) {
		double x = area.getMinX() + (longitude - extent[0]) / (extent[1] - extent[0]) * area.getWidth();
		double y = area.getMinY() + (extent[3] - latitude) / (extent[3] - extent[2]) * area.getHeight();
		return new Point2D.Double(x, y);
	}

	/**
	 * Grid lines every 10, 30 or 60 degrees, depending on the extent shown.
	 */
	private void drawGrid(Graphics2D g2, Rectangle2D area, double[] extent) {
		double span = Math.max(extent[1] - extent[0], extent[3] - extent[2]);
		double step = span > 180 ? 60 : (span > 60 ? 30 : 10);
		g2.setPaint(GRID_PAINT);
		g2.setStroke(new BasicStroke(0.5f));
		for (double lon = Math.ceil(extent[0] / step) * step; lon <= extent[1]; lon += step) {
			Point2D p = toJava2D(lon, extent[2], area, extent);
			g2.draw(new Line2D.Double(p.getX(), area.getMinY(), p.getX(), area.getMaxY()));
		}
		for (double lat = Math.ceil(extent[2] / step) * step; lat <= extent[3]; lat += step) {
			Point2D p = toJava2D(extent[0], lat, area, extent);
			g2.draw(new Line2D.Double(area.getMinX(), p.getY(), area.getMaxX(), p.getY()));
		}
	}

	/**
	 * Draws the areas and points as marks coloured by value.
	 */
	protected void drawData(Graphics2D g2, Rectangle2D area, double[] extent, PlotRenderingInfo info) {
		for (GISDataValue v : dataset.getValues()) {
			if (v.getLongitude() == null || v.getLatitude() == null)
				continue;
			Point2D p = toJava2D(v.getLongitude().doubleValue(), v.getLatitude().doubleValue(), area, extent);
			Shape mark = new Ellipse2D.Double(p.getX() - MARK_RADIUS, p.getY() - MARK_RADIUS, MARK_RADIUS * 2, MARK_RADIUS * 2);
			g2.setPaint(getItemPaint(v));
			g2.fill(mark);
			g2.setPaint(Color.DARK_GRAY);
			g2.setStroke(new BasicStroke(0.5f));
			g2.draw(mark);
			addEntity(info, mark, v);
		}
	}

	/**
	 * The colour of an area or point: the colour its colour value names, else a shade of the
	 * first series colour of the charts by where its colour value (or value) lies between the smallest
	 * and largest value.
	 */
	protected Color getItemPaint(GISDataValue v) {
		Object colourValue = v.getColourValue();
		if (colourValue instanceof Color)
			return (Color) colourValue;
		if (colourValue instanceof String) {
			try {
				return Color.decode(((String) colourValue).trim());
			} catch (NumberFormatException e) {
				// not a colour: coloured by value
			}
		}
		Number value = colourValue instanceof Number ? (Number) colourValue : v.getValue();
		Color full = (Color) DefaultDrawingSupplier.DEFAULT_PAINT_SEQUENCE[0];
		Double min = dataset.getMinValue();
		Double max = dataset.getMaxValue();
		if (value == null || min == null || max == null || max.doubleValue() <= min.doubleValue())
			return full;
		double fraction = (value.doubleValue() - min.doubleValue()) / (max.doubleValue() - min.doubleValue());
		// from a pale shade (a fifth of the colour) for the smallest to the full colour
		return UtilColour.getIntermediateColor(Color.WHITE, full, 0.2 + 0.8 * fraction);
	}

	/**
	 * The text of the tool tip of an area or point: its label and value.
	 */
	protected String getToolTip(GISDataValue v) {
		String label = v.getLabel() != null ? v.getLabel() : (v.getRegionCode() != null ? v.getRegionCode() : "");
		if (v.getValue() == null)
			return label;
		return label + ": " + valueFormat.format(v.getValue());
	}

	/**
	 * Records the area an item was drawn in, with its tool tip and link.
	 */
	protected void addEntity(PlotRenderingInfo info, Shape shape, GISDataValue v) {
		if (info == null || info.getOwner() == null)
			return;
		EntityCollection entities = info.getOwner().getEntityCollection();
		if (entities != null)
			entities.add(new ChartEntity(shape, getToolTip(v), v.getLink()));
	}
}
