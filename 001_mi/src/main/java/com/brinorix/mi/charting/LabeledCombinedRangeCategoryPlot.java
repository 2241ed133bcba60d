/*
 * Adds a text label per subplot to a combined category chart whose subplots share one value axis,
 * drawing the labels first and then handing a smaller area to the super-class. In horizontal
 * orientation the height is split into a slice per subplot, labels go down the left side, and the
 * subplots shift right past the widest label. In other orientations the width is split, labels are
 * centred over their slices along the top, and the subplots move down by a text line plus padding.
 * Labels and subplots are paired by list index. The legend is the first subplot's, and when a
 * sorter is present it is sorted and that order is pushed into subplots that support overriding.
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
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.CombinedRangeCategoryPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.PlotState;
import org.jfree.ui.RectangleInsets;

public class LabeledCombinedRangeCategoryPlot extends CombinedRangeCategoryPlot implements CombinedCategoryPlot {
	
		/**
		 * Position i holds the label painted in slice i, matching subplot i.
		 */
		private ArrayList<String> labels;
	    
	    private Font labelFont = new Font("SansSerif", Font.PLAIN, 12);
	    private Color labelColour = Color.black;
	    
	    private static final int labelPadding = 10;
		/**
		 * Left null, the legend stays in the first subplot's own order.
		 */
		private LegendItemSorter legendSorter;

	    
	    /**
	     * The given axis becomes the shared value axis of the super-class.
	     */
	    public LabeledCombinedRangeCategoryPlot(ValueAxis domainAxis) {
	    	super(domainAxis);
	    	
	    	labels = new ArrayList<String>();
	    }

	    public void draw(Graphics2D g2, Rectangle2D area, Point2D anchor, PlotState parentState, 
	    		PlotRenderingInfo info) 
	    {
	    	// The label font is in place before getFontMetrics, so text measurement matches what
	    	// is painted.
	    	g2.setFont(labelFont);
	    	g2.setPaint(Color.BLACK);
	    	
	    	Rectangle2D.Double subPlotArea = null;
	    	
	    	// This branch splits the height, so it assumes subplots stacked top to bottom.
	    	if(getOrientation() == PlotOrientation.HORIZONTAL) {
	    		
	    		int nameWidth = 0;
	    		Rectangle2D dataArea = new Rectangle2D.Double();
	    		
	    		FontMetrics fm = g2.getFontMetrics();
	    		
	    		// Finds the widest label, which sets the width of the left label column.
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
	    		// For example, a height of 300 with zero insets, axis space 20 on top and 40
	    		// below, and 4 subplots gives (300-60)/4 = 60 per slice.
	    		double nameHeight = (dataArea.getHeight()-space.getBottom()-space.getTop())/this.getSubplots().size();
	    		
	    		int startY = (int) (dataArea.getMinY() + space.getTop());
	    		
	    		g2.setFont(labelFont);
	    		g2.setColor(labelColour);
	    		
	    		for(int i = 0; i < labels.size(); i++) {
	    			// With slices of 60, startY 20 and a 12px font (adding 6), label 2 has its
	    			// baseline at 30+120+20+6 = 176.
	    			double labelY = (nameHeight/2)+(i*nameHeight) + startY + (fm.getHeight() / 2);
	    			
	    			g2.drawString(labels.get(i), (int)dataArea.getMinX(), (int)labelY);
	    		}
	    		
	    		// A widest label of 70px makes the subplot area start 80px to the right and 80px
	    		// narrower.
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
			    // The width left after insets and the left and right axis space is shared evenly,
			    // one slice per subplot.
			    double nameHeight = (dataArea.getWidth()-space.getLeft()-space.getRight())/this.getSubplots().size();
			    
			    g2.setStroke(new BasicStroke(1));
			    int startX = (int) (dataArea.getMinX() + space.getLeft());
			    
			    g2.setFont(labelFont);
			    g2.setColor(labelColour);
			    
			    for(int i = 0; i < labels.size(); i++) {
			    	// For example, slices of 150, startX 40 and a 50px label at i=2 give
			    	// 75+300+40-25 = 390.
			    	double labelX = (nameHeight/2)+(i*nameHeight) + startX - (fm.stringWidth(labels.get(i)) / 2);
			    	
			    	// Baselines share one y, one font height below the inset top, inside the strip
			    	// reserved below.
			    	g2.drawString(labels.get(i), (int)labelX, (int)(dataArea.getMinY()+h));
			    }

	    		// h + labelPadding pixels at the top go to the labels, and the remaining height
	    		// goes to the subplots.
	    		subPlotArea = new Rectangle2D.Double(
	    				area.getMinX(), area.getMinY() + h + labelPadding, 
	                    area.getWidth(), area.getHeight() - h - labelPadding);

	    	}		
	    	
	    	super.draw(g2, subPlotArea, anchor, parentState, info);
	    }

	    /**
	     * Sets the label at number, replacing any label already there. Missing earlier entries
	     * are filled with empty labels. ensureCapacity reserves storage but does not grow the
	     * size.
	     */
	    public void setLabel(int number, String name) {
	    	labels.ensureCapacity(number + 1);
	    	// For example, an empty list with number 2 becomes ["", "", ""], and then index 2
	    	// takes the name.
	    	while (labels.size() <= number) {
	    		labels.add("");
	    	}
	    	// A negative number leaves the list unchanged and set throws
	    	// IndexOutOfBoundsException.
	    	labels.set(number, name);
	    }
	 
	    public void addLabel(String name) {
	    	// Appends at index labels.size(), so the label pairs with the subplot at that index.
	    	labels.add(name);
	    }
	    
	    @Override
		public LegendItemCollection getLegendItems() {
			
			// Needs at least one subplot, or get(0) throws IndexOutOfBoundsException. The other
			// subplots' items do not appear.
			LegendItemCollection LIC = ((Plot) this.getSubplots().get(0)).getLegendItems();
			
			if (legendSorter != null) {
				LIC = legendSorter.runSort(LIC);
				
				for (Object p : getSubplots()) {
	    			// Subplots without the override interface are skipped and keep their series
	    			// order.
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
		public CategoryPlot getSubPlot(int index) {
			// The index follows the same getSubplots() order that the labels use.
			return (CategoryPlot) this.getSubplots().get(index);
		}
	    
	    @Override
		public int getSubPlotCount() {
			return this.getSubplots().size();
		}
	    
		@Override
		public void setLabelFont(Font f) {
			// Used from the next draw on, both for measuring and for painting.
			this.labelFont = f;
			
		}
		
		@Override
		public void setLabelColour(Color c) {
			// Picked up with setColor at the next draw, for the labels only.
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
