package com.brinorix.mi.custom.format;

import com.brinorix.mi.interfaces.CustomFormatter;
import com.brinorix.util.UtilString;

/**
 * Shows a true or false value as Yes or No. Numbers count as true when they are not 0, text when
 * it reads true, yes, y or 1.
 */
public class BooleanFormatter extends CustomFormatter {

	private static final long serialVersionUID = 1L;

	public String getName() {
		return "Boolean";
	}

	public boolean acceptsNativeType(int nativeType) {
		return nativeType == 6;
	}

	public String render(Object value, int renderType) throws Exception {
		if (value == null) return null;
		boolean b;
		if (value instanceof Boolean) {
			b = ((Boolean) value).booleanValue();
		} else if (value instanceof Number) {
			b = ((Number) value).doubleValue() != 0;
		} else {
			String s = value.toString().trim();
			b = "true".equalsIgnoreCase(s) || "yes".equalsIgnoreCase(s) || "y".equalsIgnoreCase(s) || "1".equals(s);
		}
		String text = UtilString.getResourceString(b ? "mi.text.yes" : "mi.text.no");
		return renderType == RENDER_HTML ? UtilString.makeHtmlSafe(text) : text;
	}
}
