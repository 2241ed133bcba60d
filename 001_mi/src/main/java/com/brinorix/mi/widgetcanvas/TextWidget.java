/*
 * Declares a TEXT widget with two format properties: an integer textEntityId and a string
 * inlineHTML.
 */
package com.brinorix.mi.widgetcanvas;

import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * A widget showing text: inline HTML, or the text of a text entity.
 */
public class TextWidget extends WidgetItem {

	private static final Set<String> FORMAT_PROPERTY_NAMES;
	static {
		// Both keys are listed and both can be set at once; nothing in this class chooses between
		// them or clears one when the other is set.
		Set<String> names = new LinkedHashSet<String>();
		names.add("textEntityId");
		names.add("inlineHTML");
		FORMAT_PROPERTY_NAMES = Collections.unmodifiableSet(names);
	}

	public WidgetType getType() {
		return WidgetType.TEXT;
	}

	public Set<String> getFormatPropertyNames() {
		return FORMAT_PROPERTY_NAMES;
	}

	public Integer getTextEntityId() {
		return getIntegerFormatProperty("textEntityId");
	}

	public void setTextEntityId(Integer textEntityId) {
		setIntegerFormatProperty("textEntityId", textEntityId);
	}

	public String getInlineHTML() {
		return getFormatProperty("inlineHTML");
	}

	public void setInlineHTML(String inlineHTML) {
		setFormatProperty("inlineHTML", inlineHTML);
	}
}
