/*
 * Drives the data source pages through WebApp clients and ReportFixture sessions, with SourceView
 * supplying a shared source and view, posting forms and querying the repository. Most tests log
 * on, open the edit page and post actions in order, each post taking the page the previous one
 * returned. Some tests reach into the session: form returns the MIForm attribute to check or seed
 * state, and request builds a proxy HttpServletRequest on the client's session. That lets
 * MIDataSourceEditAjaxAction run directly against the same form the pages use. Results are checked
 * in rendered labels and table cells and in ReportViewSource, ReportViewSourceParameter and
 * AccessLevel rows.
 */
package com.brinorix.mi.web.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

import org.junit.Test;

import com.brinorix.mi.data.ReportSourceFilterBean;
import com.brinorix.mi.process.MIClientProcess;
import com.brinorix.mi.report.ReportFixture;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.test.SourceView;
import com.brinorix.test.WebApp;

/** The data source pages: edit, test, save, access, client organisations, summary, delete. */
public class DataSourceTest {

	/**
	 * Returns the edit page reached from the given page, with the connection method set to JDBC
	 * for organisation 1; later posts fill the JDBC driver and connection string fields on it.
	 */
	private static String edit(WebApp.Client client, String page) throws Exception {
		return SourceView.post(client, page, "/MIDataSourceEditV71.i4", "action", "refreshConnMethod", "rvsb.connectionMethodCode", "JDBC",
				"rvsb.ipOrg", "1");
	}

	@Test
	public void saveAndCloseStoresTheSourceWithItsConnection() throws Exception {
		// SourceView.source() returns the shared source's id; its stored URL and DRIVER parameter
		// row are what saving wrote.
		Integer id = SourceView.source();
		assertEquals(SourceView.DATA_URL, SourceView.repository("SELECT DatabaseURL FROM ReportViewSource WHERE SourceId = " + id));
		assertEquals("org.hsqldb.jdbc.JDBCDriver", SourceView.repository(
				"SELECT ParameterValue FROM ReportViewSourceParameter WHERE ParameterKey = 'DRIVER' AND SourceId = " + id));
	}

	/** A source on the sales database made by New report's "Create data source" with the fields its page offers; its id. */
	static Integer newReportSource(ReportFixture.Session s, String name) throws Exception {
		// The steps must run in this order: the New report page prepares the session,
		// createDataSource opens the source editor, refreshConnMethod picks JDBC and saveclose
		// stores the source.
		s.get("/MIPreReportInit.i4");
		s.submit("/MIReportInit.i4", "action", "createDataSource");
		s.submit("/MIDataSourceEditV71.i4", "action", "refreshConnMethod", "rvsb.connectionMethodCode", "JDBC");
		s.submit("/MIDataSourceEditV71.i4", "action", "saveclose", "rvsb.sourceName", name, "rvsb.accessCode", "UNSECURE", "rvsb.userName", "SA",
				"SOURCEPARAMETER_DRIVER", "org.hsqldb.jdbc.JDBCDriver", "SOURCEPARAMETER_CONNECTIONSTRING", SourceView.DATA_URL);
		// MAX picks the newest source when a name repeats; the name is placed inside the SQL
		// literal, so it must not contain a quote.
		return (Integer) SourceView.repository("SELECT MAX(SourceId) FROM ReportViewSource WHERE SourceName = '" + name + "'");
	}

	@Test
	public void newReportCreatesANewSourceOfTheOrganisationEachTime() throws Exception {
		ReportFixture.Session s = new ReportFixture.Session();
		newReportSource(s, "Created first");
		newReportSource(s, "Created second");
		// Two calls give two rows of organisation 1, so New report makes a new source each time
		// and does not reuse the first; the LIKE matches both names.
		assertEquals(2, ((Number) SourceView.repository("SELECT COUNT(*) FROM ReportViewSource WHERE IpOrg = 1 AND SourceName LIKE 'Created %'")).intValue());
	}

	@Test
	public void testConnectionListsTheTablesOfTheDatabase() throws Exception {
		// Makes sure the shared source exists before the edit page is opened.
		SourceView.source();
		WebApp.Client client = new WebApp.Client();
		String page = edit(client, client.logonAsAdmin());
		// testConnection with the SA user, the HSQLDB driver and the sales database URL.
		page = SourceView.post(client, page, "/MIDataSourceEditV71.i4", "action", "testConnection", "rvsb.userName", "SA",
				"SOURCEPARAMETER_DRIVER", "org.hsqldb.jdbc.JDBCDriver", "SOURCEPARAMETER_CONNECTIONSTRING", SourceView.DATA_URL);
		// The summary fields report the connection and list the database's SALES table.
		assertTrue(page, page.contains("<label>Availability</label> CONNECTED"));
		assertTrue(page, page.contains("<td>SALES</td>"));
	}

