package com.brinorix.report.render.options;

import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.util.DashboardUtilObject;
import com.brinorix.mi.web.form.DashboardTabForm;

import javax.servlet.http.HttpSession;

/**
 * Options of a report shown in a dashboard portlet: the template the dashboard sets for the
 * report (table or chart), the current page only.
 */
public class DashRenderOptions extends RenderOptions {

	private static final long serialVersionUID = 1L;

	private DashboardTabForm tabForm = null;

	public DashRenderOptions(HttpSession session, DashboardTabForm tabForm, DashboardUtilObject dashboardUtil, ReportWrapperBean report) {
		this.tabForm = tabForm;
		String template = null;
		if (tabForm.getReportTemplateMap() != null) {
			template = tabForm.getReportTemplateMap().get(report.getReportId());
		}
		this.reportDisplayTemplate = template != null ? template : report.getReportHeader().getReportTemplateCode();
		this.reportSizeInfo = new ReportSizeInfo(new ReportSizeInfo.Size(400), new ReportSizeInfo.Size(250), true);
	}

}
