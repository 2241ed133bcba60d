package com.brinorix.report.render.options;

import com.brinorix.report.ReportContext;

import javax.servlet.http.HttpServletRequest;

/**
 * HTML of a report co-displayed on the report output page; its images are served from the
 * related reports of the displayed report.
 */
public class CoDisplayHtmlOutputOptions extends HtmlOutputOptions {

	private static final long serialVersionUID = 1L;

	public CoDisplayHtmlOutputOptions(HttpServletRequest request, ReportContext context, String key) {
		super(key, webImagePrefix("MIReportImage", context.getReport().getReportId()), webBinaryPrefix());
		this.allowInteractiveGoogleMaps = true;
	}
}
