/*
 * Drives the view wizard page by page through a logged-on WebApp.Client and checks both the
 * returned HTML and the repository rows, read with SQL through SourceView.repository. The helpers
 * chain the wizard steps: start opens a view of a type on the prepared source, sqlView and
 * tableView carry it on to the fields or summary page, and each post hands on the page before it.
 * Wizard state is read from the MIForm in the client's session, and several tests call the view
 * process methods directly with that form and the session's SessionBean. Most tests first call
 * SourceView.view() to prepare the data source, its SALES table and an open view; the rest call
 * WebApp.start() and insert rows directly with execute.
 */
package com.brinorix.mi.web.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import org.junit.Test;

import com.brinorix.data.SessionBean;
import com.brinorix.manager.SeqManager;
import com.brinorix.mi.custom.format.NumericFormatter;
import com.brinorix.mi.data.ReportFieldTemplateBean;
import com.brinorix.mi.data.ReportWrapperBean;
import com.brinorix.mi.data.ViewElementWrapperBean;
import com.brinorix.mi.interfaces.ssrs.ReportServicesReportFilter;
import com.brinorix.mi.interfaces.ssrs.ReportServicesReportResult;
import com.brinorix.mi.manager.ReportViewRltshpManager;
import com.brinorix.mi.models.report.ReportDefinitionModelImpl;
import com.brinorix.mi.process.MIViewProcess;
import com.brinorix.mi.process.ReportDefinitionProcess;
import com.brinorix.mi.process.ReportSaveProcess;
import com.brinorix.mi.report.ReportFixture;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.test.SourceView;
import com.brinorix.test.WebApp;
import com.brinorix.util.DBAction;

/** The view wizard: category, source and type, tables, SQL, procedures, fields, security, summary, save, activation, edit. */
public class ViewBuilderTest {

	/**
	 * Every step posts from the page the previous step returned, and the next page's HTML comes
	 * back for the following step.
	 */
	private static String post(WebApp.Client client, String page, String path, String... fields) throws Exception {
		return SourceView.post(client, page, path, fields);
	}

	/**
	 * Returns the single value of the query. Callers compare it with text, cast it to Integer,
	 * Number or BigDecimal, or treat null as no row yet, as the scheduler wait does.
	 */
	private static Object repository(String sql) throws Exception {
		return SourceView.repository(sql);
	}

	/** Starts a view of the type on the source; the view initial page with the source's objects. */
	private static String start(WebApp.Client client, String type) throws Exception {
		String page = client.get("/MIPreViewCreate.i4");
		// The pre page opens a new view, and setSource binds it to the prepared source with the
		// given type code, such as FREEHANDSQL, EXISTING, PROCEDURE, COMPOSITE or DRAGANDDROP.
		return post(client, page, "/MIViewInitial.i4", "action", "setSource", "rvb.sourceId", "" + SourceView.source(), "rvb.viewTypeCode", type);
	}

	/** A freehand SQL view through the wizard: the fields page it ends on. */
	private static String sqlView(WebApp.Client client, String description, String sql) throws Exception {
		String page = post(client, start(client, "FREEHANDSQL"), "/MIViewInitial.i4", "action", "next", "rvb.viewDescription", description,
				"rvb.categoryCode", SourceView.CATEGORY);
		// The initial page takes the description and category, and the SQL page then takes the
		// statement and moves on to the fields page.
		return post(client, page, "/MIViewSQL.i4", "action", "next", "viewSQL", sql);
	}

	/** A view over SALES with its two fields through the wizard, not yet active: the summary page it ends on. */
	private static String tableView(WebApp.Client client, String description) throws Exception {
		// existingViewIndex 0 picks the first object the source lists.
		String page = post(client, start(client, "EXISTING"), "/MIViewInitial.i4", "action", "next", "existingViewIndex", "0",
				"rvb.viewDescription", description, "rvb.categoryCode", SourceView.CATEGORY);
		// One entry per field, separated by ';', with '|' between and after its parts: a column,
		// SALES and a running number.
		page = post(client, page, "/MIViewFields.i4", "action", "insertField", "subAction", "REGION|SALES|1|;AMOUNT|SALES|2|");
		return post(client, page, "/MIViewFields.i4", "action", "next");
	}

	private static void execute(String sql) throws Exception {
		// Writes straight to the in-memory repository database that the web app uses, so tests can
		// set up rows the pages cannot make; each call opens and closes its own connection.
		try (Connection c = DriverManager.getConnection("jdbc:hsqldb:mem:mitest", "SA", ""); Statement s = c.createStatement()) {
			s.execute(sql);
		}
	}

	/**
	 * A drag and drop view with a virtual table, as the builder stores it (dropping one there stops
	 * at the licence check), opened for editing: the virtual table's element id.
	 */
	private static String virtualElement(WebApp.Client client) throws Exception {
		post(client, start(client, "DRAGANDDROP"), "/MIViewInitial.i4", "action", "next", "rvb.viewDescription", "Dropped",
				"rvb.categoryCode", SourceView.CATEGORY);
		// A fresh id from the sequence manager keeps the inserted row apart from the ids the app
		// hands out.
		Integer id = SeqManager.getNextObjectiveId(null);
		// The VIRTUAL row hangs under the draft view the wizard just stored, on the same source,
		// so editing that draft finds it as an element.
		execute("INSERT INTO ReportView (ViewId, ParentViewId, SourceId, ViewTypeCode, ViewStatusCode, ViewDescription) VALUES ("
				+ id + ", " + form(client).getRvb().getViewId() + ", " + SourceView.source() + ", 'VIRTUAL', 'OPEN', 'Virtual')");
		return id.toString();
	}

