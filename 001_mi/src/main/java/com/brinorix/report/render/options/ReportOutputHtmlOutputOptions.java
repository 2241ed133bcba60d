/*
 * Points the output page's images at MIReportImage for the context report and allows interactive
 * maps.
 */
package com.brinorix.report.render.options;

import com.brinorix.report.ReportContext;

import javax.servlet.http.HttpServletRequest;

/**
 * HTML of the report shown on the report output page.
 */
public class ReportOutputHtmlOutputOptions extends HtmlOutputOptions {

	private static final long serialVersionUID = 1L;

	public ReportOutputHtmlOutputOptions(HttpServletRequest request, ReportContext context, String key) {
		// The id comes from the context, not parsed from the key.
		super(key, webImagePrefix("MIReportImage", context.getReport().getReportId()), webBinaryPrefix());
		this.allowInteractiveGoogleMaps = true;
	}
}
