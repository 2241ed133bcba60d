/*
 * Follows a CSV file from upload through preview to the view and table it makes. It checks the
 * pages, the session's MIForm, repository rows through SourceView.repository, and the data table
 * over JDBC at SourceView.DATA_URL. addCsvPage starts a drag and drop view and returns the add-CSV
 * page, upload posts the file with that page's token and ';' as delimiter, and form reads MIForm
 * back from the session. upload needs the page that addCsvPage returns, so these helpers run in
 * that order. Some tests then call CSVParseProcess on the form directly to check preview data and
 * distinct values.
 */
package com.brinorix.mi.web.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.Arrays;

import org.junit.Test;

import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.process.CSVParseProcess;
import com.brinorix.mi.report.ReportFixture;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.test.SourceView;
import com.brinorix.test.WebApp;

/** CSV files added to a view: upload, preview, the table and view they make, their data. */
public class CsvUploadTest {

	/**
	 * A header row and two data rows split by ';', the same delimiter that upload sends.
	 */
	private static final String CSV = "REGION;TARGET\nNorth;12\nSouth;25\n";

	/** A drag and drop view in the making, and the page to add a CSV file to it. */
	private static String addCsvPage(WebApp.Client client, String view) throws Exception {
		// After SourceView.view(), setSource picks SourceView's source with type DRAGANDDROP, and
		// next names the view and sets its category, before the add-CSV page is fetched.
		SourceView.view();
		String page = client.get("/MIPreViewCreate.i4");
		page = SourceView.post(client, page, "/MIViewInitial.i4", "action", "setSource", "rvb.sourceId", "" + SourceView.source(),
				"rvb.viewTypeCode", "DRAGANDDROP");
		SourceView.post(client, page, "/MIViewInitial.i4", "action", "next", "rvb.viewDescription", view, "rvb.categoryCode", SourceView.CATEGORY);
		return client.get("/MIPreViewAddCSV.i4");
	}

	private static String upload(WebApp.Client client, String page, String fileName, String csv) throws Exception {
		// The multipart post sends the file under "upload", the page's token, action save and the
		// delimiter JSON; what comes back is the preview when the file is accepted.
		return client.upload("/MIViewAddCSV.i4", "upload", fileName, csv.getBytes("UTF-8"), "org.apache.struts.taglib.html.TOKEN",
				SourceView.token(page), "action", "save", "json", "{\"delimiter\":\";\"}");
	}

	private static MIForm form(WebApp.Client client) {
		return (MIForm) client.session().getAttribute("MIForm");
	}

	@Test
	public void csvFileBecomesATableAndAnActiveViewOfTheSource() throws Exception {
		WebApp.Client client = new WebApp.Client();
		client.logonAsAdmin();
		String page = addCsvPage(client, "Targets");
		assertTrue(page, page.contains("<title>View Add CSV</title>"));
		assertTrue(page, page.contains("<label>Category code</label> " + SourceView.CATEGORY));
		page = upload(client, page, "targets.csv", CSV);
		// the preview: the columns as the chosen separator splits them
		assertTrue(page, page.contains("<title>Csv Preview</title>"));
		assertTrue(page, page.contains("<td>TARGET</td>"));
		// The view id is read before finish; its table is shown as "EXCELRPTTABLE_VIEW" + id and
		// queried quoted in lowercase, e.g. id 5 gives "excelrpttable_view5", since the quotes
		// make HSQLDB take the name exactly as written.
		Integer id = form(client).getCsvRvb().getViewId();
		page = SourceView.post(client, page, "/MICsvPreview.i4", "action", "finish");
		// back in the view builder, which offers the new table
		assertTrue(page, page.contains("<title>View Drag</title>"));
		assertTrue(page, page.contains("<td>EXCELRPTTABLE_VIEW" + id + "</td>"));
		// || joins type and status into one string, so one value checks both.
		assertEquals("SPREADSHEET OPEN", SourceView.repository("SELECT ViewTypeCode || ' ' || ViewStatusCode FROM ReportView WHERE ViewId = " + id));
		try (Connection c = DriverManager.getConnection(SourceView.DATA_URL, "SA", ""); Statement s = c.createStatement();
				ResultSet rs = s.executeQuery("SELECT REGION, TARGET FROM \"excelrpttable_view" + id + "\" ORDER BY REGION")) {
			// ORDER BY REGION gives North before South, and TARGET is read back as an integer.
			assertTrue(rs.next());
			assertEquals("North 12", rs.getString(1) + " " + rs.getInt(2));
			assertTrue(rs.next());
			assertEquals("South 25", rs.getString(1) + " " + rs.getInt(2));
		}

		// the data page of the CSV view reads its table
		page = client.get("/MIPreCSVData.i4");
		assertTrue(page, page.contains("<title>CSV Data</title>"));
		// The data page's rows hold the header first, then the data rows as text.
		assertEquals("[[REGION, TARGET], [North, 12], [South, 25]]", Arrays.deepToString(form(client).getCsvData().toArray()));
	}

