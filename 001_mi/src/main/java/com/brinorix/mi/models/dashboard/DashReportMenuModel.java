package com.brinorix.mi.models.dashboard;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.models.MenuModel;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.mi.web.form.DashboardTabForm;
import com.brinorix.util.UtilString;

/**
 * The menu of a report shown on a dashboard: the actions the user's role allows on it.
 */
public class DashReportMenuModel extends MenuModel {

	private final Integer reportId;

	private DashReportMenuModel(String title, Integer reportId) {
		super(title);
		this.reportId = reportId;
	}

	/**
	 * @param dashTab the dashboard tab showing the report
	 * @param reportId the report
	 * @param sb the current session
	 * @return the report's menu, or null when the report is not on the tab
	 */
	public static MenuModel createDashReportMenu(DashboardTabForm dashTab, Integer reportId, SessionBean sb) {
		ReportWrapperBean rwb = dashTab.getReport(reportId);
		if (rwb == null || dashTab.getEntityForReport(reportId) == null) {
			return null;
		}
		String title = TranslationCache.getInstance(sb).getReportName(rwb.getReportHeader().getPublishUUID(), rwb.getReportHeader().getReportName());
		DashReportMenuModel menu = new DashReportMenuModel(title, reportId);
		menu.addItem("refresh", UtilString.getResourceString("mi.text.refresh"), "refreshReport");
		if (!sb.hasFunction("HIDEDASHMAXIMISE")) {
			menu.addItem("maximise", UtilString.getResourceString("mi.text.maximise"), "maximiseReport");
		}
		if (sb.hasFunction("MIREPORT")) {
			menu.addItem("open", UtilString.getResourceString("mi.text.open.report"), "openReport");
		}
		if (sb.hasFunction("EXPORTPDF")) {
			menu.addItem("exportPdf", UtilString.getResourceString("mi.text.pdf"), "exportReport('PDF')");
		}
		if (sb.hasFunction("EXPORTEXCEL")) {
			menu.addItem("exportXls", UtilString.getResourceString("mi.text.xls"), "exportReport('XLS')");
		}
		if (sb.hasFunction("EXPORTCSV")) {
			menu.addItem("exportCsv", UtilString.getResourceString("mi.text.csv"), "exportReport('CSV')");
		}
		if (sb.hasFunction("REPORTEMAIL") && !sb.hasFunction("HIDEEMAIL")) {
			menu.addItem("email", UtilString.getResourceString("mi.text.email"), "emailReport");
		}
		if (!sb.hasFunction("HIDEPRINT")) {
			menu.addItem("print", UtilString.getResourceString("mi.text.print"), "printReport");
		}
		return menu;
	}

	public Integer getReportId() {
		return reportId;
	}
}
