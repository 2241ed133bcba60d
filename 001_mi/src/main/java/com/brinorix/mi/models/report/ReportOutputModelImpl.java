package com.brinorix.mi.models.report;

import java.util.ArrayList;
import java.util.List;

import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.util.TranslationCache;
import com.brinorix.report.ReportContext;
import com.brinorix.report.component.ReportChartComponent;
import com.brinorix.report.component.ReportComponent;
import com.brinorix.report.render.CSSRenderer;
import com.brinorix.report.render.HtmlComponentRenderer;
import com.brinorix.report.render.options.HtmlOutputOptions;
import com.brinorix.report.render.options.RenderOptions;

/**
 * A report's rendered output for the report viewer: its HTML and CSS, its charts with their
 * interactive options, and the state of its run. The output is rendered once, when the model is
 * built.
 */
public class ReportOutputModelImpl {

	protected final ReportContext context;
	protected final ReportComponent component;
	protected final RenderOptions renderOptions;
	protected final HtmlOutputOptions outputOptions;
	protected final ReportWrapperBean report;

	private final String html;
	private final String css;
	private final List<ReportOutputChartModel> charts = new ArrayList<ReportOutputChartModel>();

	/**
	 * @param context the report shown
	 * @param component the report's output components
	 * @param renderOptions the options the output is rendered with
	 * @param outputOptions the HTML output options
	 */
	public ReportOutputModelImpl(ReportContext context, ReportComponent component, RenderOptions renderOptions, HtmlOutputOptions outputOptions) {
		this.context = context;
		this.component = component;
		this.renderOptions = renderOptions;
		this.outputOptions = outputOptions;
		this.report = context.getReport();

		HtmlComponentRenderer renderer = new HtmlComponentRenderer(context, renderOptions, outputOptions);
		renderer.render(component);
		this.html = renderer.getHtml();
		this.css = new CSSRenderer(context).renderCSS(renderOptions, outputOptions);

		for (ReportChartComponent chart : component.getAllChartComponents()) {
			charts.add(new ReportOutputChartModelImpl(context, renderOptions, chart));
		}
	}

	public Integer getReportId() {
		return report.getReportId();
	}

	/**
	 * @return the report name in the viewer's language
	 */
	public String getReportName() {
		String name = report.getReportHeader().getReportName();
		if (context.getLanguageInfo() == null) {
			return name;
		}
		return TranslationCache.getInstance(context.getLanguageInfo()).getReportName(report.getReportHeader().getPublishUUID(), name);
	}

	/**
	 * @return REPORT, CHART or REPORTANDCHART, as rendered
	 */
	public String getDisplayTemplate() {
		return component.getDisplayTemplate();
	}

	public String getHtml() {
		return html;
	}

	public String getCss() {
		return css;
	}

	/**
	 * @return the charts rendered, in section order
	 */
	public List<ReportOutputChartModel> getCharts() {
		return charts;
	}

	/**
	 * @return the run error code, RUN_NOERROR after a clean run; null before any run
	 */
	public String getRunError() {
		return report.getRunError() == null ? null : report.getRunError().name();
	}

	public boolean isSectionTabbed() {
		return report.isSectionTabbed();
	}

}