	/** The number of open sessions of the data source's database. */
	private static long dataSessions() throws Exception {
		// The count includes this method's own connection, so two calls made the same way compare
		// alike.
		try (Connection c = DriverManager.getConnection(SourceView.DATA_URL, "SA", ""); Statement s = c.createStatement();
				java.sql.ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM INFORMATION_SCHEMA.SYSTEM_SESSIONS")) {
			rs.next();
			return rs.getLong(1);
		}
	}

	/** A report server parameter as the report server's client reads it: a name and its list of values, or none. */
	private static ReportServicesReportFilter serverParameter(String name, Map<String, String> values) throws Exception {
		ReportServicesReportFilter filter = new ReportServicesReportFilter();
		// The name and validValues fields are set by reflection; a null map leaves the parameter
		// without a list of values.
		java.lang.reflect.Field field = ReportServicesReportFilter.class.getDeclaredField("name");
		field.setAccessible(true);
		field.set(filter, name);
		field = ReportServicesReportFilter.class.getDeclaredField("validValues");
		field.setAccessible(true);
		field.set(filter, values);
		return filter;
	}

	private static MIForm form(WebApp.Client client) {
		// The form stays in the session under "MIForm" between requests, so tests read the
		// wizard's state from it after each post.
		return (MIForm) client.session().getAttribute("MIForm");
	}

	@Test
	public void wizardBuildsAnActiveViewOverATable() throws Exception {
		Integer id = SourceView.view();
		// The concatenation reads, for example, "TABLE OPEN" followed by the category code.
		assertEquals("TABLE OPEN " + SourceView.CATEGORY, repository("SELECT ViewTypeCode || ' ' || ViewStatusCode || ' ' || CategoryCode FROM ReportView WHERE ViewId = " + id));
		// GROUP_CONCAT ordered by column name joins the rows with commas, so AMOUNT comes before
		// REGION whatever order they were stored in.
		assertEquals("AMOUNT MEASURE,REGION DIMENSION", repository(
				"SELECT GROUP_CONCAT(ColumnName || ' ' || FieldTypeCode ORDER BY ColumnName) FROM ReportFieldTemplate WHERE ViewId = " + id));
		// the category added on the way
		assertEquals(1, ((Number) repository("SELECT COUNT(*) FROM OrgReferenceCode WHERE RefTypeCode = 'VIEWCATEGORY' AND RefCode = '" + SourceView.CATEGORY + "'")).intValue());
	}

	@Test
	public void freehandSqlViewOffersTheColumnsOfItsSql() throws Exception {
		SourceView.view();
		WebApp.Client client = new WebApp.Client();
		client.logonAsAdmin();
		String page = start(client, "FREEHANDSQL");
		assertTrue(page, page.contains("name=\"rvb.viewDescription\"") && page.contains("name=\"rvb.categoryCode\""));
		page = post(client, page, "/MIViewInitial.i4", "action", "next", "rvb.viewDescription", "Big sales", "rvb.categoryCode", SourceView.CATEGORY);
		// the tables of the source to write the SQL with, and the SQL's input
		assertTrue(page, page.contains("<title>View SQL</title>") && page.contains("<textarea name=\"viewSQL\""));
		assertTrue(page, page.contains("<td>SALES</td>"));
		// The alias AREA is validated first, and the form's result map then holds OK under RESULT.
		page = post(client, page, "/MIViewSQL.i4", "action", "validateSQL", "viewSQL", "SELECT REGION AS AREA FROM SALES WHERE AMOUNT > 5");
		assertEquals("OK", form(client).getResultMap().get("RESULT"));
		page = post(client, page, "/MIViewSQL.i4", "action", "next");
		assertTrue(page, page.contains("<title>View Fields</title>"));
		// The fields page lists the alias AREA and not REGION, so the columns come from the SQL's
		// result.
		assertTrue(page, page.contains("<td>AREA</td>"));
		// The view row is already stored with its type before it is activated.
		assertEquals("FREEHANDSQL", repository("SELECT ViewTypeCode FROM ReportView WHERE ViewDescription = 'Big sales'"));
	}

	@Test
	public void formatterParametersOfAFieldAreOfferedAndStored() throws Exception {
		SourceView.view();
		WebApp.Client client = new WebApp.Client();
		client.logonAsAdmin();
		String page = sqlView(client, "Formatted", "SELECT AMOUNT FROM SALES");
		page = post(client, page, "/MIViewFields.i4", "action", "insertField", "subAction", "AMOUNT|FORMATTED|1|");
		// Only one field was inserted, so the first key of the template map is its id.
		Integer field = form(client).getTemplateMap().keySet().iterator().next();
		page = post(client, page, "/MIViewFields.i4", "action", "editField", "subAction", "" + field);
		// The parameter's input is named from the formatter's class name and the DECIMALPLACES
		// key, inside formatParameter(...).
		String parameter = "formatParameter(" + NumericFormatter.class.getName() + "|DECIMALPLACES)";
		assertTrue(page, page.contains("name=\"" + parameter + "\""));
		post(client, page, "/MIViewFields.i4", "action", "activateandsave", parameter, "3");
		// The posted 3 is stored against the field's id under DECIMALPLACES.
		assertEquals("3", repository("SELECT ParameterValue FROM ReportFieldParameter WHERE ParameterKey = 'DECIMALPLACES' AND EntityId = " + field));
	}

