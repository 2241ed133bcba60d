/*
 * These tests build reports on a view with every field as a column and one or two filters, save
 * them the way the editor does, and set the filter through the filter value popup or the filter
 * step. Each run then reads the rows from the output page and the generated SQL from
 * MIReportInfo.i4. The sales view comes from ReportFixture. The VISITS view is built once and
 * cached, and a procedure view is made through the view builder pages. Two tests work below the
 * pages: one drives prompt filter models directly, the other inserts filter and format rows into
 * the repository and checks which formats are selected.
 */
package com.brinorix.mi.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Map;

import org.junit.Test;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportFormatBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.manager.ReportFormatManager;
import com.brinorix.mi.models.filter.ReportFilterDataSourceImp;
import com.brinorix.mi.models.filter.ReportFilterModel;
import com.brinorix.mi.models.filter.ReportFilterModelFactory;
import com.brinorix.mi.models.report.ReportDefinitionModelImpl;
import com.brinorix.mi.process.ReportDefinitionProcess;
import com.brinorix.mi.process.ReportSaveProcess;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.test.SourceView;
import com.brinorix.test.WebApp;
import com.brinorix.util.DBAction;

/**
 * The filters of a report on a view, set in the filter value popup (or asked for at run time), run
 * through the output page: on the sales view, and on a view of its own over VISITS (NAME, DAY DATE).
 */
public class ReportFiltersTest {

	/**
	 * This holds the id of the VISITS view once built; it stays null until the first visits() call
	 * and is shared by every test in the class.
	 */
	private static Integer visits;

	/**
	 * ReportFixture.create comes first so that the sales view and its viewId exist before the id
	 * is read.
	 */
	static Integer sales() throws Exception {
		ReportFixture.create();
		return ReportFixture.viewId;
	}

	/** A view over VISITS (Ann 2020-01-05, Bob 2020-03-10, Cy without a day) in the sales source. */
	static synchronized Integer visits() throws Exception {
		// A second CREATE TABLE VISITS would fail, so the cached id is what lets several tests
		// call this; synchronized keeps two callers from building it at once.
		if (visits != null)
			return visits;
		ReportFixture.create();
		try (Connection c = DriverManager.getConnection(SourceView.DATA_URL, "SA", ""); Statement s = c.createStatement()) {
			s.execute("CREATE TABLE VISITS (NAME VARCHAR(10), DAY DATE)");
			s.execute("INSERT INTO VISITS VALUES ('Ann', DATE '2020-01-05'), ('Bob', DATE '2020-03-10'), ('Cy', NULL)");
		}
		DBAction action = new DBAction();
		try {
			// The view's fields are added in sort order 1 and 2, which is also the column order
			// report() gives them.
			Integer view = ReportFixture.view(action, "VISITS", "Visits");
			ReportFixture.field(action, view, "VISITS", "NAME", "NAME", "DIMENSION", "VARCHAR", "TEXT", 1);
			ReportFixture.field(action, view, "VISITS", "DAY", "DAY", "DIMENSION", "DATE", "DATE", 2);
			// The view is committed before its id is cached and returned; disconnect sits in
			// finally so it runs even when a step throws.
			action.commit();
			return visits = view;
		} finally {
			action.disconnect();
		}
	}

	/**
	 * A report on the view showing its fields in their order, filtered on a column, saved as the
	 * report editor leaves it; the filter value popup of the filter, open.
	 */
	static ReportFixture.Session report(Integer viewId, String filterColumn) throws Exception {
		ReportFixture.Session s = new ReportFixture.Session();
		s.newReport("{\"viewId\":" + viewId + "}");
		SessionBean session = (SessionBean) s.session().getAttribute("SessionData");
		ReportWrapperBean report = ((MIForm) s.session().getAttribute("MIForm")).getRwb();
		StringBuilder fields = new StringBuilder();
		Integer filter = null;
		// Each template becomes a COLUMN field with its own sort order; the first has no leading
		// comma, so for two templates fields reads {..},{..}.
		for (ReportFieldTemplateBean t : report.getReportFieldTemplates().values()) {
			fields.append(fields.length() == 0 ? "" : ",").append("{\"fieldTemplateId\":" + t.getFieldTemplateId()
					+ ",\"outputLocation\":\"COLUMN\",\"sortOrder\":" + t.getSortOrder() + "}");
			// If no column has filterColumn's name, filter stays null and the JSON carries
			// "fieldTemplateId":null.
			if (filterColumn.equals(t.getColumnName()))
				filter = t.getFieldTemplateId();
		}
		ReportDefinitionProcess.applyReportModel(report, ReportDefinitionModelImpl.fromJSON("{\"reportId\":" + report.getReportId()
				+ ",\"tableDisplay\":true,\"fields\":[" + fields + "],\"filters\":[{\"fieldTemplateId\":" + filter + ",\"sortOrder\":1}]}"),
				session);
		// The test requires null from saveReport before it goes on to the filter pages.
		assertEquals(null, ReportSaveProcess.saveReport(report, session));
		s.get("/MIPreReportFilter.i4");
		// Index 0 is the report's only filter, and the popup must be open before run() submits it.
		s.get("/MIReportFilterValue.i4?index=0");
		return s;
	}

