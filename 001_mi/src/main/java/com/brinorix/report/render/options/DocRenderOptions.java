package com.brinorix.report.render.options;

/**
 * Options of a report rendered into a word processing document: all pages, no links.
 */
public class DocRenderOptions extends RenderOptions {

	private static final long serialVersionUID = 1L;

	public DocRenderOptions() {
		this.allowMultiPage = true;
		this.showLinks = false;
	}
}