	@Test
	public void invalidSqlIsReportedWithTheDatabaseError() throws Exception {
		SourceView.view();
		WebApp.Client client = new WebApp.Client();
		client.logonAsAdmin();
		String page = post(client, start(client, "FREEHANDSQL"), "/MIViewInitial.i4", "action", "next", "rvb.viewDescription", "Broken",
				"rvb.categoryCode", SourceView.CATEGORY);
		page = post(client, page, "/MIViewSQL.i4", "action", "validateSQL", "viewSQL", "SELECT NOTHERE FROM SALES");
		// The page shows the database's error, which names the missing column, and marks the SQL
		// as an error.
		assertTrue(page, page.contains("NOTHERE"));
		assertTrue(page, page.contains("<label>Sql error</label> true"));
	}

	@Test
	public void editingAnOpenViewMakesADraftThatReplacesItOnActivation() throws Exception {
		SourceView.view();
		WebApp.Client client = new WebApp.Client();
		client.logonAsAdmin();
		String page = sqlView(client, "North sales", "SELECT REGION, AMOUNT FROM SALES WHERE REGION = 'North'");
		page = post(client, page, "/MIViewFields.i4", "action", "insertField", "subAction", "REGION|SALES|1|;AMOUNT|SALES|2|");
		page = post(client, page, "/MIViewFields.i4", "action", "next");
		page = post(client, page, "/MIViewSummary.i4", "action", "activate");
		// The OPEN row of this description is the view the summary just activated.
		Integer id = (Integer) repository("SELECT ViewId FROM ReportView WHERE ViewDescription = 'North sales' AND ViewStatusCode = 'OPEN'");
		assertNotNull(page, id);

		// a new session lists the view; edit it as a clone
		client = new WebApp.Client();
		// A new client starts a fresh session, and the page returned by its logon is the page the
		// edit is posted from.
		page = post(client, client.logonAsAdmin(), "/MIDataSource.i4", "action", "editView", "chk", "" + id);
		assertTrue(page, page.contains("<title>View Edit Type</title>") && page.contains("<option value=\"CLONE\"") && page.contains("value=\"edit\""));
		page = post(client, page, "/MIViewEditType.i4", "action", "edit", "editType", "CLONE");
		// the clone opens on the page of its type
		assertTrue(page, page.contains("<title>View SQL</title>"));
		// The clone is a DRAFT row whose parent is the open view.
		Integer clone = (Integer) repository("SELECT ViewId FROM ReportView WHERE ParentViewId = " + id + " AND ViewStatusCode = 'DRAFT'");
		assertNotNull(clone);
		page = post(client, page, "/MIViewSQL.i4", "action", "next");
		page = post(client, page, "/MIViewFields.i4", "action", "next");
		page = post(client, page, "/MIViewSummary.i4", "action", "activate");
		// a view with a parent is checked first: no reports use it
		assertTrue(page, page.contains("<title>View Activate</title>"));
		assertTrue(page, page.contains("REPORTS"));
		page = post(client, page, "/MIViewActivate.i4", "action", "confirm");
		assertTrue(page, page.contains("<title>View Summary</title>"));
		// Confirming swaps them: the original becomes REPLACED and the clone OPEN.
		assertEquals("REPLACED", repository("SELECT ViewStatusCode FROM ReportView WHERE ViewId = " + id));
		assertEquals("OPEN", repository("SELECT ViewStatusCode FROM ReportView WHERE ViewId = " + clone));

		// the edit rolled back from the summary through the rollback page
		page = post(client, page, "/MIViewSummary.i4", "action", "rollback");
		assertTrue(page, page.contains("name=\"editType\" value=\"ROLLBACK\"") && page.contains("value=\"edit\""));
		page = post(client, page, "/MIViewEditType.i4", "action", "edit", "editType", "ROLLBACK");
		assertTrue(page, page.contains("<title>View Summary</title>"));
		// Rollback swaps them back: the original is OPEN again and the clone ROLLEDBACK.
		assertEquals("OPEN", repository("SELECT ViewStatusCode FROM ReportView WHERE ViewId = " + id));
		assertEquals("ROLLEDBACK", repository("SELECT ViewStatusCode FROM ReportView WHERE ViewId = " + clone));
	}

	@Test
	public void firstTableOfTheSourceIsPreselected() throws Exception {
		SourceView.view();
		WebApp.Client client = new WebApp.Client();
		client.logonAsAdmin();
		// existingViewIndex is not posted here, yet the wizard still reaches the fields page.
		String page = post(client, start(client, "EXISTING"), "/MIViewInitial.i4", "action", "next", "rvb.viewDescription", "Preselected",
				"rvb.categoryCode", SourceView.CATEGORY);
		assertTrue(page, page.contains("<title>View Fields</title>"));
	}

	@Test
	public void twoFieldsAreEditedTogether() throws Exception {
		SourceView.view();
		WebApp.Client client = new WebApp.Client();
		client.logonAsAdmin();
		String page = post(client, start(client, "EXISTING"), "/MIViewInitial.i4", "action", "next", "existingViewIndex", "0",
				"rvb.viewDescription", "Together", "rvb.categoryCode", SourceView.CATEGORY);
		page = post(client, page, "/MIViewFields.i4", "action", "insertField", "subAction", "REGION|SALES|1|;AMOUNT|SALES|2|");
		// Both field ids are posted as repeated chk values, which puts the form into multi-edit.
		String[] ids = form(client).getTemplateMap().keySet().stream().map(String::valueOf).toArray(String[]::new);
		page = post(client, page, "/MIViewFields.i4", "action", "edit", "chk", ids[0], "chk", ids[1]);
		assertTrue(page, form(client).isMultiEdit());
		page = post(client, page, "/MIViewFields.i4", "action", "close");
		// Closing the joint edit must not end in the general error message.
		assertFalse(page, page.contains("<li>The request could not be processed.</li>"));
		assertTrue(page, page.contains("<title>View Fields</title>"));
	}

