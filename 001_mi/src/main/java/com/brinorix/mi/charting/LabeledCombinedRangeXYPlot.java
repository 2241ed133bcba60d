/*
 * Paints a text label per subplot around a combined XY chart that shares one range axis, then
 * gives the super-class the remaining area to draw the subplots. In horizontal orientation the
 * height is divided into slices, labels go down the left edge, and the subplots shift right past
 * the widest label. Otherwise the width is divided, labels are centred along the top, and the
 * subplots shift down by a text line plus padding. A label and its subplot share the same index.
 * The legend is the first subplot's, optionally sorted by a LegendItemSorter whose order is then
 * pushed to subplots that allow overriding.
 */
package com.brinorix.mi.charting;

import java.awt.BasicStroke;
import java.awt.Color;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.util.ArrayList;

import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.axis.AxisSpace;
import org.jfree.chart.axis.ValueAxis;
import org.jfree.chart.plot.CombinedRangeXYPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.PlotState;
import org.jfree.chart.plot.XYPlot;
import org.jfree.ui.RectangleInsets;

/**
 * Multiple subplots with different datasets, sharing a single logical range axis.
 *
 */
public class LabeledCombinedRangeXYPlot extends CombinedRangeXYPlot implements CombinedXYPlot {
	 
		/**
		 * Label i is drawn in the slice of subplot i of getSubplots().
		 */
		private ArrayList<String> labels;
	    
	    private Font labelFont = new Font("SansSerif", Font.PLAIN, 12);
	    private Color labelColour = Color.black;
	    
	    /**
	     * Pixels kept between the label strip and the subplot area.
	     */
	    private static final int labelPadding = 10;
		/**
		 * When null, getLegendItems skips sorting and the push into subplots.
		 */
		private LegendItemSorter legendSorter;

	    
	    public LabeledCombinedRangeXYPlot(ValueAxis rangeAxis) {
	    	super(rangeAxis);
	    	
	    	labels = new ArrayList<String>();
	    }

	    public void draw(Graphics2D g2, Rectangle2D area, Point2D anchor, PlotState parentState, 
	    		PlotRenderingInfo info) 
	    {
	    	// The font must be set before the metrics are read, so widths are those of labelFont.
	    	g2.setFont(labelFont);
	    	g2.setPaint(Color.BLACK);
	    	
	    	Rectangle2D.Double subPlotArea = null;
	    	
	    	
	    	// Splitting the height here assumes the subplots stack vertically in this orientation.
	    	if(getOrientation() == PlotOrientation.HORIZONTAL) {
	    		
	    		int nameWidth = 0;
	    		Rectangle2D dataArea = new Rectangle2D.Double();
	    		
	    		FontMetrics fm = g2.getFontMetrics();
	    		
	    		// The widest label sets how far right the subplots begin.
	    		for(String label : labels) {
	    			int w = fm.stringWidth(label);
	    			if(w > nameWidth) {
	    				nameWidth = w;
	    			}
	    		}
	    		
	    		AxisSpace space = calculateAxisSpace(g2, area);
	    		RectangleInsets insets = getInsets();
	    		double x = area.getX() + insets.getLeft();
	    		double y = area.getY() + insets.getTop();
	    		double w = area.getWidth() - insets.getLeft() - insets.getRight();
	    		double h = area.getHeight() - insets.getTop() - insets.getBottom();
	    		dataArea.setRect(x, y, w, h);
	    		// For example, a height of 600 with insets 10 and 10, axis space 0 on top and 30
	    		// below, and 5 subplots gives (580-30)/5 = 110 per slice.
	    		double nameHeight = (dataArea.getHeight()-space.getBottom()-space.getTop())/this.getSubplots().size();
	    		
	    		int startY = (int) (dataArea.getMinY() + space.getTop());
	    		
	    		g2.setFont(labelFont);
	    		g2.setColor(labelColour);
	    		
	    		for(int i = 0; i < labels.size(); i++) {
	    			// With slices of 110, startY 10 and a 16px font (adding 8), label 3 has its
	    			// baseline at 55+330+10+8 = 403.
	    			double labelY = (nameHeight/2)+(i*nameHeight) + startY + (fm.getHeight() / 2);
	    			
	    			g2.drawString(labels.get(i), (int)dataArea.getMinX(), (int)labelY);
	    		}
	    		
	    		// With a 45px widest label, the subplots begin 55px to the right and lose 55px of
	    		// width.
	    		subPlotArea = new Rectangle2D.Double(
	    				area.getMinX()+nameWidth + labelPadding, area.getMinY(), 
	                    area.getWidth()-nameWidth-labelPadding, area.getHeight());
	    		
	    	} else {
	
	    		int nameWidth = 0;
	    		Rectangle2D dataArea = new Rectangle2D.Double();
	    		
	    		FontMetrics fm = g2.getFontMetrics();
	    		int h = fm.getHeight();
	    				
			    AxisSpace space = calculateAxisSpace(g2, area);
			    RectangleInsets insets = getInsets();
			    double x = area.getX() + insets.getLeft();
			    double y = area.getY() + insets.getTop();
			    double w = area.getWidth() - insets.getLeft() - insets.getRight();
			    double eh = area.getHeight() - insets.getTop() - insets.getBottom();
			    dataArea.setRect(x, y, w, eh);
			    // Each slice is the inset width, minus the left and right axis space, divided by
			    // the number of subplots.
			    double nameHeight = (dataArea.getWidth()-space.getLeft()-space.getRight())/this.getSubplots().size();
			    
			    g2.setStroke(new BasicStroke(1));
			    int startX = (int) (dataArea.getMinX() + space.getLeft());
			    
			    g2.setFont(labelFont);
			    g2.setColor(labelColour);
			    
			    for(int i = 0; i < labels.size(); i++) {
			    	// For example, slices of 240, startX 30 and an 80px label at i=0 give
			    	// 120+0+30-40 = 110.
			    	double labelX = (nameHeight/2)+(i*nameHeight) + startX - (fm.stringWidth(labels.get(i)) / 2);
			    	
			    	// Every baseline is one font height below the inset top, inside the strip
			    	// taken off below.
			    	g2.drawString(labels.get(i), (int)labelX, (int)(dataArea.getMinY()+h));
			    }
			    
			    // The subplots start h + labelPadding pixels lower and are that much shorter.
			    subPlotArea = new Rectangle2D.Double(
	    				area.getMinX(), area.getMinY() + h + labelPadding, 
	                    area.getWidth(), area.getHeight() - h - labelPadding);

	    	}

	    	
	    	super.draw(g2, subPlotArea, anchor, parentState, info);
	    	
	    }

