package com.brinorix.mi.charting;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.RadialGradientPaint;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PiePlotState;
import org.jfree.data.general.PieDataset;

/**
 * The pie of the pie charts. Its sections can be shaded (a light-to-dark sweep across the pie)
 * or inset (darker towards the rim), and its legend can be replaced by fixed items (such as the
 * colours of conditional formats).
 */
public class CustomPiePlot extends PiePlot {
	private static final long serialVersionUID = 1L;

	public enum ShadeStyle {
		NONE,
		SHADED,
		INSET;
	}

	private ShadeStyle shadeStyle = ShadeStyle.NONE;
	private LegendItemCollection fixedLegendItems;
	private transient Rectangle2D currentPieArea;

	public CustomPiePlot(PieDataset dataset) {
		super(dataset);
	}

	public void setShadeStyle(ShadeStyle shadeStyle) {
		this.shadeStyle = shadeStyle == null ? ShadeStyle.NONE : shadeStyle;
		fireChangeEvent();
	}

	public LegendItemCollection getFixedLegendItems() {
		return fixedLegendItems;
	}

	/**
	 * Items shown in the legend in place of the sections; null for the sections.
	 */
	public void setFixedLegendItems(LegendItemCollection items) {
		this.fixedLegendItems = items;
		fireChangeEvent();
	}

	public LegendItemCollection getLegendItems() {
		if (fixedLegendItems != null)
			return fixedLegendItems;
		return super.getLegendItems();
	}

	protected void drawItem(Graphics2D g2, int section, Rectangle2D dataArea, PiePlotState state, int currentPass) {
		currentPieArea = state.getPieArea();
		super.drawItem(g2, section, dataArea, state, currentPass);
	}

	protected Paint lookupSectionPaint(Comparable key, boolean autoPopulate) {
		Paint paint = super.lookupSectionPaint(key, autoPopulate);
		if (shadeStyle == ShadeStyle.NONE || !(paint instanceof Color) || currentPieArea == null)
			return paint;
		Color base = (Color) paint;
		Rectangle2D area = currentPieArea;
		if (shadeStyle == ShadeStyle.SHADED)
			return new GradientPaint((float) area.getMinX(), (float) area.getMinY(), base.brighter(), (float) area.getMaxX(), (float) area.getMaxY(),
					base.darker());
		float radius = (float) Math.max(1, Math.min(area.getWidth(), area.getHeight()) / 2);
		return new RadialGradientPaint(new Point2D.Double(area.getCenterX(), area.getCenterY()), radius, new float[] { 0f, 0.75f, 1f },
				new Color[] { base, base, base.darker() });
	}
}