	@Test
	public void ownDraftIsEditedFromItsSummary() throws Exception {
		SourceView.view();
		WebApp.Client client = new WebApp.Client();
		client.logonAsAdmin();
		// tableView ends on the summary of the user's own draft, so Edit there opens the edit type
		// page, and Cancel goes back.
		String page = post(client, tableView(client, "Own draft"), "/MIViewSummary.i4", "action", "edit");
		assertTrue(page, page.contains("<title>View Edit Type</title>"));
		page = post(client, page, "/MIViewEditType.i4", "action", "cancel");
		assertTrue(page, page.contains("<title>View Summary</title>"));
	}

	@Test
	public void summaryOfAnOpenViewShowsItsFieldsAndData() throws Exception {
		Integer id = SourceView.view();
		WebApp.Client client = new WebApp.Client();
		// The view action takes the view id as subAction and opens its summary.
		String page = post(client, client.logonAsAdmin(), "/MIDataSource.i4", "action", "view", "subAction", "" + id);
		assertTrue(page, page.contains("<title>View Summary</title>"));
		assertTrue(page, page.contains("<td>AMOUNT</td>"));
		page = post(client, page, "/MIViewSummary.i4", "action", "DataTab");
		// DataTab loads the view's rows into the form's search results, four rows with South and
		// 20 in one of them.
		List<?> rows = form(client).getSearchResults();
		assertEquals(page, 4, rows.size());
		assertTrue(java.util.Arrays.deepToString(rows.toArray()), java.util.Arrays.deepToString(rows.toArray()).contains("South, 20"));
	}

	/** A view made through the pages is activated, each tab opened and a report started on it by the summary page's buttons; Run report opens a report listed on its Reports tab. */
	@Test
	public void summaryPageActivatesTheViewOpensItsTabsAndStartsAReport() throws Exception {
		SourceView.view();
		// a report category to start the report in
		ReportFixture.create();
		WebApp.Client client = new WebApp.Client();
		client.logonAsAdmin();
		String page = tableView(client, "Summary sales");
		Integer id = form(client).getRvb().getViewId();
		// Each action's button is looked for on the page the previous action returned, so
		// createReport, which leaves the summary, has to stay last.
		for (String action : new String[] { "activate", "SQLTab", "DataTab", "ReportsTab", "ColumnsTab", "JoinsTab", "ElementsTab", "StatsTab",
				"SecurityTab", "CacheTab", "createReport" }) {
			assertTrue(action, page.contains("name=\"action\" value=\"" + action + "\""));
			page = post(client, page, "/MIViewSummary.i4", "action", action);
			assertFalse(action + page, page.contains("<li>The request could not be processed.</li>"));
		}
		assertEquals("OPEN", repository("SELECT ViewStatusCode FROM ReportView WHERE ViewId = " + id));
		assertTrue(page, page.contains("<title>Pre Report Data</title>"));
		ReportWrapperBean report = form(client).getRwb();
		// The report started from the summary is built on the activated view.
		assertEquals(id, report.getReportHeader().getViewId());

		// the report given its fields as the report editor saves them (its AJAX calls are refused without a licence)
		String fields = "{\"fieldTemplateId\":REGION,\"outputLocation\":\"COLUMN\",\"sortOrder\":1},"
				+ "{\"fieldTemplateId\":AMOUNT,\"outputLocation\":\"COLUMN\",\"sortOrder\":2,\"aggregationType\":\"SUM\"}";
		// Column names stand in the JSON until here and are replaced by the report's field
		// template ids; if REGION's id were 17, "fieldTemplateId":REGION would become
		// "fieldTemplateId":17.
		for (ReportFieldTemplateBean t : report.getReportFieldTemplates().values())
			fields = fields.replace(t.getColumnName(), String.valueOf(t.getFieldTemplateId()));
		SessionBean session = (SessionBean) client.session().getAttribute("SessionData");
		ReportDefinitionProcess.applyReportModel(report, ReportDefinitionModelImpl.fromJSON("{\"reportId\":" + report.getReportId()
				+ ",\"tableDisplay\":true,\"fields\":[" + fields + "],\"filters\":[]}"), session);
		// A null result means the save met no error.
		assertEquals(null, ReportSaveProcess.saveReport(report, session));
		// the Reports tab lists it, and Run report opens it
		page = post(client, client.get("/MIPreViewSummary.i4"), "/MIViewSummary.i4", "action", "ReportsTab");
		assertTrue(page, page.contains("<td>" + report.getReportId() + "</td>"));
		post(client, page, "/MIViewSummary.i4", "action", "runReport", "subAction", "" + report.getReportId());
		// Run report redirects to the runner with the report's publish UUID.
		assertTrue(client.path, client.path.startsWith("/RunReport.i4?reportUUID=" + report.getReportHeader().getPublishUUID()));
		page = post(client, client.get("/MIPreReportOutput.i4"), "/MIReportOutput.i4", "action", "instanceRefresh", "subAction", "0");
		// The output shows one row per region with its amount.
		assertTrue(page, page.contains("<td>North</td><td>15</td>") && page.contains("<td>South</td><td>20</td>"));
	}