	@Test
	public void newSourceStopsAtTheLicence() throws Exception {
		WebApp.Client client = new WebApp.Client();
		// createSource posted straight from the source list stops with the licence error.
		String page = SourceView.post(client, client.logonAsAdmin(), "/MIDataSource.i4", "action", "createSource");
		assertTrue(page, page.contains("<li>Process licence datasource error.</li>"));
	}

	@Test
	public void restrictedSourceGoesThroughTheAccessStepToTheSummary() throws Exception {
		SourceView.source();
		WebApp.Client client = new WebApp.Client();
		String page = edit(client, client.logonAsAdmin());
		// The ACCESSLEVEL access code makes next go to the access step instead of the summary.
		page = SourceView.post(client, page, "/MIDataSourceEditV71.i4", "action", "next", "rvsb.sourceName", "Restricted source",
				"rvsb.sourceDescription", "Restricted", "rvsb.accessCode", "ACCESSLEVEL", "rvsb.userName", "SA",
				"SOURCEPARAMETER_DRIVER", "org.hsqldb.jdbc.JDBCDriver", "SOURCEPARAMETER_CONNECTIONSTRING", SourceView.DATA_URL);
		// the saving user gets full access
		assertTrue(page, page.contains("<title>Data Source Access</title>"));
		assertTrue(page, page.contains("System Administrator"));
		// next on the access step goes to the summary, which tests the connection again.
		page = SourceView.post(client, page, "/MIDataSourceAccess.i4", "action", "next");
		assertTrue(page, page.contains("<title>Data Source Summary</title>"));
		assertTrue(page, page.contains("<label>Availability</label> CONNECTED"));
		assertTrue(page, page.contains("<td>SALES</td>"));
		// The saved source's AccessLevel row holds DELETE for the saving user.
		assertEquals("DELETE", SourceView.repository("SELECT a.AccessLevelCode FROM AccessLevel a, ReportViewSource s"
				+ " WHERE a.EntityTypeCode = 'REPORTVIEWSOURCE' AND a.EntityId = s.SourceId AND s.SourceName = 'Restricted source'"));
	}

	@Test
	public void deletingAMemberThatIsNotListedKeepsTheListedOnes() throws Exception {
		SourceView.source();
		WebApp.Client client = new WebApp.Client();
		String page = edit(client, client.logonAsAdmin());
		page = SourceView.post(client, page, "/MIDataSourceEditV71.i4", "action", "next", "rvsb.sourceName", "Kept members source",
				"rvsb.sourceDescription", "Restricted", "rvsb.accessCode", "ACCESSLEVEL", "rvsb.userName", "SA",
				"SOURCEPARAMETER_DRIVER", "org.hsqldb.jdbc.JDBCDriver", "SOURCEPARAMETER_CONNECTIONSTRING", SourceView.DATA_URL);
		// 987654 is not a member of this source; the step still moves on and the listed member's
		// DELETE row is stored.
		page = SourceView.post(client, page, "/MIDataSourceAccess.i4", "action", "deleteMember", "subAction", "987654");
		page = SourceView.post(client, page, "/MIDataSourceAccess.i4", "action", "next");
		assertTrue(page, page.contains("<title>Data Source Summary</title>"));
		assertEquals("DELETE", SourceView.repository("SELECT a.AccessLevelCode FROM AccessLevel a, ReportViewSource s"
				+ " WHERE a.EntityTypeCode = 'REPORTVIEWSOURCE' AND a.EntityId = s.SourceId AND s.SourceName = 'Kept members source'"));
	}

	/** The edit page of the shared source, opened from the list of sources of a new session. */
	private static String openSource(WebApp.Client client) throws Exception {
		Integer id = SourceView.source();
		// sourceV71 with the source id as subAction opens that source's edit page.
		return SourceView.post(client, client.logonAsAdmin(), "/MIDataSource.i4", "action", "sourceV71", "subAction", "" + id);
	}

	@Test
	public void openedSourceIsShownForEditing() throws Exception {
		WebApp.Client client = new WebApp.Client();
		String page = openSource(client);
		assertTrue(page, page.contains("<title>Data Source Edit V71</title>"));
		// The source's name is filled into a field value.
		assertTrue(page, page.contains("value=\"" + SourceView.SOURCE + "\""));
		// its stored connection settings
		assertTrue(page, page.contains("name=\"SOURCEPARAMETER_CONNECTIONSTRING\" id=\"SOURCEPARAMETER_CONNECTIONSTRING\" value=\""
				+ SourceView.DATA_URL + "\""));
	}

