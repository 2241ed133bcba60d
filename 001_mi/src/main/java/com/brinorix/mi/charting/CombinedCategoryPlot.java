package com.brinorix.mi.charting;

import java.awt.Color;
import java.awt.Font;

import org.jfree.chart.plot.CategoryPlot;

/**
 * A category plot made of labelled subplots sharing one axis.
 */
public interface CombinedCategoryPlot extends SortableLegendPlot {

	public CategoryPlot getSubPlot(int index);

	public int getSubPlotCount();

	/**
	 * The font of the subplot labels.
	 */
	public void setLabelFont(Font f);

	public Font getLabelFont();

	public void setLabelColour(Color c);
}
