package com.brinorix.mi.models.report;

import com.brinorix.report.ReportContext;
import com.brinorix.report.component.ReportComponent;
import com.brinorix.report.render.options.HtmlOutputOptions;
import com.brinorix.report.render.options.RenderOptions;

/**
 * A report's rendered output as a dashboard item, which adds the state a dashboard shows on the
 * item: the date slider range, the chosen time unit and whether the item is drilled.
 */
public class ReportOutputModelDashImpl extends ReportOutputModelImpl {

	/**
	 * @param context the report shown
	 * @param component the report's output components
	 * @param renderOptions the options the output is rendered with
	 * @param outputOptions the HTML output options
	 */
	public ReportOutputModelDashImpl(ReportContext context, ReportComponent component, RenderOptions renderOptions, HtmlOutputOptions outputOptions) {
		super(context, component, renderOptions, outputOptions);
	}

	/**
	 * @return the start of the date slider range applied to the report, or null
	 */
	public String getSliderStartDate() {
		return report.getSliderStartDate();
	}

	/**
	 * @return the end of the date slider range applied to the report, or null
	 */
	public String getSliderEndDate() {
		return report.getSliderEndDate();
	}

	/**
	 * @return true when a field of the report is drilled down or drilled anywhere
	 */
	public boolean isDrillApplied() {
		return (report.getDrillDownMap() != null && !report.getDrillDownMap().isEmpty()) || report.getDrillAnywhereObject() != null;
	}

	/**
	 * @return true when the report has prompt filters
	 */
	public boolean isPromptFilters() {
		return report.hasPromptFilters();
	}
}
