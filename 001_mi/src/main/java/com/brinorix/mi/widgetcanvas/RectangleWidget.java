/*
 * Declares a RECTANGLE widget with two string format properties, borderColour and fillColour, kept
 * in WidgetItem's format property store.
 */
package com.brinorix.mi.widgetcanvas;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A widget drawing a rectangle with a border colour and a fill colour.
 */
public class RectangleWidget extends WidgetItem {

	private static final Set<String> FORMAT_PROPERTY_NAMES;
	static {
		Set<String> names = new LinkedHashSet<String>();
		names.add("borderColour");
		names.add("fillColour");
		FORMAT_PROPERTY_NAMES = Collections.unmodifiableSet(names);
	}

	/**
	 * When a canvas is loaded, WidgetCanvasProcess.widgetClass maps RECTANGLE, and any type its
	 * switch does not name, to this class.
	 */
	public WidgetType getType() {
		return WidgetType.RECTANGLE;
	}

	public Set<String> getFormatPropertyNames() {
		return FORMAT_PROPERTY_NAMES;
	}

	/**
	 * Each colour is kept as the given string; nothing here checks its format.
	 */
	public String getBorderColour() {
		return getFormatProperty("borderColour");
	}

	public void setBorderColour(String borderColour) {
		setFormatProperty("borderColour", borderColour);
	}

	public String getFillColour() {
		return getFormatProperty("fillColour");
	}

	public void setFillColour(String fillColour) {
		setFormatProperty("fillColour", fillColour);
	}
}
