/*
 * Produces a docx file for a report with Apache POI. renderReport returns a design export from
 * MIReportProcess whenever one exists. Otherwise it may write a heading of name, description and
 * filter lines, builds the component tree with ReportComponent.create, and for each section writes
 * a bold title line, its chart images and its table before writing the document to bytes. addTable
 * lays out header cells by their column spans and fills cells through setCell, which grows a row
 * when a column index has no cell yet.
 */
package com.brinorix.report.render;

import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.models.PdfLayoutModel;
import com.brinorix.mi.process.MIReportProcess;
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
import com.brinorix.report.render.options.DocRenderOptions;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;

import org.apache.poi.xwpf.usermodel.XWPFDocument;
import org.apache.poi.xwpf.usermodel.XWPFParagraph;
import org.apache.poi.xwpf.usermodel.XWPFRun;
import org.apache.poi.xwpf.usermodel.XWPFTable;
import org.apache.poi.xwpf.usermodel.XWPFTableRow;

/**
 * Writes a report as a word processing document (docx): its name and description, the filters
 * applied, then each section with its title, chart and table.
 */
public class DocxReportRenderer {

	// Size units of the document format per screen pixel (96 per inch).
	private static final int EMU_PER_PIXEL = 9525;

	private ReportContext context = null;
	private DocRenderOptions renderOptions = null;
	private PdfLayoutModel layoutModel = null;
	private boolean includeHeading = true;

	/**
	 * @param layoutModel page layout chosen for the export
	 * @param includeHeading true to start with the report's name, description and filters
	 */
	public DocxReportRenderer(ReportContext context, DocRenderOptions renderOptions, PdfLayoutModel layoutModel, boolean includeHeading) {
		this.context = context;
		// A null option set is replaced by default document options.
		this.renderOptions = renderOptions != null ? renderOptions : new DocRenderOptions();
		this.layoutModel = layoutModel;
		this.includeHeading = includeHeading;
	}

