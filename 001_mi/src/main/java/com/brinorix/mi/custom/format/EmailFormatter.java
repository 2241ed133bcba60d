package com.brinorix.mi.custom.format;

import com.brinorix.mi.interfaces.CustomFormatter;
import com.brinorix.util.UtilString;

/**
 * Shows an email address as a link that writes to it, in web pages; reports broadcast to a
 * recipient list send to the addresses of the field with this formatter.
 */
public class EmailFormatter extends CustomFormatter {

	private static final long serialVersionUID = 1L;

	public String getName() {
		return "Email";
	}

	public boolean acceptsNativeType(int nativeType) {
		return nativeType == 2;
	}

	public boolean returnsHtml() {
		return true;
	}

	public String render(Object value, int renderType) throws Exception {
		if (value == null) return null;
		String address = value.toString().trim();
		if (renderType != RENDER_HTML) {
			return address;
		}
		String safe = UtilString.makeHtmlSafe(address);
		return "<a href=\"mailto:" + safe + "\">" + safe + "</a>";
	}
}
