/*
 * The tests drive the report output page and its neighbours through a ReportFixture.Session,
 * mostly on an SQL report that sums the amounts per region. They check page HTML, redirect paths,
 * the content types and first bytes of exports, and the kind of data set a run leaves on the
 * report's wrapper bean. form and field cut the form holding a given action button out of a page
 * and read a field's value from it, so tests can post what the page itself would post. Some tests
 * change the session's wrapper bean directly between runs, which affects the next run because the
 * bean stays in the session's MIForm.
 */
package com.brinorix.mi.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.util.CacheDataSet;
import com.brinorix.mi.util.ResultSetDataSet;
import com.brinorix.mi.web.action.CollabPagesTest;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.test.SourceView;

/** The report output page and the pages that run, print, export and describe a report. */
public class ReportOutputTest {

	/**
	 * On the fixture's sales rows this gives North 15 and South 20.
	 */
	static final String SQL = "SELECT REGION, SUM(AMOUNT) AS TOTAL FROM SALES GROUP BY REGION";

	@Test
	public void outputPageRunsTheReportAndShowsItsRows() throws Exception {
		ReportFixture.Session s = new ReportFixture.Session();
		String page = s.sqlReport(SQL);
		// sqlReport only shows the output page, so nothing has been run yet.
		assertTrue(page, page.contains("<h2>Draft report</h2>") && page.contains("No results yet."));
		// the page's run button sends what run() posts
		assertEquals("0", field(form(page, "instanceRefresh"), "subAction"));
		page = s.run();
		assertTrue(page, page.contains("<th>REGION</th><th>TOTAL</th>"));
		assertTrue(page, page.contains("<td>North</td><td>15</td>") && page.contains("<td>South</td><td>20</td>"));
		assertTrue(page, page.contains("2 rows."));
	}

	@Test
	public void openReportRunAgainWithinItsViewsCachePeriodIsServedFromTheKeptData() throws Exception {
		ReportFixture.Session s = new ReportFixture.Session();
		s.sqlReport(SQL);
		ReportWrapperBean report = ((MIForm) s.session().getAttribute("MIForm")).getRwb();
		// An open report with a role and a cache period set on its view is the case in which a
		// run's data may be kept.
		report.getReportHeader().setReportStatusCode("OPEN");
		report.getReportHeader().setRoleCode("MI");
		report.getReportView().setDefaultCachePeriod(3600);
		s.run();
		// The first run reads from the source.
		assertTrue(report.getDataSet() instanceof ResultSetDataSet);
		String page = s.run();
		assertTrue(page, page.contains("<td>North</td><td>15</td>") && page.contains("2 rows."));
		// The second run, inside the cache period, is answered from the kept data instead.
		assertTrue(report.getDataSet() instanceof CacheDataSet);
	}

	@Test
	public void outputPageShowsTheChartOfTheRun() throws Exception {
		ReportFixture.Session s = new ReportFixture.Session();
		s.sqlReport(SQL);
		s.get("/MIPreChartBuilder.i4");
		s.get("/MIPreReportOutput.i4");
		String page = s.run();
		Matcher img = Pattern.compile("<img src=\"(/MIReportImage\\.i4\\?[^\"]+)\"").matcher(page);
		assertTrue(page, img.find());
		// The page escapes & as &amp; in the src attribute, so it is unescaped before the request.
		s.get(img.group(1).replace("&amp;", "&"));
		assertEquals("image/png", s.contentType);
		// ImageIO.read decodes the PNG, and a width above zero shows the image is real.
		assertTrue(ImageIO.read(new ByteArrayInputStream(s.bytes)).getWidth() > 0);
	}

	@Test
	public void downloadGivesOnlyAttachments() throws Exception {
		ReportFixture.Session s = new ReportFixture.Session();
		// The helpers create a design document and an attachment; only the attachment's id should
		// download.
		int design = CollabPagesTest.design(s);
		int file = CollabPagesTest.attachment(s, "notes.txt", "report notes");
		s.sqlReport(SQL);
		assertEquals("report notes", CollabPagesTest.download(s, "/MIPreReportOutput.i4", "/MIReportOutput.i4", file));
		// Both a design document and an id that does not exist give the same no-access message on
		// a normal 200 page.
		for (int document : new int[] { design, 999999 }) {
			String page = CollabPagesTest.download(s, "/MIPreReportOutput.i4", "/MIReportOutput.i4", document);
			assertTrue(page, s.status == 200 && page.contains("<li>Contentmanagement read noaccess error.</li>"));
		}
	}

