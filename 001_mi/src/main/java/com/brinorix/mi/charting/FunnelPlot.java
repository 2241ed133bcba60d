/*
 * Draws a funnel from pie data in one pass through draw, using the pie's paints, outlines, label
 * and tool tip generators. The plot area is trimmed by the insets. When a label generator is set,
 * the right part of the area is kept for labels. The positive values are counted first to size the
 * gaps. Each drawable key then becomes a trapezium whose top and bottom widths come from the
 * running total drawn so far. The setters store their option and fire a change event, so the chart
 * redraws with the new setting.
 */
package com.brinorix.mi.charting;

import java.awt.Color;
import java.awt.GradientPaint;
import java.awt.Graphics2D;
import java.awt.Paint;
import java.awt.Shape;
import java.awt.geom.GeneralPath;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.List;

import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.entity.PieSectionEntity;
import org.jfree.chart.plot.PiePlot;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.PlotState;
import org.jfree.data.general.DatasetUtilities;
import org.jfree.data.general.PieDataset;
import org.jfree.text.TextUtilities;
import org.jfree.ui.RectangleInsets;
import org.jfree.ui.TextAnchor;

/**
 * Draws pie data as a funnel: the sections are stacked from the top in data order, each as tall
 * as its share of the total, and the funnel narrows from its full width at the top to a third of
 * it at the bottom. The sections can be split apart by a gap, shaded across their width, and
 * given a shadow. Sections carry the pie's colours, labels and tool tips.
 */
public class FunnelPlot extends PiePlot {
	private static final long serialVersionUID = 1L;

	/**
	 * Bottom width as a share of the full width: a point reached by share s of the total is
	 * funnelWidth * (1 - (1 - NECK) * s) wide, so s = 1 gives a third.
	 */
	private static final double NECK = 1.0 / 3.0;

	private boolean split = false;
	private double splitSize = 4;
	private double shadowWidth = 0;
	private boolean showShading = false;

	public FunnelPlot(PieDataset dataset) {
		super(dataset);
	}

	public String getPlotType() {
		return "Funnel";
	}

	/**
	 * Sets whether a gap is left between the sections.
	 */
	public void setSplit(boolean split) {
		this.split = split;
		fireChangeEvent();
	}

	/**
	 * The gap between split sections, in pixels.
	 */
	public void setSplitSize(Number splitSize) {
		// A null or negative size becomes 0, which closes the gap even while split is on.
		this.splitSize = splitSize == null ? 0 : Math.max(0, splitSize.doubleValue());
		fireChangeEvent();
	}

	/**
	 * The offset of the funnel's shadow, in pixels; 0 for none.
	 */
	public void setShadowWidth(Number shadowWidth) {
		this.shadowWidth = shadowWidth == null ? 0 : Math.max(0, shadowWidth.doubleValue());
		fireChangeEvent();
	}

	public void setShowShading(boolean showShading) {
		this.showShading = showShading;
		fireChangeEvent();
	}

