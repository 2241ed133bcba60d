/*
 * Runs each background task through its static entry point with a schedule bean built here, on
 * rows written straight into the repository, and checks the tables, events or mail it leaves
 * behind. Shared helpers build the sales report once, write the rows of a source filter task, run
 * SQL in one committed batch and start a small SMTP server whose captured messages other test
 * classes also read through MAIL. Each test that writes rows uses its own fixed id in the 90000
 * range. The mail tests add the SMTP settings and remove them in a finally block, refreshing the
 * parameter cache both times.
 */
package com.brinorix.mi.servlet;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import com.brinorix.data.TaskScheduleBean;
import com.brinorix.manager.TaskScheduleManager;
import com.brinorix.mi.data.ReportTaskBean;
import com.brinorix.mi.manager.ReportTaskManager;
import com.brinorix.mi.process.MIAdminProcess;
import com.brinorix.mi.report.ReportFixture;
import com.brinorix.mi.thirdparty.interfaces.AbstractDataSet;
import com.brinorix.mi.thirdparty.interfaces.AbstractDataSource;
import com.brinorix.mi.thirdparty.interfaces.ColumnMetaData;
import com.brinorix.mi.thirdparty.interfaces.FilterData;
import com.brinorix.mi.thirdparty.interfaces.FilterMetaData;
import com.brinorix.mi.thirdparty.interfaces.ScheduleDefinition;
import com.brinorix.mi.util.ReportDefinitionCache;
import com.brinorix.mi.util.WebServicesSessionManager;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.servlet.ThirdPartyAutoRunTask;
import com.brinorix.test.Content;
import com.brinorix.test.SourceView;
import com.brinorix.test.WebApp;
import com.brinorix.util.ActionErrorsException;
import com.brinorix.util.DBAction;
import com.brinorix.util.OrgCache;

/** The background tasks, each started by the entry TaskScheduler calls for its kind of schedule, or by its timer. */
public class TasksTest {

	/** Runs statements on the repository. */
	public static void update(String... sql) throws Exception {
		// All statements share one connection and one commit; if any fails the commit is skipped,
		// and the connection is still released in finally.
		DBAction db = new DBAction();
		try {
			for (String s : sql)
				db.prepareStatement(s).executeUpdate();
			db.commit();
		} finally {
			db.disconnect();
		}
	}

	/**
	 * Id of the shared sales report, null until salesReport() first builds it.
	 */
	private static Integer salesReport;

	/** An open report of the region and amount of each sale, built on the report pages, that users who log on may receive. */
	public static synchronized Integer salesReport() throws Exception {
		// Built once and shared, also by other classes; synchronized keeps concurrent callers to a
		// single report.
		if (salesReport == null) {
			ReportFixture.Session session = new ReportFixture.Session();
			session.sqlReport("SELECT REGION, AMOUNT FROM SALES");
			salesReport = session.reportId;
			// Opened and named by SQL, then dropped from the definition cache so the change is
			// read back.
			update("UPDATE ReportHeader SET ReportStatusCode = 'OPEN', ReportName = 'Sales', ExternalSecurityCode = 'USERLOGIN' WHERE ReportId = "
					+ salesReport);
			ReportDefinitionCache.getInstance().removeReportDefinition(salesReport);
		}
		return salesReport;
	}

	/**
	 * Schedule for org 1 with the subject, unit and unit id a task reads; callers add a timezone
	 * or frequency where they need one.
	 */
	static TaskScheduleBean schedule(String subject, String unit, int unitId) {
		TaskScheduleBean bean = new TaskScheduleBean();
		bean.setIpOrg(1);
		bean.setScheduleSubjectCode(subject);
		bean.setScheduleUnitCode(unit);
		bean.setScheduleUnitId(unitId);
		return bean;
	}

