package com.brinorix.report.render.options;

import javax.servlet.http.HttpServletRequest;

/**
 * HTML of the chart builder's preview; its images are served from the report being edited.
 */
public class ChartBuilderHtmlOutputOptions extends HtmlOutputOptions {

	private static final long serialVersionUID = 1L;

	public ChartBuilderHtmlOutputOptions(HttpServletRequest request, String key) {
		super(key, webImagePrefix("MIReportImage", reportIdFromKey(key)), webBinaryPrefix());
	}
}