	/**
	 * @return the document file
	 */
	public byte[] renderReport() throws Exception {
		// A non-null design export is returned as is and none of the layout below runs.
		byte[] design = MIReportProcess.exportDesignReport(context, "docx");
		if (design != null) return design;
		ReportWrapperBean report = context.getReport();
		XWPFDocument document = new XWPFDocument();

		if (includeHeading) {
			XWPFRun title = document.createParagraph().createRun();
			title.setBold(true);
			title.setFontSize(16);
			title.setText(report.getReportHeader().getReportName());
			String description = report.getReportHeader().getReportDescription();
			if (description != null && description.trim().length() > 0) {
				document.createParagraph().createRun().setText(description);
			}
			if (report.getResultSet() != null && report.getResultSet().getFilterText() != null) {
				// Filter text is split on newlines and blank lines are dropped; each other line
				// becomes its own 9 point paragraph.
				for (String line : report.getResultSet().getFilterText().split("\n")) {
					if (line.trim().length() > 0) {
						XWPFRun filter = document.createParagraph().createRun();
						filter.setFontSize(9);
						filter.setText(line);
					}
				}
			}
		}

		ReportComponent component = ReportComponent.create(context, renderOptions);
		for (ReportSectionComponent section : component.getSectionList()) {
			if (!section.getTitleValues().isEmpty()) {
				XWPFRun run = document.createParagraph().createRun();
				run.setBold(true);
				StringBuilder text = new StringBuilder();
				// Headings and values share indexes, so two section fields give a line such as
				// "Region: North, Year: 2020".
				for (int i = 0; i < section.getTitleValues().size(); i++) {
					if (i > 0) {
						text.append(", ");
					}
					text.append(section.getTitleHeadings().get(i)).append(": ").append(section.getTitleValues().get(i).getFormattedValue());
				}
				run.setText(text.toString());
			}
			SectionChartComponent chart = section.getChart();
			// A canvas contributes each of its chart widgets in order; widgets of other kinds are
			// skipped.
			if (chart instanceof SingleChartComponent) {
				addChart(document, ((SingleChartComponent) chart).getChartComponent());
			} else if (chart instanceof MultiChartComponent) {
				for (MultiChartWidgetComponent widget : ((MultiChartComponent) chart).getWidgets()) {
					if (widget instanceof ChartWidgetComponent) {
						addChart(document, ((ChartWidgetComponent) widget).getChartComponent());
					}
				}
			}
			if (section.getTable() != null) {
				addTable(document, section.getTable());
			}
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		document.write(out);
		return out.toByteArray();
	}

	private void addChart(XWPFDocument document, ReportChartComponent chart) throws Exception {
		// Nothing is written when there is no chart, or its embedded image is missing or not held
		// as a byte array.
		if (chart == null || chart.getChart() == null) {
			return;
		}
		BinaryObject image = context.getEmbeddedImage(chart.getChart().getImageKey());
		if (image == null || !(image.getBinaryData() instanceof byte[])) {
			return;
		}
		int width = chart.getContainerWidth();
		int height = chart.getContainerHeight();
		// A page holds about 600 pixels of width.
		if (width > 600) {
			height = height * 600 / width;
			width = 600;
		}
		XWPFParagraph paragraph = document.createParagraph();
		// The image is added as PNG named after its image key; 600 by 300 pixels become 5715000 by
		// 2857500 units.
		paragraph.createRun().addPicture(new ByteArrayInputStream((byte[]) image.getBinaryData()), XWPFDocument.PICTURE_TYPE_PNG,
				chart.getChart().getImageKey() + ".png", width * EMU_PER_PIXEL, height * EMU_PER_PIXEL);
	}

	private static void addTable(XWPFDocument document, ReportTableComponent table) {
		// Table width is the widest header row counted in spans, for example two row headings plus
		// three cross tab values spanning two measures each gives 2 + 6 = 8 columns.
		int columns = 0;
		for (TableCell[] row : table.getHeaderRows()) {
			int width = 0;
			for (TableCell cell : row) {
				width += cell.getColSpan();
			}
			columns = Math.max(columns, width);
		}
		// Without header cells no table is written.
		if (columns == 0) {
			return;
		}
		// createTable already makes the first row, so the first header row reuses it and every
		// later row is appended.
		XWPFTable out = document.createTable(1, columns);
		boolean first = true;
		for (TableCell[] row : table.getHeaderRows()) {
			XWPFTableRow tableRow = first ? out.getRow(0) : out.createRow();
			first = false;
			int c = 0;
			for (TableCell cell : row) {
				setCell(tableRow, c, cell.getText(), true);
				// Spans are not merged: the text goes in the first column of its span and the next
				// header cell starts after it.
				c += cell.getColSpan();
			}
		}
		for (TableCell[] row : table.getDataRows()) {
			XWPFTableRow tableRow = out.createRow();
			// Data cells are written one per column and cut off at the header width.
			for (int c = 0; c < row.length && c < columns; c++) {
				setCell(tableRow, c, row[c].getText(), false);
			}
		}
		if (table.getTotalRow() != null) {
			XWPFTableRow tableRow = out.createRow();
			for (int c = 0; c < table.getTotalRow().length && c < columns; c++) {
				setCell(tableRow, c, table.getTotalRow()[c].getText(), true);
			}
		}
		// An empty paragraph follows every table, separating it from the next content.
		document.createParagraph();
	}

	private static void setCell(XWPFTableRow row, int column, String text, boolean bold) {
		// Adds cells until the wanted index exists, so a column beyond the row's current cells can
		// still be written.
		while (row.getTableCells().size() <= column) {
			row.addNewTableCell();
		}
		// Text goes into the cell's first paragraph as a new run, appended after anything already
		// there.
		XWPFParagraph paragraph = row.getCell(column).getParagraphs().get(0);
		XWPFRun run = paragraph.createRun();
		run.setBold(bold);
		run.setText(text == null ? "" : text);
	}

}
