package com.brinorix.mi.custom.format;

import com.brinorix.mi.interfaces.CustomFormatter;
import com.brinorix.util.UtilString;

/**
 * Shows a value of any type as its plain text, without any formatting.
 */
public class RawFormatter extends CustomFormatter {

	private static final long serialVersionUID = 1L;

	public String getName() {
		return "Raw Formatter";
	}

	public boolean acceptsNativeType(int nativeType) {
		return true;
	}

	public String render(Object value, int renderType) throws Exception {
		if (value == null) return null;
		String text = value.toString();
		return renderType == RENDER_HTML ? UtilString.makeHtmlSafe(text) : text;
	}
}