	@Test
	public void deletingASourceFirstListsTheViewsThatUseIt() throws Exception {
		Integer view = SourceView.view();
		WebApp.Client client = new WebApp.Client();
		// deleteSource with the source ticked in reportChk first shows the source and the views
		// that use it, and deletes nothing yet.
		String page = SourceView.post(client, client.logonAsAdmin(), "/MIDataSource.i4", "action", "deleteSource", "reportChk",
				"" + SourceView.source());
		assertTrue(page, page.contains("<h3>" + SourceView.SOURCE + "</h3>"));
		// Each view row shows its id, its name and its status.
		assertTrue(page, page.contains("<td>" + view + "</td><td>" + SourceView.VIEW + "</td><td>OPEN</td>"));
		SourceView.post(client, page, "/MIDataSource.i4", "action", "cancelDeleteSource");
		// Cancelling empties the form's result map, and the source row remains with its access
		// code.
		assertTrue(form(client).getResultMap().isEmpty());
		assertEquals("UNSECURE", SourceView.repository("SELECT AccessCode FROM ReportViewSource WHERE SourceId = " + SourceView.source()));
	}

	@Test
	public void summaryOfTheSourceOpensItsViews() throws Exception {
		Integer view = SourceView.view();
		WebApp.Client client = new WebApp.Client();
		// next on the edit page of a stored source goes to its summary.
		String page = SourceView.post(client, openSource(client), "/MIDataSourceEditV71.i4", "action", "next");
		assertTrue(page, page.contains("<title>Data Source Summary</title>"));
		// changeTab with VIEWS switches the summary to the views tab.
		page = SourceView.post(client, page, "/MIDataSourceSummary.i4", "action", "changeTab", "subAction", "VIEWS");
		assertTrue(page, page.contains("<label>Tab</label> VIEWS"));
		// view with a view id as subAction opens that view's summary.
		page = SourceView.post(client, page, "/MIDataSourceSummary.i4", "action", "view", "subAction", "" + view);
		assertTrue(page, page.contains("<title>View Summary</title>"));
		assertTrue(page, page.contains("<td>" + view + "</td><td>" + SourceView.VIEW + "</td>"));
	}

	@Test
	public void clientStepListsTheClientOrganisationsAndGoesOnToTheSummary() throws Exception {
		WebApp.Client client = new WebApp.Client();
		String page = openSource(client);
		page = client.get("/MIPreDataSourceClient.i4");
		assertTrue(page, page.contains("<title>Data Source Client</title>"));
		// The form holds as many client organisations as MIClientProcess.loadClientOrgs returns
		// with the arguments shown.
		assertEquals(MIClientProcess.loadClientOrgs(null, 1, false).size(), form(client).getClientOrgList().size());
		page = SourceView.post(client, page, "/MIDataSourceClient.i4", "action", "next");
		assertTrue(page, page.contains("<title>Data Source Summary</title>"));
	}

	@Test
	public void filterRecordsArePagedTwentyAtATime() throws Exception {
		WebApp.Client client = new WebApp.Client();
		openSource(client);
		client.get("/MIDataSourceFilterRecords.i4");
		// Opening the filter records page sets the form's page size to 20.
		assertEquals(20, form(client).getPageSize());
		// no filters: the page cannot move on
		String page = client.post("/MIDataSourceFilterRecords.i4", "action", "next");
		assertTrue(page, page.contains("<label>Page start</label> 0"));
	}

	@Test
	public void nextOnTheLastPageOfFilterRecordsStaysOnIt() throws Exception {
		WebApp.Client client = new WebApp.Client();
		openSource(client);
		client.get("/MIDataSourceFilterRecords.i4");
		// 25 filters are added straight into the session form, giving pages that start at 0 and
		// 20.
		for (int i = 0; i < 25; i++)
			form(client).getExistingFilters().add(new ReportSourceFilterBean());
		String page = client.post("/MIDataSourceFilterRecords.i4", "action", "next");
		// The first next moves from 0 to 20; the second stays at 20, because 20 + 20 is past the
		// 25 filters.
		assertTrue(page, page.contains("<label>Page start</label> 20"));
		page = client.post("/MIDataSourceFilterRecords.i4", "action", "next");
		assertTrue(page, page.contains("<label>Page start</label> 20"));
	}

