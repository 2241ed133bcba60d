/*
 * Checks the JavaScript API over HTTP: each test uses a WebApp.Client, which keeps its session
 * across requests, and asserts on the script or data the API answers. Commands that need a user go
 * through logon first. The reports come from TasksTest.salesReport, and the dashboard is built
 * once by salesDashboard and shared by the tests that need it. Answers are JavaScript that calls
 * back into the page, such as reports.reportLoaded or dash.exportReady. An export takes two
 * requests: one makes the file, then a download with the same reqId fetches it.
 */
package com.brinorix.mi.jsapi;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import com.brinorix.mi.report.ReportFixture;
import com.brinorix.mi.servlet.TasksTest;
import com.brinorix.mi.util.ReportDefinitionCache;
import com.brinorix.mi.util.DashboardDefinitionCache;
import com.brinorix.test.Content;
import com.brinorix.test.WebApp;

/** The JavaScript API at /JsAPI, requested as the scripts of an embedding page request it. */
public class JsAPITest {

	/**
	 * The user name is admin@localhost with the @ encoded; each caller appends the password, and
	 * the answer calls cb with arg x.
	 */
	private static final String LOGON = "/JsAPI?api=auth&cmd=logon&callback=cb&arg=x&u=admin%40localhost&p=";

	/**
	 * A PNG answer has status 200, type image/png and more than 100 bytes, and its body as text
	 * starts with the PNG signature, whose first byte shows as a replacement character.
	 */
	private static void assertPng(WebApp.Client client, String body) {
		assertEquals(200, client.status);
		assertTrue(client.contentType, client.contentType.startsWith("image/png"));
		assertTrue(body, client.bytes.length > 100 && body.startsWith("\uFFFDPNG"));
	}

	@Test
	public void servesTheScriptOfEachApi() throws Exception {
		WebApp.Client client = new WebApp.Client();
		// With no api parameter the reports script is served.
		assertTrue(client.get("/JsAPI").contains("/* JavaScript API: reports"));
		String auth = client.get("/JsAPI?api=auth&callback=ready&arg=1");
		assertTrue(auth.startsWith("/* JavaScript API: logon"));
		// callback and arg make the script end by calling the callback with arg as a JSON string.
		assertTrue(auth, auth.endsWith("\nready(\"1\");\n"));
		String dash = client.get("/JsAPI?api=dash");
		assertTrue(dash.contains("/* JavaScript API: dashboards"));
		// the request helpers of the auth script come first
		assertTrue(dash.startsWith("/* JavaScript API: logon"));
	}

	@Test
	public void theDashScriptCallsOnlyACallbackThatIsAName() throws Exception {
		WebApp.Client client = new WebApp.Client();
		assertTrue(client.get("/JsAPI?api=dash&callback=app.ready&arg=1").endsWith("\napp.ready(\"1\");\n"));
		// A callback that is not a dotted name, such as ready(), is left out, and the script is
		// served without the call.
		String dash = client.get("/JsAPI?api=dash&callback=ready()&arg=1");
		assertTrue(dash, dash.contains("/* JavaScript API: dashboards") && !dash.contains("ready()("));
	}

	@Test
	public void refusesAnUnsupportedVersionAndAnUnknownCommand() throws Exception {
		WebApp.Client client = new WebApp.Client();
		// Version 3.0 is refused; 2.0 is accepted, so the error of the second request comes from
		// the unknown command.
		assertTrue(client.get("/JsAPI?version=3.0").contains("\"errorCode\":\"VERSION_NOT_SUPPORTED\""));
		assertTrue(client.get("/JsAPI?version=2.0&cmd=nosuch").contains("\"errorCode\":\"INVALID_CMD\""));
	}

