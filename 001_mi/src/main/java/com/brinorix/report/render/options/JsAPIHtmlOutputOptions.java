package com.brinorix.report.render.options;

import com.brinorix.report.ReportContext;

/**
 * HTML of a report embedded in another page through the JavaScript API; images and binaries are
 * served by the API itself.
 */
public class JsAPIHtmlOutputOptions extends HtmlOutputOptions {

	private static final long serialVersionUID = 1L;

	private String baseURL = null;

	/**
	 * @param allowInteractiveMaps true when the page may show interactive maps
	 * @param baseURL URL of the JavaScript API
	 */
	public JsAPIHtmlOutputOptions(ReportContext context, boolean allowInteractiveMaps, String baseURL) {
		super(String.valueOf(context.getReport().getReportId()),
				baseURL + "?api=2&cmd=img&reportId=" + context.getReport().getReportId() + "&key={0}",
				baseURL + "?api=2&cmd=binary&reportId=" + context.getReport().getReportId() + "&key={0}");
		this.baseURL = baseURL;
		this.allowInteractiveGoogleMaps = allowInteractiveMaps;
	}

}
