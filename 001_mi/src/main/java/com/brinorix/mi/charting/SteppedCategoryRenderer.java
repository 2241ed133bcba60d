package com.brinorix.mi.charting;

import java.awt.Graphics2D;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;

import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.entity.EntityCollection;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.renderer.category.CategoryItemRendererState;
import org.jfree.chart.renderer.category.LineAndShapeRenderer;
import org.jfree.data.category.CategoryDataset;
import org.jfree.util.ShapeUtilities;

/**
 * Provides the functionality of a stepped-area chart without the fill
 * 
 */
public class SteppedCategoryRenderer extends LineAndShapeRenderer {

	public SteppedCategoryRenderer() {
	}

	/**
	 * Pass 0 draws the step lines; pass 1 draws shapes, item labels, crosshair values and
	 * entities.
	 */
	public void drawItem(final Graphics2D g2, CategoryItemRendererState state,
			final Rectangle2D dataArea, CategoryPlot plot,
			final CategoryAxis domainAxis, final ValueAxis rangeAxis,
			final CategoryDataset dataset, final int row, final int column,
			final int pass) {

		// do nothing if item is not visible
		if (!getItemVisible(row, column)) {
			return;
		}
		// do nothing if neither the line nor the shape should be drawn
		if (!getItemLineVisible(row, column)
				&& !getItemShapeVisible(row, column)) {
			return;
		}

		Number v = dataset.getValue(row, column);
		if (v == null) {
			return;
		}

		// nothing is drawn if the row index is not included in the list of
		// series to be rendered...
		int visibleRow = state.getVisibleSeriesIndex(row);
		if (visibleRow < 0) {
			return;
		}
		int visibleRowCount = state.getVisibleSeriesCount();

		PlotOrientation orientation = plot.getOrientation();
		double x = 0.0;
		if (getUseSeriesOffset()) {
			x = domainAxis.getCategorySeriesMiddle(column,
					dataset.getColumnCount(), visibleRow, visibleRowCount,
					getItemMargin(), dataArea, plot.getDomainAxisEdge());
		} else {
			x = domainAxis.getCategoryMiddle(column, getColumnCount(),
					dataArea, plot.getDomainAxisEdge());
		}
		double value = v.doubleValue();
		double y = rangeAxis.valueToJava2D(value, dataArea, plot
				.getRangeAxisEdge());

		// draw the item...

		if (pass == 0) {
			// No line is drawn at column 0 or after a null value, so a null leaves a gap.
			if (getItemLineVisible(row, column) && (column != 0)) {
				// get the previous data point...
				Number previous = dataset.getValue(row, column - 1);
				if (previous != null) {
					double previousValue = previous.doubleValue();
					double previousX = 0.0;
					if (getUseSeriesOffset()) {
						previousX = domainAxis.getCategorySeriesMiddle(
								(column - 1), dataset.getColumnCount(),
								visibleRow, visibleRowCount, getItemMargin(),
								dataArea, plot.getDomainAxisEdge());
					} else {
						previousX = domainAxis.getCategoryMiddle((column - 1),
								getColumnCount(), dataArea, plot
										.getDomainAxisEdge());
					}
					double previousY = rangeAxis.valueToJava2D(previousValue,
							dataArea, plot.getRangeAxisEdge());

					g2.setPaint(getItemPaint(row, column));
					g2.setStroke(getItemStroke(row, column));
					// In a vertical plot, the step is a horizontal segment at the previous y, then a vertical one at
					// the current x. For example, (10,50) to (30,80) draws (10,50)-(30,50) and
					// then (30,50)-(30,80). Ends are cast to int.
					if (orientation == PlotOrientation.HORIZONTAL) {
						g2.drawLine((int) (previousY), (int) (previousX),
								(int) (previousY), (int) (x));
						g2.drawLine((int) (previousY), (int) (x), (int) (y),
								(int) (x));
					} else {
						g2.drawLine((int) (previousX), (int) (previousY),
								(int) (x), (int) (previousY));
						g2.drawLine((int) (x), (int) (previousY), (int) (x),
								(int) (y));
					}
				}
			}
		}

		else if (pass == 1) {

			// Shapes are drawn in the second pass so that lines from pass 0 do not cover them.
			Shape shape = getItemShape(row, column);
			if (orientation == PlotOrientation.HORIZONTAL) {
				shape = ShapeUtilities.createTranslatedShape(shape, y, x);
			} else if (orientation == PlotOrientation.VERTICAL) {
				shape = ShapeUtilities.createTranslatedShape(shape, x, y);
			}
			if (getItemShapeVisible(row, column)) {
				if (getItemShapeFilled(row, column)) {
					if (getUseFillPaint()) {
						g2.setPaint(getItemFillPaint(row, column));
					} else {
						g2.setPaint(getItemPaint(row, column));
					}
					g2.fill(shape);
				}
				if (getDrawOutlines()) {
					if (getUseOutlinePaint()) {
						g2.setPaint(getItemOutlinePaint(row, column));
					} else {
						g2.setPaint(getItemPaint(row, column));
					}
					g2.setStroke(getItemOutlineStroke(row, column));
					g2.draw(shape);
				}
			}

			// draw the item label if there is one...
			if (isItemLabelVisible(row, column)) {
				if (orientation == PlotOrientation.HORIZONTAL) {
					drawItemLabel(g2, orientation, dataset, row, column, y, x,
							(value < 0.0));
				} else if (orientation == PlotOrientation.VERTICAL) {
					drawItemLabel(g2, orientation, dataset, row, column, x, y,
							(value < 0.0));
				}
			}

			int datasetIndex = plot.indexOf(dataset);
			updateCrosshairValues(state.getCrosshairState(),
					dataset.getRowKey(row), dataset.getColumnKey(column),
					value, datasetIndex, x, y, orientation);

			// add an item entity, if this information is being collected
			EntityCollection entities = state.getEntityCollection();
			// Entities are added only when the state collects them.
			if (entities != null) {
				addItemEntity(entities, dataset, row, column, shape);
			}

		}

	}

}