	/** Saves the popup with the operator and the fields, not asked for at run time; the rows of the run. */
	static String run(ReportFixture.Session s, String operator, String... fields) throws Exception {
		// The array holds the six fixed entries and then the caller's name and value pairs; a call
		// with valueDataOne 6 and valueDataTwo 20 posts 10 strings.
		String[] all = new String[fields.length + 6];
		// USERPROMPT FALSE saves the filter with its value, so the run does not stop to ask for
		// one.
		System.arraycopy(new String[] { "action", "submit", "editFilter.columnOperator", operator, "formatMap(USERPROMPT)", "FALSE" }, 0, all, 0, 6);
		System.arraycopy(fields, 0, all, 6, fields.length);
		s.submit("/MIReportFilterValue.i4", all);
		// The output page is opened before the run, as the report step in the other tests does.
		s.get("/MIPreReportOutput.i4");
		return s.run();
	}

	private String sql(ReportFixture.Session s) throws Exception {
		return s.submit("/MIReportInfo.i4", "action", "sql", "reportId", s.reportId.toString());
	}

	@Test
	public void promptFilterWaitsForTheValueEnteredOnTheFilterStep() throws Exception {
		ReportFixture.Session s = report(sales(), "REGION");
		// USERPROMPT TRUE with ALLOWOMIT MANDATORY saves the filter with no value of its own, so
		// the first run stops with RUN_PROMPTFILTERS.
		s.submit("/MIReportFilterValue.i4", "action", "submit", "editFilter.columnOperator", "EQUAL", "formatMap(USERPROMPT)", "TRUE",
				"formatMap(ALLOWOMIT)", "MANDATORY");
		s.get("/MIPreReportOutput.i4");
		String page = s.run();
		assertTrue(page, page.contains("<p class=\"errors\">RUN_PROMPTFILTERS</p>") && page.contains("No results yet."));
		// the value entered on the filter step
		s.get("/MIPreReportFilter.i4");
		s.submit("/MIReportFilter.i4", "action", "selectValue", "index", "0", "type", "report", "val1", "South");
		s.submit("/MIReportFilter.i4", "action", "next");
		page = s.run();
		// Of the rows North 5, North 10 and South 20, only South's equals South.
		assertTrue(page, page.contains("<td>South</td><td>20</td>") && page.contains("1 rows."));
	}

	@Test
	public void inListAndBetweenKeepTheRowsOfTheirValues() throws Exception {
		ReportFixture.Session s = report(sales(), "AMOUNT");
		// two entries of the popup's list
		s.submit("/MIReportFilterValue.i4", "action", "addListEntry", "editFilter.columnOperator", "INLIST");
		s.submit("/MIReportFilterValue.i4", "action", "addListEntry");
		String page = run(s, "INLIST", "editFilter.listElement[0]", "5", "editFilter.listElement[1]", "20");
		assertTrue(page, page.contains("<td>North</td><td>5</td>") && page.contains("<td>South</td><td>20</td>") && page.contains("2 rows."));
		assertTrue(sql(s), sql(s).contains("WHERE ((\"AMOUNT\" IN (5, 20)))"));

		// A new report is built so that the BETWEEN filter starts from a popup with no list
		// entries.
		s = report(sales(), "AMOUNT");
		// BETWEEN 6 and 20 includes both ends, so 10 and 20 are kept and 5 is dropped.
		page = run(s, "BETWEEN", "editFilter.valueDataOne", "6", "editFilter.valueDataTwo", "20");
		assertTrue(page, page.contains("<td>North</td><td>10</td>") && page.contains("<td>South</td><td>20</td>") && page.contains("2 rows."));
		assertTrue(sql(s), sql(s).contains("WHERE ((\"AMOUNT\" BETWEEN 6 AND 20))"));
	}

	@Test
	public void nullFiltersKeepTheRowsWithAndWithoutADay() throws Exception {
		// No values are posted, since ISNULL and ISNOTNULL take none; Cy, with no day, is the only
		// null row.
		String page = run(report(visits(), "DAY"), "ISNULL");
		assertTrue(page, page.contains("<td>Cy</td>") && page.contains("1 rows."));
		page = run(report(visits(), "DAY"), "ISNOTNULL");
		assertTrue(page, page.contains("<td>Ann</td>") && page.contains("<td>Bob</td>") && page.contains("2 rows."));
	}

