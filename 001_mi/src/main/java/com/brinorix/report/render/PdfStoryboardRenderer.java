/*
 * Renders a storyboard into an in-memory PDF on landscape A4 with 30pt margins, passing all
 * content to one PdfDocumentWriter over the same document. A flag tracks whether the current page
 * is still the first so each later slide starts a new page. The document is closed before its
 * bytes are read, since closing finishes the file.
 */
package com.brinorix.report.render;

import com.brinorix.data.SessionBean;
import com.brinorix.data.TextEntityBean;
import com.brinorix.mi.models.PdfLayoutModelStoryboardImpl;
import com.brinorix.mi.util.SlideComponentObject;
import com.brinorix.mi.util.SlideObject;
import com.brinorix.mi.util.StoryboardObject;
import com.brinorix.report.ReportContext;
import com.brinorix.report.render.options.PdfRenderOptions;

import java.io.ByteArrayOutputStream;

import com.lowagie.text.Document;
import com.lowagie.text.PageSize;
import com.lowagie.text.pdf.PdfWriter;

/**
 * Writes a storyboard as a PDF document: an optional cover page with the storyboard's title, then
 * one page per slide with its title, texts and reports.
 */
public class PdfStoryboardRenderer {

	private PdfLayoutModelStoryboardImpl layout = null;
	private StoryboardObject storyboard = null;
	private SessionBean sessionBean = null;
	private boolean cover = false;

	public PdfStoryboardRenderer(PdfLayoutModelStoryboardImpl layout, StoryboardObject storyboard, SessionBean sessionBean, boolean cover) {
		this.layout = layout;
		this.storyboard = storyboard;
		this.sessionBean = sessionBean;
		this.cover = cover;
	}

	/**
	 * @return the PDF file
	 */
	public byte[] renderStoryboard() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		Document document = new Document(PageSize.A4.rotate(), 30, 30, 30, 30);
		PdfWriter pdf = PdfWriter.getInstance(document, out);
		document.open();
		PdfDocumentWriter writer = new PdfDocumentWriter(document);
		boolean first = true;
		// A cover holds only the storyboard title, and clearing the flag makes the first slide
		// start on its own page.
		if (cover) {
			writer.writeTitle(storyboard.getStoryboardBean().getTitle());
			first = false;
		}
		for (SlideObject slide : storyboard.getSlides()) {
			if (!first) {
				document.newPage();
			}
			first = false;
			// a slide with nothing on it still has its page
			pdf.setPageEmpty(false);
			writer.writeTitle(slide.getSlideBean().getTitle());
			for (SlideComponentObject component : slide.getSlideComponentsAsList()) {
				Object content = component.getContent();
				if (content instanceof ReportContext) {
					// Reports are written without their name and filters, each with fresh PDF
					// render options; contents other than reports and texts are skipped.
					writer.writeReport((ReportContext) content, new PdfRenderOptions(), false);
				} else if (content instanceof TextEntityBean) {
					writer.writeText(((TextEntityBean) content).getText());
				}
			}
		}
		document.close();
		return out.toByteArray();
	}
}
