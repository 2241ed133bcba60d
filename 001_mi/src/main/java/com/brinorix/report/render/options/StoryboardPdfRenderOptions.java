package com.brinorix.report.render.options;

import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.util.StoryboardObject;

/**
 * Options of a storyboard slide's report rendered into a PDF document: all pages, no links.
 */
public class StoryboardPdfRenderOptions extends PdfRenderOptions {

	private static final long serialVersionUID = 1L;

	private Integer slideId = null;

	public StoryboardPdfRenderOptions(StoryboardObject storyboard, Integer slideId, Integer reportId) {
		super();
		this.slideId = slideId;
		ReportWrapperBean report = storyboard == null ? null : storyboard.getReportWrapperBean(reportId);
		if (report != null) {
			this.reportDisplayTemplate = report.getReportHeader().getReportTemplateCode();
		}
	}

}
