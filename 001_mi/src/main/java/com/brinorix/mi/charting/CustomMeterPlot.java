package com.brinorix.mi.charting;

import com.brinorix.mi.util.MeterDataSet;
import com.brinorix.util.UtilArray;
import com.brinorix.util.UtilString;

import java.awt.AlphaComposite;
import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Composite;
import java.awt.FontMetrics;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Polygon;
import java.awt.Rectangle;
import java.awt.Shape;
import java.awt.Stroke;
import java.awt.geom.Arc2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.DecimalFormat;
import java.util.Comparator;
import java.util.List;

import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.LegendItemSource;
import org.jfree.chart.plot.MeterInterval;
import org.jfree.chart.plot.MeterPlot;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.PlotState;
import org.jfree.data.general.ValueDataset;
import org.jfree.text.TextUtilities;
import org.jfree.ui.GradientPaintTransformType;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.StandardGradientPaintTransformer;
import org.jfree.ui.TextAnchor;

/**
 * MeterPlot that draws a half-circle dial with gradient-filled arcs, a white shine and a polygon needle.
 */
public class CustomMeterPlot extends MeterPlot implements LegendItemSource {

	int DEFAULT_CIRCLE_SIZE = 30;
	private String labelPrefix = "";
	private String labelSuffix = "";
	private DecimalFormat ttFormat;
	private String drillImageStr = "";

	public CustomMeterPlot() {
		this(null);
	}

	/**
	 * Creates a new meter plot with the specified dataset.
	 * 
	 * @param dataset the dataset (<code>null</code> permitted).
	 */
	public CustomMeterPlot(ValueDataset dataset) {
		super(dataset);
	}

	/**
	 * Draws the meter inside the specified area.
	 * 
	 * @param g2 the graphics device.
	 * @param area the area.
	 * @param info if supplied, this info object will be populated with entity
	 *            information.
	 */
	@Override
	public void draw(Graphics2D g2, Rectangle2D area, Point2D anchor, PlotState state, PlotRenderingInfo info) {
		if (info != null) {
			info.setPlotArea(area);
		}
		// build entity for drilling
		if (info != null && getDataset() instanceof MeterDataSet) {
			// The drill entity covers the whole chart area, not just the dial. The dataset's own
			// tooltip wins when non-empty; otherwise the tooltip is drillImageStr followed by the
			// value in bold, formatted with ttFormat.
			Rectangle2D chartArea = info.getOwner().getChartArea();
			String link = ((MeterDataSet) getDataset()).getLink();
			String tooltipStr = null;
			if (!UtilString.isNullOrEmpty(((MeterDataSet) getDataset()).getTooltipStr())) {
				tooltipStr = ((MeterDataSet) getDataset()).getTooltipStr();
			}
			else {
				tooltipStr = drillImageStr + "<b>" + ttFormat.format(((MeterDataSet) getDataset()).getValue()) + "</b>";
			}
			info.getOwner().getEntityCollection().add(new MeterEntity(chartArea, tooltipStr, link));
		}

		// adjust for insets...
		RectangleInsets insets = getInsets();
		insets.trim(area);

		// This changes the caller's rectangle in place, after the insets trim, pulling 6 pixels in
		// from each side.
		area.setRect(area.getX() + 6, area.getY() + 6, area.getWidth() - 12, area.getHeight() - 12);

		// handle the background and outlines...
		drawBackground(g2, area);

		double minX = area.getX() + 6 / 2;
		double minY = area.getY() + 6 / 2;
		double width = area.getWidth() - 6;
		double height = area.getHeight() - 6;
		// The height is stretched by 80% of the area height so the radius, taken from the smaller
		// side, can fill a wide box. For a 200x100 area the width is 194 and the height is 94 + 80
		// = 174, so the radius is 87.
		height = height + area.getHeight() / 1.25;

		double min = Math.min(width, height) / 2;
		double centreX = (minX + minX + width) / 2;
		double centreY = (minY + minY + height) / 2;
		double radius = min;
		double left = centreX - radius;
		double upper = centreY - radius;

		double diameter = 2 * radius;

		Rectangle2D outerArc = new Rectangle2D.Double(left, upper, diameter, diameter);
		// The inner rim is 12 pixels narrower but 24 pixels shorter than the outer one.
		Rectangle2D innerArc = new Rectangle2D.Double(left + 6, upper + 6, diameter - 12, diameter - 12 - 12);

		Rectangle2D circle = new Rectangle2D.Double(left + 8, upper + 8, diameter - 16, diameter - 16);
		Rectangle2D arc = new Rectangle2D.Double(left + 8, upper + 8, diameter - 16, diameter - 16);
		DiagonalGradientPaintTransformer dgOutsideTopLeft = new DiagonalGradientPaintTransformer(
				DiagonalGradientPaintTransformer.DiagonalGradientPaintTransformType.TOPLEFTTOBOTTOMRIGHT);
		DiagonalGradientPaintTransformer dgArc = new DiagonalGradientPaintTransformer(
				DiagonalGradientPaintTransformer.DiagonalGradientPaintTransformType.BOTTOMRIGHTTOTOPLEFT);

		// draw the perimeter of the gauge with gradient paint
		GradientPaint gp = new GradientPaint(0f, 0f, new Color(200, 200, 200), 0f, 0f, new Color(55, 55, 55));
		// The outer and inner rims are drawn before the foreground alpha is set, so they are
		// always opaque. The zero-length gradient is placed over each arc's bounds by its
		// transformer, with the opposite diagonal type for the inner rim.
		drawArcForInterval(g2, outerArc, new MeterInterval("", getRange(), getDialOutlinePaint(), new BasicStroke(1.0f), dgOutsideTopLeft.transform(gp,
				outerArc)), 0);

		drawArcForInterval(g2, innerArc, new MeterInterval("", getRange(), null, null, dgArc.transform(gp, innerArc)), 0);

		double centreXAdj = circle.getCenterX();
		double centreYAdj = circle.getCenterY();

		ValueDataset data = getDataset();
		if (data != null) {
			double lowerBound = getRange().getLowerBound();
			double upperBound = getRange().getUpperBound();

			Shape savedClip = g2.getClip();
			Composite originalComposite = g2.getComposite();
			// The foreground alpha covers the dial face, intervals, shine, needle and ticks. It is
			// restored at the end of this block.
			g2.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, getForegroundAlpha()));

