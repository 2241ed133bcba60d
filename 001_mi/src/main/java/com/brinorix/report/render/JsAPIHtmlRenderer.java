package com.brinorix.report.render;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.export.HtmlFilterExporter;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.util.PromptFilter;
import com.brinorix.mi.util.WebServiceReportUtil;
import com.brinorix.mi.web.service.ReportPageSelection;
import com.brinorix.mi.web.service.ReportTabSelection;
import com.brinorix.mi.web.service.SeriesSelection;
import com.brinorix.mi.web.service.TimeAggregationSelection;
import com.brinorix.report.ReportContext;
import com.brinorix.report.component.ReportChartComponent;
import com.brinorix.report.component.ReportComponent;
import com.brinorix.report.render.options.JsAPIRenderOptions;
import com.brinorix.util.UtilString;

import java.util.List;

import org.apache.log4j.Logger;
import org.jsoup.nodes.Element;

/**
 * The parts of a report embedded through the JavaScript API besides the report itself: its
 * information panel, filters, section tabs, page links, series selection, export links, time
 * unit selection and map navigation, each as HTML for the embedding page. Links call the page's
 * report functions with the report id.
 */
public class JsAPIHtmlRenderer {

	private static final Logger logger = Logger.getLogger(JsAPIHtmlRenderer.class);

	private ReportContext context = null;
	private SessionBean sessionBean = null;
	private String baseURL = null;
	private JsAPIRenderOptions renderOptions = null;
	private ReportComponent reportComponent = null;

	public JsAPIHtmlRenderer(ReportContext context, SessionBean sessionBean, String baseURL, JsAPIRenderOptions renderOptions, ReportComponent reportComponent) {
		this.context = context;
		this.sessionBean = sessionBean;
		this.baseURL = baseURL;
		this.renderOptions = renderOptions;
		this.reportComponent = reportComponent;
	}

	/**
	 * The report's name, description, author and run details.
	 * @param full false to show the name only (inside a dashboard)
	 */
	public String renderInfo(boolean full) {
		ReportWrapperBean report = context.getReport();
		Element div = new Element("div").addClass("reportInfo");
		div.appendElement("div").addClass("reportInfoTitle").text(nvl(report.getReportHeader().getReportName()));
		if (full) {
			div.appendElement("div").addClass("reportInfoDescription").text(nvl(report.getReportHeader().getReportDescription()));
			if (report.getResultSet() != null) {
				int rows = report.getResultSet().getRawData().length;
				div.appendElement("div").addClass("reportInfoRows").text(String.valueOf(rows));
			}
		}
		return div.outerHtml();
	}

	/**
	 * The report's prompt filters as inputs.
	 */
	public String renderFilters() {
		ReportWrapperBean report = context.getReport();
		Element div = new Element("div").addClass("reportFilters");
		try {
			List<PromptFilter> filters = MIReportProcess.getPromptFilters(report, sessionBean);
			HtmlFilterExporter exporter = new HtmlFilterExporter();
			for (PromptFilter filter : filters) {
				div.appendElement("div").addClass("reportFilter").append(exporter.exportFilter(report, sessionBean, filter));
			}
		} catch (Exception e) {
			logger.error("Error rendering filters of report " + report.getReportId() + ": " + e, e);
		}
		return div.outerHtml();
	}

	/**
	 * One tab per section of a report with tabbed sections.
	 */
	public String renderSections() {
		Element div = new Element("div").addClass("reportSections");
		for (ReportTabSelection tab : WebServiceReportUtil.getReportSectionTabs(context, renderOptions)) {
			Element a = div.appendElement("a").attr("href", nvl(tab.getHyperLink())).addClass("reportSectionTab").text(nvl(tab.getTabTitle()));
			if (Boolean.TRUE.equals(tab.getSelected())) {
				a.addClass("selected");
			}
		}
		return div.outerHtml();
	}