	@Test
	public void logonOpensTheSessionAndLogoffEndsIt() throws Exception {
		WebApp.Client client = new WebApp.Client();
		String report = "/JsAPI?cmd=loadReport&reqId=r1&reportId=999999";
		// Without a logon, loadReport answers by asking the page to show the logon form, passing
		// back reportId and reqId; report 999999 is used as an id with no report.
		assertTrue(client.get(report).endsWith(".reports.showLogonForm({\"reportId\":999999,\"reqId\":\"r1\"});"));

		assertEquals("cb(\"x\", true, null);\n", client.get(LOGON + "admin"));
		// Once logged on, the same request reaches the report lookup and fails with
		// REPORT_NOT_FOUND, and an unknown dashboard fails the same way.
		assertTrue(client.get(report).contains("\"errorCode\":\"REPORT_NOT_FOUND\""));
		assertTrue(client.get("/JsAPI?api=dash&cmd=loadDash&reqId=d1&dashUUID=x").contains("\"errorCode\":\"DASH_NOT_FOUND\""));

		assertEquals("cb(\"x\");\n", client.get("/JsAPI?api=auth&cmd=logoff&callback=cb&arg=x"));
		// After logoff the logon form is asked for again.
		assertTrue(client.get(report).contains(".reports.showLogonForm("));
	}

	@Test
	public void theLogonCookieRestoresAnEndedSession() throws Exception {
		WebApp.Client client = new WebApp.Client();
		client.get(LOGON + "admin");
		// Invalidating the server session does not log the client out: the cookie set at logon
		// restores the session, so the unknown report is looked up instead of the logon form being
		// shown.
		client.session().invalidate();
		String page = client.get("/JsAPI?cmd=loadReport&reqId=r1&reportId=999999");
		assertTrue(page, page.contains("\"errorCode\":\"REPORT_NOT_FOUND\""));
	}

	@Test
	public void logonRefusesAWrongPasswordAndAnUnknownToken() throws Exception {
		WebApp.Client client = new WebApp.Client();
		String page = client.get(LOGON + "wrong");
		// Both refusals call cb with false and an HTML message.
		assertTrue(page, page.startsWith("cb(\"x\", false, \"<div") && page.contains("The user id or password is not valid."));
		page = client.get("/JsAPI?api=auth&cmd=logon&callback=cb&arg=x&token=NOSUCHTOKEN");
		assertTrue(page, page.startsWith("cb(\"x\", false, \"<div") && page.contains("Token invalid"));
	}

	/** A client logged on to the API as the administrator. */
	private static WebApp.Client logon() throws Exception {
		WebApp.Client client = new WebApp.Client();
		assertEquals("cb(\"x\", true, null);\n", client.get(LOGON + "admin"));
		return client;
	}

	@Test
	public void loadsAReportWithItsRowsAndStyles() throws Exception {
		Integer report = TasksTest.salesReport();
		WebApp.Client client = logon();
		String page = client.get("/JsAPI?cmd=loadReport&reqId=r1&reportId=" + report);
		assertTrue(page, page.contains(".reports.reportLoaded(") && page.contains("\"reportTitle\":\"Sales\""));
		// North with 5 must come before South with 20; the amounts may carry two decimals.
		assertTrue(page, page.matches("(?s).*>North<.*>5(\\.00)?<.*>South<.*>20(\\.00)?<.*"));
		// The report's style sheet starts with a selector scoped by #report and the report id.
		assertTrue(client.get("/JsAPI?cmd=css&reportId=" + report).startsWith("#report" + report + " "));
	}

	/**
	 * The two-minute timeout makes the test fail rather than wait if loading does not finish.
	 */
	@Test(timeout = 120000)
	public void loadsAReportOfZeroRowsPerPage() throws Exception {
		ReportFixture.Session session = new ReportFixture.Session();
		session.sqlReport("SELECT REGION, AMOUNT FROM SALES");
		Integer report = session.reportId;
		// a rows-per-page of 0: the table shows all its rows
		TasksTest.update("UPDATE ReportHeader SET ReportStatusCode = 'OPEN', ExternalSecurityCode = 'USERLOGIN' WHERE ReportId = " + report,
				"INSERT INTO ReportFormat (ReportId, EntityCode, EntityId, FormatTypeCode, FormatValue) VALUES (" + report + ", 'TABLE', 0, 'PERPAGE', 0)");
		// The cached definition is removed so the next load reads the changed rows from the
		// repository.
		ReportDefinitionCache.getInstance().removeReportDefinition(report);
		String page = logon().get("/JsAPI?cmd=loadReport&reqId=r1&reportId=" + report);
		// With zero rows per page both regions still appear.
		assertTrue(page, page.contains(".reports.reportLoaded(") && page.matches("(?s).*>North<.*>South<.*"));
	}