	@Test
	public void dateFilterComparesTheDay() throws Exception {
		ReportFixture.Session s = report(visits(), "DAY");
		// Ann's day of 2020-01-05 is before the bound and Bob's 2020-03-10 is after it; Cy's null
		// day does not compare, so only Bob is left.
		String page = run(s, "GREATER", "editFilter.valueDataOne", "2020-02-01");
		assertTrue(page, page.contains("<td>Bob</td><td>2020-03-10</td>") && page.contains("1 rows."));
		assertTrue(sql(s), sql(s).contains("WHERE ((\"DAY\" > DATE '2020-02-01'))"));
	}

	@Test
	public void operatorChosenWhenThePopupOpensIsTheOneSaved() throws Exception {
		ReportFixture.Session s = report(sales(), "AMOUNT");
		// The operator is given only in the URL that reopens the popup, and the submit posts none,
		// so GREATER 6 keeps 10 and 20.
		s.get("/MIReportFilterValue.i4?index=0&operator=GREATER");
		s.submit("/MIReportFilterValue.i4", "action", "submit", "editFilter.valueDataOne", "6", "formatMap(USERPROMPT)", "FALSE");
		s.get("/MIPreReportOutput.i4");
		String page = s.run();
		assertTrue(page, page.contains("<td>North</td><td>10</td>") && page.contains("<td>South</td><td>20</td>") && page.contains("2 rows."));
	}

	@Test
	public void nullFilterOnAProcedureViewKeepsTheRowWithoutADay() throws Exception {
		visits();
		try (Connection c = DriverManager.getConnection(SourceView.DATA_URL, "SA", ""); Statement st = c.createStatement()) {
			// The procedure returns NAME and DAY from VISITS, so the procedure view sees the same
			// three rows as the table view.
			st.execute("CREATE PROCEDURE ALL_VISITS() READS SQL DATA DYNAMIC RESULT SETS 1 BEGIN ATOMIC "
					+ "DECLARE C CURSOR WITH RETURN FOR SELECT NAME, DAY FROM VISITS; OPEN C; END");
		}
		WebApp.Client client = new WebApp.Client();
		String page = client.logonAsAdmin();
		page = SourceView.post(client, client.get("/MIPreViewCreate.i4"), "/MIViewInitial.i4", "action", "setSource", "rvb.sourceId",
				"" + SourceView.source(), "rvb.viewTypeCode", "PROCEDURE");
		// The search results list the source's procedures; index ends at the position of
		// ALL_VISITS, which is then posted as existingViewIndex.
		int index = 0;
		while (!"ALL_VISITS".equals(((Map<?, ?>) ((MIForm) client.session().getAttribute("MIForm")).getSearchResults().get(index)).get("PROCEDURE_NAME")))
			index++;
		page = SourceView.post(client, page, "/MIViewInitial.i4", "action", "next", "existingViewIndex", "" + index, "rvb.viewDescription",
				"All visits", "rvb.categoryCode", SourceView.CATEGORY);
		page = SourceView.post(client, page, "/MIViewProcedure.i4", "action", "submit");
		page = SourceView.post(client, page, "/MIViewProcedure.i4", "action", "next");
		page = SourceView.post(client, page, "/MIViewFields.i4", "action", "insertField", "subAction", "NAME|ALL_VISITS|1|;DAY|ALL_VISITS|2|");
		page = SourceView.post(client, page, "/MIViewFields.i4", "action", "next");
		SourceView.post(client, page, "/MIViewSummary.i4", "action", "activate");
		// The new view is found by its description and OPEN status, which the activate step sets.
		Integer view = (Integer) SourceView.repository("SELECT ViewId FROM ReportView WHERE ViewDescription = 'All visits' AND ViewStatusCode = 'OPEN'");
		// the procedure's rows are filtered in memory
		page = run(report(view, "DAY"), "ISNULL");
		assertTrue(page, page.contains("<td>Cy</td>") && page.contains("1 rows."));
	}


