package com.brinorix.mi.charting;

import java.awt.Graphics2D;
import java.awt.geom.Rectangle2D;

/**
 * Something drawn over a spider web chart.
 */
public interface SpiderAnnotation {

	/**
	 * Draws the annotation in the data area of the plot.
	 */
	public void draw(Graphics2D g2, SpiderWebPlot plot, Rectangle2D dataArea);
}