	/** A cache schedule made on the summary page with the data source and frequency it offers, which the scheduler runs. */
	@Test
	public void cacheScheduleMadeOnTheSummaryPageIsRunByTheScheduler() throws Exception {
		SourceView.view();
		WebApp.Client client = new WebApp.Client();
		client.logonAsAdmin();
		String page = post(client, tableView(client, "Cached sales"), "/MIViewSummary.i4", "action", "activate");
		Integer view = form(client).getRvb().getViewId();
		// preCache offers the sources, the frequencies and the refresh button checked below.
		page = post(client, page, "/MIViewSummary.i4", "action", "preCache");
		assertTrue(page, page.contains("<option value=\"" + SourceView.source() + "\">" + SourceView.SOURCE + "</option>")
				&& page.contains("<option value=\"MINUTES\">MINUTES</option>") && page.contains("value=\"refreshCached\""));
		page = post(client, page, "/MIViewSummary.i4", "action", "createCache", "cacheView.sourceId", "" + SourceView.source(),
				"cacheView.resultUpdateCode", "SCHEDULED", "cacheSchedule.tsb.frequencyTypeCode", "MINUTES", "cacheSchedule.minutes", "5");
		// The cache is its own CACHED, OPEN view whose parent is the summarised view.
		Integer cache = (Integer) repository("SELECT ViewId FROM ReportView WHERE ViewTypeCode = 'CACHED' AND ViewStatusCode = 'OPEN' AND ParentViewId = " + view);
		// In SQL, joining a null with || gives null, so the status reads null until a run has
		// stored LastRunStatus, and then reads, for example, "MINUTES 5 SUCCESS".
		String status = "SELECT FrequencyTypeCode || ' ' || FrequencyUnit || ' ' || LastRunStatus FROM TaskSchedule WHERE ScheduleUnitId = " + cache;
		post(client, page, "/MIViewSummary.i4", "action", "refreshCached");
		// Waits up to 50 polls of 200 ms, about ten seconds, for the scheduler's run.
		for (int i = 0; i < 50 && repository(status) == null; i++)
			Thread.sleep(200);
		assertEquals("MINUTES 5 SUCCESS", repository(status));
		try (Connection c = DriverManager.getConnection(SourceView.DATA_URL, "SA", ""); Statement s = c.createStatement();
				java.sql.ResultSet rs = s.executeQuery("SELECT COUNT(*) FROM YFTT" + cache)) {
			assertTrue(rs.next());
			assertEquals(3, rs.getInt(1));
		}
	}

	/** Conditions of a view element saved in a new order keep that order. */
	@Test
	public void viewFiltersSavedInANewOrderKeepIt() throws Exception {
		WebApp.start();
		// Two filters of view 90300, REGION at order 0 and AMOUNT at order 1.
		execute("INSERT INTO ReportViewRltshp (ReportViewRltshpId, ParentViewId, RelationshipTypeCode, ParentColumnName, OrderNumber)"
				+ " VALUES (90301, 90300, 'FILTER', 'REGION', 0), (90302, 90300, 'FILTER', 'AMOUNT', 1)");
		ViewElementWrapperBean element = new ViewElementWrapperBean();
		DBAction action = new DBAction();
		try {
			element.setFilters(new ReportViewRltshpManager().selectReportViewFilters(action, 90300));
		} finally {
			// The connection is released in finally even if the select fails.
			action.disconnect();
		}
		java.util.Collections.reverse(element.getFilters());
		// After the reversal AMOUNT is first in the list, so saving by list position gives it
		// order 0, and REGION order 1.
		assertEquals(null, MIViewProcess.saveViewFilters(element));
		assertEquals("AMOUNT", repository("SELECT ParentColumnName FROM ReportViewRltshp WHERE ParentViewId = 90300 AND OrderNumber = 0"));
	}

	@Test
	public void procedureViewCallsTheProcedureWithItsParameters() throws Exception {
		SourceView.view();
		try (Connection c = DriverManager.getConnection(SourceView.DATA_URL, "SA", ""); Statement s = c.createStatement()) {
			// The procedure returns one result set, the SALES rows of the region passed as R.
			s.execute("CREATE PROCEDURE SALES_OF(IN R VARCHAR(20)) READS SQL DATA DYNAMIC RESULT SETS 1 BEGIN ATOMIC "
					+ "DECLARE C CURSOR WITH RETURN FOR SELECT REGION, AMOUNT FROM SALES WHERE REGION = R; OPEN C; END");
		}
		WebApp.Client client = new WebApp.Client();
		client.logonAsAdmin();
		String page = start(client, "PROCEDURE");
		int index = 0;
		// The source's procedures are listed in the form's search results as maps, and the
		// position of SALES_OF there is posted as existingViewIndex.
		while (!"SALES_OF".equals(((Map<?, ?>) form(client).getSearchResults().get(index)).get("PROCEDURE_NAME")))
			index++;
		page = post(client, page, "/MIViewInitial.i4", "action", "next", "existingViewIndex", "" + index, "rvb.categoryCode", SourceView.CATEGORY);
		assertTrue(page, page.contains("<title>View Procedure</title>"));
		// The value of parameter R is posted under parameterValue followed by the parameter's
		// name.
		page = post(client, page, "/MIViewProcedure.i4", "action", "submit", "parameterValueR", "North");
		// the parameter is stored and the call's result columns are shown
		assertTrue(page, page.contains("<td>R</td><td></td><td>R</td><td></td><td>PARAMETER_TEXT</td><td>North</td>"));
		assertTrue(page, page.contains("<td>AMOUNT</td>"));
		page = post(client, page, "/MIViewProcedure.i4", "action", "next");
		assertTrue(page, page.contains("<title>View Fields</title>"));
		assertTrue(page, page.contains("<td>REGION</td>"));
	}

