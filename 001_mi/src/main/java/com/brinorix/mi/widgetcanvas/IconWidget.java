/*
 * Declares an ICON widget with two string format properties, iconName and iconColour, which are
 * read and written through WidgetItem's format property store.
 */
package com.brinorix.mi.widgetcanvas;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A widget showing an icon, by name, in a colour.
 */
public class IconWidget extends WidgetItem {

	/**
	 * Lists the property keys in insertion order and cannot be modified. WidgetCanvasProcess
	 * passes this set to selectWidgetFormats when it loads a canvas, so a new key must be added
	 * here too.
	 */
	private static final Set<String> FORMAT_PROPERTY_NAMES;
	static {
		Set<String> names = new LinkedHashSet<String>();
		names.add("iconName");
		names.add("iconColour");
		FORMAT_PROPERTY_NAMES = Collections.unmodifiableSet(names);
	}

	public WidgetType getType() {
		return WidgetType.ICON;
	}

	public Set<String> getFormatPropertyNames() {
		return FORMAT_PROPERTY_NAMES;
	}

	public String getIconName() {
		return getFormatProperty("iconName");
	}

	public void setIconName(String iconName) {
		setFormatProperty("iconName", iconName);
	}

	public String getIconColour() {
		return getFormatProperty("iconColour");
	}

	public void setIconColour(String iconColour) {
		setFormatProperty("iconColour", iconColour);
	}
}
