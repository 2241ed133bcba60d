/*
 * Exercises the steps that create a report through the web pages, driven by ReportFixture.Session.
 * Each test starts either with a view id or with the fixture's source plus a report type, then
 * works the step page of that type: SQL, Jasper, BIRT, MDX and others. The results are checked in
 * three places: the header, field and filter rows read back through ReportFixture.value, the data
 * set the run leaves on the session's MIForm, and the bytes of each export. Only newReport and
 * upload are shown getting past the new-report page; a plain post after loading it is refused.
 */
package com.brinorix.mi.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipInputStream;

import org.junit.Test;

import com.brinorix.mi.util.BirtDataSet;
import com.brinorix.mi.util.JasperDataSet;
import com.brinorix.mi.web.form.MIForm;
import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

/** The steps that make a new report: the new-report page, and the query step of each kind of report. */
public class ReportCreateTest {

	/**
	 * A minimal Jasper design whose detail band, 20 points high, prints REGION for each row of
	 * SELECT REGION FROM SALES. The replace test edits its FROM clause, and the image test inserts
	 * a title band before the detail tag, so both the literal FROM SALES and the detail tag must
	 * stay in this string.
	 */
	static final String JRXML = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<jasperReport xmlns=\"http://jasperreports.sourceforge.net/jasperreports\""
			+ " name=\"sales\" pageWidth=\"595\" pageHeight=\"842\" columnWidth=\"555\" leftMargin=\"20\" rightMargin=\"20\" topMargin=\"20\" bottomMargin=\"20\">"
			+ "<queryString><![CDATA[SELECT REGION FROM SALES]]></queryString><field name=\"REGION\" class=\"java.lang.String\"/>"
			+ "<detail><band height=\"20\"><textField><reportElement x=\"0\" y=\"0\" width=\"100\" height=\"20\"/>"
			+ "<textFieldExpression><![CDATA[$F{REGION}]]></textFieldExpression></textField></band></detail></jasperReport>";

	/**
	 * Builds the new-report JSON for a report on the fixture's source rather than a view; for
	 * example, kind("SQL") gives {"reportType":"SQL","sourceId":<sourceId>}.
	 */
	private static String kind(String type) {
		return "{\"reportType\":\"" + type + "\",\"sourceId\":" + ReportFixture.sourceId + "}";
	}

	@Test
	public void newReportOnAViewIsStoredAsDraftInAnOpenCategory() throws Exception {
		ReportFixture.Session s = new ReportFixture.Session();
		String page = s.newReport("{\"viewId\":" + ReportFixture.viewId + "}");
		assertTrue(page, page.contains("<h1>Pre Report Data</h1>") && page.contains("<div class=\"errors\"></div>"));
		assertEquals(ReportFixture.viewId.toString(), ReportFixture.value("SELECT ViewId FROM ReportHeader WHERE ReportId = ?", s.reportId));
		// Joining four header columns with spaces lets one query check them all: the status, the
		// category and subcategory taken from the fixture, and the action family.
		assertEquals("DRAFT SALESCAT SALESSUB JAVA", ReportFixture.value(
				"SELECT ReportStatusCode || ' ' || CategoryCode || ' ' || SubCategoryCode || ' ' || ActionFamilyCode FROM ReportHeader WHERE ReportId = ?",
				s.reportId));
	}

	@Test
	public void newReportPageWantsItsOwnToken() throws Exception {
		ReportFixture.Session s = new ReportFixture.Session();
		s.get("/MIPreReportInit.i4");
		// The page was loaded, but this post carries none of its token, so the test expects the
		// expired-page message rather than a new report.
		String page = s.post("/MIReportInit.i4", "action", "continue", "json", "{\"viewId\":" + ReportFixture.viewId + "}");
		assertTrue(page, page.contains("This page has already been submitted or has expired"));
	}