	/** A procedure view made in one call is named by the procedure and its schema, as the wizard names it. */
	@Test
	public void simpleProcedureViewIsNamedWithTheProcedureSchema() throws Exception {
		SourceView.view();
		try (Connection c = DriverManager.getConnection(SourceView.DATA_URL, "SA", ""); Statement s = c.createStatement()) {
			s.execute("CREATE PROCEDURE ALL_SALES() READS SQL DATA DYNAMIC RESULT SETS 1 BEGIN ATOMIC "
					+ "DECLARE C CURSOR WITH RETURN FOR SELECT REGION, AMOUNT FROM SALES; OPEN C; END");
		}
		WebApp.Client client = new WebApp.Client();
		client.logonAsAdmin();
		SessionBean session = (SessionBean) client.session().getAttribute("SessionData");
		// The view is made in one call, without the wizard's pages.
		Integer id = MIViewProcess.createSimpleStoredProcedureView("All sales", "All sales", SourceView.source(), session, "ALL_SALES").getViewId();
		// The name is the quoted schema and procedure; PUBLIC is the default schema of the HSQLDB
		// data database.
		assertEquals("\"PUBLIC\".\"ALL_SALES\"", repository("SELECT ViewName FROM ReportView WHERE ViewId = " + id));
	}

	/** A field saved on its own as a new field is stored with its UUID. */
	@Test
	public void newFieldSavedOnItsOwnIsStoredWithItsUUID() throws Exception {
		SourceView.view();
		WebApp.Client client = new WebApp.Client();
		client.logonAsAdmin();
		sqlView(client, "Single field", "SELECT REGION FROM SALES");
		MIForm form = form(client);
		// The copy of the first available field is given a group, an OPEN status and a fresh id,
		// put into the template map and made the form's current field before the save.
		ReportFieldTemplateBean field = form.getAvailableFields().get(0).duplicate();
		field.setGroupCode("SALES");
		field.setStatusCode("OPEN");
		field.setFieldTemplateId(MIViewProcess.getNextFieldTemplateId());
		form.getTemplateMap().put(field.getFieldTemplateId(), field);
		form.setRftb(field);
		// A null result means the save met no error.
		assertEquals(null, MIViewProcess.saveViewField(form, false));
		assertNotNull(repository("SELECT FieldUUID FROM ReportFieldTemplate WHERE FieldTemplateId = " + field.getFieldTemplateId()));
	}

	/** Going on with a composite view checks that the source lets tables be made, and gives the source's connection back. */
	@Test
	public void compositeViewCheckGivesTheSourceConnectionBack() throws Exception {
		SourceView.view();
		WebApp.Client client = new WebApp.Client();
		client.logonAsAdmin();
		String page = post(client, start(client, "COMPOSITE"), "/MIViewInitial.i4", "action", "next", "rvb.viewDescription", "Composite",
				"rvb.categoryCode", SourceView.CATEGORY);
		assertFalse(page, page.contains("<li>The request could not be processed.</li>"));
		// The baseline is taken after one run, and three more runs must leave the number of
		// sessions unchanged.
		long sessions = dataSessions();
		for (int i = 0; i < 3; i++)
			post(client, start(client, "COMPOSITE"), "/MIViewInitial.i4", "action", "next", "rvb.viewDescription", "Composite",
					"rvb.categoryCode", SourceView.CATEGORY);
		assertEquals(sessions, dataSessions());
	}

	/** Cached values reloaded from a report server keep the values of its parameters when one of them takes any value. */
	@Test
	public void reportServerCachedValuesSkipAParameterWithoutAList() throws Exception {
		WebApp.start();
		execute("INSERT INTO CachedFilter (CachedFilterId, ReportId, FilterIndex) VALUES (90401, 90400, 1)");
		// A stale cached value, 'Old', for the filter at index 1 of report 90400.
		execute("INSERT INTO CachedFilterValue (CachedFilterId, FilterIndex, CachedFilterRowId, CachedValue) VALUES (90401, 1, 0, 'Old')");
		ReportServicesReportResult result = new ReportServicesReportResult();
		// The parameter without a list comes first, so the listed one sits at position 1, the
		// index of the cached filter.
		result.getFilters().add(serverParameter("ANYTEXT", null));
		result.getFilters().add(serverParameter("SERVERAREA", Collections.singletonMap("N", "North")));
		WebApp.Client client = new WebApp.Client();
		client.logonAsAdmin();
		MIViewProcess.saveNewSSRSCachedValues(result, 90400, (SessionBean) client.session().getAttribute("SessionData"));
		// Only the key N of the listed parameter is stored, not its label North, and Old is gone.
		assertEquals("N", repository("SELECT GROUP_CONCAT(CachedValue) FROM CachedFilterValue WHERE CachedFilterId = 90401"));
	}

	@Test
	public void restrictedViewGoesThroughTheSecurityStep() throws Exception {
		SourceView.view();
		WebApp.Client client = new WebApp.Client();
		client.logonAsAdmin();
		String page = sqlView(client, "Secured sales", "SELECT REGION, AMOUNT FROM SALES");
		page = post(client, page, "/MIViewFields.i4", "action", "insertField", "subAction", "REGION|SALES|1|");
		// ACCESSLEVEL sends the wizard through the security page instead of straight to the
		// summary.
		page = post(client, page, "/MIViewFields.i4", "action", "next", "rvb.accessCode", "ACCESSLEVEL");
		// the creator gets full access
		assertTrue(page, page.contains("<title>View Security</title>"));
		assertTrue(page, page.contains("System Administrator"));
		page = post(client, page, "/MIViewSecurity.i4", "action", "next");
		assertTrue(page, page.contains("<title>View Summary</title>"));
		// The creator's access level on the saved view is DELETE.
		assertEquals("DELETE", repository("SELECT a.AccessLevelCode FROM AccessLevel a, ReportView v WHERE a.EntityTypeCode = 'REPORTVIEW'"
				+ " AND a.EntityId = v.ViewId AND v.ViewDescription = 'Secured sales'"));
	}

