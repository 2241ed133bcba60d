package com.brinorix.mi.charting;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.renderer.category.CategoryItemRendererState;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.data.category.CategoryDataset;

/**
 * The lines drawn over the bars of an auto or trellis chart (its second data set, such as a
 * trend): lines without shapes; items of columns the plot hides are not drawn.
 */
public class CustomLineAndShapeRenderer extends LineAndShapeRenderer {
	private static final long serialVersionUID = 1L;

	public CustomLineAndShapeRenderer() {
		super(true, false);
	}

	public void drawItem(Graphics2D g2, CategoryItemRendererState state, Rectangle2D dataArea, CategoryPlot plot, CategoryAxis domainAxis,
			ValueAxis rangeAxis, CategoryDataset dataset, int row, int column, int pass) {
		if (plot instanceof CustomCategoryPlot && ((CustomCategoryPlot) plot).isItemHidden(dataset.getColumnKey(column)))
			return;
		super.drawItem(g2, state, dataArea, plot, domainAxis, rangeAxis, dataset, row, column, pass);
	}
}