	/** A source filter task of the sales source whose query gives the administrator the region of each sale. */
	static int sourceFilterTask(int taskId) throws Exception {
		// The task, its two parameters, the text entity and the query text all use taskId as their
		// key, so each caller passes an id not used before. The query's four columns give the
		// recipient kind, address, filter type and region, with doubled quotes escaping the quotes
		// inside the SQL string.
		int source = SourceView.source();
		update("INSERT INTO ReportTask (TaskId, TaskType, RunType, RefreshCode, SubjectTypeCode, SubjectId, TextId, RequestorId, StatusCode, ShortDescription)"
				+ " VALUES (" + taskId + ", 'SOURCEFILTER', 'SCHEDULE', 'OVERWRITE', 'REPORTVIEWSOURCE', " + source + ", " + taskId + ", 2, 'OPEN', 'Regions')",
				"INSERT INTO ReportTaskParameter VALUES (" + taskId + ", 'SOURCEFILTER_SQL_SOURCEID', '" + source + "')",
				"INSERT INTO ReportTaskParameter VALUES (" + taskId + ", 'SOURCEFILTER_REMINDER_TASK_ASSIGNEE', 'PERSON|2')",
				"INSERT INTO TextEntity (TextId, IpOrg, IpPerson, TextTypeCode, SourceTypeCode, SourceId, StatusCode) VALUES (" + taskId
						+ ", 1, 2, 'SOURCEFILTERSQL', 'REPORTSOURCEFILTER', " + source + ", 'OPEN')",
				"INSERT INTO TextData VALUES (" + taskId + ", 1, 'SELECT ''EMAIL'', ''admin@localhost'', ''REGION'', REGION FROM SALES')");
		return source;
	}

	@Test
	public void reportRefreshRunsTheReport() throws Exception {
		Integer report = salesReport();
		// The count before the run, so runs left by other tests do not matter.
		String runs = Content.query("SELECT COUNT(*) FROM ReportInstance WHERE ReportId = ?", report);
		ReportBroadcastTask.runMIReportTask(schedule("MIREPORT", "REPORTID", report));
		assertEquals(Integer.parseInt(runs) + 1, Integer.parseInt(Content.query("SELECT COUNT(*) FROM ReportInstance WHERE ReportId = ?", report)));
		// The refresh logs an AUTOREFRESH event naming the report.
		assertEquals("report=" + report, Content.query("SELECT EventData FROM Event WHERE EventCode = 'AUTOREFRESH' AND ContentId = ?", report));
	}

	@Test
	public void theSchedulerRunsQueuedSchedulesAndRecordsHowTheyEnded() throws Exception {
		Integer report = salesReport();
		String row = "INSERT INTO TaskSchedule (IpOrg, ScheduleSubjectCode, ScheduleUnitCode, ScheduleUnitId, FrequencyTypeCode,"
				+ " LocalTimezoneCode, ScheduleIsOn) VALUES (1, 'MIREPORT', 'REPORTID', ";
		// Two schedules, both off: one for the sales report and one for id 999999, which the test
		// expects to fail.
		update(row + report + ", 'DAILY', 'GMT', FALSE)", row + "999999, 'DAILY', 'GMT', FALSE)");
		DBAction db = new DBAction();
		try {
			// as the schedule page's "run now" queues them
			TaskScheduler.getInstance().addTaskToQueue(new TaskScheduleManager().selectTaskSchedules(db, "MIREPORT", "REPORTID", report).get(0));
			TaskScheduler.getInstance().addTaskToQueue(new TaskScheduleManager().selectTaskSchedules(db, "MIREPORT", "REPORTID", 999999).get(0));
		} finally {
			db.disconnect();
		}
		String status = "SELECT LastRunStatus FROM TaskSchedule WHERE ScheduleSubjectCode = 'MIREPORT' AND ScheduleUnitId = ?";
		// Polls up to 100 times, every 200 ms, so about 20 seconds, until both schedules have a
		// status; the loop treats the text "null" as not yet run.
		for (int i = 0; i < 100 && (Content.query(status, report).equals("null") || Content.query(status, 999999).equals("null")); i++)
			Thread.sleep(200);
		assertEquals("SUCCESS", Content.query(status, report));
		assertEquals("FAILURE", Content.query(status, 999999));
		// The completion event names the task and the schedule's subject, unit and id.
		assertTrue(Content.query("SELECT EventData FROM Event WHERE EventTypeCode = 'SYSTEMTASK' AND EventCode = 'COMPLETE'")
				.contains("TaskName=ReportBroadcastTask.MIReportTask,ScheduleSubjectCode=MIREPORT,ScheduleUnitCode=REPORTID,ScheduleUnitId=" + report));
	}

