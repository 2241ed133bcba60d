package com.brinorix.report.component;

import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.report.ReportContext;
import com.brinorix.report.render.options.RenderOptions;
import com.brinorix.report.result.ReportResultSet;
import com.brinorix.report.result.ReportResultSetSection;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * The parts a report's output is made of, built from its result and the render options: one
 * section component per section of the result shown, each with its table and its chart.
 * Renderers walk this tree.
 */
public class ReportComponent implements Serializable {

	private static final long serialVersionUID = 1L;

	private ReportContext context = null;
	private RenderOptions renderOptions = null;
	private String displayTemplate = null;
	private List<ReportSectionComponent> sectionList = new ArrayList<ReportSectionComponent>();

	protected ReportComponent(ReportContext context, RenderOptions renderOptions) {
		this.context = context;
		this.renderOptions = renderOptions;
	}

	/**
	 * Builds the components of the report's current result. Tabbed and paged sections show only
	 * the current section unless the options allow all pages.
	 */
	public static ReportComponent create(ReportContext context, RenderOptions renderOptions) {
		if (renderOptions == null) {
			renderOptions = new RenderOptions();
		}
		ReportComponent component = new ReportComponent(context, renderOptions);
		ReportWrapperBean report = context.getReport();
		component.displayTemplate = renderOptions.getEffectiveDisplayTemplate(report);
		ReportResultSet resultSet = report.getResultSet();
		if (resultSet == null) {
			return component;
		}
		boolean showTable = renderOptions.isShowTable() && !"CHART".equals(component.displayTemplate);
		boolean showChart = renderOptions.isShowCharts() && !"REPORT".equals(component.displayTemplate) && hasCharts(report);
		if (renderOptions.getChartId() != null) {
			showChart = true;
		}

		List<ReportResultSetSection> sections = resultSet.getSections();
		boolean onePage = !renderOptions.isAllowMultiPage() && (report.isSectionTabbed() || report.isSectionPagenated());
		for (int i = 0; i < sections.size(); i++) {
			if (onePage && i != report.getReportDisplayOffset()) {
				continue;
			}
			component.sectionList.add(ReportSectionComponent.create(context, renderOptions, i, showTable, showChart));
		}
		return component;
	}

	static boolean hasCharts(ReportWrapperBean report) {
		Integer chartId = report.getDefaultChartId();
		return chartId != null && chartId.intValue() != 0 && report.getChart(chartId) != null;
	}



	/** REPORT, CHART or REPORTANDCHART. */
	public String getDisplayTemplate() {
		return displayTemplate;
	}

	public List<ReportSectionComponent> getSectionList() {
		return sectionList;
	}

	/**
	 * Every chart of every section, those of multi-chart canvases included.
	 */
	public List<ReportChartComponent> getAllChartComponents() {
		List<ReportChartComponent> charts = new ArrayList<ReportChartComponent>();
		for (ReportSectionComponent section : sectionList) {
			SectionChartComponent chart = section.getChart();
			if (chart instanceof SingleChartComponent) {
				charts.add(((SingleChartComponent) chart).getChartComponent());
			} else if (chart instanceof MultiChartComponent) {
				for (MultiChartWidgetComponent widget : ((MultiChartComponent) chart).getWidgets()) {
					if (widget instanceof ChartWidgetComponent && ((ChartWidgetComponent) widget).getChartComponent() != null) {
						charts.add(((ChartWidgetComponent) widget).getChartComponent());
					}
				}
			}
		}
		return charts;
	}
}
