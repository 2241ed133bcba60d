/*
 * Renders a value as a hyperlink in web output and as plain text otherwise. With the URL parameter
 * set, the target is that base address followed by the URL-encoded value. Without it, the trimmed
 * value itself is the target, and isSafeAddress checks its scheme, so such a value is shown as
 * escaped text rather than as a link when that check fails. URLFormatter calls the same check.
 */
package com.brinorix.mi.custom.format;

import com.brinorix.mi.interfaces.CustomFormatter;
import com.brinorix.mi.interfaces.UserInputParameters;
import com.brinorix.util.UtilString;

import java.net.URLEncoder;
import java.util.Locale;

/**
 * Shows a value as a link, in web pages: the link goes to the web address of the URL parameter
 * followed by the value (URL-encoded); without a URL the value is the address.
 */
public class LinkFormatter extends CustomFormatter {

	private static final long serialVersionUID = 1L;

	public String getName() {
		return "Link";
	}

	public boolean acceptsNativeType(int nativeType) {
		return nativeType == 2;
	}

	public boolean returnsHtml() {
		return true;
	}

	protected void setupParameters() {
		UserInputParameters.Parameter p = new UserInputParameters.Parameter();
		p.setUniqueKey("URL");
		p.setDisplayName("URL");
		p.setDescription("The web address linked to; the value is added at its end");
		p.setDataType(2);
		p.setDisplayType(2);
		addParameter(p);
	}

	public String render(Object value, int renderType) throws Exception {
		if (value == null) return null;
		String text = value.toString();
		if (renderType != RENDER_HTML) {
			return text;
		}
		String template = (String) getParameterValue("URL");
		String url = template == null || template.trim().length() == 0 ? text.trim()
				: template.trim() + URLEncoder.encode(text, "UTF-8");
		// The scheme check applies only to the bare value; with a base address set, the scheme
		// comes from that address.
		if ((template == null || template.trim().length() == 0) && !isSafeAddress(url)) {
			return UtilString.makeHtmlSafe(text);
		}
		return "<a href=\"" + UtilString.makeHtmlSafe(url) + "\" target=\"_blank\">" + UtilString.makeHtmlSafe(text) + "</a>";
	}

	/**
	 * Returns false only for the javascript, vbscript or data schemes. A colon with /, ? or #
	 * before it is not a scheme separator, so /page?t=10:30 passes. Spaces and control characters
	 * are stripped first, so "java script:" still matches.
	 */
	static boolean isSafeAddress(String url) {
		int colon = url.indexOf(':');
		if (colon < 0) return true;
		String head = url.substring(0, colon);
		if (head.indexOf('/') >= 0 || head.indexOf('?') >= 0 || head.indexOf('#') >= 0) return true;
		String scheme = head.replaceAll("[\\x00-\\x20]", "").toLowerCase(Locale.ROOT);
		return !scheme.equals("javascript") && !scheme.equals("vbscript") && !scheme.equals("data");
	}
}
