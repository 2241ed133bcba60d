/*
 * These tests walk a report on the SQL query below through its editing steps by requesting the
 * steps' .i4 pages in one ReportFixture.Session, then check the returned HTML, the session's
 * MIForm and rows read back with ReportFixture.value. Each test builds its own session and report,
 * so no state passes between tests. Where a step is only reached through a refused AJAX call, the
 * test first sets up the MIForm fields that step reads and then requests the page. Rows of the
 * runs show North summing to 15 with a parameter of 0 and to 10 with 6, so North's 5 row is the
 * one the parameter of 6 drops.
 */
package com.brinorix.mi.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayInputStream;

import javax.imageio.ImageIO;

import org.jfree.chart.plot.CategoryPlot;
import org.junit.Test;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.charting.AutoPlotPlot;
import com.brinorix.mi.data.ReportFieldBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFilterBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.process.ReportDataProcess;
import com.brinorix.mi.util.ViewCache;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.mi.web.viewmodels.ReportDataAdvancedAnalyticalFunctionViewModel;

/** The steps that shape a report: its filters, formats and alerts, analytic functions, charts, drill and reference codes. */
public class ReportDesignTest {

	/**
	 * The {?} is the report's one query parameter, which the filter step fills; tests that skip
	 * that step replace it with "0" so the report runs without asking.
	 */
	static final String SQL = "SELECT REGION, SUM(AMOUNT) AS TOTAL FROM SALES WHERE AMOUNT > {?} GROUP BY REGION";

	/**
	 * The form is the object held in the session, so setters called on it here are what the next
	 * page request of the same session reads.
	 */
	private static MIForm form(ReportFixture.Session s) {
		return (MIForm) s.session().getAttribute("MIForm");
	}

	/**
	 * This scans every field and returns the first whose heading matches; throwing AssertionError
	 * fails the test at this point instead of passing a null on to later calls.
	 */
	private static ReportFieldBean field(ReportWrapperBean report, String heading) {
		for (ReportFieldBean f : report.getFields().values())
			if (heading.equals(f.getColumnHeading()))
				return f;
		throw new AssertionError("no field " + heading);
	}

	@Test
	public void filterStepSetsTheValueOfTheQueryParameter() throws Exception {
		ReportFixture.Session s = new ReportFixture.Session();
		s.sqlReport(SQL);
		// without a value for its parameter the report asks for one
		String page = s.run();
		assertTrue(page, page.contains("<p class=\"errors\">RUN_PROMPTFILTERS</p>") && page.contains("No results yet."));
		// Opening the filter step through its Pre page comes before the MIReportFilter.i4 posts,
		// which act on the filter list this page loads.
		page = s.get("/MIPreReportFilter.i4");
		assertTrue(page, page.contains("<h1>Report Filter</h1>") && page.contains("<div class=\"errors\"></div>"));
		// Index 0 is the only filter, the {?} parameter; val1 of 6 turns the WHERE clause into
		// AMOUNT > 6.
		s.submit("/MIReportFilter.i4", "action", "selectValue", "index", "0", "type", "report", "val1", "6");
		page = s.submit("/MIReportFilter.i4", "action", "next");
		assertTrue(page, page.contains("<h2>Draft report</h2>"));
		page = s.run();
		// the row of 5 is left out
		assertTrue(page, page.contains("<td>North</td><td>10</td>") && page.contains("<td>South</td><td>20</td>"));
	}

	@Test
	public void filterValuePopupStoresTheFilterValue() throws Exception {
		ReportFixture.Session s = new ReportFixture.Session();
		s.sqlReport(SQL);
		s.get("/MIPreReportFilter.i4");
		// The popup must be opened for filter 0 before the submit, since the submit names no index
		// and saves into the filter this request picked.
		String page = s.get("/MIReportFilterValue.i4?index=0&operator=EQUAL");
		assertTrue(page, page.contains("<h1>Report Filter Value</h1>"));
		page = s.submit("/MIReportFilterValue.i4", "action", "submit", "editFilter.valueDataOne", "15");
		assertTrue(page, page.contains("window.opener.location.reload()"));
		assertEquals("15", ReportFixture.value("SELECT ValueDataOne FROM ReportFilter WHERE ReportId = ?", s.reportId));
	}

