/*
 * Adds report content to an iText Document owned by the caller, which must be open before any
 * write; nothing here opens or closes it. Titles and text become paragraphs, and a whole report is
 * built through ReportComponent.create and written section by section. Each section gives a bold
 * title line, then chart images taken from the context's embedded images, then its table as a
 * PdfPTable. Charts always precede the table here, whatever the report's chart placement.
 */
package com.brinorix.report.render;

import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.util.BinaryObject;
import com.brinorix.report.ReportContext;
import com.brinorix.report.component.ChartWidgetComponent;
import com.brinorix.report.component.MultiChartComponent;
import com.brinorix.report.component.MultiChartWidgetComponent;
import com.brinorix.report.component.ReportChartComponent;
import com.brinorix.report.component.ReportComponent;
import com.brinorix.report.component.ReportSectionComponent;
import com.brinorix.report.component.ReportTableComponent;
import com.brinorix.report.component.ReportTableComponent.TableCell;
import com.brinorix.report.component.SectionChartComponent;
import com.brinorix.report.component.SingleChartComponent;
import com.brinorix.report.render.options.RenderOptions;

import java.awt.Color;

import com.lowagie.text.Document;
import com.lowagie.text.Element;
import com.lowagie.text.Font;
import com.lowagie.text.FontFactory;
import com.lowagie.text.Image;
import com.lowagie.text.Paragraph;
import com.lowagie.text.Phrase;
import com.lowagie.text.pdf.PdfPCell;
import com.lowagie.text.pdf.PdfPTable;

import org.apache.log4j.Logger;

/**
 * Writes reports into a PDF document: the report's name and filters, then each section with its
 * title, chart images and table.
 */
public class PdfDocumentWriter {

	private static final Logger logger = Logger.getLogger(PdfDocumentWriter.class);

	/**
	 * Fonts are created once per writer: 16pt bold titles, 9pt bold headings and totals, 9pt plain
	 * text and 8pt italic filter text.
	 */
	private final Font titleFont = FontFactory.getFont(FontFactory.HELVETICA, 16, Font.BOLD);
	private final Font headingFont = FontFactory.getFont(FontFactory.HELVETICA, 9, Font.BOLD);
	private final Font textFont = FontFactory.getFont(FontFactory.HELVETICA, 9, Font.NORMAL);
	private final Font smallFont = FontFactory.getFont(FontFactory.HELVETICA, 8, Font.ITALIC);

	private Document document = null;

	public PdfDocumentWriter(Document document) {
		this.document = document;
	}

	/**
	 * A null title is skipped, but an empty one still adds an empty paragraph.
	 */
	public void writeTitle(String title) throws Exception {
		if (title != null) {
			document.add(new Paragraph(title, titleFont));
		}
	}

	public void writeText(String text) throws Exception {
		// Text that is null, empty or only whitespace adds nothing.
		if (text != null && text.trim().length() > 0) {
			document.add(new Paragraph(text, textFont));
		}
	}

	/**
	 * Writes one report.
	 * @param heading true to start with the report's name, description and filters
	 */
	public void writeReport(ReportContext context, RenderOptions renderOptions, boolean heading) throws Exception {
		ReportWrapperBean report = context.getReport();
		if (heading) {
			writeTitle(report.getReportHeader().getReportName());
			writeText(report.getReportHeader().getReportDescription());
			if (report.getResultSet() != null && report.getResultSet().getFilterText() != null && report.getResultSet().getFilterText().length() > 0) {
				document.add(new Paragraph(report.getResultSet().getFilterText(), smallFont));
			}
		}
		// The component tree is built here from the context and options, so callers pass only the
		// context.
		ReportComponent component = ReportComponent.create(context, renderOptions);
		for (ReportSectionComponent section : component.getSectionList()) {
			if (!section.getTitleValues().isEmpty()) {
				StringBuilder text = new StringBuilder();
				for (int i = 0; i < section.getTitleValues().size(); i++) {
					if (i > 0) {
						text.append(", ");
					}
					// Title pairs share one line, e.g. "Region: North, Type: Retail".
					text.append(section.getTitleHeadings().get(i)).append(": ").append(section.getTitleValues().get(i).getFormattedValue());
				}
				document.add(new Paragraph(text.toString(), headingFont));
			}
			SectionChartComponent chart = section.getChart();
			if (chart instanceof SingleChartComponent) {
				writeChart(context, ((SingleChartComponent) chart).getChartComponent());
			} else if (chart instanceof MultiChartComponent) {
				// Only chart widgets of a multi-chart are written, one image after another.
				for (MultiChartWidgetComponent widget : ((MultiChartComponent) chart).getWidgets()) {
					if (widget instanceof ChartWidgetComponent) {
						writeChart(context, ((ChartWidgetComponent) widget).getChartComponent());
					}
				}
			}
			if (section.getTable() != null) {
				writeTable(section.getTable());
			}
		}
	}

