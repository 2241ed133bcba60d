package com.brinorix.report.render.options;

import javax.servlet.http.HttpSession;

/**
 * Options of the printable view of a report: all pages, no links.
 */
public class PrintRenderOptions extends RenderOptions {

	private static final long serialVersionUID = 1L;

	public PrintRenderOptions(HttpSession session) {
		this.allowMultiPage = true;
		this.showLinks = false;
	}
}