	@Test
	public void alertOfAColumnIsStoredWithItsCondition() throws Exception {
		ReportFixture.Session s = new ReportFixture.Session();
		s.sqlReport(SQL);
		String fieldId = field(form(s).getRwb(), "TOTAL").getFieldId().toString();
		// The page=7 request with action=add opens the alerts tab for this field, which the two
		// posts that follow build on.
		String page = s.get("/MIPreReportFormat.i4?page=7&action=add&fieldId=" + fieldId);
		assertTrue(page, page.contains("<h1>Report Format - Alerts</h1>"));
		// The condition is posted first and the alert second, so the alert picks up the pending
		// GREATER 16 condition as its logic filter.
		s.submit("/MIReportFormat.i4", "action", "alertFilterAdd", "filter.fieldId", fieldId, "filter.columnOperator", "GREATER",
				"filter.valueDataOne", "16");
		s.submit("/MIReportFormat.i4", "action", "addAlert", "alert.colourCode", "#FF0000", "alert.alertDescription", "Big");
		// the field's alerts, as the alerts tab lists them when it is opened again
		page = s.get("/MIPreReportFormat.i4?page=7&fieldId=" + fieldId);
		assertTrue(page, page.contains("<td>#FF0000</td><td></td><td></td><td>ALERT</td>"));
		// This reads the first logic filter of the field's first alert from the form, the same
		// field the page was opened for.
		ReportFilterBean condition = form(s).getRwb().getFields().get(Integer.valueOf(fieldId)).getAlerts().get(0).getLogicFilters().get(0);
		assertEquals("GREATER 16", condition.getColumnOperator() + " " + condition.getValueDataOne());
	}

	@Test
	public void formatStepWithoutAPageShowsTheFormatPage() throws Exception {
		ReportFixture.Session s = new ReportFixture.Session();
		s.sqlReport(SQL);
		String page = s.get("/MIPreReportFormat.i4");
		assertTrue(page, page.contains("<h1>Report Format</h1>"));
	}

	@Test
	public void analyticFunctionRanksTheTotals() throws Exception {
		ReportFixture.Session s = new ReportFixture.Session();
		s.sqlReport(SQL.replace("{?}", "0"));
		// what the report page's advanced-function call (an AJAX action, refused without a licence) leaves in the form
		MIForm form = form(s);
		// Here the current report is used, not getRwb, because this is the report the advanced
		// step edits.
		ReportWrapperBean report = form.getCurrentRwb();
		ReportFieldBean total = field(report, "TOTAL");
		ReportFieldTemplateBean template = report.getReportFieldTemplates().get(total.getFieldTemplateId());
		// The clone has its own template id, so the same template is registered again under that
		// id for lookups by the clone to find it.
		ReportFieldBean clone = ReportDataProcess.createClonedFieldForReport(total, report);
		report.addReportFieldTemplate(clone.getFieldTemplateId(), template);
		form.setRfb(clone);
		form.setRftb(template);
		form.setEditRwb(report);
		form.setAdvAnalyticalFunctionViewModel(new ReportDataAdvancedAnalyticalFunctionViewModel(form,
				(SessionBean) s.session().getAttribute("SessionData"), report, clone, template));

		String page = s.get("/MIPreAdvanced.i4");
		assertTrue(page, page.contains("<h1>Advanced</h1>") && page.contains("<div class=\"errors\"></div>"));
		// The class is named in full because the step saves it as the field's analytic function.
		page = s.submit("/MIAdvanced.i4", "action", "save", "afClassName", "com.brinorix.mi.custom.analytic.RankDescendingAnalyticFunction");
		assertTrue(page, page.contains("Done."));
		s.get("/MIPreReportOutput.i4");
		page = s.run();
		// ranked from the smallest
		assertTrue(page, page.contains("<td>North</td><td>15</td><td>1</td>") && page.contains("<td>South</td><td>20</td><td>2</td>"));
	}

	@Test
	public void chartBuilderGivesTheReportAChartAndItsImage() throws Exception {
		ReportFixture.Session s = new ReportFixture.Session();
		s.sqlReport(SQL.replace("{?}", "0"));
		String page = s.get("/MIPreChartBuilder.i4");
		assertTrue(page, page.contains("<h1>Chart Builder</h1>") && page.contains("<div class=\"errors\"></div>"));
		// Only opening the chart builder creates the report's single Chart row.
		assertEquals("1", ReportFixture.value("SELECT COUNT(*) FROM Chart WHERE ReportId = ?", s.reportId));
		s.get("/MIPreReportOutput.i4");
		// the PDF export draws the chart
		s.submit("/MIReportOutput.i4", "action", "exportPdf", "pdfOption|USEDEFAULTS", "true");
		s.get("/MIReportImage.i4?reportId=" + s.reportId + "&reportSection=0&multiChartId="
				+ ReportFixture.value("SELECT ChartId FROM Chart WHERE ReportId = ?", s.reportId));
		assertEquals("image/png", s.contentType);
		assertTrue(ImageIO.read(new ByteArrayInputStream(s.bytes)).getWidth() > 0);
		// the new chart is an auto chart: a trellis of the totals by region
		AutoPlotPlot trellis = (AutoPlotPlot) ReportChartsTest.drawn(s).getPlot();
		// The first subplot's dataset holds the TOTAL of South under row key TOTAL and column key
		// South, and South's only row is 20.
		assertEquals(20.0, ((CategoryPlot) trellis.getPlotList().get(0)).getDataset().getValue("TOTAL", "South").doubleValue(), 0);
	}

