/*
 * Paints one annotation on a vertical XY plot whose domain axis holds times in milliseconds, and
 * registers its marker as a tool-tip entity. Nothing is drawn when the date is null, the plot is
 * horizontal, or the date lies outside the axis bounds. The line, the marker and then the label
 * are drawn in that order, so the label sits on top of the marker.
 */
package com.brinorix.mi.charting;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Line2D;
import java.awt.geom.Rectangle2D;
import java.util.Date;

import org.jfree.chart.annotations.AbstractXYAnnotation;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.XYPlot;

/**
 * A date annotation on a time chart: a dashed line at the date with a numbered marker at the
 * top of the data area, whose tool tip is the annotation's subject and text. Markers of
 * annotations close together are staggered by their offset; private annotations are grey, and
 * those of a parent report are drawn in outline.
 */
public class DateAnnotation extends AbstractXYAnnotation {
	private static final long serialVersionUID = 1L;

	private static final Color PUBLIC_COLOUR = new Color(0xE8, 0x6A, 0x10);
	private static final Color PRIVATE_COLOUR = new Color(0x88, 0x88, 0x88);
	private static final double MARKER_SIZE = 14;

	/**
	 * Only stored and returned by getKey; drawing does not use it.
	 */
	private int key;
	private String subject;
	private String text;
	private Date date;
	/**
	 * Zero-based; it is shown as offset + 1 inside the marker and chooses one of three staggered
	 * rows.
	 */
	private int offset;
	private boolean privateAnnotation;
	private boolean parentOwned;

	public DateAnnotation(int key, String subject, String text, Date date, int offset, boolean privateAnnotation, boolean parentOwned) {
		this.key = key;
		this.subject = subject;
		this.text = text;
		this.date = date;
		this.offset = offset;
		this.privateAnnotation = privateAnnotation;
		this.parentOwned = parentOwned;
	}

	public int getKey() {
		return key;
	}

	public Date getDate() {
		return date;
	}

	public void draw(Graphics2D g2, XYPlot plot, Rectangle2D dataArea, ValueAxis domainAxis, ValueAxis rangeAxis, int rendererIndex,
			PlotRenderingInfo info) {
		if (date == null || plot.getOrientation() != PlotOrientation.VERTICAL)
			return;
		double time = date.getTime();
		if (time < domainAxis.getLowerBound() || time > domainAxis.getUpperBound())
			return;
		double x = domainAxis.valueToJava2D(time, dataArea, plot.getDomainAxisEdge());
		Color colour = privateAnnotation ? PRIVATE_COLOUR : PUBLIC_COLOUR;

		g2.setPaint(colour);
		g2.setStroke(new BasicStroke(1f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_MITER, 1f, new float[] { 4f, 3f }, 0f));
		g2.draw(new Line2D.Double(x, dataArea.getMinY(), x, dataArea.getMaxY()));

		// Rows repeat every three offsets, each 16 pixels lower (marker size plus 2): offsets 0, 1
		// and 2 sit 2, 18 and 34 pixels below the top, and offset 3 goes back to 2.
		double y = dataArea.getMinY() + 2 + (offset % 3) * (MARKER_SIZE + 2);
		Ellipse2D marker = new Ellipse2D.Double(x - MARKER_SIZE / 2, y, MARKER_SIZE, MARKER_SIZE);
		g2.setStroke(new BasicStroke(1.5f));
		// An outlined marker leaves the annotation colour set for the label; a filled one switches
		// to white, so the number stays readable either way.
		if (parentOwned) {
			g2.setPaint(Color.WHITE);
			g2.fill(marker);
			g2.setPaint(colour);
			g2.draw(marker);
		} else {
			g2.fill(marker);
			g2.setPaint(Color.WHITE);
		}
		String label = String.valueOf(offset + 1);
		g2.setFont(new Font("SansSerif", Font.BOLD, 9));
		FontMetrics fm = g2.getFontMetrics();
		// Centres the label on x, and places its baseline at y + (14 + ascent - descent) / 2 so
		// the text sits in the middle of the 14-pixel marker.
		g2.drawString(label, (float) (x - fm.stringWidth(label) / 2.0), (float) (y + (MARKER_SIZE + fm.getAscent() - fm.getDescent()) / 2));

		StringBuffer tip = new StringBuffer();
		if (subject != null)
			tip.append("<b>").append(subject).append("</b>");
		if (text != null && text.length() > 0) {
			if (tip.length() > 0)
				tip.append("<br />");
			tip.append(text);
		}
		// The entity's area is the marker circle, so only the marker, not the line, carries the
		// tip; the tip is empty when there is neither a subject nor text.
		addEntity(info, marker, rendererIndex, tip.toString(), null);
	}
}