	@Test
	public void editOpensTheEditingStepOfTheReport() throws Exception {
		ReportFixture.Session s = new ReportFixture.Session();
		String page = s.sqlReport(SQL);
		page = s.submit("/MIReportOutput.i4", "action", "edit", "subAction", field(form(page, "edit"), "subAction"));
		assertTrue(page, page.contains("<h1>Report SQL</h1>") && page.contains("value=\"" + SQL + "\""));
	}

	@Test
	public void exportsStreamTheRowsInEachFormat() throws Exception {
		ReportFixture.Session s = new ReportFixture.Session();
		s.sqlReport(SQL);
		String csv = s.submit("/MIReportOutput.i4", "action", "btnExportCSV", "csvOption|INCLUDEHEADINGS", "true", "csvOption|CHARSET", "UTF-8");
		assertTrue(csv, csv.startsWith("REGION,TOTAL") && csv.contains("North,15") && csv.contains("South,20"));
		s.get("/MIPreReportOutput.i4");
		String text = s.submit("/MIReportOutput.i4", "action", "btnExportText");
		assertTrue(text, text.contains("North\t15") && text.contains("South\t20"));
		// Each entry holds the action, a part of the expected content type and the first bytes:
		// "PK" starts a zip archive (xlsx and docx), and "%PDF" starts a PDF.
		String[][] binary = { { "btnExportXLS", "spreadsheetml", "PK" }, { "createDoc", "wordprocessingml", "PK" }, { "exportPdf", "application/pdf", "%PDF" } };
		for (String[] export : binary) {
			// An export answers with a file rather than a page, so the output page is shown again
			// before each post to supply the token that post carries.
			s.get("/MIPreReportOutput.i4");
			s.submit("/MIReportOutput.i4", "action", export[0], "pdfOption|PAGESIZE", "A4", "pdfOption|ORIENTATION", "PORTRAIT", "pdfOption|USEDEFAULTS", "true");
			assertTrue(export[0] + ": " + s.contentType, s.contentType.contains(export[1]));
			// ISO-8859-1 maps each byte to one char, so the first bytes compare exactly with the
			// signature.
			assertTrue(export[0], new String(s.bytes, 0, export[2].length(), StandardCharsets.ISO_8859_1).equals(export[2]));
		}
	}

	@Test
	public void duplicatedSqlReportIsANewReportThatRuns() throws Exception {
		ReportFixture.Session s = new ReportFixture.Session();
		s.sqlReport(SQL);
		Integer original = s.reportId;
		String page = s.submit("/MIReportOutput.i4", "action", "duplicate");
		assertTrue(page, page.contains("<h1>Report SQL</h1>") && page.contains("<div class=\"errors\"></div>"));
		// The session takes the new report's id from the form after the duplicate, so the id
		// changes.
		assertFalse(original.equals(s.reportId));
		s.get("/MIPreReportOutput.i4");
		page = s.run();
		assertTrue(page, page.contains("<td>North</td><td>15</td>") && page.contains("2 rows."));
	}

	@Test
	public void draftAwaitingNoApprovalIsNotApproved() throws Exception {
		ReportFixture.Session s = new ReportFixture.Session();
		s.sqlReport(SQL);
		String page = s.submit("/MIReportOutput.i4", "action", "approveReport");
		assertTrue(page, page.contains("<li>You have no access to approve this report.</li>"));
	}

	@Test
	public void reportInfoPopupOffersTheSqlOfTheReport() throws Exception {
		ReportFixture.Session s = new ReportFixture.Session();
		// the print view of another report leaves that report's id in the session's form
		s.sqlReport("SELECT REGION FROM SALES");
		s.get("/MIReportOutputPrint.i4?reportId=" + s.reportId);
		s.sqlReport(SQL);
		s.run();
		// The info popup is opened for the second report, which has been run.
		String page = s.get("/MIPreReportInfo.i4?reportId=" + s.reportId);
		assertTrue(page, page.contains("<h2>Draft report</h2>") && page.contains("<h1>Report Info</h1>"));
		String sql = s.submit("/MIReportInfo.i4", "action", "sql", "reportId", field(form(page, "sql"), "reportId"));
		assertTrue(sql, sql.contains("Datasource: " + SourceView.SOURCE));
		assertTrue(sql, sql.contains("FROM (" + SQL + ") T"));
		// a report not yet run, its info page opened in a session that has not opened it
		s.sqlReport(SQL);
		// A second administrator session that has never shown this report.
		ReportFixture.Session other = new ReportFixture.Session();
		page = other.get("/MIPreReportInfo.i4?reportId=" + s.reportId);
		sql = other.submit("/MIReportInfo.i4", "action", "sql", "reportId", field(form(page, "sql"), "reportId"));
		assertTrue(sql, sql.contains("FROM (" + SQL + ") T"));
	}