	@Test
	public void aDailyScheduleWithoutAFixedTimeIsDueAndHasANextRun() throws Exception {
		// as the schedule page saves one that is not advanced
		TaskScheduleBean daily = schedule("MIREPORT", "REPORTID", 90010);
		daily.setFrequencyTypeCode("DAILY");
		daily.setLocalTimezoneCode("GMT");
		// With no set time a daily schedule is valid, due now and has a next run time.
		assertTrue(TaskScheduler.getInstance().isScheduleValid(daily));
		assertTrue(TaskScheduler.getInstance().isTimeToRun(daily));
		assertTrue(TaskScheduler.getInstance().getNextRunTime(daily) != null);
	}

	@Test
	public void compositeViewRefreshCopiesTheRowsOfItsViews() throws Exception {
		Integer view = SourceView.view();
		WebApp.Client client = new WebApp.Client();
		// the cache tab of the view's summary makes a composite of the view, kept in a table of the source
		String page = SourceView.post(client, client.logonAsAdmin(), "/MIDataSource.i4", "action", "view", "subAction", "" + view);
		page = SourceView.post(client, page, "/MIViewSummary.i4", "action", "preCache");
		page = SourceView.post(client, page, "/MIViewSummary.i4", "action", "createCache", "cacheView.sourceId", "" + SourceView.source());
		// The composite is the CACHED view whose parent is the sales view; null means the cache
		// was not made.
		Integer composite = (Integer) SourceView.repository("SELECT ViewId FROM ReportView WHERE ViewTypeCode = 'CACHED' AND ParentViewId = " + view);
		assertTrue(page, composite != null);
		StringBuilder rows = new StringBuilder();
		try {
			// Copies the rows of the view into the source table named YFTT plus the composite's
			// id.
			CompositeViewRefreshTask.runTask(schedule("COMPOSITEVIEW", "VIEWID", composite));
			try (Connection c = DriverManager.getConnection(SourceView.DATA_URL, "SA", ""); Statement s = c.createStatement();
					ResultSet rs = s.executeQuery("SELECT * FROM YFTT" + composite)) {
				// the table's columns follow the view's fields in no fixed order: the region's first here
				int region = rs.getMetaData().getColumnType(1) == Types.VARCHAR ? 1 : 2;
				List<String> list = new ArrayList<String>();
				while (rs.next())
					list.add(rs.getString(region) + ' ' + rs.getString(3 - region) + ';');
				// Sorted because the table has no fixed row order; as text, "North 10" sorts
				// before "North 5".
				Collections.sort(list);
				list.forEach(rows::append);
			}
		} finally {
			// the shared view goes on without its cache
			SourceView.post(client, page, "/MIViewSummary.i4", "action", "deleteCached");
		}
		// The three sales rows: North 5, North 10 and South 20.
		assertEquals("North 10;North 5;South 20;", rows.toString());
		// The refresh event names the view.
		assertEquals("view=" + SourceView.VIEW, Content.query("SELECT EventData FROM Event WHERE EventCode = 'COMPOSITEVIEWREFRESH' AND ContentId = ?", composite));
	}

	/** The messages a mail server on 127.0.0.1 accepted. */
	public static final List<String> MAIL = new CopyOnWriteArrayList<String>();

	/** Starts a mail server on 127.0.0.1 that accepts every message; its port. */
	public static int mailServer() throws Exception {
		// Port 0 takes any free port on the loopback address, with a backlog of 5.
		final ServerSocket server = new ServerSocket(0, 5, InetAddress.getLoopbackAddress());
		Thread thread = new Thread() {
			public void run() {
				// Serves one connection at a time until the socket is closed; an error on one
				// connection only ends that connection.
				while (!server.isClosed())
					try (Socket s = server.accept()) {
						BufferedReader in = new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
						Writer out = new OutputStreamWriter(s.getOutputStream(), "UTF-8");
						// The 220 greeting goes out before the client sends anything.
						out.write("220 test\r\n");
						// message is null outside DATA and gathers the body inside it; the replies
						// are 354 to DATA, 250 to the closing dot and to any other command, and
						// 221 to QUIT.
						StringBuilder message = null;
						// reply flushes each answer before reading the next line; a null line, the
						// client closing, ends the session.
						for (String line; (line = reply(out, in)) != null;) {
							if (message != null && !line.equals("."))
								message.append(line).append('\n');
							else if (message != null) {
								// Stored without the closing dot and with lines joined by \n, so
								// tests compare text with no \r.
								MAIL.add(message.toString());
								message = null;
								out.write("250 ok\r\n");
							} else if (line.startsWith("DATA")) {
								message = new StringBuilder();
								out.write("354 go on\r\n");
							} else
								out.write(line.startsWith("QUIT") ? "221 bye\r\n" : "250 ok\r\n");
						}
					} catch (Exception e) {
						// the next connection
					}
			}
		};
		// Daemon, so the open server never keeps the JVM alive.
		thread.setDaemon(true);
		thread.start();
		return server.getLocalPort();
	}

