/*
 * Draws XY series lines in one of two modes fixed at construction. Primary renderers show lines
 * and shapes. Secondary ones show lines only, dashed for any series without a stroke of its own.
 * When a conditional colour controller is set, getItemPaint finds this renderer's own dataset in
 * its plot and colours each item by its y value. It falls back to the series paint when there is
 * no plot or dataset, or when the controller returns no colour.
 */
package com.brinorix.mi.charting;

import com.brinorix.mi.data.ReportWrapperBean;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Paint;
import java.awt.Stroke;

import org.jfree.chart.plot.XYPlot;
import org.jfree.chart.renderer.xy.XYLineAndShapeRenderer;
import org.jfree.data.xy.XYDataset;

/**
 * The lines of the XY charts. A renderer for a second data set (trends and forecasts drawn over
 * the data) draws dashed lines without shapes. With a conditional colour controller, each item
 * takes the colour of the condition its value meets.
 */
public class CustomXYLineAndShapeRenderer extends XYLineAndShapeRenderer {
	private static final long serialVersionUID = 1L;

	private static final Stroke SECONDARY_STROKE = new BasicStroke(1.5f, BasicStroke.CAP_BUTT, BasicStroke.JOIN_ROUND, 1f,
			new float[] { 6f, 4f }, 0f);

	private transient ReportWrapperBean report;
	private boolean secondary;
	private transient ColourConditionalController colourConditionalController;

	public CustomXYLineAndShapeRenderer(ReportWrapperBean report) {
		this(report, false);
	}

	public CustomXYLineAndShapeRenderer(ReportWrapperBean report, boolean secondary) {
		// Lines are always on; shapes are on only for a primary renderer.
		super(true, !secondary);
		this.report = report;
		this.secondary = secondary;
		if (secondary)
			setBaseStroke(SECONDARY_STROKE);
	}

	public ReportWrapperBean getReport() {
		return report;
	}

	public ColourConditionalController getColourConditionalController() {
		return colourConditionalController;
	}

	public void setColourConditionalController(ColourConditionalController colourConditionalController) {
		this.colourConditionalController = colourConditionalController;
		fireChangeEvent();
	}

	public Paint getItemPaint(int series, int item) {
		if (colourConditionalController != null) {
			XYPlot plot = getPlot();
			// getIndexOf gives the index under which the plot holds this renderer, and the dataset
			// at that index is the one it draws.
			XYDataset dataset = plot == null ? null : plot.getDataset(plot.getIndexOf(this));
			if (dataset != null) {
				Color colour = colourConditionalController.getColorForVal(dataset.getY(series, item));
				if (colour != null)
					return colour;
			}
		}
		return super.getItemPaint(series, item);
	}

	public Stroke getItemStroke(int series, int item) {
		// A stroke set for the series takes precedence over the dash.
		if (secondary && getSeriesStroke(series) == null)
			return SECONDARY_STROKE;
		return super.getItemStroke(series, item);
	}
}