	public void draw(Graphics2D g2, Rectangle2D area, Point2D anchor, PlotState parentState, PlotRenderingInfo info) {
		RectangleInsets insets = getInsets();
		// Trims the passed rectangle in place, so the background, outline and funnel below all use
		// the area inside the insets.
		insets.trim(area);
		if (info != null) {
			info.setPlotArea(area);
			info.setDataArea(area);
		}
		drawBackground(g2, area);
		drawOutline(g2, area);

		PieDataset dataset = getDataset();
		if (DatasetUtilities.isEmptyOrNull(dataset)) {
			drawNoDataMessage(g2, area);
			return;
		}
		List<?> keys = dataset.getKeys();
		double total = DatasetUtilities.calculatePieDatasetTotal(dataset);
		// A total of zero or less would make every height and share below divide by it.
		if (total <= 0) {
			drawNoDataMessage(g2, area);
			return;
		}

		// the funnel takes the left part; labels go to its right
		double labelWidth = getLabelGenerator() != null ? area.getWidth() * 0.3 : 0;
		Rectangle2D funnel = new Rectangle2D.Double(area.getX() + area.getWidth() * getInteriorGap(), area.getY() + area.getHeight()
				* getInteriorGap(), area.getWidth() * (1 - 2 * getInteriorGap()) - labelWidth, area.getHeight() * (1 - 2 * getInteriorGap()));
		int count = 0;
		// Only positive values are drawn, so only they count toward the gaps: three such sections
		// with a split size of 4 leave 8 pixels of gaps.
		for (Object key : keys) {
			Number n = dataset.getValue((Comparable) key);
			if (n != null && n.doubleValue() > 0)
				count++;
		}
		double gaps = split && count > 1 ? splitSize * (count - 1) : 0;
		// The shadow's offset is taken off the height and width so the shifted copy stays inside
		// the funnel rectangle.
		double usable = Math.max(0, funnel.getHeight() - gaps - shadowWidth);
		double funnelWidth = funnel.getWidth() - shadowWidth;
		double centreX = funnel.getX() + funnelWidth / 2;

		EntityCollection entities = info != null && info.getOwner() != null ? info.getOwner().getEntityCollection() : null;
		double y = funnel.getY();
		double drawn = 0;
		for (int i = 0; i < keys.size(); i++) {
			Comparable key = (Comparable) keys.get(i);
			Number n = dataset.getValue(key);
			if (n == null || n.doubleValue() <= 0)
				continue;
			// With a total of 100, a width of 300 and values 50, 30 and 20, the edges are 300→200,
			// 200→140 and 140→100 wide.
			double height = usable * n.doubleValue() / total;
			double topShare = drawn / total;
			double bottomShare = (drawn + n.doubleValue()) / total;
			double topWidth = funnelWidth * (1 - (1 - NECK) * topShare);
			double bottomWidth = funnelWidth * (1 - (1 - NECK) * bottomShare);

			GeneralPath section = new GeneralPath();
			section.moveTo((float) (centreX - topWidth / 2), (float) y);
			section.lineTo((float) (centreX + topWidth / 2), (float) y);
			section.lineTo((float) (centreX + bottomWidth / 2), (float) (y + height));
			section.lineTo((float) (centreX - bottomWidth / 2), (float) (y + height));
			section.closePath();

			if (shadowWidth > 0) {
				// The shadow is filled before the section so the section covers all but its offset
				// edge.
				Shape shadow = java.awt.geom.AffineTransform.getTranslateInstance(shadowWidth, shadowWidth).createTransformedShape(section);
				g2.setPaint(getShadowPaint() != null ? getShadowPaint() : Color.LIGHT_GRAY);
				g2.fill(shadow);
			}

			Paint paint = lookupSectionPaint(key, true);
			if (showShading && paint instanceof Color) {
				Color c = (Color) paint;
				Rectangle2D b = section.getBounds2D();
				// A cyclic gradient, dark at the left edge and bright at the centre, repeats
				// mirrored to dark again at the right edge.
				paint = new GradientPaint((float) b.getMinX(), 0, c.darker(), (float) b.getCenterX(), 0, c.brighter(), true);
			}
			g2.setPaint(paint);
			g2.fill(section);
			if (getSectionOutlinesVisible()) {
				g2.setPaint(lookupSectionOutlinePaint(key));
				g2.setStroke(lookupSectionOutlineStroke(key));
				g2.draw(section);
			}

			if (getLabelGenerator() != null) {
				String label = getLabelGenerator().generateSectionLabel(dataset, key);
				if (label != null) {
					g2.setFont(getLabelFont());
					g2.setPaint(getLabelPaint());
					TextUtilities.drawAlignedString(label, g2, (float) (funnel.getMaxX() + 4), (float) (y + height / 2), TextAnchor.CENTER_LEFT);
				}
			}

			if (entities != null) {
				String tip = getToolTipGenerator() != null ? getToolTipGenerator().generateToolTip(dataset, key) : null;
				String url = getURLGenerator() != null ? getURLGenerator().generateURL(dataset, key, getPieIndex()) : null;
				// The index is the key's position in the dataset, counting skipped keys, so it
				// matches the pie's own section indices.
				entities.add(new PieSectionEntity(section, dataset, getPieIndex(), i, key, tip, url));
			}

			// The split gap follows every drawn section, including the last, while drawn grows
			// only by drawn values to keep the shares matching the heights.
			y += height + (split ? splitSize : 0);
			drawn += n.doubleValue();
		}
	}
}
