package com.brinorix.mi.charting;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Rectangle2D;
import java.math.BigDecimal;
import java.text.NumberFormat;

import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.LegendItemSource;

/**
 * The legend of a chart coloured by a range of values: one item per colour step, labelled with
 * the part of the range it stands for, such as "10 - 20".
 */
public class DivergentLegendItemSource implements LegendItemSource {
	private Color[] colours;
	private BigDecimal bottom;
	private BigDecimal top;
	private NumberFormat format;
	private String title;

	public DivergentLegendItemSource(Color[] colours, BigDecimal bottom, BigDecimal top, NumberFormat format) {
		this(colours, bottom, top, format, null);
	}

	/**
	 * The title (the name of the colouring field) is given to each item as its description.
	 */
	public DivergentLegendItemSource(Color[] colours, BigDecimal bottom, BigDecimal top, NumberFormat format, String title) {
		this.colours = colours;
		this.bottom = bottom;
		this.top = top;
		this.format = format != null ? format : NumberFormat.getNumberInstance();
		this.title = title;
	}

	public LegendItemCollection getLegendItems() {
		LegendItemCollection items = new LegendItemCollection();
		if (colours == null || colours.length == 0)
			return items;
		Shape shape = new Rectangle2D.Double(-4, -4, 8, 8);
		int n = colours.length;
		for (int i = 0; i < n; i++) {
			String label;
			if (bottom == null || top == null) {
				label = "";
			} else {
				double step = (top.doubleValue() - bottom.doubleValue()) / n;
				double from = bottom.doubleValue() + step * i;
				double to = i == n - 1 ? top.doubleValue() : from + step;
				label = format.format(from) + " - " + format.format(to);
			}
			String description = title == null ? label : title + ": " + label;
			items.add(new LegendItem(label, description, description, null, shape, colours[i]));
		}
		return items;
	}
}