	@Test
	public void newReportTurnsEachUploadedCsvFileIntoAViewAndItsTable() throws Exception {
		SourceView.view();
		ReportFixture.Session s = new ReportFixture.Session();
		// a source saved from the pages has no database path
		Integer source = DataSourceTest.newReportSource(s, "Source for CSV files");
		// Both form fields are tried in turn; file i has one row, e.g. Region1;11 for i = 1.
		String[] fields = { "csvUpload", "upload" };
		for (int i = 0; i < fields.length; i++) {
			s.get("/MIPreReportInit.i4");
			// csvContinue takes csvJson with the source, the delimiter and a viewCategory of "1|"
			// followed by the category.
			String page = s.upload("/MIReportInit.i4", fields[i], "stock" + i + ".csv", ("REGION;TARGET\nRegion" + i + ";1" + i + "\n").getBytes("UTF-8"),
					"action", "csvContinue", "json", "{\"reportType\":\"JAVA\"}", "csvJson", "{\"sourceId\":" + source + ",\"delimiter\":\";\",\"viewCategory\":\"1|"
					+ SourceView.CATEGORY + "\"}");
			assertTrue(page, page.contains("<title>Csv Preview</title>") && page.contains("name=\"action\" value=\"finish\""));
			Integer id = form(s).getCsvRvb().getViewId();
			// the page's Finish makes the view and its table and starts a report on it
			s.submit("/MICsvPreview.i4", "action", "finish");
			// The report that finish starts must be on the new view, and the view must be OPEN.
			assertEquals(id, form(s).getRwb().getReportHeader().getViewId());
			assertEquals("OPEN", SourceView.repository("SELECT ViewStatusCode FROM ReportView WHERE ViewId = " + id));
			try (Connection c = DriverManager.getConnection(SourceView.DATA_URL, "SA", ""); Statement st = c.createStatement();
					ResultSet rs = st.executeQuery("SELECT REGION, TARGET FROM \"excelrpttable_view" + id + "\"")) {
				assertTrue(rs.next());
				assertEquals("Region" + i + " 1" + i, rs.getString(1) + " " + rs.getInt(2));
			}
		}
	}

