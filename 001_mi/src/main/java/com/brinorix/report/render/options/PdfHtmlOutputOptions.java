package com.brinorix.report.render.options;

import com.brinorix.mi.models.PdfLayoutModel;

/**
 * HTML of a report that becomes a PDF document: images are referred to by key and embedded by
 * the PDF writer; styles are written on the elements.
 */
public class PdfHtmlOutputOptions extends HtmlOutputOptions {

	private static final long serialVersionUID = 1L;

	private PdfLayoutModel pdfLayoutModel = null;

	public PdfHtmlOutputOptions(PdfLayoutModel pdfLayoutModel) {
		super(null, "{0}", "{0}");
		this.pdfLayoutModel = pdfLayoutModel;
		this.inlineStyles = true;
	}

}
