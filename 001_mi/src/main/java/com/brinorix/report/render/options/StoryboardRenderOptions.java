/*
 * Render options for a storyboard slide's report, using the template the storyboard holds for it.
 */
package com.brinorix.report.render.options;

import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.util.StoryboardObject;

import javax.servlet.http.HttpSession;

/**
 * Options of a report placed on a storyboard slide.
 */
public class StoryboardRenderOptions extends RenderOptions {

	private static final long serialVersionUID = 1L;

	private Integer slideId = null;
	private Integer reportId = null;

	public StoryboardRenderOptions(HttpSession session, StoryboardObject storyboard, Integer slideId, Integer reportId) {
		this.slideId = slideId;
		this.reportId = reportId;
		// With no storyboard or no such report, the template stays null, so
		// getEffectiveDisplayTemplate falls back to the report's own template.
		ReportWrapperBean report = storyboard == null ? null : storyboard.getReportWrapperBean(reportId);
		if (report != null) {
			this.reportDisplayTemplate = report.getReportHeader().getReportTemplateCode();
		}
	}


}
