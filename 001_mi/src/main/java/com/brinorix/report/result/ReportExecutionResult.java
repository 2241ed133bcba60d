package com.brinorix.report.result;

import com.brinorix.report.ReportContext;
import com.brinorix.report.component.ReportComponent;
import com.brinorix.report.render.options.RenderOptions;

/**
 * What a report run hands to the output: the context of the run, the options it is rendered with
 * and, once built, the component tree of the output.
 */
public class ReportExecutionResult {

	private ReportContext reportContext = null;
	private RenderOptions renderOptions = null;
	private ReportComponent reportComponent = null;

	public ReportExecutionResult(ReportContext reportContext, RenderOptions renderOptions) {
		this.reportContext = reportContext;
		this.renderOptions = renderOptions;
	}

	public ReportContext getReportContext() {
		return reportContext;
	}

	public RenderOptions getRenderOptions() {
		return renderOptions;
	}

	/**
	 * @return the components of the output; built on first use when the report has a result
	 */
	public ReportComponent getReportComponent() {
		if (reportComponent == null && renderOptions != null && reportContext.getReport().getResultSet() != null) {
			reportComponent = ReportComponent.create(reportContext, renderOptions);
		}
		return reportComponent;
	}
}
