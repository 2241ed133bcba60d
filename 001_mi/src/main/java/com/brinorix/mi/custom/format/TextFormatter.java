/*
 * Renders a value as its own text for native type 2 columns, HTML-escaping it for web output and
 * returning null for a null value.
 */
package com.brinorix.mi.custom.format;

import com.brinorix.mi.interfaces.CustomFormatter;
import com.brinorix.util.UtilString;

/**
 * Shows text as it is.
 */
public class TextFormatter extends CustomFormatter {

	private static final long serialVersionUID = 1L;

	public String getName() {
		return "Text";
	}

	public boolean acceptsNativeType(int nativeType) {
		return nativeType == 2;
	}

	public String render(Object value, int renderType) throws Exception {
		if (value == null) return null;
		String text = value.toString();
		return renderType == RENDER_HTML ? UtilString.makeHtmlSafe(text) : text;
	}
}