			// A separator of 8 trims the face 8 pixels above the centre line, leaving room for the
			// hub.
			drawArcForInterval(g2, circle, new MeterInterval("", getRange(), getDialOutlinePaint(), new BasicStroke(1.0f), null), 8);

			// draw each interval ...
			for (MeterInterval interval : (List<MeterInterval>) getIntervals()) {
				drawArcForInterval(g2, circle, interval, 8);
			}

			// draw a white shine
			Ellipse2D.Double ellipse = new Ellipse2D.Double(circle.getX(), circle.getY(), circle.getWidth(), circle.getHeight());

			Shape oldClip = g2.getClip();
			// valueToAngle gives 0 for the upper bound and 180 for the lower bound, so this open
			// arc covers the top half of the inner rim for any range.
			Arc2D clipArc = new Arc2D.Double(innerArc.getX(), innerArc.getY(), innerArc.getWidth(), innerArc.getHeight(),
					valueToAngle(getRange().getUpperBound()), valueToAngle(getRange().getLowerBound()), Arc2D.OPEN);
			g2.setClip(clipArc);

			EllipseGradient.applyGradient(g2, ellipse.getBounds2D(), new Color(255, 255, 255, 0), new Color(255, 255, 255, 100));
			g2.setClip(oldClip);

			StandardGradientPaintTransformer st = new StandardGradientPaintTransformer(GradientPaintTransformType.CENTER_HORIZONTAL);
			GradientPaint gp2 = new GradientPaint(0f, 0f, new Color(255, 255, 255, 130), 0f, 0f, new Color(120, 120, 120, 60));

