package com.brinorix.mi.custom.format;

import com.brinorix.mi.interfaces.CustomFormatter;
import com.brinorix.util.UtilString;

/**
 * Shows a web address as a link to it (opened in a new window), in web pages.
 */
public class URLFormatter extends CustomFormatter {

	private static final long serialVersionUID = 1L;

	public String getName() {
		return "URL";
	}

	public boolean acceptsNativeType(int nativeType) {
		return nativeType == 2;
	}

	public boolean returnsHtml() {
		return true;
	}

	public String render(Object value, int renderType) throws Exception {
		if (value == null) return null;
		String url = value.toString().trim();
		if (renderType != RENDER_HTML) {
			return url;
		}
		String safe = UtilString.makeHtmlSafe(url);
		if (!LinkFormatter.isSafeAddress(url)) return safe;
		return "<a href=\"" + safe + "\" target=\"_blank\">" + safe + "</a>";
	}
}
