/*
 * Produces an xlsx spreadsheet for a report, first asking MIReportProcess for a design-based
 * export and building a sheet itself only when that gives null. The built sheet has the report
 * name in bold, a blank row, then per section a bold title line, header rows with merged spans,
 * data rows, a bold total row and a blank row. Values keep their number, date or boolean type,
 * else the cell's text is used. Failures while building are logged and give null.
 */
package com.brinorix.report.render;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.process.MIReportProcess;
import com.brinorix.mi.process.ReportRunner.RunMode;
import com.brinorix.report.ReportContext;
import com.brinorix.report.ReportContextSessionImpl;
import com.brinorix.report.component.ReportComponent;
import com.brinorix.report.component.ReportSectionComponent;
import com.brinorix.report.component.ReportTableComponent;
import com.brinorix.report.component.ReportTableComponent.TableCell;
import com.brinorix.report.render.options.DocRenderOptions;
import com.brinorix.report.result.ReportDataValue;

import java.io.ByteArrayOutputStream;
import java.util.Date;

import org.apache.log4j.Logger;
import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Font;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.util.CellRangeAddress;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;

/**
 * Writes a report's result as a spreadsheet (xlsx): the report name, then each section with its
 * title, column headings, rows and totals. Numbers and dates keep their type.
 */
public class XlsRenderer {

	private static final Logger logger = Logger.getLogger(XlsRenderer.class);

	/**
	 * @return the spreadsheet file, null when it could not be written
	 */
	public static byte[] render(ReportContext context) {
		// A report whose action family is BIRT asks for its design export as xls, any other as
		// xlsx; a non-null result is returned unchanged.
		byte[] design = MIReportProcess.exportDesignReport(context, "BIRT".equals(context.getReport().getReportHeader().getActionFamilyCode()) ? "xls" : "xlsx");
		if (design != null) return design;
		try {
			return write(context);
		} catch (Exception e) {
			logger.error("Error writing spreadsheet for report " + context.getReport().getReportId() + ": " + e, e);
			return null;
		}
	}

	private static byte[] write(ReportContext context) throws Exception {
		ReportWrapperBean report = context.getReport();
		ReportComponent component = ReportComponent.create(context, new DocRenderOptions());

		Workbook workbook = new XSSFWorkbook();
		String sheetName = report.getReportHeader().getReportName();
		// Characters a sheet name cannot hold become spaces and the name is cut to 31 characters,
		// e.g. "Sales/Q1" becomes "Sales Q1".
		sheetName = sheetName == null ? "Report" : sheetName.replaceAll("[\\[\\]\\*\\?/\\\\:]", " ");
		if (sheetName.length() > 31) {
			sheetName = sheetName.substring(0, 31);
		}
		// A name left blank gives the default, since a sheet name cannot be empty.
		if (sheetName.trim().length() == 0) {
			sheetName = "Report";
		}
		Sheet sheet = workbook.createSheet(sheetName);

		Font bold = workbook.createFont();
		bold.setBoldweight(Font.BOLDWEIGHT_BOLD);
		CellStyle headingStyle = workbook.createCellStyle();
		headingStyle.setFont(bold);
		CellStyle dateStyle = workbook.createCellStyle();
		// Plain dates show as year-month-day and timestamps add the time of day.
		dateStyle.setDataFormat(workbook.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd"));
		CellStyle timestampStyle = workbook.createCellStyle();
		timestampStyle.setDataFormat(workbook.getCreationHelper().createDataFormat().getFormat("yyyy-mm-dd hh:mm:ss"));

		int r = 0;
		Row titleRow = sheet.createRow(r++);
		Cell title = titleRow.createCell(0);
		title.setCellValue(report.getReportHeader().getReportName());
		title.setCellStyle(headingStyle);
		// Skips a row so a blank line separates the name from the first section.
		r++;

		// widest starts at 1 so the first column is always sized; only header row widths widen it.
		int widest = 1;
		for (ReportSectionComponent section : component.getSectionList()) {
			if (!section.getTitleValues().isEmpty()) {
				StringBuilder text = new StringBuilder();
				for (int i = 0; i < section.getTitleValues().size(); i++) {
					if (i > 0) {
						text.append(", ");
					}
					text.append(section.getTitleHeadings().get(i)).append(": ").append(section.getTitleValues().get(i).getFormattedValue());
				}
				Cell cell = sheet.createRow(r++).createCell(0);
				cell.setCellValue(text.toString());
				cell.setCellStyle(headingStyle);
			}
			ReportTableComponent table = section.getTable();
			if (table == null) {
				continue;
			}
			for (TableCell[] headerRow : table.getHeaderRows()) {
				// The row index is advanced only after the row's merges are added, since they need
				// its number.
				Row row = sheet.createRow(r);
				int c = 0;
				for (TableCell cell : headerRow) {
					Cell out = row.createCell(c);
					out.setCellValue(cell.getText());
					out.setCellStyle(headingStyle);
					if (cell.getColSpan() > 1) {
						// A cell spanning 3 columns from column 2 merges columns 2 to 4 of this
						// row, and the next cell starts at column 5.
						sheet.addMergedRegion(new CellRangeAddress(r, r, c, c + cell.getColSpan() - 1));
					}
					c += cell.getColSpan();
				}
				widest = Math.max(widest, c);
				r++;
			}
			for (TableCell[] dataRow : table.getDataRows()) {
				Row row = sheet.createRow(r++);
				// Data cells go at their own positions and are not padded to the header width.
				for (int c = 0; c < dataRow.length; c++) {
					write(row.createCell(c), dataRow[c], dateStyle, timestampStyle);
				}
			}
			if (table.getTotalRow() != null) {
				Row row = sheet.createRow(r++);
				for (int c = 0; c < table.getTotalRow().length; c++) {
					Cell out = row.createCell(c);
					write(out, table.getTotalRow()[c], dateStyle, timestampStyle);
					// The heading style replaces whatever style write set, including a date format
					// on a date total.
					out.setCellStyle(headingStyle);
				}
			}
			// Leaves a blank row before the next section.
			r++;
		}
		// Only columns up to the widest header row are auto-sized.
		for (int c = 0; c < widest; c++) {
			sheet.autoSizeColumn(c);
		}

		ByteArrayOutputStream out = new ByteArrayOutputStream();
		workbook.write(out);
		return out.toByteArray();
	}

	/**
	 * Writes a report run for the session's user.
	 */
	public static byte[] render(ReportWrapperBean report, SessionBean sessionBean) {
		// Builds a session context with the session's remote host in report run mode.
		return render(new ReportContextSessionImpl(report, sessionBean.getRemoteHost(), RunMode.Report, sessionBean));
	}

	private static void write(Cell cell, TableCell tableCell, CellStyle dateStyle, CellStyle timestampStyle) {
		ReportDataValue value = tableCell.getValue();
		Object raw = value == null ? null : value.getRawValue();
		// Any Number, integer or decimal, is stored as a double.
		if (raw instanceof Number) {
			cell.setCellValue(((Number) raw).doubleValue());
		} else if (raw instanceof java.sql.Timestamp) {
			cell.setCellValue((Date) raw);
			cell.setCellStyle(timestampStyle);
		} else if (raw instanceof Date) {
			cell.setCellValue((Date) raw);
			cell.setCellStyle(dateStyle);
		} else if (raw instanceof Boolean) {
			cell.setCellValue(((Boolean) raw).booleanValue());
		} else {
			// Other types, and null values, fall back to the cell's formatted text.
			cell.setCellValue(tableCell.getText());
		}
	}
}
