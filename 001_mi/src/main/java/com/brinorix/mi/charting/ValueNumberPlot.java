/*
 * Draws the single number of a ValueDataset as bold text centred in the plot, shrinking the font
 * one point at a time until it fits. The plot listens to its dataset, so a change of value
 * triggers a redraw.
 */
package com.brinorix.mi.charting;

import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.text.NumberFormat;

import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.PlotState;
import org.jfree.data.general.ValueDataset;

/**
 * Shows a single value as a large number in the middle of the plot, scaled to fill it.
 */
public class ValueNumberPlot extends Plot {
	private static final long serialVersionUID = 1L;

	private ValueDataset dataset;
	private NumberFormat numberFormat = NumberFormat.getNumberInstance();
	private String fontFamily = "SansSerif";
	private transient Paint valuePaint = Color.DARK_GRAY;

	public ValueNumberPlot(ValueDataset dataset) {
		super();
		this.dataset = dataset;
		// A null dataset is allowed; draw then shows the no-data message.
		if (dataset != null)
			dataset.addChangeListener(this);
	}

	public String getPlotType() {
		return "Value";
	}

	public ValueDataset getDataset() {
		return dataset;
	}

	public void setValuePaint(Paint valuePaint) {
		this.valuePaint = valuePaint;
		fireChangeEvent();
	}

	public void draw(Graphics2D g2, Rectangle2D area, Point2D anchor, PlotState parentState, PlotRenderingInfo info) {
		// The rendering info gets the area before the insets are trimmed, so it records the full
		// plot area.
		if (info != null)
			info.setPlotArea(area);
		getInsets().trim(area);
		drawBackground(g2, area);
		Number value = dataset == null ? null : dataset.getValue();
		if (value == null) {
			drawNoDataMessage(g2, area);
			return;
		}
		String text = numberFormat.format(value);
		// the largest font whose text fits 80% of the width and half the height
		int size = (int) Math.max(8, area.getHeight() / 2);
		Font font = new Font(fontFamily, Font.BOLD, size);
		FontMetrics fm = g2.getFontMetrics(font);
		// For example, a 200 by 100 area starts at size 50 and shrinks until the text is at most
		// 160 pixels wide. It never goes below 8, so long text can still overflow.
		while (size > 8 && fm.stringWidth(text) > area.getWidth() * 0.8) {
			size--;
			font = new Font(fontFamily, Font.BOLD, size);
			fm = g2.getFontMetrics(font);
		}
		g2.setFont(font);
		g2.setPaint(valuePaint);
		float x = (float) (area.getCenterX() - fm.stringWidth(text) / 2.0);
		// Adding half of ascent minus descent to the centre puts the baseline where the glyphs sit
		// vertically centred.
		float y = (float) (area.getCenterY() + (fm.getAscent() - fm.getDescent()) / 2.0);
		g2.drawString(text, x, y);
		drawOutline(g2, area);
	}
}
