/*
 * Draws stacked bars as the base renderer does, except that drawItem returns without drawing any
 * item whose column key the plot reports as hidden, when that plot is a CustomCategoryPlot; with
 * any other plot, every item is drawn. The report is only stored, for callers to read back through
 * getReport.
 */
package com.brinorix.mi.charting;

import com.brinorix.mi.data.ReportWrapperBean;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.renderer.category.CategoryItemRendererState;
import org.jfree.chart.renderer.category.StackedBarRenderer;
import org.jfree.data.category.CategoryDataset;

/**
 * The stacked bars of the auto and trellis charts; items of columns the plot hides are not
 * drawn.
 */
public class CustomStackedBarRenderer extends StackedBarRenderer {
	private static final long serialVersionUID = 1L;

	/**
	 * Transient, so default serialization does not write it and a deserialized renderer holds null
	 * here.
	 */
	private transient ReportWrapperBean report;

	public CustomStackedBarRenderer(ReportWrapperBean report) {
		super();
		this.report = report;
	}

	public ReportWrapperBean getReport() {
		return report;
	}

	public void drawItem(Graphics2D g2, CategoryItemRendererState state, Rectangle2D dataArea, CategoryPlot plot, CategoryAxis domainAxis,
			ValueAxis rangeAxis, CategoryDataset dataset, int row, int column, int pass) {
		// The check is by column key, so every row (series) of a hidden column is skipped, in
		// every pass.
		if (plot instanceof CustomCategoryPlot && ((CustomCategoryPlot) plot).isItemHidden(dataset.getColumnKey(column)))
			return;
		super.drawItem(g2, state, dataArea, plot, domainAxis, rangeAxis, dataset, row, column, pass);
	}
}
