package com.brinorix.report.render.options;

import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.util.UtilString;

import java.io.Serializable;

/**
 * What of a report is rendered and how: the display template (table, chart or both), the chart
 * sizes, whether all pages or only the current one are shown, which chart alone is shown, and
 * how the links of the output (drill, paging, sorting ...) call back.
 */
public class RenderOptions implements Serializable {

	private static final long serialVersionUID = 1L;

	protected String reportDisplayTemplate = null;
	protected ReportSizeInfo reportSizeInfo = ReportSizeInfo.DEFAULT;
	protected Integer chartId = null;
	protected boolean allowMultiPage = false;
	protected boolean showLinks = true;
	protected boolean showCharts = true;
	protected boolean showTable = true;
	protected String linkFunction = "reportLink";

	public RenderOptions() {
	}

	/**
	 * @return REPORT, CHART, REPORTANDCHART (or the report's own code), null to use the report's
	 *         template
	 */
	public String getReportDisplayTemplate() {
		return reportDisplayTemplate;
	}

	/**
	 * The template the given report is shown with: the one of these options or else the report's.
	 */
	public String getEffectiveDisplayTemplate(ReportWrapperBean report) {
		if (reportDisplayTemplate != null) {
			return reportDisplayTemplate;
		}
		String template = report.getReportHeader().getReportTemplateCode();
		return template == null ? "REPORT" : template;
	}

	public ReportSizeInfo getReportSizeInfo() {
		return reportSizeInfo;
	}

	/**
	 * @return the only chart to render, null to render all charts of the report
	 */
	public Integer getChartId() {
		return chartId;
	}

	/**
	 * @return true when all rows (pages) are output at once, false for the current page only
	 */
	public boolean isAllowMultiPage() {
		return allowMultiPage;
	}

	public boolean isShowLinks() {
		return showLinks;
	}

	public boolean isShowCharts() {
		return showCharts;
	}

	public boolean isShowTable() {
		return showTable;
	}

	/**
	 * A link that calls back to the report with the given arguments, the first of which names the
	 * action (DRILLUP, RESETDRILLTHROUGH, TAB, PAGE, SORT ...).
	 */
	public String getLinkURL(String[] args) {
		StringBuilder link = new StringBuilder("javascript:");
		link.append(linkFunction).append("(");
		for (int i = 0; args != null && i < args.length; i++) {
			if (i > 0) {
				link.append(",");
			}
			link.append("'").append(UtilString.convertToJavaScriptString(args[i], false)).append("'");
		}
		link.append(")");
		return link.toString();
	}
}
