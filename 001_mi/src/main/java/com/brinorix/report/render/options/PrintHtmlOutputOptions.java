package com.brinorix.report.render.options;

import javax.servlet.http.HttpServletRequest;

/**
 * HTML of the printable view of a report.
 */
public class PrintHtmlOutputOptions extends HtmlOutputOptions {

	private static final long serialVersionUID = 1L;

	public PrintHtmlOutputOptions(HttpServletRequest request, String key) {
		super(key, webImagePrefix("MIReportImage", reportIdFromKey(key)), webBinaryPrefix());
	}
}
