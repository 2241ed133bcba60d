/*
 * Checks every output of a report that sums the sales amount by region and adds a grand total of
 * that sum: CSV, spreadsheet, PDF and Word exports, the print view and the JavaScript API. Each
 * test builds and runs its own report through report(), asks the output page or another endpoint
 * for the file or page, and pulls the text out of it. The expected text is North 15, South 20 and,
 * where the output shows totals, 35.
 */
package com.brinorix.mi.report;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipInputStream;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.Test;

import com.brinorix.mi.servlet.TasksTest;
import com.brinorix.mi.util.ReportDefinitionCache;
import com.brinorix.test.WebApp;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

/** A report on the sales view, its amount summed by region, through the exports, the print view and the JavaScript API. */
public class ViewReportOutputsTest {

	private static ReportFixture.Session report() throws Exception {
		// totalType SUM adds a total row, 15 + 20 = 35, which the spreadsheet, PDF, Word and API
		// checks expect after the two regions.
		ReportFixture.Session s = ReportLayoutTest.report("{\"fieldTemplateId\":REGION,\"outputLocation\":\"COLUMN\",\"sortOrder\":1},"
				+ "{\"fieldTemplateId\":AMOUNT,\"outputLocation\":\"COLUMN\",\"sortOrder\":2,\"aggregationType\":\"SUM\",\"totalType\":\"SUM\"}", "");
		// Runs the report so the output page has a result to export.
		s.run();
		return s;
	}

	/** The report exported by a button of the output page; the file's bytes. */
	private static byte[] export(ReportFixture.Session s, String action) throws Exception {
		// The same PDF options go with every export action; the bytes returned are those the
		// session kept from the response.
		s.submit("/MIReportOutput.i4", "action", action, "pdfOption|PAGESIZE", "A4", "pdfOption|ORIENTATION", "PORTRAIT", "pdfOption|USEDEFAULTS", "true");
		return s.bytes;
	}

	@Test
	public void csvHasTheSumsByRegion() throws Exception {
		ReportFixture.Session s = report();
		// Headings on and UTF-8; the CSV comes back as the text of the submit.
		String csv = s.submit("/MIReportOutput.i4", "action", "btnExportCSV", "csvOption|INCLUDEHEADINGS", "true", "csvOption|CHARSET", "UTF-8");
		assertTrue(csv, csv.replace("\r", "").startsWith("Region,Amount\nNorth,15.00\nSouth,20.00"));
	}

	@Test
	public void spreadsheetHasTheSumsByRegion() throws Exception {
		// The export is read as an xlsx workbook, and only its first sheet is checked.
		Sheet sheet = new XSSFWorkbook(new ByteArrayInputStream(export(report(), "btnExportXLS"))).getSheetAt(0);
		StringBuffer text = new StringBuffer();
		for (Row row : sheet) {
			// getLastCellNum is one past the last cell, so every cell up to it is joined with '|'
			// and a missing cell gives empty text.
			for (int i = 0; i < row.getLastCellNum(); i++)
				text.append(row.getCell(i) == null ? "" : row.getCell(i).toString()).append('|');
			text.append('\n');
		}
		// Numeric cells may print as 15 or 15.0, and the total row may carry any label before 35.
		assertTrue(text.toString(), text.toString().matches("(?s).*Region\\|Amount\\|\nNorth\\|15(\\.0)?\\|\nSouth\\|20(\\.0)?\\|\n[^\n]*\\|35(\\.0)?\\|.*"));
	}

	@Test
	public void pdfHasTheSumsByRegion() throws Exception {
		PdfReader pdf = new PdfReader(export(report(), "exportPdf"));
		String text = new PdfTextExtractor(pdf).getTextFromPage(1);
		assertTrue(text, text.matches("(?s).*Region\\s*Amount\\s*North\\s*15.00\\s*South\\s*20.00\\s*\\S*\\s*35.00.*"));
	}

	@Test
	public void wordDocumentHasTheSumsByRegion() throws Exception {
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(export(report(), "createDoc")));
		// The loop body is empty: it only advances the stream to the main document part; if that
		// part is absent getNextEntry returns null and the loop throws.
		while (!zip.getNextEntry().getName().equals("word/document.xml"))
			;
		// Each cell end becomes '|' and every other tag is stripped, so the table reads
		// Region|Amount|North|15.00|South|20.00| and then an empty label cell before 35.00.
		String doc = new String(zip.readAllBytes(), StandardCharsets.UTF_8).replace("</w:tc>", "|").replaceAll("<[^>]*>", "");
		assertTrue(doc, doc.contains("Region|Amount|North|15.00|South|20.00||35.00|"));
	}

	@Test
	public void printViewShowsTheSumsByRegion() throws Exception {
		ReportFixture.Session s = report();
		String page = s.get("/MIReportOutputPrint.i4?reportId=" + s.reportId);
		assertTrue(page, page.contains("<th>Region</th><th>Amount</th>"));
		// Like the HTML output, the print view shows the sums with no decimals.
		assertTrue(page, page.contains("<td>North</td><td>15</td>") && page.contains("<td>South</td><td>20</td>"));
	}

	@Test
	public void javaScriptApiLoadsTheSumsByRegion() throws Exception {
		Integer report = report().reportId;
		// Opened and named by SQL as the delivery tests do, then evicted from the definition cache
		// so the API reads the new name.
		TasksTest.update("UPDATE ReportHeader SET ReportStatusCode = 'OPEN', ReportName = 'Regions', ExternalSecurityCode = 'USERLOGIN' WHERE ReportId = " + report);
		ReportDefinitionCache.getInstance().removeReportDefinition(report);
		WebApp.Client client = new WebApp.Client();
		client.get("/JsAPI?api=auth&cmd=logon&callback=cb&arg=x&u=admin%40localhost&p=admin");
		String page = client.get("/JsAPI?cmd=loadReport&reqId=r1&reportId=" + report);
		assertTrue(page, page.contains(".reports.reportLoaded(") && page.contains("\"reportTitle\":\"Regions\""));
		// The API output keeps two decimals and includes the total row's 35.00.
		assertTrue(page, page.matches("(?s).*>Region<.*>Amount<.*>North<.*>15.00<.*>South<.*>20.00<.*>35.00<.*"));
	}
}
