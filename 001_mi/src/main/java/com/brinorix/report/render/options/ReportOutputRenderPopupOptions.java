package com.brinorix.report.render.options;

import javax.servlet.http.HttpSession;

/**
 * Options of a report shown in a popup (drill through, activity stream): smaller charts.
 */
public class ReportOutputRenderPopupOptions extends RenderOptions {

	private static final long serialVersionUID = 1L;

	public ReportOutputRenderPopupOptions(HttpSession session) {
		this.reportSizeInfo = new ReportSizeInfo(new ReportSizeInfo.Size(450), new ReportSizeInfo.Size(300), false);
	}
}