	/** Sends what was written, then reads the next line of the client. */
	private static String reply(Writer out, BufferedReader in) throws Exception {
		// Without the flush the client would wait for a reply still in the buffer.
		out.flush();
		return in.readLine();
	}

	@Test
	public void broadcastMailsTheReportToItsRecipients() throws Exception {
		Integer report = salesReport();
		// Points SMTP at a new test server and adds broadcast 90004, which mails the report as CSV
		// to person 2, with dates spanning any run day.
		update("INSERT INTO Configuration (IpOrg, ConfigTypeCode, ConfigCode, ConfigData) VALUES (1, 'SYSTEM', 'SMTP', '127.0.0.1')",
				"INSERT INTO Configuration (IpOrg, ConfigTypeCode, ConfigCode, ConfigData) VALUES (1, 'SYSTEM', 'SMTPPORT', '" + mailServer() + "')",
				"INSERT INTO ReportBroadcast (BroadcastId, ReportId, BroadcastTypeCode, BroadcastCode, RequestTypeCode, SubjectLine, BodyText,"
						+ " StartDate, EndDate, IpLastModifier) VALUES (90004, " + report + ", 'EMAIL', 'CSV', 'BROADCAST', 'Sales this week',"
						+ " 'The sales', DATE '2000-01-01', DATE '9999-12-31', 2)",
				"INSERT INTO ReportBroadcastRecipient (BroadcastId, RecipientTypeCode, RecipientId) VALUES (90004, 'PERSON', 2)");
		OrgCache.getInstance().refreshCache(null, OrgCache.CacheType.PARAMETER);
		try {
			TaskScheduleBean schedule = schedule("BROADCAST", "BROADCASTID", 90004);
			schedule.setLocalTimezoneCode("GMT");
			// The broadcast is due before it runs.
			assertTrue(ReportBroadcastTask.broadcastTaskShouldRun(schedule));
			ReportBroadcastTask.runBroadcastTask(schedule);
		} finally {
			// Runs even on failure, so later tests find no mail settings.
			update("DELETE FROM Configuration WHERE ConfigCode IN ('SMTP', 'SMTPPORT')");
			OrgCache.getInstance().refreshCache(null, OrgCache.CacheType.PARAMETER);
		}
		// Expects one mail in all, so MAIL must be empty beforehand; the delivery test removes its
		// own mails for this reason.
		assertEquals(MAIL.toString(), 1, MAIL.size());
		String mail = MAIL.get(0);
		assertTrue(mail, mail.contains("To: System Administrator <admin@localhost>") && mail.contains("Sales this week"));
		// The CSV uses the raw column names of the SQL report.
		assertTrue(mail, mail.contains("filename=\"Sales - ") && mail.contains("REGION,AMOUNT\nNorth,5"));
		// The result row joins the success flag and the result code with ':'.
		assertEquals("TRUE:SENT", Content.query("SELECT BroadcastSuccess || ':' || ResultCode FROM ReportBroadcastResult WHERE BroadcastId = 90004"
				+ " AND RecipientId = 2"));
	}

