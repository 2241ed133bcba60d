package com.brinorix.report.render.options;

import com.brinorix.util.UtilInteger;
import com.brinorix.report.ReportContext;

import javax.servlet.http.HttpServletRequest;

/**
 * Options of a report shown full screen on a mobile device: the display (table or chart) and the
 * screen size come from the request.
 */
public class MobileWebRenderOptions extends RenderOptions {

	private static final long serialVersionUID = 1L;

	public MobileWebRenderOptions(HttpServletRequest request, ReportContext context) {
		String template = context.getReport().getReportHeader().getReportTemplateCode();
		String display = request.getParameter("display");
		if ("table".equalsIgnoreCase(display)) {
			template = "REPORT";
		} else if ("chart".equalsIgnoreCase(display) || "REPORTANDCHART".equals(template)) {
			template = context.getReport().hasUsableChart() ? "CHART" : "REPORT";
		}
		this.reportDisplayTemplate = template;
		Integer width = UtilInteger.TryParse(request.getParameter("width"));
		Integer height = UtilInteger.TryParse(request.getParameter("height"));
		if (width != null && height != null && width.intValue() > 0 && height.intValue() > 0) {
			this.reportSizeInfo = new ReportSizeInfo(new ReportSizeInfo.Size(width.intValue()), new ReportSizeInfo.Size(height.intValue()), false);
		}
	}
}
