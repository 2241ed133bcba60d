package com.brinorix.mi.models.report;

import com.brinorix.report.ReportContext;
import com.brinorix.report.component.ReportComponent;
import com.brinorix.report.render.options.HtmlOutputOptions;
import com.brinorix.report.render.options.RenderOptions;

/**
 * A report's rendered output in the chart builder, which adds the chart being edited: the one
 * named by the render options, else the report's default chart.
 */
public class ReportOutputModelEditChartImpl extends ReportOutputModelImpl {

	/**
	 * @param context the report shown
	 * @param component the report's output components
	 * @param renderOptions the options the output is rendered with
	 * @param outputOptions the HTML output options
	 */
	public ReportOutputModelEditChartImpl(ReportContext context, ReportComponent component, RenderOptions renderOptions, HtmlOutputOptions outputOptions) {
		super(context, component, renderOptions, outputOptions);
	}

	/**
	 * @return the chart being edited
	 */
	public Integer getChartId() {
		if (renderOptions != null && renderOptions.getChartId() != null) {
			return renderOptions.getChartId();
		}
		return report.getDefaultChartId();
	}

	/**
	 * @return the chart type of the chart being edited
	 */
	public String getChartType() {
		return report.getChartType(getChartId());
	}

}