	@Test
	public void filterRefreshCachesTheValuesOfADropDownFilter() throws Exception {
		// Makes the view and source whose ids the inserts below use.
		ReportFixture.create();
		String templates = "SELECT FieldTemplateId FROM ReportFieldTemplate WHERE ViewId = ? AND ColumnName = ?";
		String region = Content.query(templates, ReportFixture.viewId, "REGION"), amount = Content.query(templates, ReportFixture.viewId, "AMOUNT");
		// a report on the sales view whose region filter offers its values in a drop-down kept in the cache
		update("INSERT INTO ReportHeader (ReportId, ReportName, PublishUUID, ViewId, SourceId, IpOrg, IpOwner, IpCreator, ReportStatusCode,"
				+ " ActionFamilyCode, DataOutputCode, ReportTemplateCode) VALUES (90006, 'Sales by region', '00000000-0000-0000-0000-000000090006', "
				+ ReportFixture.viewId + ", " + ReportFixture.sourceId + ", 1, 2, 2, 'OPEN', 'JAVA', 'COLUMN', 'REPORT')",
				"INSERT INTO ReportField (ReportId, FieldId, FieldTemplateId, ColumnHeading, SortOrder, GroupFunctionCode, OutputLocationCode)"
						+ " VALUES (90006, 1, " + region + ", 'Region', 1, NULL, 'COLUMN'), (90006, 2, " + amount + ", 'Amount', 2, 'SUM', 'COLUMN')",
				"INSERT INTO ReportFilter (ReportId, FilterId, FieldTemplateId, ColumnOperator, SortOrder, FilterAlertCode) VALUES (90006, 3, " + region
						+ ", 'INLIST', 1, 'FILTER')",
				"INSERT INTO ReportFormat (ReportId, EntityCode, EntityId, FormatTypeCode, FormatCode)"
						+ " VALUES (90006, 'FILTER', 3, 'FILTERPROMPT', 'DROPDOWN'), (90006, 'FILTER', 3, 'FILTERVALUES', 'CACHED')");

		// Three sales rows give two cached values, since North appears twice.
		TaskScheduler.TaskResult result = FilterCacheTask.runTask(schedule("FILTERREFRESH", "REPORTID", 90006));
		assertEquals("North,South", Content.query("SELECT v.CachedValue FROM CachedFilter f JOIN CachedFilterValue v ON v.CachedFilterId = f.CachedFilterId"
				+ " WHERE f.ReportId = 90006 AND f.FilterId = 3 ORDER BY 1"));
		assertEquals("2", result.getEventData().get("valuesInserted"));
	}

	@Test
	public void sourceFilterRefreshLoadsTheQueryRows() throws Exception {
		int source = sourceFilterTask(90001);
		// Makes REGION a reference code of FILTERREFTYPE, the type the query returns, and
		// refreshes the reference code cache so it is seen.
		update("INSERT INTO OrgReferenceCode (IpOrg, RefTypeCode, RefCode, ScreenSortOrder) VALUES (1, 'FILTERREFTYPE', 'REGION', 1)",
				"INSERT INTO OrgReferenceCodeDesc (IpOrg, RefTypeCode, LanguageCode, RefCode, ShortDescription) VALUES (1, 'FILTERREFTYPE', 'EN', 'REGION', 'Region')");
		OrgCache.getInstance().refreshCache(null, OrgCache.CacheType.REFCODE);

		SourceFilterRefreshTask.runTask(schedule("SOURCEFILTER", "REPORTTASKID", 90001));
		// The rows of person 2, type REGION, hold North and South.
		assertEquals("North,South", Content.query("SELECT DISTINCT InternalRefId FROM ReportSourceFilter WHERE ReportTaskId = 90001"
				+ " AND SourceId = ? AND IpPerson = 2 AND InternalRefType = 'REGION' ORDER BY 1", source));
		assertEquals("source=" + SourceView.SOURCE + ",filter=Regions",
				Content.query("SELECT EventData FROM Event WHERE EventCode = 'SOURCEFILTERREFRESH' AND ReferenceID = 90001"));
	}

	/** A source filter whose query fails: the scheduled refresh and the refresh of the source filter page both report the failure. */
	@Test
	public void sourceFilterRefreshWhoseQueryFailsReportsTheFailure() throws Exception {
		int source = sourceFilterTask(90003);
		// Table SALE does not exist, so the query fails.
		update("UPDATE TextData SET TextChunk = 'SELECT ''EMAIL'', ''admin@localhost'', ''REGION'', REGION FROM SALE' WHERE TextId = 90003");
		try {
			SourceFilterRefreshTask.runTask(schedule("SOURCEFILTER", "REPORTTASKID", 90003));
			fail("the refresh of a query that fails ended as a success");
		} catch (Exception e) {
			// The error names the task id.
			assertTrue(e.toString(), e.getMessage().contains("90003"));
		}
		// The failed run leaves no refresh event.
		assertEquals("", Content.query("SELECT EventData FROM Event WHERE EventCode = 'SOURCEFILTERREFRESH' AND ReferenceID = 90003"));

		// Builds the form as the source filter page has it: the task read back by id and its
		// source parameter.
		MIForm form = new MIForm();
		DBAction db = new DBAction();
		try {
			ReportTaskBean task = new ReportTaskBean();
			task.setTaskId(90003);
			form.setRtb(new ReportTaskManager().selectReportTask(db, task));
		} finally {
			db.disconnect();
		}
		form.setRtbParameters(new HashMap<String, String>(Collections.singletonMap("SOURCEFILTER_SQL_SOURCEID", "" + source)));
		// Non-null means the page's refresh returned errors for the failing query.
		assertNotNull(MIAdminProcess.refreshAccessFilters(form));
	}

