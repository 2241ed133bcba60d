/*
 * Draws one text label per subplot beside a combined XY chart whose subplots share a domain axis,
 * then lets the super-class draw the subplots in the remaining space. When the orientation is
 * vertical, the height is divided into one slice per subplot, labels run down the left edge, and
 * the subplots shift right past the widest label. Otherwise the width is divided, each label is
 * centred over its slice along the top, and the subplots shift down by one text line plus padding.
 * Labels are matched to subplots by index. getLegendItems returns the first subplot's legend,
 * which is optionally sorted, with the sorted order also pushed into subplots that support an
 * override order.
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
import org.jfree.chart.plot.CombinedDomainXYPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.PlotState;
import org.jfree.chart.plot.XYPlot;
import org.jfree.ui.RectangleInsets;

public class LabeledCombinedDomainXYPlot extends CombinedDomainXYPlot implements CombinedXYPlot {
	
		/**
		 * Entry i names the subplot at index i of getSubplots() and is drawn in slice i.
		 */
		private ArrayList<String> labels;
	    
	    private Font labelFont = new Font("SansSerif", Font.PLAIN, 12);
	    private Color labelColour = Color.black;
	    
	    /**
	     * Pixel gap between the label strip and the subplots.
	     */
	    private static final int labelPadding = 10;
		/**
		 * Null disables sorting and the override push in getLegendItems.
		 */
		private LegendItemSorter legendSorter;

	    
	    public LabeledCombinedDomainXYPlot(ValueAxis domainAxis) {
	    	super(domainAxis);
	    	
	    	labels = new ArrayList<String>();
	    }

	    public void draw(Graphics2D g2, Rectangle2D area, Point2D anchor, PlotState parentState, 
	    		PlotRenderingInfo info) 
	    {
	    	// Setting the font first makes the FontMetrics below describe labelFont.
	    	g2.setFont(labelFont);
	    	g2.setPaint(Color.BLACK);
	    	
	    	Rectangle2D.Double subPlotArea = null;
	    	
	    	if(getOrientation() == PlotOrientation.VERTICAL) {
	    		
	    		int nameWidth = 0;
	    		Rectangle2D dataArea = new Rectangle2D.Double();
	    		
	    		FontMetrics fm = g2.getFontMetrics();
	    		
	    		// The maximum label width decides how much horizontal room the label column takes.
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
	    		// For example, a height of 500 with insets 5 and 5, axis space 10 on top and 40
	    		// below, and 2 subplots gives (490-50)/2 = 220 per slice.
	    		double nameHeight = (dataArea.getHeight()-space.getBottom()-space.getTop())/this.getSubplots().size();
	    		
	    		int startY = (int) (dataArea.getMinY() + space.getTop());
	    		
	    		g2.setFont(labelFont);
	    		g2.setColor(labelColour);
	    		
	    		for(int i = 0; i < labels.size(); i++) {
	    			// With slices of 220, startY 15 and a 14px font (adding 7), label 0 has its
	    			// baseline at 110+0+15+7 = 132, which is roughly centred in the first slice.
	    			double labelY = (nameHeight/2)+(i*nameHeight) + startY + (fm.getHeight() / 2);
	    			
	    			g2.drawString(labels.get(i), (int)dataArea.getMinX(), (int)labelY);
	    		}
	    		
	    		// A 30px widest label moves the subplots 40px right and trims 40px from their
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
			    // Slice width is the inset width minus the axis space on the left and right, split
			    // evenly across the subplots.
			    double nameHeight = (dataArea.getWidth()-space.getLeft()-space.getRight())/this.getSubplots().size();
			    
			    g2.setStroke(new BasicStroke(1));
			    int startX = (int) (dataArea.getMinX() + space.getLeft());
			    
			    g2.setFont(labelFont);
			    g2.setColor(labelColour);
			    
			    for(int i = 0; i < labels.size(); i++) {
			    	// For example, slices of 200, startX 50 and a 60px label at i=1 give
			    	// 100+200+50-30 = 320.
			    	double labelX = (nameHeight/2)+(i*nameHeight) + startX - (fm.stringWidth(labels.get(i)) / 2);
			    	
			    	// The text sits in the top strip, with its baseline one line height below the
			    	// inset top.
			    	g2.drawString(labels.get(i), (int)labelX, (int)(dataArea.getMinY()+h));
			    }

	    		// The subplots lose h + labelPadding pixels at the top so they do not overlap the
	    		// labels.
	    		subPlotArea = new Rectangle2D.Double(
	    				area.getMinX(), area.getMinY() + h + labelPadding, 
	                    area.getWidth(), area.getHeight() - h - labelPadding);

	    	}		
	    	
	    	super.draw(g2, subPlotArea, anchor, parentState, info);
	    }

	    /**
	     * This is a replace, not an insert. A number beyond the current labels pads the gap with
	     * empty labels. No other label changes index.
	     * ensureCapacity never alters the size.
	     */
	    public void setLabel(int number, String name) {
	    	labels.ensureCapacity(number + 1);
	    	// Padding example: labels [A] with number 3 grows to [A, "", "", ""] before the name
	    	// is stored at index 3.
	    	while (labels.size() <= number) {
	    		labels.add("");
	    	}
	    	// With a negative number the loop does not run and set throws
	    	// IndexOutOfBoundsException.
	    	labels.set(number, name);
	    }
	 
	    public void addLabel(String name) {
	    	// The label lands at the next free index and so names the subplot at that position.
	    	labels.add(name);
	    }
	    
	    @Override
	    public LegendItemCollection getLegendItems() {
	    	
	    	// Fails with IndexOutOfBoundsException when there are no subplots. Only the first
	    	// subplot's items form the legend.
	    	LegendItemCollection LIC = ((Plot) this.getSubplots().get(0)).getLegendItems();
	    	
	    	if (legendSorter != null) {
	    		LIC = legendSorter.runSort(LIC);
	    		
	    		for (Object p : getSubplots()) {
	    			// Subplots that cannot take an override order are left untouched.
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
			// The index follows getSubplots() order, the same order used for labels.
			return (XYPlot) this.getSubplots().get(index);
		}

		@Override
		public int getSubPlotCount() {
			return this.getSubplots().size();
		}

		@Override
		public void setLabelFont(Font f) {
			// Read on each draw to measure and paint the labels.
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