	private void writeChart(ReportContext context, ReportChartComponent chart) throws Exception {
		if (chart == null || chart.getChart() == null) {
			return;
		}
		// Image bytes are looked up by the chart's key; a missing entry or data that is not a byte
		// array skips the chart without a message.
		BinaryObject image = context.getEmbeddedImage(chart.getChart().getImageKey());
		if (image == null || !(image.getBinaryData() instanceof byte[])) {
			return;
		}
		try {
			Image pdfImage = Image.getInstance((byte[]) image.getBinaryData());
			// Usable width between margins; e.g. landscape A4 is 842pt wide, so with 30pt margins
			// an image is at most 782pt wide, or its container width if smaller.
			float width = document.getPageSize().getWidth() - document.leftMargin() - document.rightMargin();
			pdfImage.scaleToFit(Math.min(width, chart.getContainerWidth()), chart.getContainerHeight());
			pdfImage.setAlignment(Element.ALIGN_CENTER);
			document.add(pdfImage);
		} catch (Exception e) {
			logger.warn("Chart image could not be added: " + e);
		}
	}

	private void writeTable(ReportTableComponent table) throws Exception {
		// The column count is the widest header row, each cell counted by its colspan; e.g. cells
		// spanning 1, 2 and 1 make 4 columns.
		int columns = 0;
		for (TableCell[] row : table.getHeaderRows()) {
			int width = 0;
			for (TableCell cell : row) {
				width += cell.getColSpan();
			}
			columns = Math.max(columns, width);
		}
		// Without header rows there are no columns, so the whole table is left out, data rows
		// included.
		if (columns == 0) {
			return;
		}
		PdfPTable pdfTable = new PdfPTable(columns);
		pdfTable.setWidthPercentage(100f);
		// The header rows repeat at the top of each page the table runs onto.
		pdfTable.setHeaderRows(table.getHeaderRows().size());
		for (TableCell[] row : table.getHeaderRows()) {
			for (TableCell cell : row) {
				PdfPCell pdfCell = new PdfPCell(new Phrase(cell.getText(), headingFont));
				pdfCell.setColspan(cell.getColSpan());
				pdfCell.setBackgroundColor(new Color(230, 230, 230));
				pdfTable.addCell(pdfCell);
			}
		}
		for (TableCell[] row : table.getDataRows()) {
			// Each data row is padded or cut to the column count, so a 3-cell row in a 4-column
			// table gets one empty cell.
			for (int c = 0; c < columns; c++) {
				pdfTable.addCell(new PdfPCell(new Phrase(c < row.length ? row[c].getText() : "", textFont)));
			}
		}
		if (table.getTotalRow() != null) {
			for (int c = 0; c < columns; c++) {
				// The total row gets the same padding, set in the bold heading font.
				pdfTable.addCell(new PdfPCell(new Phrase(c < table.getTotalRow().length ? table.getTotalRow()[c].getText() : "", headingFont)));
			}
		}
		document.add(pdfTable);
	}
}