	/** A report on the sales view with prompt filters on REGION and AMOUNT, values chosen for both, and one of them reset. */
	@Test
	public void resettingOnePromptFilterKeepsTheValueChosenForTheOther() throws Exception {
		ReportFixture.Session s = new ReportFixture.Session();
		s.newReport("{\"viewId\":" + sales() + "}");
		SessionBean session = (SessionBean) s.session().getAttribute("SessionData");
		MIForm form = (MIForm) s.session().getAttribute("MIForm");
		ReportWrapperBean report = form.getRwb();
		// Fields and filters are built in the same loop, one filter each for REGION and AMOUNT
		// with the template's sort order.
		StringBuilder fields = new StringBuilder(), filters = new StringBuilder();
		for (ReportFieldTemplateBean t : report.getReportFieldTemplates().values()) {
			fields.append(fields.length() == 0 ? "" : ",").append("{\"fieldTemplateId\":" + t.getFieldTemplateId()
					+ ",\"outputLocation\":\"COLUMN\",\"sortOrder\":" + t.getSortOrder() + "}");
			if ("REGION".equals(t.getColumnName()) || "AMOUNT".equals(t.getColumnName()))
				filters.append(filters.length() == 0 ? "" : ",").append("{\"fieldTemplateId\":" + t.getFieldTemplateId() + ",\"sortOrder\":" + t.getSortOrder() + "}");
		}
		ReportDefinitionProcess.applyReportModel(report, ReportDefinitionModelImpl.fromJSON("{\"reportId\":" + report.getReportId()
				+ ",\"tableDisplay\":true,\"fields\":[" + fields + "],\"filters\":[" + filters + "]}"), session);
		assertEquals(null, ReportSaveProcess.saveReport(report, session));
		// The data source works on the same form, session and report, so values set through its
		// models land on the report's prompt filters.
		ReportFilterDataSourceImp source = new ReportFilterDataSourceImp(form, session, report);
		Integer region = null, amount = null;
		// Any filter id that is not REGION's is taken as AMOUNT's, which holds because the report
		// has exactly these two filters.
		for (Integer id : source.getFilterIds()) {
			if ("REGION".equals(report.getTemplateForFilter(id).getColumnName()))
				region = id;
			else
				amount = id;
		}
		ReportFilterModel regionFilter = ReportFilterModelFactory.createFilterModelInstance(source, region);
		ReportFilterModel amountFilter = ReportFilterModelFactory.createFilterModelInstance(source, amount);
		assertTrue(regionFilter.setValues("South", null, null));
		assertTrue(amountFilter.setValues("20", null, null));
		// The AMOUNT filter is reset after both values are set, to check that the reset touches
		// only its own filter.
		assertTrue(amountFilter.reset());
		assertEquals("South", report.getPromptFilter(region).getValueDataOne());
		// A fresh model for REGION reads its value from the report, not from the model that set
		// it, so South here shows the stored value survived.
		assertEquals("South", ReportFilterModelFactory.createFilterModelInstance(source, region).getValue1());
		assertTrue(report.getPromptFilter(amount).isIgnore());
	}
	/** A report's view level filter brings its own formats, not those of other entities that share its id. */
	@Test
	public void viewLevelFilterFormatsAreOnlyTheFilterRowsOfItsId() throws Exception {
		sales();
		String template = "SELECT FieldTemplateId FROM ReportFieldTemplate WHERE ViewId = " + ReportFixture.viewId + " AND ColumnName = ";
		Object region = SourceView.repository(template + "'REGION'"), amount = SourceView.repository(template + "'AMOUNT'");
		// The inserts go to the repository database directly, with fixed ids chosen for this test.
		try (Connection c = DriverManager.getConnection("jdbc:hsqldb:mem:mitest", "SA", ""); Statement st = c.createStatement()) {
			// Report 90201 holds one filter of code VIEWLEVELCACHEDFILTERGROUP on the AMOUNT
			// template, and filter 90203 names that same template id as its
			// ViewLevelCachedFilterGroupId, which links the two.
			st.execute("INSERT INTO ReportFilter (ReportId, FilterId, FieldTemplateId, FilterAlertCode) VALUES (90201, 90202, " + amount + ", 'VIEWLEVELCACHEDFILTERGROUP')");
			st.execute("INSERT INTO ReportFilter (ReportId, FilterId, FieldTemplateId, FilterAlertCode, ViewLevelCachedFilterGroupId) VALUES (0, 90203, " + region
					+ ", 'FILTER', " + amount + ")");
			// Both formats carry EntityId 90203, one as a FILTER entity and one as a REPORTFIELD
			// entity of another report; only the first belongs to the filter.
			st.execute("INSERT INTO ReportFormat (ReportId, EntityCode, EntityId, FormatTypeCode, FormatCode)"
					+ " VALUES (0, 'FILTER', 90203, 'FILTERPROMPT', 'DROPDOWN'), (90204, 'REPORTFIELD', 90203, 'ALIGN', 'RIGHT')");
		}
		DBAction action = new DBAction();
		try {
			String codes = "";
			// The entity codes of the selected formats with id 90203 are joined together, so
			// "FILTER" holds only if the FILTER format is selected and the REPORTFIELD one with
			// the same id is not.
			for (ReportFormatBean format : new ReportFormatManager().selectReportFormats(action, 90201))
				codes += Integer.valueOf(90203).equals(format.getEntityId()) ? format.getEntityCode() : "";
			assertEquals("FILTER", codes);
			// The map is keyed by filter id, and filter 90203 has exactly one format, its DROPDOWN
			// prompt.
			assertEquals(1, new ReportFormatManager().selectFilterFormats(action, java.util.Arrays.asList(90203)).get(90203).size());
		} finally {
			action.disconnect();
		}
	}
}