	/** The source's connection as the connection editor loads it and saves it with data load pooling on: the pools the answer shows. */
	@Test
	public void savedConnectionShowsTheSecondaryPoolOfTheDataLoadSource() throws Exception {
		WebApp.Client client = new WebApp.Client();
		openSource(client);
		MIDataSourceEditAjaxAction action = new MIDataSourceEditAjaxAction();
		// The action runs with null first and last arguments; its content is the connection model
		// as JSON.
		JSONObject model = new JSONObject(action.runAction(null, form(client), request(client, "action", "loadSourceConnection"), null).getContent());
		// the settings of its kind of connection come with it
		assertTrue(model.toString(), model.has("connectionParameters") && model.has("secondaryConnectionPool"));
		// Both pools are turned on with different numbers, so each can be told apart in the
		// answer.
		model.put("primaryConnectionPool", new JSONObject("{\"enabled\":true,\"minConnections\":1,\"maxConnections\":5,\"refreshTime\":10,\"timeOut\":20}"));
		model.put("secondaryConnectionPool", new JSONObject("{\"enabled\":true,\"minConnections\":2,\"maxConnections\":7,\"refreshTime\":30,\"timeOut\":40}"));
		model = new JSONObject(action.runAction(null, form(client),
				request(client, "action", "saveSourceConnection", "json", model.toString()), null).getContent());
		// The primary pool's settings come back as saved.
		assertEquals(5, model.getJSONObject("primaryConnectionPool").getInt("maxConnections"));
		JSONObject secondary = model.getJSONObject("secondaryConnectionPool");
		assertTrue(secondary.toString(), secondary.getBoolean("enabled"));
		// The four secondary values are compared as one string, so a failure shows them all at
		// once.
		assertEquals("2 7 30 40", secondary.getInt("minConnections") + " " + secondary.getInt("maxConnections") + " "
				+ secondary.getInt("refreshTime") + " " + secondary.getInt("timeOut"));
	}

	/** A source whose secondary pool the connection editor turned on, saved from its edit page: its data load source is stored beside it. */
	@Test
	public void sourceSavedWithDataLoadPoolingStoresItsDataLoadSource() throws Exception {
		// Sets up the shared source before a source is made through New report.
		SourceView.source();
		Integer id = newReportSource(new ReportFixture.Session(), "Pooled source");
		WebApp.Client client = new WebApp.Client();
		// Opens the new source's edit page so the session form holds that source.
		String page = SourceView.post(client, client.logonAsAdmin(), "/MIDataSource.i4", "action", "sourceV71", "subAction", "" + id);
		MIDataSourceEditAjaxAction action = new MIDataSourceEditAjaxAction();
		JSONObject model = new JSONObject(action.runAction(null, form(client), request(client, "action", "loadSourceConnection"), null).getContent());
		model.put("secondaryConnectionPool", new JSONObject("{\"enabled\":true,\"minConnections\":2,\"maxConnections\":7,\"refreshTime\":30,\"timeOut\":40}"));
		// Saving the connection updates the session form; the source is stored only by the
		// saveclose that follows.
		action.runAction(null, form(client), request(client, "action", "saveSourceConnection", "json", model.toString()), null);
		SourceView.post(client, page, "/MIDataSourceEditV71.i4", "action", "saveclose");
		// A JDBC-LOAD source whose ProductionSourceId points at the saved source holds the
		// secondary pool's maximum of 7.
		assertEquals(7, ((Number) SourceView.repository("SELECT MaxConnections FROM ReportViewSource WHERE ConnectionMethodCode = 'JDBC-LOAD'"
				+ " AND ProductionSourceId = " + id)).intValue());
	}

	/** A request of the client's session with the parameters name1, value1, name2, value2, ... */
	private static HttpServletRequest request(WebApp.Client client, String... parameters) {
		Map<String, String> values = new HashMap<String, String>();
		// Arguments are read in pairs; a later pair with the same name replaces the earlier value,
		// and an odd count throws ArrayIndexOutOfBoundsException.
		for (int i = 0; i < parameters.length; i += 2)
			values.put(parameters[i], parameters[i + 1]);
		// The proxy answers getParameter from the map (null for a name not given), getSession with
		// the client's session, and null for every other method; a method with a primitive result,
		// such as getContentLength, throws NullPointerException on unboxing.
		return (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(), new Class<?>[] { HttpServletRequest.class },
				(proxy, method, args) -> "getParameter".equals(method.getName()) ? values.get(args[0])
						: "getSession".equals(method.getName()) ? client.session() : null);
	}

	private static MIForm form(WebApp.Client client) {
		// The form the pages keep in the session under "MIForm"; null until a page has stored one.
		return (MIForm) client.session().getAttribute("MIForm");
	}
}
