package com.brinorix.report.render.options;

/**
 * Options of a report rendered into a PDF document: all pages, no links.
 */
public class PdfRenderOptions extends RenderOptions {

	private static final long serialVersionUID = 1L;

	public PdfRenderOptions() {
		this.allowMultiPage = true;
		this.showLinks = false;
	}
}
