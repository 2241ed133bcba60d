package com.brinorix.report.render.options;

import com.brinorix.mi.util.DashboardUtilObject;
import com.brinorix.mi.web.form.DashboardTabForm;
import com.brinorix.report.ReportContext;

import javax.servlet.http.HttpServletRequest;

/**
 * HTML of a report in a dashboard portlet; its images are served from the dashboard tab.
 */
public class DashHtmlOutputOptions extends HtmlOutputOptions {

	private static final long serialVersionUID = 1L;

	public DashHtmlOutputOptions(HttpServletRequest request, ReportContext context, String key, DashboardTabForm tabForm, DashboardUtilObject dashboardUtil) {
		super(key, webImagePrefix("MIDashImage", context.getReport().getReportId()), webBinaryPrefix());
		this.allowInteractiveGoogleMaps = dashboardUtil == null || dashboardUtil.isHasGmap();
	}
}
