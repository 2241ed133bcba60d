package com.brinorix.mi.charting;

import java.awt.Color;
import java.awt.Shape;
import java.awt.geom.Ellipse2D;
import java.awt.geom.Rectangle2D;
import java.util.Map;

import org.jfree.chart.LegendItem;
import org.jfree.chart.LegendItemCollection;
import org.jfree.chart.LegendItemSource;

/**
 * The legend of a chart coloured by alerts: one item per alert, with its description and
 * colour, drawn as a circle or a square.
 */
public class ConditionalLegendItemSource implements LegendItemSource {

	public enum Style {
		CIRCLE,
		SQUARE;
	}

	private Map<String, Color> colours;
	private Style style;
	private String title;

	public ConditionalLegendItemSource(Map<String, Color> colours, Style style) {
		this(colours, style, null);
	}

	/**
	 * The title (the name of the colouring field) is given to each item as its description.
	 */
	public ConditionalLegendItemSource(Map<String, Color> colours, Style style, String title) {
		this.colours = colours;
		this.style = style;
		this.title = title;
	}

	public LegendItemCollection getLegendItems() {
		LegendItemCollection items = new LegendItemCollection();
		Shape shape = style == Style.CIRCLE ? new Ellipse2D.Double(-4, -4, 8, 8) : new Rectangle2D.Double(-4, -4, 8, 8);
		for (Map.Entry<String, Color> e : colours.entrySet()) {
			String description = title == null ? e.getKey() : title + ": " + e.getKey();
			items.add(new LegendItem(e.getKey(), description, description, null, shape, e.getValue()));
		}
		return items;
	}
}