	@Test
	public void sortsAReportByACommand() throws Exception {
		Integer report = TasksTest.salesReport();
		WebApp.Client client = logon();
		client.get("/JsAPI?cmd=loadReport&reqId=r1&reportId=" + report);
		// SORT|report|column|1: the first column, descending
		assertTrue(client.get("/JsAPI?cmd=cmd&reqId=r1&reportId=" + report + "&reportCmd=SORT%7C" + report + "%7C0%7C1")
				.endsWith(".reports.reportCmdFinished({\"reportId\":" + report + ",\"displayReportId\":" + report + ",\"reqId\":\"r1\"});"));
		// Reloading shows that the sort was kept: South now comes before North.
		String page = client.get("/JsAPI?cmd=loadReport&reqId=r1&reportId=" + report);
		assertTrue(page, page.matches("(?s).*>South<.*>North<.*"));
	}

	@Test
	public void exportsAReport() throws Exception {
		Integer report = TasksTest.salesReport();
		WebApp.Client client = logon();
		// csv builds the export and answers with exportReady; download with the same reqId then
		// returns the file.
		assertTrue(client.get("/JsAPI?cmd=csv&reqId=r1&reportId=" + report).endsWith(".reports.exportReady('r1');"));
		String file = client.get("/JsAPI?cmd=download&reqId=r1&fmt=csv&reportId=" + report);
		assertTrue(client.contentType, client.contentType.startsWith("text/comma-separated-values"));
		// Carriage returns are stripped so the check holds whatever line ends the export writes.
		assertTrue(file, file.replace("\r", "").startsWith("REGION,AMOUNT\nNorth,5"));
	}

	/**
	 * The UUID of the shared dashboard, null until it is first built.
	 */
	private static String salesDashboard;

	/** A dashboard made on the dashboard page with the sales report placed on its tab; its UUID. */
	private static synchronized String salesDashboard() throws Exception {
		// The set-up is synchronized and lazy, so the dashboard is created once even if tests run
		// in parallel.
		if (salesDashboard == null) {
			Integer report = TasksTest.salesReport();
			Integer dashboard = Content.dashboard(Content.admin(), "Sales dashboard");
			// The report is placed on the dashboard's tab: the tab is the SUBTAB entity of the
			// dashboard group, and its EntityId is the group the new report row joins.
			TasksTest.update("INSERT INTO ReportGroupEntity (GroupId, EntityId, EntityTypeCode, ColumnNumber, RowNumber, SequenceNumber,"
					+ " PortletStatusCode, PortalHeight) VALUES (" + Content.query("SELECT EntityId FROM ReportGroupEntity WHERE GroupId = ?"
					+ " AND EntityTypeCode = 'SUBTAB'", dashboard) + ", " + report + ", 'REPORT', 1, 1, 1, 'OPEN', 300)");
			// The cached dashboard definition is removed so the added report is seen.
			DashboardDefinitionCache.getInstance().removeDashboardDefinition(dashboard);
			// The API addresses dashboards by their PublishUUID rather than their GroupId.
			salesDashboard = Content.query("SELECT PublishUUID FROM ReportGroup WHERE GroupId = ?", dashboard);
		}
		return salesDashboard;
	}

	@Test
	public void loadsADashboardAndTheReportsOnIt() throws Exception {
		String dashboard = salesDashboard();
		Integer report = TasksTest.salesReport();
		WebApp.Client client = logon();
		String page = client.get("/JsAPI?api=dash&cmd=loadDash&reqId=d1&dashUUID=" + dashboard);
		assertTrue(page, page.contains(".dash.dashLoaded(") && page.contains("\"dashTitle\":\"Sales dashboard\"")
				&& page.contains("\"reportId\":" + report + ","));
		// A report on a dashboard is loaded with the dashUUID given alongside its reportId.
		page = client.get("/JsAPI?cmd=loadReport&reqId=d1&reportId=" + report + "&dashUUID=" + dashboard);
		assertTrue(page, page.contains(".reports.reportLoaded(") && page.contains(">South<"));
	}

