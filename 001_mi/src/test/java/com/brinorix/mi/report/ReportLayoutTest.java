/*
 * Each test builds a report on the fixture's sales view in three moves: the session's new-report
 * page puts a draft into the HTTP session's MIForm, a report definition in JSON is applied and
 * saved straight through the definition and save processes, and the output page is shown again.
 * The test then runs the report and checks the HTML rows, the SQL given by the report-info action,
 * or the text of the Word export. The helpers depend on the session form, so newReport must come
 * before the wrapper bean is read, and the output page must be shown before run, sql or doc.
 */
package com.brinorix.mi.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;
import java.util.zip.ZipInputStream;

import org.junit.Test;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.custom.converter.DivideNumericConverter;
import com.brinorix.mi.custom.converter.TextToNumericConverter;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.models.report.ReportDefinitionModelImpl;
import com.brinorix.mi.process.ReportDefinitionProcess;
import com.brinorix.mi.process.ReportSaveProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.test.SourceView;

/** The layout of a report on the sales view: aggregation, sort, section, cross tab and row limit, run on the source. */
public class ReportLayoutTest {

	/**
	 * A report on the sales view with the fields given (REGION and AMOUNT stand for their template
	 * ids) and further settings of the report editor's save; its output page.
	 */
	static ReportFixture.Session report(String fields, String more) throws Exception {
		// A new administrator session per call keeps each test's draft in a form of its own.
		return report(new ReportFixture.Session(), ReportFixture.viewId, fields, more);
	}

	/** The same on a view of the session's own. */
	static ReportFixture.Session report(ReportFixture.Session s, Integer viewId, String fields, String more) throws Exception {
		// This puts the draft's wrapper bean into the session's MIForm, which the next two lines
		// read, so it has to come first.
		s.newReport("{\"viewId\":" + viewId + "}");
		SessionBean session = (SessionBean) s.session().getAttribute("SessionData");
		ReportWrapperBean report = ((MIForm) s.session().getAttribute("MIForm")).getRwb();
		for (ReportFieldTemplateBean t : report.getReportFieldTemplates().values()) {
			// A plain text replace over the whole fields string: if REGION's template id is 17,
			// "\"fieldTemplateId\":REGION" becomes "\"fieldTemplateId\":17", so a column name must
			// not occur anywhere else in that string.
			fields = fields.replace(t.getColumnName(), String.valueOf(t.getFieldTemplateId()));
		}
		// The extra settings go after the filters array, so a non-empty one must begin with a
		// comma, as ",\"activeRowLimit\":\"2\"" does; an empty string adds nothing.
		ReportDefinitionProcess.applyReportModel(report, ReportDefinitionModelImpl.fromJSON("{\"reportId\":" + report.getReportId()
				+ ",\"tableDisplay\":true,\"fields\":[" + fields + "],\"filters\":[]" + more + "}"), session);
		// A successful save returns null; any other result fails the test and is shown.
		assertEquals(null, ReportSaveProcess.saveReport(report, session));
		// Showing the output page again lets the session pick up the saved report's id and a new
		// token before run or sql.
		s.get("/MIPreReportOutput.i4");
		return s;
	}

	/**
	 * The SQL page of the report-info popup for the report the session last showed; it needs
	 * reportId, which the session only sets once a page has been shown with a report in the form.
	 */
	private static String sql(ReportFixture.Session s) throws Exception {
		return s.submit("/MIReportInfo.i4", "action", "sql", "reportId", s.reportId.toString());
	}

	/** The text of the report's Word export, each table cell ended by "|". */
	private static String doc(ReportFixture.Session s) throws Exception {
		// The export is made from the data of a run, so the report is run first.
		s.run();
		s.submit("/MIReportOutput.i4", "action", "createDoc");
		// The export response is a .docx file, which is a zip archive; the session holds its body
		// in bytes.
		ZipInputStream zip = new ZipInputStream(new ByteArrayInputStream(s.bytes));
		// Skips entries until the main document part; if that part is missing, getNextEntry
		// returns null and the loop ends in a NullPointerException, failing the test.
		while (!zip.getNextEntry().getName().equals("word/document.xml"))
			;
		// Cell end tags are turned into "|" before all other tags are stripped, so a cell holding
		// North becomes "North|".
		return new String(zip.readAllBytes(), StandardCharsets.UTF_8).replace("</w:tc>", "|").replaceAll("<[^>]*>", "");
	}