	@Test
	public void printViewShowsTheRowsWithoutLinks() throws Exception {
		ReportFixture.Session s = new ReportFixture.Session();
		s.sqlReport(SQL);
		s.run();
		String page = s.get("/MIReportOutputPrint.i4?reportId=" + s.reportId);
		assertTrue(page, page.contains("<td>North</td><td>15</td>"));
		assertFalse(page, page.contains(">Refresh</a>"));
	}

	@Test
	public void reportRunsOnItsOwnPageByIdAndByTheRedirect() throws Exception {
		ReportFixture.Session s = new ReportFixture.Session();
		s.sqlReport(SQL);
		// Reads the report's publish UUID from the repository.
		String uuid = ReportFixture.value("SELECT PublishUUID FROM ReportHeader WHERE ReportId = ?", s.reportId);
		String page = s.get("/MIRunReport.i4?reportId=" + s.reportId);
		// Asking for the report by its id ends on an address that names it by this UUID.
		assertTrue(s.path, s.path.contains("reportUUID=" + uuid));
		// the report alone, without the navigation of the application (its rows come by the page's AJAX calls)
		assertTrue(page, page.contains("<h2>Draft report</h2>") && page.contains("<div class=\"errors\"></div>") && !page.contains("topnav"));
		s.get("/MIReportRedirect.i4");
		assertTrue(s.path, s.path.startsWith("/RunReport.i4?reportUUID=" + uuid));
	}

	@Test
	public void runLinkShowsTheReportClickedAfterAnotherWasRun() throws Exception {
		ReportFixture.Session s = new ReportFixture.Session();
		s.sqlReport("SELECT REGION FROM SALES");
		Integer clicked = s.reportId;
		s.sqlReport(SQL);
		s.run();
		String page = s.get("/MIPreReports.i4");
		// The link in the list page's HTML has its & escaped as &amp;, both in the pattern and in
		// the address, which is unescaped before the request.
		Matcher link = Pattern.compile("href=\"(/MIReports\\.i4\\?action=runreport&amp;displayReportId=" + clicked + "&amp;[^\"]+)\"").matcher(page);
		assertTrue(page, link.find());
		page = s.get(link.group(1).replace("&amp;", "&"));
		assertTrue(page, page.contains("No results yet.") && !page.contains("<th>TOTAL</th>"));
		// the page's Refresh link leads to the output page, whose run control runs the report clicked
		s.get("/MIPreReportOutput.i4");
		page = s.run();
		// Only the clicked report's single REGION column appears, not the TOTAL of the report run
		// before it.
		assertTrue(page, page.contains("<th>REGION</th></tr>") && !page.contains("<th>TOTAL</th>"));
	}

	@Test
	public void runReportWantsAKnownReport() throws Exception {
		ReportFixture.Session s = new ReportFixture.Session();
		// An id with no report behind it.
		String page = s.get("/MIRunReport.i4?reportId=999999");
		assertTrue(page, page.contains("<li>Reports run error.</li>"));
	}

	@Test
	public void deliveryRulesPopupOpensWithoutAFilterChosen() throws Exception {
		ReportFixture.Session s = new ReportFixture.Session();
		String page = s.get("/MIPreDeliveryRules.i4");
		assertTrue(page, page.contains("<h1>Delivery Rules</h1>") && page.contains("<div class=\"errors\"></div>"));
		// -1 in the form's edit means no filter has been chosen.
		assertEquals(-1, ((com.brinorix.mi.web.form.MIForm) s.session().getAttribute("MIForm")).getEdit());
	}

	/** The form of a page that holds the button of an action. */
	static String form(String page, String action) {
		// Finds the button, then takes the nearest "<form" before it and the first "</form>" after
		// it, so the result is the enclosing form without its closing tag; a missing button fails
		// the test.
		int button = page.indexOf("name=\"action\" value=\"" + action + "\"");
		assertTrue(page, button > 0);
		return page.substring(page.lastIndexOf("<form", button), page.indexOf("</form>", button));
	}

	/** The value of a field of a form. */
	static String field(String form, String name) {
		// Within one tag, the name has to come before the value; for name="subAction" value="0",
		// the result is "0". A missing field fails the test.
		Matcher m = Pattern.compile("name=\"" + name + "\"[^>]*value=\"([^\"]*)\"").matcher(form);
		assertTrue(form, m.find());
		return m.group(1);
	}
}
