package com.brinorix.report.render.options;

import com.brinorix.report.ReportContext;

import javax.servlet.http.HttpSession;

/**
 * Options of the report shown on the report output page: the report's own template, the current
 * page only, interactive links.
 */
public class ReportOutputRenderOptions extends RenderOptions {

	private static final long serialVersionUID = 1L;

	public ReportOutputRenderOptions(HttpSession session, ReportContext context) {
		this.reportDisplayTemplate = context.getReport().getReportHeader().getReportTemplateCode();
	}
}