	@Test
	public void converterChosenOnTheViewFieldsPageConvertsTheFieldInTheOutput() throws Exception {
		ReportFixture.Session s = new ReportFixture.Session();
		SourceView.view();
		s.get("/MIPreViewCreate.i4");
		s.submit("/MIViewInitial.i4", "action", "setSource", "rvb.sourceId", "" + ReportFixture.sourceId, "rvb.viewTypeCode", "FREEHANDSQL");
		s.submit("/MIViewInitial.i4", "action", "next", "rvb.viewDescription", "Padded amounts", "rvb.categoryCode", SourceView.CATEGORY);
		s.submit("/MIViewSQL.i4", "action", "next", "viewSQL", "SELECT REGION, '00' || CAST(AMOUNT AS VARCHAR(5)) AS PADDED FROM SALES");
		// Both columns of the SQL become view fields, given in one value as entries split by ";"
		// whose parts are split by "|".
		s.submit("/MIViewFields.i4", "action", "insertField", "subAction", "REGION|PADDED|1|;PADDED|PADDED|2|");
		MIForm form = (MIForm) s.session().getAttribute("MIForm");
		Integer viewId = form.getRvb().getViewId(), padded = null;
		// Keeps the template id of the PADDED column; a template that does not match leaves the
		// earlier value in place.
		for (ReportFieldTemplateBean t : form.getTemplateMap().values())
			padded = "PADDED".equals(t.getColumnName()) ? t.getFieldTemplateId() : padded;
		s.submit("/MIViewFields.i4", "action", "editField", "subAction", "" + padded);
		// the page's choice of converters, then the input of the chosen divider's parameter
		String page = s.submit("/MIViewFields.i4", "action", "converters");
		assertTrue(page, page.contains("<option value=\"" + TextToNumericConverter.class.getName() + "\">")
				&& page.contains("<option value=\"" + DivideNumericConverter.class.getName() + "\">"));
		// Text-to-numeric is saved first with no parameters, then the divider with DENOMINATOR 5,
		// so the field gets both converters.
		s.submit("/MIViewFields.i4", "action", "selectConverter", "rfcb.className", TextToNumericConverter.class.getName());
		s.submit("/MIViewFields.i4", "action", "saveConverter");
		page = s.submit("/MIViewFields.i4", "action", "selectConverter", "rfcb.className", DivideNumericConverter.class.getName());
		String denominator = "fieldParameter(" + DivideNumericConverter.class.getName() + "|DENOMINATOR)";
		assertTrue(page, page.contains("name=\"" + denominator + "\""));
		// The parameter input is named by the converter class and the parameter name joined by "|"
		// inside fieldParameter(...).
		s.submit("/MIViewFields.i4", "action", "saveConverter", denominator, "5");
		s.submit("/MIViewFields.i4", "action", "activateandsave");
		s.submit("/MIViewFields.i4", "action", "next");
		s.submit("/MIViewSummary.i4", "action", "activate");
		report(s, viewId, "{\"fieldTemplateId\":REGION,\"outputLocation\":\"COLUMN\",\"sortOrder\":1},"
				+ "{\"fieldTemplateId\":PADDED,\"outputLocation\":\"COLUMN\",\"sortOrder\":2}", "");
		page = s.run();
		// The view gives '00' followed by the amount, which converts to a number and is divided by
		// 5: "005" gives 1 and "0020" gives 4.
		assertTrue(page, page.contains("<td>North</td><td>1</td>") && page.contains("<td>South</td><td>4</td>"));
	}

