package com.brinorix.report.render.options;

import javax.servlet.http.HttpServletRequest;

/**
 * HTML of a report shown in a popup (drill through, activity stream).
 */
public class DrillPopupHtmlOutputOptions extends HtmlOutputOptions {

	private static final long serialVersionUID = 1L;

	public DrillPopupHtmlOutputOptions(HttpServletRequest request, String key) {
		super(key, webImagePrefix("MIPopupImage", reportIdFromKey(key)), webBinaryPrefix());
	}
}