	@Test
	public void sqlReportGetsAFieldPerColumnAndAFilterPerParameter() throws Exception {
		ReportFixture.Session s = new ReportFixture.Session();
		String page = s.newReport(kind("SQL"));
		assertTrue(page, page.contains("<h1>Report SQL</h1>") && page.contains("<td>SALES</td>"));
		// The query selects two columns, so two ReportField rows are expected, and its one {?}
		// placeholder yields one ReportFilter. That filter is stored with operator EQUAL even
		// though the SQL compares with >.
		page = s.submit("/MIReportSQL.i4", "action", "saveSQL", "sql", "SELECT REGION, AMOUNT FROM SALES WHERE AMOUNT > {?}");
		assertTrue(page, page.contains("<div class=\"errors\"></div>"));
		assertEquals("2", ReportFixture.value("SELECT COUNT(*) FROM ReportField WHERE ReportId = ?", s.reportId));
		assertEquals("EQUAL", ReportFixture.value("SELECT ColumnOperator FROM ReportFilter WHERE ReportId = ?", s.reportId));
		page = s.submit("/MIReportSQL.i4", "action", "next");
		assertTrue(page, page.contains("<h1>Pre Report Data</h1>"));
	}

	@Test
	public void sqlReportCannotGoOnWithoutAValidQuery() throws Exception {
		ReportFixture.Session s = new ReportFixture.Session();
		s.newReport(kind("SQL"));
		// Asking for the next step before any SQL is saved shows the SQL page again, with the
		// Entersql message.
		String page = s.submit("/MIReportSQL.i4", "action", "next");
		assertTrue(page, page.contains("<h1>Report SQL</h1>") && page.contains("<li>Entersql</li>"));
		// A query on an unknown column fails validation, and the count below shows no fields were
		// kept.
		page = s.submit("/MIReportSQL.i4", "action", "saveSQL", "sql", "SELECT NOSUCHCOLUMN FROM SALES");
		assertTrue(page, page.contains("Reports SQL validate error"));
		assertEquals("0", ReportFixture.value("SELECT COUNT(*) FROM ReportField WHERE ReportId = ?", s.reportId));
	}

	@Test
	public void jasperDesignIsStoredAndFilledWithTheSourceData() throws Exception {
		ReportFixture.Session s = new ReportFixture.Session();
		s.get("/MIPreReportInit.i4");
		// The design travels as the upload part, and the report kind goes in the json field beside
		// it, as on the new-report page.
		String page = s.upload("/MIReportInit.i4", "upload", "sales.jrxml", JRXML.getBytes(StandardCharsets.UTF_8), "action", "continue", "json", kind("JASPER"));
		assertTrue(page, page.contains("<h2>Draft report</h2>") && page.contains("<div class=\"errors\"></div>"));
		// The uploaded design must be stored as a document that the header points to.
		assertNotEquals("null", ReportFixture.value("SELECT XMLDocumentId FROM ReportHeader WHERE ReportId = ?", s.reportId));
		s.run();
		// filled by the report engine (the page shows the print through the page's AJAX calls)
		JasperDataSet filled = (JasperDataSet) ((MIForm) s.session().getAttribute("MIForm")).getCurrentRwb().getDataSet();
		// The filled data set keeps the query written in the design. Its three rows at 20 points
		// each fit well inside the 802 points left by the margins, so the print has one page.
		assertEquals("SELECT REGION FROM SALES", filled.getSql());
		assertEquals(1, filled.getJasperPrint().getPages().size());

		// Replacing the design with one filtered on AMOUNT > 5 must change the query used by the
		// next run.
		page = s.upload("/MIReportJasper.i4", "upload", "sales.jrxml", JRXML.replace("FROM SALES", "FROM SALES WHERE AMOUNT > 5").getBytes(StandardCharsets.UTF_8),
				"action", "replace");
		assertTrue(page, page.contains("<h2>Draft report</h2>"));
		s.run();
		filled = (JasperDataSet) ((MIForm) s.session().getAttribute("MIForm")).getCurrentRwb().getDataSet();
		assertEquals("SELECT REGION FROM SALES WHERE AMOUNT > 5", filled.getSql());
	}

	@Test
	public void jasperStepPostedWithoutAnActionShowsItsPageAgain() throws Exception {
		ReportFixture.Session s = new ReportFixture.Session();
		s.get("/MIPreReportInit.i4");
		s.upload("/MIReportInit.i4", "upload", "sales.jrxml", JRXML.getBytes(StandardCharsets.UTF_8), "action", "continue", "json", kind("JASPER"));
		s.get("/MIPreReportJasper.i4");
		// A post with no action must still answer 200 and show the Jasper page again with no
		// errors.
		String page = s.submit("/MIReportJasper.i4");
		assertEquals(page, 200, s.status);
		assertTrue(page, page.contains("<h1>Report Jasper</h1>") && page.contains("<div class=\"errors\"></div>"));
	}