	@Test
	public void measureIsSummedByDimension() throws Exception {
		ReportFixture.Session s = report("{\"fieldTemplateId\":REGION,\"outputLocation\":\"COLUMN\",\"sortOrder\":1},"
				+ "{\"fieldTemplateId\":AMOUNT,\"outputLocation\":\"COLUMN\",\"sortOrder\":2,\"aggregationType\":\"SUM\"}", "");
		String page = s.run();
		// Sums per region: North 5 + 10 = 15 and South 20, one row each.
		assertTrue(page, page.contains("<td>North</td><td>15</td>") && page.contains("<td>South</td><td>20</td>") && page.contains("2 rows."));
		// headings left blank by the save show the view fields' names
		assertTrue(page, page.contains("<th>Region</th><th>Amount</th>"));
		String sql = sql(s);
		assertTrue(sql, sql.contains("SELECT \"REGION\", SUM(\"AMOUNT\") FROM SALES GROUP BY \"REGION\""));
	}

	@Test
	public void rowLimitCutsTheRows() throws Exception {
		// The limit is passed in the definition's extra settings, as a string.
		ReportFixture.Session s = report("{\"fieldTemplateId\":AMOUNT,\"outputLocation\":\"COLUMN\",\"sortOrder\":1}", ",\"activeRowLimit\":\"2\"");
		String page = s.run();
		// three amounts, two shown
		assertTrue(page, page.contains("2 rows."));
	}

	@Test
	public void sortDescendingOrdersTheRows() throws Exception {
		ReportFixture.Session s = report("{\"fieldTemplateId\":REGION,\"outputLocation\":\"COLUMN\",\"sortOrder\":1},"
				+ "{\"fieldTemplateId\":AMOUNT,\"outputLocation\":\"COLUMN\",\"sortOrder\":2}", "");
		// the output page's sort of a draft's column (its AJAX call is refused without a licence)
		ReportWrapperBean report = ((MIForm) s.session().getAttribute("MIForm")).getRwb();
		// Sets the sort on the bean itself, as the refused AJAX call would have, before the report
		// is run.
		for (Integer id : report.getFields().keySet())
			if ("AMOUNT".equals(report.getTemplateForField(id).getColumnName()))
				report.setSortField(id, "DESCENDING");
		String page = s.run();
		// The amounts come out in the order 20, 10, 5, and every second row carries class "odd".
		assertTrue(page, page.contains("<tr><td>South</td><td>20</td></tr><tr class=\"odd\"><td>North</td><td>10</td></tr><tr><td>North</td><td>5</td></tr>"));
		String sql = sql(s);
		assertTrue(sql, sql.contains("FROM SALES ORDER BY 2 DESC"));
	}

	@Test
	public void sectionSplitsTheReportByRegion() throws Exception {
		// REGION as a break and AMOUNT as a column, both with sortOrder 1, give one section per
		// region.
		ReportFixture.Session s = report("{\"fieldTemplateId\":REGION,\"outputLocation\":\"BREAK\",\"sortOrder\":1},"
				+ "{\"fieldTemplateId\":AMOUNT,\"outputLocation\":\"COLUMN\",\"sortOrder\":1}", "");
		s.run();
		assertTrue(sql(s).contains("SELECT DISTINCT \"REGION\", \"AMOUNT\" FROM SALES ORDER BY 1"));
		// a section (its title, then its table) per region
		String doc = doc(s);
		// The export writes amounts with two decimals: North's section holds 5.00 and 10.00, and
		// South's section comes after it with 20.00.
		assertTrue(doc, Pattern.compile("North[^|]*\\|5\\.00\\|10\\.00\\|[^|]*South[^|]*\\|20\\.00\\|").matcher(doc).find());
	}

	@Test
	public void crossTabPutsRegionsAcrossTheColumns() throws Exception {
		// With REGION as a column and the summed AMOUNT as a row, the result is a cross tab.
		ReportFixture.Session s = report("{\"fieldTemplateId\":REGION,\"outputLocation\":\"COLUMN\",\"sortOrder\":1},"
				+ "{\"fieldTemplateId\":AMOUNT,\"outputLocation\":\"ROW\",\"sortOrder\":1,\"aggregationType\":\"SUM\"}", "");
		String doc = doc(s);
		// the regions head the columns, the sums fill the row
		assertTrue(doc, doc.contains("North|South|15.00|20.00|"));
	}
}