	@Test
	public void saveStepStoresTheTestDateOfTheView() throws Exception {
		SourceView.view();
		WebApp.Client client = new WebApp.Client();
		client.logonAsAdmin();
		String page = sqlView(client, "Dated sales", "SELECT REGION FROM SALES");
		page = post(client, page, "/MIViewFields.i4", "action", "insertField", "subAction", "REGION|SALES|1|");
		page = post(client, page, "/MIViewFields.i4", "action", "next");
		page = post(client, page, "/MIViewSummary.i4", "action", "next");
		assertTrue(page, page.contains("<title>View Save</title>"));
		page = post(client, page, "/MIViewSave.i4", "action", "save", "start.y", "2026", "start.m", "3", "start.d", "4");
		assertTrue(page, page.contains("<title>View Summary</title>") && page.contains("<label>Start</label> 2026-03-04"));
		// The start date is stored as the number 20260304000000, year, month, day and then zeros
		// for the time; compareTo ignores the decimal scale.
		assertEquals(0, new java.math.BigDecimal("20260304000000").compareTo((java.math.BigDecimal) repository(
				"SELECT TestSQLDateTime FROM ReportView WHERE ViewDescription = 'Dated sales'")));
	}

	@Test
	public void dragBuilderListsTheTablesOfTheSource() throws Exception {
		SourceView.view();
		WebApp.Client client = new WebApp.Client();
		client.logonAsAdmin();
		String page = post(client, start(client, "DRAGANDDROP"), "/MIViewInitial.i4", "action", "next", "rvb.viewDescription", "Dragged",
				"rvb.categoryCode", SourceView.CATEGORY);
		assertTrue(page, page.contains("<title>View Drag</title>"));
		assertTrue(page, page.contains("<td>SALES</td>"));
		// The drag and drop view is stored as a draft as soon as the initial page is passed.
		assertEquals("DRAGANDDROP DRAFT", repository("SELECT ViewTypeCode || ' ' || ViewStatusCode FROM ReportView WHERE ViewDescription = 'Dragged'"));
	}

	@Test
	public void viewInfoGoesToThePageItNames() throws Exception {
		Integer id = SourceView.view();
		WebApp.Client client = new WebApp.Client();
		post(client, client.logonAsAdmin(), "/MIDataSource.i4", "action", "view", "subAction", "" + id);
		// The action parameter names the page the info action goes to.
		String page = client.get("/MIViewInfo.i4?action=MIViewSummary");
		assertTrue(page, page.contains("<title>View Summary</title>"));
		assertTrue(page, page.contains("<td>" + id + "</td><td>" + SourceView.VIEW + "</td>"));
	}

	@Test
	public void fieldChangeWithNothingToRemoveReopensTheView() throws Exception {
		Integer id = SourceView.view();
		WebApp.Client client = new WebApp.Client();
		post(client, client.logonAsAdmin(), "/MIDataSource.i4", "action", "view", "subAction", "" + id);
		// the page offers the edit types and Edit, Cancel
		String page = client.get("/jsp/MIViewFieldChange/success.jsp");
		assertTrue(page, page.contains("<option value=\"REMOVE\"") && page.contains("<option value=\"CLOSE\"") && page.contains("value=\"edit\""));
		// REMOVE with no fields to remove goes back to the fields page, and CLOSE to the data
		// source page.
		page = post(client, page, "/MIViewFieldChange.i4", "action", "edit", "editType", "REMOVE");
		assertTrue(page, page.contains("<title>View Fields</title>"));
		assertTrue(page, page.contains("<td>REGION</td>"));
		page = post(client, client.get("/jsp/MIViewFieldChange/success.jsp"), "/MIViewFieldChange.i4", "action", "edit", "editType", "CLOSE");
		assertTrue(page, page.contains("<title>Data Source</title>"));
	}

	@Test
	public void deletedViewIsMarkedDeletedAfterItsReportsAreShown() throws Exception {
		SourceView.view();
		WebApp.Client client = new WebApp.Client();
		client.logonAsAdmin();
		sqlView(client, "Doomed", "SELECT REGION FROM SALES");
		Integer id = (Integer) repository("SELECT ViewId FROM ReportView WHERE ViewDescription = 'Doomed'");
		client = new WebApp.Client();
		// The delete first lists the view's reports; the view is marked DELETED only on
		// confirmation.
		String page = post(client, client.logonAsAdmin(), "/MIDataSource.i4", "action", "deleteView", "chk", "" + id);
		assertTrue(page, page.contains("<h3>Doomed</h3>"));
		assertTrue(page, page.contains("No reports."));
		page = post(client, page, "/MIDataSource.i4", "action", "confirmDeleteView");
		assertTrue(page, page.contains("<title>Administration</title>"));
		assertEquals("DELETED", repository("SELECT ViewStatusCode FROM ReportView WHERE ViewId = " + id));
	}

