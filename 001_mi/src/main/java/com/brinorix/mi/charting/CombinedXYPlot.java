package com.brinorix.mi.charting;

import java.awt.Color;
import java.awt.Font;

import org.jfree.chart.plot.XYPlot;

/**
 * An XY plot made of labelled subplots sharing one axis.
 */
public interface CombinedXYPlot extends SortableLegendPlot {

	public XYPlot getSubPlot(int index);

	public int getSubPlotCount();

	/**
	 * The font of the subplot labels.
	 */
	public void setLabelFont(Font f);

	public Font getLabelFont();

	public void setLabelColour(Color c);
}