	@Test
	public void exportsADashboard() throws Exception {
		String dashboard = salesDashboard();
		WebApp.Client client = logon();
		// As with reports, pdf makes the file and download with fmt=pdf fetches it.
		assertTrue(client.get("/JsAPI?api=dash&cmd=pdf&reqId=d1&dashUUID=" + dashboard).endsWith(".dash.exportReady('d1');"));
		String file = client.get("/JsAPI?api=dash&cmd=download&reqId=d1&fmt=pdf&dashUUID=" + dashboard);
		assertTrue(client.contentType, client.contentType.startsWith("application/pdf"));
		assertTrue(file.startsWith("%PDF"));
	}

	@Test
	public void exportsADashboardAsAWordFileNamedDocx() throws Exception {
		String dashboard = salesDashboard();
		WebApp.Client client = logon();
		assertTrue(client.get("/JsAPI?api=dash&cmd=doc&reqId=d1&dashUUID=" + dashboard).endsWith(".dash.exportReady('d1');"));
		client.get("/JsAPI?api=dash&cmd=download&reqId=d1&fmt=doc&dashUUID=" + dashboard);
		// The doc command gives an Office Open XML Word document whose file name ends in .docx.
		assertTrue(client.contentType, client.contentType.startsWith("application/vnd.openxmlformats-officedocument.wordprocessingml.document"));
		assertTrue(client.disposition, client.disposition.matches("(?s).*\\.docx\"?$"));
	}

	@Test
	public void loadsTheFiltersOfADashboardForItsRequest() throws Exception {
		String dashboard = salesDashboard();
		WebApp.Client client = logon();
		String page = client.get("/JsAPI?api=dash&cmd=loaddashfilters&reqId=d1&dashUUID=" + dashboard);
		// The answer passes reqId back as the first argument of dashFiltersLoaded.
		assertTrue(page, page.contains(".dash.dashFiltersLoaded(\"d1\", "));
	}

	@Test
	public void servesTheStyleSheetsOfReportsAndDashboards() throws Exception {
		WebApp.Client client = new WebApp.Client();
		// Reports and dashboards each have their own common style sheet.
		assertTrue(client.get("/JsAPI?cmd=commonCss").startsWith("/* Reports shown through the JavaScript API. */"));
		assertTrue(client.get("/JsAPI?api=dash&cmd=commonCss").startsWith("/* Dashboards shown through the JavaScript API. */"));
	}

	@Test
	public void drawsTooltipsAndMapMarkers() throws Exception {
		WebApp.Client client = new WebApp.Client();
		assertPng(client, client.get("/JsAPI?cmd=drawTooltip&text=Sales"));
		// A cluster marker takes a point count and the range from min to max; a plain marker takes
		// a colour in hex.
		assertPng(client, client.get("/JsAPI?cmd=drawGmap&type=cluster&points=5&max=10&min=1"));
		assertPng(client, client.get("/JsAPI?cmd=drawGmap&colour=FF0000"));
	}

	@Test
	public void servesAnImageOfTheWebApplicationNamedByFn() throws Exception {
		WebApp.Client client = new WebApp.Client();
		client.get("/JsAPI?cmd=img&fn=expand.gif");
		assertTrue(client.contentType, client.contentType.startsWith("image/gif"));
		// fn names a file under the web application's images folder, which is read here relative
		// to the working directory, so the test must run from the module folder.
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/webapp/images/expand.gif")), client.bytes);
	}

	@Test
	public void servesKpiIcons() throws Exception {
		WebApp.Client client = new WebApp.Client();
		// KPI icons are chosen by set and icon.
		assertPng(client, client.get("/JsAPI?api=dash&cmd=kpiicon&set=ARROWSUP&icon=GREEN"));
	}
}
