/*
 * Declares an IMAGE widget with one integer format property, imageId, kept in WidgetItem's format
 * property store.
 */
package com.brinorix.mi.widgetcanvas;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A widget showing an image of the image manager.
 */
public class ImageWidget extends WidgetItem {

	private static final Set<String> FORMAT_PROPERTY_NAMES;
	static {
		Set<String> names = new LinkedHashSet<String>();
		names.add("imageId");
		FORMAT_PROPERTY_NAMES = Collections.unmodifiableSet(names);
	}

	public WidgetType getType() {
		return WidgetType.IMAGE;
	}

	public Set<String> getFormatPropertyNames() {
		return FORMAT_PROPERTY_NAMES;
	}

	/**
	 * Read through getIntegerFormatProperty; WidgetCanvas.getImageManagerIds collects the non-null
	 * values from all image widgets, once each.
	 */
	public Integer getImageId() {
		return getIntegerFormatProperty("imageId");
	}

	public void setImageId(Integer imageId) {
		setIntegerFormatProperty("imageId", imageId);
	}
}
