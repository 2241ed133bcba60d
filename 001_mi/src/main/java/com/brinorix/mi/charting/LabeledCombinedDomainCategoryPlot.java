/*
 * Draws one text label per subplot next to a combined category chart whose subplots share the
 * category axis, then has the super-class draw the subplots in the space that is left. In vertical
 * orientation the plot's height is split into one slice per subplot, each label is drawn in its
 * slice down the left edge, and the subplots move right past the widest label. In other
 * orientations the width is split into slices, each label is centred in its slice across the top,
 * and the subplots move down by one line of text. Labels pair with subplots by list index. The
 * legend is taken from the first subplot and, when a sorter is set, the sorted order is pushed
 * into subplots that accept an override order.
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
import org.jfree.chart.axis.CategoryAxis;
import org.jfree.chart.plot.CategoryPlot;
import org.jfree.chart.plot.CombinedDomainCategoryPlot;
import org.jfree.chart.plot.Plot;
import org.jfree.chart.plot.PlotOrientation;
import org.jfree.chart.plot.PlotRenderingInfo;
import org.jfree.chart.plot.PlotState;
import org.jfree.ui.RectangleInsets;

/**
 * Multiple subplots sharing a single logical category axis. With labels
 *
 */
public class LabeledCombinedDomainCategoryPlot extends CombinedDomainCategoryPlot implements CombinedCategoryPlot {
	 /**
	  * Label text indexed like getSubplots(); entry i is painted in slice i during draw.
	  */
	 private ArrayList<String> labels;
	    
	    private Font labelFont = new Font("SansSerif", Font.PLAIN, 12);
	    private Color labelColour = Color.black;
	    
	    /**
	     * Gap in pixels between the label strip and the subplot area, on the left or on top
	     * depending on orientation.
	     */
	    private static final int labelPadding = 10;
		/**
		 * While null, getLegendItems returns the first subplot's items in their own order.
		 */
		private LegendItemSorter legendSorter;

	    
	    public LabeledCombinedDomainCategoryPlot(CategoryAxis domainAxis) {
	    	super(domainAxis);
	    	
	    	labels = new ArrayList<String>();
	    }

	    public void draw(Graphics2D g2, Rectangle2D area, Point2D anchor, PlotState parentState, 
	    		PlotRenderingInfo info) 
	    {
	    	// The font is set before getFontMetrics is called below, so every width and height is
	    	// measured in labelFont.
	    	g2.setFont(labelFont);
	    	g2.setPaint(Color.BLACK);
	    	
	    	Rectangle2D.Double subPlotArea = null;
	    	
	    	if(getOrientation() == PlotOrientation.VERTICAL) {
	    		
	    		int nameWidth = 0;
	    		Rectangle2D dataArea = new Rectangle2D.Double();
	    		
	    		FontMetrics fm = g2.getFontMetrics();
	    		
	    		// The widest label in pixels decides how far the subplots are shifted right.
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
	    		// Slice height is the inset area minus the axis space at top and bottom, shared
	    		// evenly; for example a height of 400 with insets 4 and 4, axis space 0 on top and
	    		// 32 below, and 3 subplots gives (392-32)/3 = 120.
	    		double nameHeight = (dataArea.getHeight()-space.getBottom()-space.getTop())/this.getSubplots().size();
	    		
	    		int startY = (int) (dataArea.getMinY() + space.getTop());
	    		
	    		g2.setFont(labelFont);
	    		g2.setColor(labelColour);
	    		
	    		for(int i = 0; i < labels.size(); i++) {
	    			// Each baseline is placed mid-slice and lowered by half the font height. With
	    			// slices of 120, startY 4 and a 15px font (15/2 = 7 in int division), label 1
	    			// lands at 60+120+4+7 = 191.
	    			double labelY = (nameHeight/2)+(i*nameHeight) + startY + (fm.getHeight() / 2);
	    			
	    			g2.drawString(labels.get(i), (int)dataArea.getMinX(), (int)labelY);
	    		}
	    		
	    		// With a widest label of 50px, the subplots start 60px further right and are 60px
	    		// narrower, at full height.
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
			    // In this branch a slice is a width: the inset width minus the left and right axis
			    // space, divided per subplot.
			    double nameHeight = (dataArea.getWidth()-space.getLeft()-space.getRight())/this.getSubplots().size();
			    
			    g2.setStroke(new BasicStroke(1));
			    int startX = (int) (dataArea.getMinX() + space.getLeft());
			    
			    g2.setFont(labelFont);
			    g2.setColor(labelColour);
			    
			    for(int i = 0; i < labels.size(); i++) {
			    	// Centres label i in its slice. With a slice of 180, startX 64 and a 40px
			    	// label at i=0, the text starts at 90+64-20 = 134.
			    	double labelX = (nameHeight/2)+(i*nameHeight) + startX - (fm.stringWidth(labels.get(i)) / 2);
			    	
			    	// The baseline is one font height below the top of the inset area, which keeps
			    	// the text inside the strip cut off below.
			    	g2.drawString(labels.get(i), (int)labelX, (int)(dataArea.getMinY()+h));
			    }

	    		// The top h + labelPadding pixels are kept for the labels, and the subplots are
	    		// given the rest.
	    		subPlotArea = new Rectangle2D.Double(
	    				area.getMinX(), area.getMinY() + h + labelPadding, 
	                    area.getWidth(), area.getHeight() - h - labelPadding);

	    	}		
	    	
	    	// The super-class lays out and draws the subplots and the shared axis inside the
	    	// reduced area only.
	    	super.draw(g2, subPlotArea, anchor, parentState, info);
	    }

	    /**
	     * Replaces the label at number if one exists, otherwise appends. number must be from 0 to
	     * labels.size(), or add throws IndexOutOfBoundsException. Other labels keep their positions.
	     * ensureCapacity changes only the backing storage, never the size.
	     */
	    public void setLabel(int number, String name) {
	    	labels.ensureCapacity(number + 1);
	    	// A negative number passes this check, and set then throws IndexOutOfBoundsException.
	    	if (number < labels.size()) {
	    		labels.set(number, name);
	    	} else {
	    		labels.add(number, name);
	    	}
	    }
	 
	    public void addLabel(String name) {
	    	// Appends, so the new label pairs with the subplot at the old labels.size().
	    	labels.add(name);
	    }
	    
	    @Override
		public LegendItemCollection getLegendItems() {
			
			// At least one subplot is needed, because get(0) on an empty list throws
			// IndexOutOfBoundsException. Items from the other subplots are not merged in.
			LegendItemCollection LIC = ((Plot) this.getSubplots().get(0)).getLegendItems();
			
			if (legendSorter != null) {
				// The sorted collection replaces the first subplot's collection and is both
				// returned and pushed below.
				LIC = legendSorter.runSort(LIC);
				
				for (Object p : getSubplots()) {
	    			// Subplots without the override interface keep their own series order.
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
			// A bad index throws IndexOutOfBoundsException from the subplot list.
			return (CategoryPlot) this.getSubplots().get(index);
		}
	    
	    @Override
		public int getSubPlotCount() {
			return this.getSubplots().size();
		}

		@Override
		public void setLabelFont(Font f) {
			// Takes effect at the next draw, which uses this font both to measure and to paint the
			// labels.
			this.labelFont = f;
		}
		
		@Override
		public void setLabelColour(Color c) {
			// Only the label text uses this colour, and it is read at the next draw.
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