	@Test
	public void jasperImageAtAnInternalUrlIsLeftForUploadNotReadByTheServer() throws Exception {
		// The image URL points at this test server itself, so reading it from the server would
		// succeed if the code did that.
		String logo = "http://127.0.0.1:" + com.brinorix.test.WebApp.port() + "/images/expand.gif";
		String design = JRXML.replace("<detail>", "<title><band height=\"30\"><image><reportElement x=\"0\" y=\"0\" width=\"50\" height=\"20\"/>"
				+ "<imageExpression><![CDATA[\"" + logo + "\"]]></imageExpression></image></band></title><detail>");
		ReportFixture.Session s = new ReportFixture.Session();
		s.get("/MIPreReportInit.i4");
		s.upload("/MIReportInit.i4", "upload", "logo.jrxml", design.getBytes(StandardCharsets.UTF_8), "action", "continue", "json", kind("JASPER"));
		// No JASPERIMAGE document may be stored for the report. Instead the URL is kept in the
		// form's Jasper map under the key IMAGE|<url>.
		assertEquals("0", ReportFixture.value("SELECT COUNT(*) FROM DocumentItem WHERE DocumentCode = 'JASPERIMAGE' AND SubjectId = ?", s.reportId));
		assertEquals(logo, ((MIForm) s.session().getAttribute("MIForm")).getJasperMap().get("IMAGE|" + logo));
	}

	@Test
	public void birtDesignIsStoredRunAndReplaced() throws Exception {
		ReportFixture.Session s = new ReportFixture.Session();
		s.get("/MIPreReportInit.i4");
		// An empty BIRT design with no data set is enough for the run below to produce report
		// document bytes and for the replace step to accept a new file.
		byte[] design = "<report xmlns=\"http://www.eclipse.org/birt/2005/design\" version=\"3.2.23\"/>".getBytes(StandardCharsets.UTF_8);
		String page = s.upload("/MIReportInit.i4", "upload", "sales.rptdesign", design, "action", "continue", "json", kind("BIRT"));
		assertTrue(page, page.contains("<h2>Draft report</h2>") && page.contains("<div class=\"errors\"></div>"));
		assertNotEquals("null", ReportFixture.value("SELECT XMLDocumentId FROM ReportHeader WHERE ReportId = ?", s.reportId));
		s.run();
		BirtDataSet run = (BirtDataSet) ((MIForm) s.session().getAttribute("MIForm")).getCurrentRwb().getDataSet();
		assertTrue(run.getReportDocData().length > 0);

		// The BIRT step page is loaded before the replace upload is posted to it.
		s.get("/MIPreReportBIRT.i4");
		page = s.upload("/MIReportBIRT.i4", "upload", "sales2.rptdesign", design, "action", "replace");
		assertTrue(page, page.contains("<h2>Draft report</h2>") && page.contains("<div class=\"errors\"></div>"));
	}

	/**
	 * A BIRT design with one JDBC data set, SELECT REGION FROM SALES, bound to a one-column table,
	 * so that each export of it must contain the region names.
	 */
	static final String RPTDESIGN = "<report xmlns=\"http://www.eclipse.org/birt/2005/design\" version=\"3.2.23\"><data-sources>"
			+ "<oda-data-source extensionID=\"org.eclipse.birt.report.data.oda.jdbc\" name=\"db\" id=\"2\"><property name=\"odaURL\">jdbc:hsqldb:mem:x</property>"
			+ "</oda-data-source></data-sources><data-sets><oda-data-set extensionID=\"org.eclipse.birt.report.data.oda.jdbc.JdbcSelectDataSet\" name=\"rows\" id=\"3\">"
			+ "<property name=\"dataSource\">db</property><xml-property name=\"queryText\"><![CDATA[SELECT REGION FROM SALES]]></xml-property></oda-data-set></data-sets>"
			+ "<body><table id=\"5\"><property name=\"dataSet\">rows</property><list-property name=\"boundDataColumns\"><structure><property name=\"name\">REGION</property>"
			+ "<expression name=\"expression\">dataSetRow[\"REGION\"]</expression><property name=\"dataType\">string</property></structure></list-property>"
			+ "<column id=\"6\"/><detail><row id=\"7\"><cell id=\"8\"><data id=\"9\"><property name=\"resultSetColumn\">REGION</property></data></cell></row></detail>"
			+ "</table></body></report>";

