package com.brinorix.mi.charting;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.Effect3D;
import org.jfree.chart.axis.AxisState;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;
import org.jfree.ui.RectangleEdge;

/**
 * The banded axis of a plot drawn in 3D: the axis is drawn against the front face of the
 * data area, and the bands on the back wall, shifted by the 3D offset of the plot's renderer.
 */
public class BandedNumberAxis3D extends BandedNumberAxis {
	private static final long serialVersionUID = 1L;

	public BandedNumberAxis3D(String label) {
		super(label);
	}

	private Effect3D getEffect3D() {
		Plot plot = getPlot();
		Object renderer = null;
		if (plot instanceof CategoryPlot)
			renderer = ((CategoryPlot) plot).getRenderer();
		else if (plot instanceof XYPlot)
			renderer = ((XYPlot) plot).getRenderer();
		return renderer instanceof Effect3D ? (Effect3D) renderer : null;
	}

	protected double getXOffset() {
		Effect3D effect = getEffect3D();
		return effect == null ? 0 : effect.getXOffset();
	}

	protected double getYOffset() {
		Effect3D effect = getEffect3D();
		return effect == null ? 0 : effect.getYOffset();
	}

	/**
	 * Draws against the front face: the data area less the 3D offset.
	 */
	public AxisState draw(Graphics2D g2, double cursor, Rectangle2D plotArea, Rectangle2D dataArea, RectangleEdge edge,
			PlotRenderingInfo plotState) {
		double xOffset = getXOffset();
		double yOffset = getYOffset();
		Rectangle2D front = new Rectangle2D.Double(dataArea.getX(), dataArea.getY() + yOffset, dataArea.getWidth() - xOffset,
				dataArea.getHeight() - yOffset);
		return super.draw(g2, cursor, plotArea, front, edge, plotState);
	}
}