	    /**
	     * This overwrites the label at number. If number is beyond the current count, the list
	     * is first padded with empty labels so the label stays next to its subplot.
	     * ensureCapacity leaves size unchanged.
	     */
	    public void setLabel(int number, String name) {
	    	labels.ensureCapacity(number + 1);
	    	// For example, labels [A, B] with number 4 become [A, B, "", "", ""] before index 4
	    	// gets the name.
	    	while (labels.size() <= number) {
	    		labels.add("");
	    	}
	    	// A negative number skips the loop and set throws IndexOutOfBoundsException.
	    	labels.set(number, name);
	    }
	 
	    public void addLabel(String name) {
	    	// Appends at the current size, so the label names the subplot at that index.
	    	labels.add(name);
	    }
	    
	    @Override
		public LegendItemCollection getLegendItems() {
			
			// With no subplots, get(0) throws IndexOutOfBoundsException. Items from the later
			// subplots are not added.
			LegendItemCollection LIC = ((Plot) this.getSubplots().get(0)).getLegendItems();
			
			if (legendSorter != null) {
				LIC = legendSorter.runSort(LIC);
				
				for (Object p : getSubplots()) {
	    			// Subplots that do not support an override order keep their own.
	    			if (!(p instanceof OverridableSeriesOrderPlot)) {
	    				continue;
	    			}
	    			
	    			OverridableSeriesOrderPlot plot = (OverridableSeriesOrderPlot) p;
	        		plot.pushLegendItemsIntoOverrideOrder(LIC);
				}
				
	    	}

	    	return LIC;
		}
	    
	    @Override
		public XYPlot getSubPlot(int index) {
			// Uses the same getSubplots() index as the labels.
			return (XYPlot) this.getSubplots().get(index);
		}
	    
	    @Override
		public int getSubPlotCount() {
			return this.getSubplots().size();
		}
		
		@Override
		public void setLabelFont(Font f) {
			// Read at the next draw for both text measurement and painting.
			this.labelFont = f;
			
		}
		
		@Override
		public void setLabelColour(Color c) {
			// Applied with setColor just before the labels are painted.
			labelColour  = c;
			
		}

		@Override
		public Font getLabelFont() {
			return this.labelFont;
		}
		
		@Override
		public LegendItemSorter getLegendSorter() {
			return this.legendSorter;
		}

		@Override
		public void setLegendSorter(LegendItemSorter sorter) {
			this.legendSorter = sorter;
		}
}
