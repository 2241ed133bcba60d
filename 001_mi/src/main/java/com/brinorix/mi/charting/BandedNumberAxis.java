package com.brinorix.mi.charting;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.GeneralPath;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;
import java.util.List;

import org.jfree.chart.axis.AxisState;
import org.jfree.chart.axis.NumberAxis;
import org.jfree.chart.axis.TickType;
import org.jfree.chart.axis.ValueTick;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.ui.RectangleEdge;

/**
 * A value axis that can stripe the data area with bands between every other pair of ticks, and
 * can show the desired direction of the values (up or down is good) as an arrow beside the
 * axis line.
 */
public class BandedNumberAxis extends NumberAxis {
	private static final long serialVersionUID = 1L;

	/**
	 * Which way the values should move.
	 */
	public enum TrendDirection {
		NONE,
		UP,
		DOWN;
	}

	private static final Color GOOD = new Color(0x33, 0x99, 0x33);

	private transient Paint bandPaint = null;
	private TrendDirection trend = TrendDirection.NONE;

	public BandedNumberAxis(String label) {
		super(label);
	}

	public void setBandPaint(Paint bandPaint) {
		this.bandPaint = bandPaint;
		fireChangeEvent();
	}

	public TrendDirection getTrend() {
		return trend;
	}

	public void setTrend(TrendDirection trend) {
		this.trend = trend == null ? TrendDirection.NONE : trend;
		fireChangeEvent();
	}

	/**
	 * The offset of the data area from the area the axis is drawn against: none for a flat
	 * axis.
	 */
	protected double getXOffset() {
		return 0;
	}

	protected double getYOffset() {
		return 0;
	}

	public AxisState draw(Graphics2D g2, double cursor, Rectangle2D plotArea, Rectangle2D dataArea, RectangleEdge edge,
			PlotRenderingInfo plotState) {
		if (isVisible() && bandPaint != null)
			drawBands(g2, dataArea, edge);
		AxisState state = super.draw(g2, cursor, plotArea, dataArea, edge, plotState);
		if (isVisible() && trend != TrendDirection.NONE)
			drawTrendArrow(g2, dataArea, edge);
		return state;
	}

	private void drawBands(Graphics2D g2, Rectangle2D dataArea, RectangleEdge edge) {
		List<ValueTick> ticks = new ArrayList<ValueTick>();
		for (Object tick : refreshTicks(g2, new AxisState(), dataArea, edge)) {
			if (tick instanceof ValueTick && ((ValueTick) tick).getTickType() == TickType.MAJOR)
				ticks.add((ValueTick) tick);
		}
		Paint saved = g2.getPaint();
		g2.setPaint(bandPaint);
		boolean vertical = RectangleEdge.isLeftOrRight(edge);
		for (int i = 0; i + 1 < ticks.size(); i += 2) {
			double v0 = ticks.get(i).getValue();
			double v1 = ticks.get(i + 1).getValue();
			double j0 = valueToJava2D(v0, dataArea, edge);
			double j1 = valueToJava2D(v1, dataArea, edge);
			Rectangle2D band;
			if (vertical)
				band = new Rectangle2D.Double(dataArea.getX() + getXOffset(), Math.min(j0, j1) - getYOffset(), dataArea.getWidth(), Math.abs(j1 - j0));
			else
				band = new Rectangle2D.Double(Math.min(j0, j1) + getXOffset(), dataArea.getY() - getYOffset(), Math.abs(j1 - j0), dataArea.getHeight());
			g2.fill(band);
		}
		g2.setPaint(saved);
	}

	/**
	 * A small arrow just inside the data area next to the axis, pointing to the larger values
	 * when up is good and to the smaller when down is good.
	 */
	private void drawTrendArrow(Graphics2D g2, Rectangle2D dataArea, RectangleEdge edge) {
		double size = 8;
		boolean increasingUp = RectangleEdge.isLeftOrRight(edge) ? !isInverted() : isInverted();
		boolean pointsToLarger = trend == TrendDirection.UP;
		GeneralPath arrow = new GeneralPath();
		if (RectangleEdge.isLeftOrRight(edge)) {
			double x = edge == RectangleEdge.LEFT ? dataArea.getMinX() + size : dataArea.getMaxX() - size;
			boolean up = pointsToLarger == increasingUp;
			double tip = up ? dataArea.getMinY() + 2 : dataArea.getMaxY() - 2;
			double base = up ? tip + size : tip - size;
			arrow.moveTo((float) x, (float) tip);
			arrow.lineTo((float) (x - size / 2), (float) base);
			arrow.lineTo((float) (x + size / 2), (float) base);
		} else {
			double y = edge == RectangleEdge.BOTTOM ? dataArea.getMaxY() - size : dataArea.getMinY() + size;
			boolean right = pointsToLarger != increasingUp;
			double tip = right ? dataArea.getMaxX() - 2 : dataArea.getMinX() + 2;
			double base = right ? tip - size : tip + size;
			arrow.moveTo((float) tip, (float) y);
			arrow.lineTo((float) base, (float) (y - size / 2));
			arrow.lineTo((float) base, (float) (y + size / 2));
		}
		arrow.closePath();
		Paint saved = g2.getPaint();
		g2.setPaint(GOOD);
		g2.fill(arrow);
		g2.setStroke(new BasicStroke(1f));
		g2.draw(arrow);
		g2.setPaint(saved);
	}
}
