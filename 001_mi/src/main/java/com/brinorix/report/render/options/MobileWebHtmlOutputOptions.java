package com.brinorix.report.render.options;

import javax.servlet.http.HttpServletRequest;

/**
 * HTML of a report shown full screen on a mobile device.
 */
public class MobileWebHtmlOutputOptions extends HtmlOutputOptions {

	private static final long serialVersionUID = 1L;

	public MobileWebHtmlOutputOptions(HttpServletRequest request, String key) {
		super(key, webImagePrefix("MIReportImage", reportIdFromKey(key)), webBinaryPrefix());
		this.allowInteractiveGoogleMaps = true;
	}
}
