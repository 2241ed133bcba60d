/*
 * Renders a geometry value as text. Byte arrays are decoded as UTF-8 and other values use
 * toString. Web output is HTML-escaped, and a null value yields null.
 */
package com.brinorix.mi.custom.format;

import com.brinorix.mi.interfaces.CustomFormatter;
import com.brinorix.util.UtilString;

/**
 * Shows a geometry as its text (well-known text).
 */
public class DefaultGeometryFormatter extends CustomFormatter {

	private static final long serialVersionUID = 1L;

	public String getName() {
		return "Geometry";
	}

	public boolean acceptsNativeType(int nativeType) {
		return nativeType == 15;
	}

	public String render(Object value, int renderType) throws Exception {
		if (value == null) return null;
		String text = value instanceof byte[] ? new String((byte[]) value, "UTF-8") : value.toString();
		return renderType == RENDER_HTML ? UtilString.makeHtmlSafe(text) : text;
	}
}
