package com.brinorix.report.render.options;

import com.brinorix.report.ReportContext;

import javax.servlet.http.HttpServletRequest;

/**
 * HTML of a report on a storyboard slide; its images are served from the storyboard.
 */
public class StoryboardHtmlOutputOptions extends HtmlOutputOptions {

	private static final long serialVersionUID = 1L;

	public StoryboardHtmlOutputOptions(HttpServletRequest request, ReportContext context, String key) {
		super(key, webImagePrefix("MIStoryboardImage", context.getReport().getReportId()), webBinaryPrefix());
	}
}