	@Test
	public void chartBuilderStepsToTheOtherEditSteps() throws Exception {
		ReportFixture.Session s = new ReportFixture.Session();
		s.sqlReport(SQL);
		s.get("/MIPreChartBuilder.i4");
		String page = s.submit("/MIChartBuilder.i4", "action", "navigateTo", "subAction", "filters");
		assertTrue(page, page.contains("<h1>Report Filter</h1>"));
		// The builder is opened again because the first navigation left it, and navigateTo acts on
		// the builder page.
		s.get("/MIPreChartBuilder.i4");
		page = s.submit("/MIChartBuilder.i4", "action", "navigateTo", "subAction", "output");
		assertTrue(page, page.contains("<h2>Draft report</h2>"));
	}

	@Test
	public void drillStepStartsWithNoRelatedReportChosen() throws Exception {
		ReportFixture.Session s = new ReportFixture.Session();
		s.sqlReport(SQL);
		String page = s.get("/MIPreReportDrill.i4");
		assertTrue(page, page.contains("<h1>Report Drill</h1>") && page.contains("<div class=\"errors\"></div>"));
		assertEquals(null, form(s).getRelatedReportsRwb());
	}

	/** The view field REGION with a reference code type, as the view field editor leaves it in the form. */
	private static void editRegionCodes(ReportFixture.Session s, String refType) throws Exception {
		// The init page runs first so that the session holds an MIForm before its template and
		// view are set.
		s.get("/MIPreReportInit.i4");
		MIForm form = form(s);
		for (ReportFieldTemplateBean t : ViewCache.getInstance().getReportFieldTemplates(null, ReportFixture.viewId, null, true).values())
			if ("REGION".equals(t.getColumnName())) {
				ReportFieldTemplateBean region = t.duplicate();
				// If the view has no REGION template, rftb stays unset and the reference code
				// pages get no field.
				region.setRefTypeCode(refType);
				form.setRftb(region);
			}
		form.setRvb(ViewCache.getInstance().getReportView(null, ReportFixture.viewId));
	}

	@Test
	public void referenceCodesOfAFieldAreMadeFromItsValues() throws Exception {
		ReportFixture.Session s = new ReportFixture.Session();
		editRegionCodes(s, "REGIONS");
		String page = s.get("/MICreateRefCode.i4?prepopulate=true");
		// With prepopulate=true the page lists the field's distinct values, which for REGION are
		// North and South.
		assertTrue(page, page.contains("North") && page.contains("South"));
		s.get("/MICreateRefCode.i4?action=preAdd");
		s.get("/MICreateRefCode.i4?action=add&rcdb.refCode=WEST&rcdb.shortDescription=West");
		s.get("/MICreateRefCode.i4?action=submit");
		// The condition 0 < ? holds for the bound 1, so only RefTypeCode narrows the rows; sorting
		// gives North, South, WEST, the two prepopulated codes plus the one added.
		assertEquals("North,South,WEST", ReportFixture.value(
				"SELECT GROUP_CONCAT(RefCode ORDER BY RefCode SEPARATOR ',') FROM OrgReferenceCode WHERE RefTypeCode = 'REGIONS' AND 0 < ?", 1));
	}

	@Test
	public void referenceCodesAreSynchronisedWithTheValuesOfTheField() throws Exception {
		ReportFixture.Session s = new ReportFixture.Session();
		editRegionCodes(s, "REGIONSYNC");
		// Syncing type REGIONSYNC copies the field's values into codes, so North and South are
		// stored without any add step.
		String page = s.get("/MISyncRefCode.i4?RefTypeCode=REGIONSYNC&ipOrg=1");
		// back to the reference code editor
		assertTrue(page, page.contains("<title>Admin Ref Codes</title>") && page.contains("<div class=\"errors\"></div>"));
		assertEquals("North,South", ReportFixture.value(
				"SELECT GROUP_CONCAT(RefCode ORDER BY RefCode SEPARATOR ',') FROM OrgReferenceCode WHERE RefTypeCode = 'REGIONSYNC' AND 0 < ?", 1));
	}
}