			// add the current data value ...
			Number n = data.getValue();
			if (n != null) {
				double value = n.doubleValue();
				drawValueLabel(g2, outerArc);
				if (getRange().contains(value)) {
					g2.setPaint(getNeedlePaint());
					g2.setStroke(new BasicStroke(2.0f));

					// The needle length is radius2 - 70, which is the outer radius minus 52,
					// measured from the face centre. That centre is the same as the outer arc
					// centre. With an outer diameter of 200 the needle is 48 pixels long.
					double radius2 = (outerArc.getWidth() / 2) + 3 + 15;
					double angle = valueToNeedleAngle(value);
					double x = centreXAdj + (radius2 - 70) * Math.cos(Math.PI * (angle / 180.0));
					double y = centreYAdj - (radius2 - 70) * Math.sin(Math.PI * (angle / 180.0));

					// needle base is perpendicular-ish to the needle direction
					Polygon p = new Polygon();
					// When the needle is within 45 degrees of horizontal, its base is a vertical
					// segment; otherwise it is horizontal. This keeps the triangle from collapsing
					// to a line. The half-width is 30 / 4 = 7 by integer division.
					if (((angle > 135) && (angle < 225)) || ((angle < 45) && (angle > -45)))  {
						double y1 = centreYAdj - (DEFAULT_CIRCLE_SIZE / 4);
						double y2 = centreYAdj + (DEFAULT_CIRCLE_SIZE / 4);
						p.addPoint((int) centreXAdj, (int) y1);
						p.addPoint((int) centreXAdj, (int) y2);
					}
					else {
						double x1 = centreXAdj - (DEFAULT_CIRCLE_SIZE / 4);
						double x2 = centreXAdj + (DEFAULT_CIRCLE_SIZE / 4);
						p.addPoint((int) x1, (int) centreYAdj);
						p.addPoint((int) x2, (int) centreYAdj);
					}
					p.addPoint((int) x, (int) y);
					g2.fill(p);
					double centerX = centreXAdj - (DEFAULT_CIRCLE_SIZE / 2);
					double centerY = centreYAdj - (DEFAULT_CIRCLE_SIZE / 2);
					// The hub is drawn after the needle so it covers the needle's base.
					g2.fill(new Ellipse2D.Double(centerX, centerY, DEFAULT_CIRCLE_SIZE, DEFAULT_CIRCLE_SIZE));
				}
			}
			drawTicks(g2, circle, lowerBound, upperBound);
			g2.setClip(savedClip);
			g2.setComposite(originalComposite);
		}

		// draw the plot outline
		if (getDrawBorder()) {
			drawOutline(g2, area);
		}
	}

	/**
	 * The lower bound maps to 180 degrees (left) and the upper bound to 0 (right). With a range of
	 * 0..100, a value of 25 gives 135.
	 */
	public double valueToAngle(double value) {
		return 180 - ((value - getRange().getLowerBound()) / getRange().getLength()) * 180;
	}

	@Override
	public LegendItemCollection getLegendItems() {
		LegendItemCollection result = new LegendItemCollection();
		// sort intervals by their lower bound
		Object[] miArray = getIntervals().toArray();
		// Sorting by lower bound makes the legend follow the dial from left to right.
		UtilArray.sortArray(miArray, new Comparator() {
			@Override
			public int compare(Object o1, Object o2) {
				MeterInterval mi1 = (MeterInterval) o1;
				MeterInterval mi2 = (MeterInterval) o2;
				return Double.compare(mi1.getRange().getLowerBound(), mi2.getRange().getLowerBound());
			}
		});
		for (Object o : miArray) {
			MeterInterval mi = (MeterInterval) o;
			// An interval with no fill is shown in the legend by its outline colour.
			Paint p = mi.getBackgroundPaint();
			if (p == null) {
				p = mi.getOutlinePaint();
			}
			// This is an 8x8 square centred on the origin.
			LegendItem item = new LegendItem(mi.getLabel(), mi.getLabel(), null, null, new Rectangle2D.Double(-4.0, -4, 8.0, 8.0), p);
			item.setDataset(getDataset());
			result.add(item);
		}
		return result;
	}

	/**
	 * Translates a data value to an angle in degrees for plotting on the dial.
	 * 
	 * @param value the data value.
	 * 
	 * @return The angle.
	 */
	public double valueToNeedleAngle(double value) {
		double a = 0;
		double n = 0;
		// Out-of-range values are pushed just past the ends. With a range of 0..100, a value above
		// the range gives a = 100.5 and an angle of -0.9. A value below gives a = -0.199 and an
		// angle of about 180.36.
		if (value < getRange().getLowerBound()) {
			a = -0.200;
			a = a * .995; // keep the needle inside
		}
		else if (value > getRange().getUpperBound()) {
			a = getRange().getUpperBound() - getRange().getLowerBound();
			a = a * 1.005; // keep the needle inside
		}
		else {
			a = value - getRange().getLowerBound();
		}
		n = 180 - (a / getRange().getLength()) * 180;
		return n;
	}

	/**
	 * Overrides the normal meter plot in order to decorate the value labels.
	 * 
	 * @param g2 the graphics device.
	 * @param plotArea the meter area (excluding insets).
	 */
	protected void drawValueLabel(Graphics2D g2, Rectangle2D plotArea) {
		g2.setFont(getValueFont());
		g2.setPaint(getValuePaint());

		String text = "No value";
		if (getDataset() != null) {
			Number n = getDataset().getValue();
			if (n != null) {
				// This path is reached only when the dataset value is non-null, so "No value" is
				// never shown here. The label is built as prefix + value + units + suffix.
				text = getTickLabelFormat().format(n.doubleValue()) + " " + getUnits();
			}
		}
		float x = (float) plotArea.getCenterX();
		// The top of the text sits 13 pixels below the centre (7 + 6), just inside the 30-pixel
		// hub.
		float y = (float) plotArea.getCenterY() + (DEFAULT_CIRCLE_SIZE / 4) + 6;
		TextUtilities.drawAlignedString(labelPrefix + text + labelSuffix, g2, x, y, TextAnchor.TOP_CENTER);
	}

	/**
	 * Draws an interval.
	 * 
	 * @param g2 the graphics device.
	 * @param plotArea the area inside the meter border.
	 * @param interval the interval.
	 * @param sep the spacing between intervals.
	 */
	protected void drawArcForInterval(Graphics2D g2, Rectangle2D plotArea, MeterInterval interval, double sep) {
		double lowerBound = interval.getRange().getLowerBound();
		double upperBound = interval.getRange().getUpperBound();
		Paint outlinePaint = interval.getOutlinePaint();
		Stroke outlineStroke = interval.getOutlineStroke();
		Paint backgroundPaint = interval.getBackgroundPaint();

		Rectangle saveClip = g2.getClipBounds();
		// Clipping to the top half minus sep keeps every arc a half circle.
		g2.setClip(new Rectangle2D.Double(plotArea.getX(), plotArea.getY(), plotArea.getWidth(), (plotArea.getHeight() / 2) - sep));
		if (backgroundPaint != null) {
			fillArc(g2, plotArea, lowerBound, upperBound, backgroundPaint, false);
		}

		if ((outlinePaint != null) && (outlineStroke != null)) {
			drawArc(g2, plotArea, lowerBound, upperBound, outlinePaint, outlineStroke);
		}
		g2.setClip(saveClip);
	}

	/**
	 * Draws an arc.
	 * 
	 * @param g2 the graphics device.
	 * @param plotArea the plot area.
	 * @param lowerBound the lower bound of the arc.
	 * @param upperBound the upper bound of the arc.
	 * @param outlinePaint the paint used to draw the arc.
	 * @param outlineStroke the stroke used to draw the arc.
	 */
	protected void drawArc(Graphics2D g2, Rectangle2D plotArea, double lowerBound, double upperBound, Paint outlinePaint, Stroke outlineStroke) {

		double startAngle = valueToAngle(upperBound);
		double endAngle = valueToAngle(lowerBound);
		double extent = endAngle - startAngle;

		double x = plotArea.getX();
		double y = plotArea.getY();
		double w = plotArea.getWidth();
		double h = plotArea.getHeight();
		g2.setPaint(outlinePaint);
		g2.setStroke(outlineStroke);

		if ((outlinePaint != null) && (outlineStroke != null)) {
			// A PIE outline includes the two radii, so the edges of each interval show as spokes
			// toward the centre.
			Arc2D arc = new Arc2D.Double(x, y, w, h, startAngle, extent, Arc2D.PIE);
			g2.setPaint(outlinePaint);
			g2.setStroke(outlineStroke);
			g2.draw(arc);
		}

	}

	/**
	 * Fills an interval.
	 * 
	 * @param g2 the graphics device.
	 * @param plotArea the plot area.
	 * @param lowerBound the lower bound of the interval.
	 * @param upperBound the upper bound of the interval.
	 * @param mp the fill paint (<code>null</code> not permitted).
	 * @param fill not used.
	 */
	protected void fillArc(Graphics2D g2, Rectangle2D plotArea, double lowerBound, double upperBound, Paint mp, boolean fill) {
		// drawArcForInterval calls this only when the background paint is non-null.
		if (mp == null) {
			throw new IllegalArgumentException("Null 'paint' argument");
		}
		double startAngle = valueToAngle(upperBound);
		double endAngle = valueToAngle(lowerBound);
		double extent = endAngle - startAngle;

		double x = plotArea.getX();
		double y = plotArea.getY();
		double w = plotArea.getWidth();
		double h = plotArea.getHeight();
		Arc2D arc = new Arc2D.Double(x, y, w, h, startAngle, extent, Arc2D.PIE);
		g2.setPaint(mp);
		g2.fill(arc);

	}

	/**
	 * Draws the tick marks and labels.
	 * 
	 * @param g2 the graphics device.
	 * @param plotArea the plot area.
	 * @param lower the lower bound of the range.
	 * @param upper the upper bound of the range.
	 */
	protected void drawTicks(Graphics2D g2, Rectangle2D plotArea, double lower, double upper) {

		// Both range ends are skipped. With a range of 0..100 and a tick size of 10, ticks fall at
		// 10, 20, ..., 90.
		double val = lower + this.getTickSize();
		while (val <= upper - this.getTickSize()) {
			drawTick(g2, plotArea, val);
			val = val + this.getTickSize();
		}

	}

	/**
	 * Draws a tick mark and label.
	 * 
	 * @param g2 the graphics device.
	 * @param arc the arc.
	 * @param value the value.
	 */
	protected void drawTick(Graphics2D g2, Rectangle2D arc, double value) {
		drawTick(g2, arc, value, true);
	}

	/**
	 * Draws a tick mark and label.
	 * 
	 * @param g2 the graphics device.
	 * @param arc the arc.
	 * @param value the value.
	 * @param label draw the label (<code>true</code> / <code>false</code>).
	 */
	protected void drawTick(Graphics2D g2, Rectangle2D arc, double value, boolean label) {
		double angle = valueToAngle(value);
		double xx = arc.getCenterX();
		double yy = arc.getCenterY();

		g2.setPaint(Color.BLACK);
		g2.setStroke(new BasicStroke(1.0f));

		double cos = 0.0;
		double sin = 0.0;
		double inner = 0.0;
		double outer = 0.0;

		double radius = arc.getWidth() / 2;
		// The tick runs 10 pixels inward from the rim, and its label is anchored 15 pixels in.
		double radius2 = radius - 10;
		double radius3 = radius - 15;
		double x = xx + radius * Math.cos(Math.PI * (angle / 180.0));
		double y = yy - radius * Math.sin(Math.PI * (angle / 180.0));

		double x2 = xx + radius2 * Math.cos(Math.PI * (angle / 180.0));
		double y2 = yy - radius2 * Math.sin(Math.PI * (angle / 180.0));
		double x3 = xx + radius3 * Math.cos(Math.PI * (angle / 180.0));
		double y3 = yy - radius3 * Math.sin(Math.PI * (angle / 180.0));

		g2.draw(new Line2D.Double(x, y, x2, y2));

		// draw the label
		if (getTickLabelsVisible() && label) {
			String tickLabel = getTickLabelFormat().format(value);
			g2.setFont(getTickLabelFont());
			g2.setPaint(getTickLabelPaint());

			FontMetrics fm = g2.getFontMetrics();
			Rectangle2D tickLabelBounds = TextUtilities.getTextBounds(tickLabel, g2, fm);

			// work out the coordinates for the text
			double txtX = x3;
			double txtY = y3;
			// Labels are kept inside the dial. At 90 degrees the label is centred. On the left
			// half it starts at the anchor. On the right half it ends at the anchor.
			if ((angle == 90) || (angle == 270)) {
				txtX = txtX - tickLabelBounds.getWidth() / 2;
			}
			else if ((angle >= 90) && (angle <= 270)) {
			}
			else {
				txtX = txtX - tickLabelBounds.getWidth();
			}

			// Near-horizontal ticks have the baseline raised by half the label height. All other
			// ticks have it lowered by the same amount.
			if (((angle > 135) && (angle < 225)) || (angle > 315) || (angle < 45)) {
				txtY = txtY - tickLabelBounds.getHeight() / 2;
			}
			else {
				txtY = txtY + tickLabelBounds.getHeight() / 2;
			}

			g2.drawString(labelPrefix + tickLabel + labelSuffix, (float) txtX, (float) txtY);

		}

	}

	public String getLabelPrefix() {
		return labelPrefix;
	}

	public void setLabelPrefix(String labelPrefix) {
		this.labelPrefix = labelPrefix;
	}

	public String getLabelSuffix() {
		return labelSuffix;
	}

	public void setLabelSuffix(String labelSuffix) {
		this.labelSuffix = labelSuffix;
	}

	public DecimalFormat getTtFormat() {
		return ttFormat;
	}

	public void setTtFormat(DecimalFormat ttFormat) {
		this.ttFormat = ttFormat;
	}

	public String getDrillImageStr() {
		return drillImageStr;
	}

	public void setDrillImageStr(String drillImageStr) {
		this.drillImageStr = drillImageStr;
	}
}