	@Test
	public void virtualTableIsCheckedThenStoredWithItsColumns() throws Exception {
		SourceView.view();
		WebApp.Client client = new WebApp.Client();
		client.logonAsAdmin();
		String element = virtualElement(client);
		// Opening the view for editing comes before the virtual page is requested with the
		// element's id.
		client.get("/MIPreViewEdit.i4");
		String page = client.get("/MIPreViewVirtual.i4?element=" + element);
		assertTrue(page, page.contains("<title>View Virtual</title>"));
		assertTrue(page, page.contains("value=\"Virtual\""));
		page = post(client, page, "/MIViewVirtual.i4", "action", "validate", "virtualSQL", "SELECT NOTHERE FROM SALES");
		assertTrue(page, page.contains("Reports SQL validate error") && page.contains("NOTHERE"));
		// The trailing semicolon is dropped: the reopened editor shows the SQL without it.
		page = post(client, page, "/MIViewVirtual.i4", "action", "save", "virtualSQL", "SELECT REGION FROM SALES;");
		assertTrue(page, page.contains("Done."));
		// The saved virtual table's row is LOCKED.
		assertEquals("LOCKED", repository("SELECT ViewStatusCode FROM ReportView WHERE ViewId = " + element));
		// The form's view elements are keyed by the element id as text.
		ViewElementWrapperBean velb = form(client).getViewElements().get(element);
		assertTrue(velb.getAvailableFields().toString(), velb.getAvailableFields().containsKey("REGION"));
		// reopened, the editor shows the stored SQL
		page = client.get("/MIPreViewVirtual.i4?element=" + element);
		assertTrue(page, page.contains("value=\"SELECT REGION FROM SALES\""));
		// an element the view does not have
		assertTrue(client.get("/MIPreViewVirtual.i4?element=0").contains("The request could not be processed."));
	}

	/** The panel state posted with the builder's call (which stops at the licence check) is what the panes it keeps open or closed show, as text. */
	@Test
	public void postedPanelStateIsWrittenBack() throws Exception {
		SourceView.view();
		WebApp.Client client = new WebApp.Client();
		client.logonAsAdmin();
		String element = virtualElement(client);
		client.get("/MIPreViewEdit.i4");
		client.post("/MIViewDragAjax.i4", "action", "showProperties", "subAction", element, "toggleStatus(divTableMetadata)", "OPEN");
		MIForm form = form(client);
		// The selected element is set on the form by hand before the HTML is generated.
		form.setSelectedElement(element);
		SessionBean session = (SessionBean) client.session().getAttribute("SessionData");
		String open = "id=\"toggleStatus(divTableMetadata)\" value=\"OPEN\"";
		String html = MIViewProcess.generateTablePropertiesHtml(form, session);
		assertTrue(html, html.contains("class=\"i4viewbuild_options_title_open\" id=\"tdTableMetadata\"") && html.contains(open));
		html = MIViewProcess.generateRenameTableHtml(form, session);
		assertTrue(html, html.contains(open));
		// a state with markup characters comes back as text
		client.post("/MIViewDragAjax.i4", "action", "showProperties", "subAction", element, "toggleStatus(divTableMetadata)", "Half \"open\" & <b>");
		// In the HTML the quote, ampersand and angle brackets become &quot;, &amp;, &lt; and &gt;.
		String escaped = "id=\"toggleStatus(divTableMetadata)\" value=\"Half &quot;open&quot; &amp; &lt;b&gt;\"";
		html = MIViewProcess.generateTablePropertiesHtml(form, session);
		assertTrue(html, html.contains(escaped));
		html = MIViewProcess.generateRenameTableHtml(form, session);
		assertTrue(html, html.contains(escaped));
	}

	@Test
	public void conditionsPageStartsAnEqualConditionAndClosesOpenBrackets() throws Exception {
		SourceView.view();
		WebApp.Client client = new WebApp.Client();
		client.logonAsAdmin();
		String element = virtualElement(client);
		// a condition with two brackets opened and none closed
		execute("INSERT INTO ReportViewRltshp (ParentViewId, RelationshipTypeCode, ParentColumnName, ColumnOperator, ValueOne, BracketsBefore, BracketsAfter)"
				+ " VALUES (" + element + ", 'FILTER', 'REGION', 'EQUAL', 'North', 2, 0)");
		client.get("/MIPreViewEdit.i4");
		String page = client.get("/MIPreViewConditions.i4?viewId=" + element);
		assertTrue(page, page.contains("<title>View Conditions</title>"));
		// a new condition, and the element's conditions with their brackets closed after the last
		assertTrue(page, page.contains("<th>Column operator</th><td>EQUAL</td>"));
		// The stored condition is shown with two brackets after it, closing both that were opened.
		assertTrue(page, page.contains("<td>REGION</td><td>EQUAL</td><td>North</td><td>2</td><td>2</td>"));
	}

	@Test
	public void thirdPartyStepWithNoDataSetFiltersLeavesTheViewNoParameters() throws Exception {
		// no third-party plug-in is installed here, so the data set's filters are none
		SourceView.view();
		WebApp.Client client = new WebApp.Client();
		client.logonAsAdmin();
		sqlView(client, "Outside", "SELECT REGION FROM SALES");
		Integer id = form(client).getRvb().getViewId();
		// A PARAMETER_TEXT row for the view, which the third-party page removes when the data set
		// has no filters.
		execute("INSERT INTO ReportViewRltshp (ParentViewId, ParentColumnName, RelationshipTypeCode) VALUES (" + id + ", 'R', 'PARAMETER_TEXT')");
		String page = client.get("/MIPreViewThirdParty.i4");
		assertTrue(page, page.contains("<title>View Third Party</title>"));
		assertEquals(0, ((Number) repository("SELECT COUNT(*) FROM ReportViewRltshp WHERE ParentViewId = " + id)).intValue());
	}
}