	@Test
	public void sourceFilterUpdateReminderAssignsATask() throws Exception {
		sourceFilterTask(90002);
		// The reminder adds a TASK text from the SYSTEM source keyed by the task id, which must
		// name the source.
		SourceFilterUpdateReminderTask.runTask(schedule("SOURCEFILTER_UPDATE_REMINDER", "REPORTTASKID", 90002));
		String text = Content.query("SELECT d.TextChunk FROM TextEntity e JOIN TextData d ON d.TextId = e.TextId"
				+ " WHERE e.TextTypeCode = 'TASK' AND e.SourceTypeCode = 'SYSTEM' AND e.SourceId = 90002");
		assertTrue(text, text.contains(SourceView.SOURCE));
	}

	/** A third-party source plug-in that records its auto-runs. */
	public static class Plugin extends AbstractDataSource {
		/**
		 * One CITY value per auto-run; the list is never cleared, so the test expects exactly one
		 * entry.
		 */
		static final List<Object> RUNS = new ArrayList<Object>();
		public void autoRun() { RUNS.add(getParameters().get("CITY")); }
		public void disconnect() { }
		public Map<String, Object> getDataSourceMetaData() { return null; }
		public List<AbstractDataSet> getDataSets() { return null; }
		public List<ColumnMetaData> getColumns(String dataSet) { return null; }
		public List<FilterMetaData> getFilters(String dataSet) { return null; }
		public boolean allowsAggregateColumns(String dataSet) { return false; }
		public boolean allowsColumnsAsFilters(String dataSet) { return false; }
		public Object[][] executeDataset(String dataSet, List<ColumnMetaData> c, List<FilterData> f, int rows) { return null; }
		public ScheduleDefinition getScheduleDefinition() { return null; }
	}

	@Test
	public void thirdPartyAutoRunRunsThePluginOfTheSource() throws Exception {
		WebApp.start();
		// Source 90003 is THIRDPARTY, with this Plugin class as its driver and the parameter CITY
		// = Perth.
		update("INSERT INTO ReportViewSource (SourceId, SourceName, IpOrg, ConnectionMethodCode, ConnectionDriver, AccessCode)"
				+ " VALUES (90003, 'Plug-in source', 1, 'THIRDPARTY', '" + Plugin.class.getName() + "', 'UNSECURE')",
				"INSERT INTO ReportViewSourceParameter (SourceId, ParameterIndex, ParameterKey, ParameterValue) VALUES (90003, 1, 'CITY', 'Perth')");
		// The task runs the plug-in of the source, whose autoRun records Perth.
		ThirdPartyAutoRunTask.runTask(schedule("SOURCEAUTORUN", "SOURCEID", 90003));
		assertEquals("[Perth]", Plugin.RUNS.toString());

		try {
			// The sales source is a JDBC source, so the task throws ActionErrorsException.
			ThirdPartyAutoRunTask.runTask(schedule("SOURCEAUTORUN", "SOURCEID", SourceView.source()));
			fail("a JDBC source ran as a plug-in");
		} catch (ActionErrorsException e) {
			// not a third-party source
		}
	}

	@Test
	public void webServiceSessionsExpireWhenIdle() throws Exception {
		WebApp.start();
		WebServicesSessionManager sessions = WebServicesSessionManager.getInstance();
		// Two sessions with the default timeout, and a linked one with timeout 1, which the 20 ms
		// sleep outlasts.
		String idle = sessions.newSession(false);
		String used = sessions.newSession(true);
		sessions.newSessionWithSessionIdAndTimeout("linked-session", 1);
		Thread.sleep(20);
		// as its timer runs it
		sessions.run();
		assertFalse(sessions.sessionValid("linked-session", false));
		assertTrue(sessions.sessionValid(idle, false));
		assertTrue(sessions.sessionValid(used, false));
	}
}