	@Test
	public void calculatedFieldOfTheDataPageTakesAndBeforeOr() throws Exception {
		WebApp.Client client = new WebApp.Client();
		client.logonAsAdmin();
		String page = upload(client, addCsvPage(client, "Checked targets"), "checked.csv", CSV);
		SourceView.post(client, page, "/MICsvPreview.i4", "action", "finish");
		client.get("/MIPreCSVData.i4");
		MIForm form = form(client);
		// Template ids of the first and second column, used as the FIELDID values in the
		// expression.
		Integer region = form.getCsvTemplates().get(0).getFieldTemplateId(), target = form.getCsvTemplates().get(1).getFieldTemplateId();
		// CASE WHEN REGION = 'West' AND TARGET = 12 OR TARGET = 25 THEN 1 ELSE 0 END
		ReportFieldTemplateBean calc = new ReportFieldTemplateBean();
		calc.setFieldTemplateId(-1);
		calc.setRefRltshpTypeCode("CALCFIELD");
		// AND must bind before OR, so a row gives 1 when (REGION = 'West' AND TARGET = 12) OR
		// TARGET = 25: North,12 gives 0 and South,25 gives 1; if OR bound first, South would give
		// 0.
		calc.setValidationFunctionName("CASE[CASE]CASE[WHEN]FIELDID[" + region + "]OPERATOR[EQUAL]VALUE[West]BOOLEAN[AND]FIELDID[" + target
				+ "]OPERATOR[EQUAL]VALUE[12]BOOLEAN[OR]FIELDID[" + target + "]OPERATOR[EQUAL]VALUE[25]CASE[ENDWHEN]CASE[THEN]VALUE[1]CASE[ENDTHEN]"
				+ "CASE[ELSE]VALUE[0]CASE[ENDELSE]CASE[END]");
		form.getCsvTemplates().add(calc);
		// Recomputing the preview adds the calculated field as a third value in each row.
		CSVParseProcess.recreatePreviewData(form);
		assertEquals("[[North, 12, 0], [South, 25, 1]]", Arrays.deepToString(form.getCsvPreviewData().toArray()));
	}

	@Test
	public void distinctValuesOfAColumnStartAtTheFirstDataRow() throws Exception {
		WebApp.Client client = new WebApp.Client();
		client.logonAsAdmin();
		upload(client, addCsvPage(client, "Regions"), "regions.csv", CSV);
		MIForm form = form(client);
		// The distinct values of the first column are the two regions, without the header REGION.
		assertEquals("[North, South]", CSVParseProcess.getDistinctValuesForColumn(form, form.getCsvTemplates().get(0)).toString());
	}

	@Test
	public void closingThePreviewDropsTheNewView() throws Exception {
		WebApp.Client client = new WebApp.Client();
		client.logonAsAdmin();
		String page = upload(client, addCsvPage(client, "Dropped targets"), "dropped.csv", CSV);
		Integer id = form(client).getCsvRvb().getViewId();
		assertTrue(page, page.contains("name=\"action\" value=\"close\""));
		// Close must lead to the view summary and mark the view made by the upload as DELETED.
		page = SourceView.post(client, page, "/MICsvPreview.i4", "action", "close");
		assertTrue(page, page.contains("<title>View Summary</title>"));
		assertEquals("DELETED", SourceView.repository("SELECT ViewStatusCode FROM ReportView WHERE ViewId = " + id));
	}

	@Test
	public void excelWorkbookIsRefused() throws Exception {
		WebApp.Client client = new WebApp.Client();
		client.logonAsAdmin();
		// A .xls name with CSV text is refused with the workbook message, and the form keeps no
		// upload.
		String page = upload(client, addCsvPage(client, "Workbook"), "targets.xls", CSV);
		assertTrue(page, page.contains("<li>The file is not an Excel workbook that can be read.</li>"));
		assertNull(form(client).getUpload());
	}

	@Test
	public void uploadPageForOldBrowsers() throws Exception {
		WebApp.Client client = new WebApp.Client();
		client.logonAsAdmin();
		String page = client.get("/MIPreCSVUploadIE.i4");
		assertTrue(page, page.contains("<title>CSV Upload IE</title>"));
		// Posting upload with no file still answers with the page, whose form posts to
		// MICSVUploadIE.i4.
		page = client.post("/MICSVUploadIE.i4", "action", "upload");
		assertTrue(page, page.contains("action=\"/MICSVUploadIE.i4\""));
	}
}