	/**
	 * One link per page of a paged report.
	 */
	public String renderPageLinks() {
		Element div = new Element("div").addClass("reportPages");
		List<ReportPageSelection> pages = WebServiceReportUtil.getReportPages(context, renderOptions);
		if (pages.size() > 1) {
			for (ReportPageSelection page : pages) {
				Element a = div.appendElement("a").attr("href", nvl(page.getHyperLink())).addClass("reportPage").text(nvl(page.getPageTitle()));
				if (Boolean.TRUE.equals(page.getSelected())) {
					a.addClass("selected");
				}
			}
		}
		return div.outerHtml();
	}

	/**
	 * The series of the report's chart, each to be shown or hidden.
	 */
	public String renderSeriesSelection() {
		Element div = new Element("div").addClass("reportSeriesSelection");
		for (SeriesSelection series : WebServiceReportUtil.getReportSeriesSelection(context, renderOptions)) {
			Element item = div.appendElement("a").attr("href", nvl(series.getHyperlink())).addClass("reportSeries");
			item.text(nvl(series.getDescription()));
			if (series.isSelected()) {
				item.addClass("selected");
			}
		}
		return div.outerHtml();
	}

	/**
	 * How the series of the report's chart are chosen (one or several).
	 */
	public String getSeriesSelectionType() {
		return context.getReport().getSeriesSelectionType(context.getLanguageInfo(), 0);
	}

	/**
	 * Image key of the chart the series selection applies to.
	 */
	public String getSeriesSelectionChartKey() {
		if (reportComponent != null) {
			for (ReportChartComponent chart : reportComponent.getAllChartComponents()) {
				if (chart.getChart() != null) {
					return chart.getChart().getImageKey();
				}
			}
		}
		return "";
	}

	/**
	 * Position of the first selected series, so the list opens scrolled to it.
	 */
	public int getSeriesSelectionInitialScroll() {
		int index = 0;
		for (SeriesSelection series : WebServiceReportUtil.getReportSeriesSelection(context, renderOptions)) {
			if (series.isSelected()) {
				return index;
			}
			index++;
		}
		return 0;
	}

	/**
	 * Links to the report's exports.
	 */
	public String renderExport() {
		ReportWrapperBean report = context.getReport();
		Element div = new Element("div").addClass("reportExport");
		String[][] formats = { { "xlsx", "XLSX" }, { "pdf", "PDF" }, { "doc", "DOCX" }, { "csv", "CSV" }, { "txt", "TXT" } };
		for (String[] format : formats) {
			div.appendElement("a").addClass("reportExportLink")
					.attr("href", baseURL + "?api=2&cmd=" + format[0] + "&reportId=" + report.getReportId()).text(format[1]);
		}
		return div.outerHtml();
	}

	/**
	 * The time units the report's time series chart can be shown in.
	 */
	public String renderTimeSelection() {
		Element div = new Element("div").addClass("reportTimeSelection");
		for (TimeAggregationSelection unit : WebServiceReportUtil.getReportTimeAggregations(context, renderOptions)) {
			Element a = div.appendElement("a").attr("href", nvl(unit.getHyperLink())).addClass("reportTimeUnit").text(nvl(unit.getGranularityString()));
			if (Boolean.TRUE.equals(unit.getSelected())) {
				a.addClass("selected");
			}
		}
		return div.outerHtml();
	}

	/**
	 * Zoom and pan controls of a map chart; empty for other charts.
	 */
	public String renderGISNav() {
		ReportWrapperBean report = context.getReport();
		Element div = new Element("div").addClass("reportGISNav");
		Integer mapChart = report.getGISMapChartId(false);
		if (mapChart == null) {
			return div.outerHtml();
		}
		String[][] controls = { { "ZOOMIN", "+" }, { "ZOOMOUT", "-" }, { "PANUP", "^" }, { "PANDOWN", "v" }, { "PANLEFT", "<" }, { "PANRIGHT", ">" } };
		for (String[] control : controls) {
			div.appendElement("a").addClass("gisNav").attr("href", renderOptions.getLinkURL(new String[] { "GISNAV", control[0], String.valueOf(mapChart) }))
					.text(control[1]);
		}
		return div.outerHtml();
	}

	private static String nvl(String s) {
		return s == null ? "" : s;
	}
}