	@Test
	public void jasperAndBirtDesignsExportTheirRowsToEachFormatOfTheOutputPage() throws Exception {
		String[][] designs = { { "JASPER", "sales.jrxml", JRXML }, { "BIRT", "sales.rptdesign", RPTDESIGN } };
		for (String[] design : designs) {
			ReportFixture.Session s = new ReportFixture.Session();
			s.get("/MIPreReportInit.i4");
			s.upload("/MIReportInit.i4", "upload", design[1], design[2].getBytes(StandardCharsets.UTF_8), "action", "continue", "json", kind(design[0]));
			s.get("/MIPreReportOutput.i4");
			s.run();
			for (String export : new String[] { "btnExportCSV", "btnExportText", "btnExportXLS", "createDoc", "exportPdf" }) {
				// The output page is loaded again before each export, so each submit goes out from
				// a freshly loaded page.
				s.get("/MIPreReportOutput.i4");
				// The PDF options are posted with every export. The text of the response body left
				// in s.bytes must name both regions.
				s.submit("/MIReportOutput.i4", "action", export, "pdfOption|PAGESIZE", "A4", "pdfOption|ORIENTATION", "PORTRAIT", "pdfOption|USEDEFAULTS", "true");
				String text = text(s.bytes);
				assertTrue(design[0] + " " + export + ": " + text, text.contains("North") && text.contains("South"));
			}
		}
	}

	/** The text of an export: of a PDF's first page, of the entries of a zip file (Office files), or the file itself. */
	private static String text(byte[] file) throws Exception {
		// Files starting with %PDF are read as PDF, and only the first page's text is returned.
		// Math.min keeps a body shorter than four bytes from throwing.
		if (new String(file, 0, Math.min(4, file.length), StandardCharsets.ISO_8859_1).equals("%PDF"))
			return new PdfTextExtractor(new PdfReader(file)).getTextFromPage(1);
		StringBuffer text = new StringBuffer();
		// Office files are zip archives, so the text of all their entries is joined. A CSV or text
		// export yields no entries, and the whole file is then read as UTF-8 instead.
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(file));
		while (zip.getNextEntry() != null)
			text.append(new String(zip.readAllBytes(), StandardCharsets.UTF_8));
		return text.length() > 0 ? text.toString() : new String(file, StandardCharsets.UTF_8);
	}

	@Test
	public void mdxReportNeedsAnOlapSource() throws Exception {
		ReportFixture.Session s = new ReportFixture.Session();
		String page = s.newReport(kind("MDX"));
		// The fixture's source is a plain JDBC database, so the MDX page shows a connection error
		// as soon as it opens and again when a query is validated.
		assertTrue(page, page.contains("<h1>Report MDX</h1>") && page.contains("<li>Database connect error.</li>"));
		page = s.submit("/MIReportMDX.i4", "action", "validateMDX", "sql", "SELECT FROM [Sales]");
		assertTrue(page, page.contains("<li>Database connect error.</li>"));
	}

	@Test
	public void reportingServerReportListsNoReportsOfAJdbcSource() throws Exception {
		ReportFixture.Session s = new ReportFixture.Session();
		String page = s.newReport(kind("SSRS"));
		assertTrue(page, page.contains("<h1>Report SSRS</h1>") && page.contains("<div class=\"errors\"></div>"));
		page = s.submit("/MIReportSSRS.i4", "action", "close");
		// Closing leaves the browser on this step's own path, and its page links back to the
		// new-report page.
		assertTrue(s.path, s.path.startsWith("/MIReportSSRS.i4"));
		assertTrue(page, page.contains("<a href=\"/MIPreReportInit.i4\">"));
	}

	@Test
	public void thirdPartyReportFileThatIsNotOneIsNotConverted() throws Exception {
		ReportFixture.Session s = new ReportFixture.Session();
		// A file that is not a report of that kind is not converted; the upload page is shown
		// again with its file input.
		String page = s.upload("/MICrystal.i4", "upload", "sales.rpt", "not a report".getBytes(StandardCharsets.UTF_8));
		assertTrue(page, page.contains("<h1>Crystal</h1>") && page.contains("type=\"file\" name=\"upload\""));
	}
}
