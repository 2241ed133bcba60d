/*
 * Checks that a report summing the sales amount by region reaches users by three routes: a
 * dashboard page, the JavaScript API and a mailed broadcast. The report and the dashboard are each
 * made once per class and kept in static fields, so the tests share them whichever test runs
 * first. dashboard() calls report() before it builds anything. Rows written straight into the
 * repository are always followed by dropping the matching cached definition, so the next page load
 * reads them again.
 */
package com.brinorix.mi.report;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.brinorix.data.TaskScheduleBean;
import com.brinorix.mi.servlet.ReportBroadcastTask;
import com.brinorix.mi.servlet.TasksTest;
import com.brinorix.mi.util.DashboardDefinitionCache;
import com.brinorix.mi.util.ReportDefinitionCache;
import com.brinorix.test.Content;
import com.brinorix.test.WebApp;
import com.brinorix.util.OrgCache;

/** A report on the sales view, the sum of the amounts by region, on a dashboard and mailed by a broadcast. */
public class ViewReportDeliveryTest {

	/**
	 * Id of the shared report, null until report() first runs; the dashboard and JavaScript tests
	 * read this field directly after dashboard() has set it.
	 */
	private static Integer report;
	private static Integer dashboard;

	/** The open report "Regional sales" on the sales view: REGION and the sum of AMOUNT. */
	private static synchronized Integer report() throws Exception {
		// Built only once; synchronized keeps two callers from making two reports.
		if (report == null) {
			report = ReportLayoutTest.report("{\"fieldTemplateId\":REGION,\"outputLocation\":\"COLUMN\",\"sortOrder\":1},"
					+ "{\"fieldTemplateId\":AMOUNT,\"outputLocation\":\"COLUMN\",\"sortOrder\":2,\"aggregationType\":\"SUM\"}", "").reportId;
			// The status, name and security code are set by SQL and not through the pages, so the
			// cached definition no longer matches the row and is dropped next.
			TasksTest.update("UPDATE ReportHeader SET ReportStatusCode = 'OPEN', ReportName = 'Regional sales', ExternalSecurityCode = 'USERLOGIN'"
					+ " WHERE ReportId = " + report);
			ReportDefinitionCache.getInstance().removeReportDefinition(report);
		}
		return report;
	}

	/** A dashboard made on the dashboard page with the report placed on its tab; its id. */
	private static synchronized Integer dashboard() throws Exception {
		if (dashboard == null) {
			// The report must exist first, since its id goes into the dashboard's entity row.
			Integer report = report();
			dashboard = Content.dashboard(Content.admin(), "Regional dashboard");
			// The nested query finds the SUBTAB entity of the new dashboard, and that id becomes
			// the GroupId of the new row, placing the report in column 1, row 1 of the tab with
			// height 300.
			TasksTest.update("INSERT INTO ReportGroupEntity (GroupId, EntityId, EntityTypeCode, ColumnNumber, RowNumber, SequenceNumber,"
					+ " PortletStatusCode, PortalHeight) VALUES (" + Content.query("SELECT EntityId FROM ReportGroupEntity WHERE GroupId = ?"
					+ " AND EntityTypeCode = 'SUBTAB'", dashboard) + ", " + report + ", 'REPORT', 1, 1, 1, 'OPEN', 300)");
			// Drops the cached dashboard so the page reads the row just inserted.
			DashboardDefinitionCache.getInstance().removeDashboardDefinition(dashboard);
		}
		return dashboard;
	}

	@Test
	public void dashboardPageLinksTheReportThatShowsTheSums() throws Exception {
		Integer dashboard = dashboard();
		ReportFixture.Session client = new ReportFixture.Session();
		String page = client.get("/MIPreDashboard.i4?tabId=" + dashboard);
		assertTrue(page, page.contains("/RunReport.i4?reportId=" + report));
		page = client.get("/RunReport.i4?reportId=" + report);
		// The run page shows the report's name set by SQL above and a Refresh link to the output
		// page, which the next two calls follow.
		assertTrue(page, page.contains("<h2>Regional sales</h2>") && page.contains("<a href=\"/MIPreReportOutput.i4\">Refresh</a>"));
		// its refresh: the output page, run
		client.get("/MIPreReportOutput.i4");
		page = client.run();
		// The HTML output shows the sums with no decimals, 15 and 20, and counts the two region
		// rows.
		assertTrue(page, page.contains("<td>North</td><td>15</td>") && page.contains("<td>South</td><td>20</td>") && page.contains("2 rows."));
	}

	@Test
	public void javaScriptApiLoadsTheDashboardAndTheSums() throws Exception {
		// The publish UUID is how the API addresses the dashboard.
		String uuid = Content.query("SELECT PublishUUID FROM ReportGroup WHERE GroupId = ?", dashboard());
		WebApp.Client client = new WebApp.Client();
		// Logs on through the API; the JSONP reply calls cb with the passed arg, true and null.
		assertEquals("cb(\"x\", true, null);\n", client.get("/JsAPI?api=auth&cmd=logon&callback=cb&arg=x&u=admin%40localhost&p=admin"));
		String page = client.get("/JsAPI?api=dash&cmd=loadDash&reqId=d1&dashUUID=" + uuid);
		assertTrue(page, page.contains("\"dashTitle\":\"Regional dashboard\"") && page.contains("\"reportId\":" + report + ","));
		// Loads the report inside the dashboard; here the sums carry two decimals, unlike the HTML
		// page.
		page = client.get("/JsAPI?cmd=loadReport&reqId=d1&reportId=" + report + "&dashUUID=" + uuid);
		assertTrue(page, page.contains(".reports.reportLoaded(") && page.matches("(?s).*>Region<.*>Amount<.*>North<.*>15\\.00<.*>South<.*>20\\.00<.*"));
	}

	@Test
	public void broadcastMailsTheSums() throws Exception {
		Integer report = report();
		// Mails other tests left in the shared list are counted, so only this broadcast's new mail
		// is checked, at index mails.
		int mails = TasksTest.MAIL.size();
		// Points SMTP at the local test server and adds broadcast 90051, which mails the report as
		// CSV to person 2, with dates spanning any run day.
		TasksTest.update("INSERT INTO Configuration (IpOrg, ConfigTypeCode, ConfigCode, ConfigData) VALUES (1, 'SYSTEM', 'SMTP', '127.0.0.1')",
				"INSERT INTO Configuration (IpOrg, ConfigTypeCode, ConfigCode, ConfigData) VALUES (1, 'SYSTEM', 'SMTPPORT', '" + TasksTest.mailServer() + "')",
				"INSERT INTO ReportBroadcast (BroadcastId, ReportId, BroadcastTypeCode, BroadcastCode, RequestTypeCode, SubjectLine, BodyText,"
						+ " StartDate, EndDate, IpLastModifier) VALUES (90051, " + report + ", 'EMAIL', 'CSV', 'BROADCAST', 'Regions this week',"
						+ " 'The sums', DATE '2000-01-01', DATE '9999-12-31', 2)",
				"INSERT INTO ReportBroadcastRecipient (BroadcastId, RecipientTypeCode, RecipientId) VALUES (90051, 'PERSON', 2)");
		// Refreshes the parameter cache so the new mail settings are read.
		OrgCache.getInstance().refreshCache(null, OrgCache.CacheType.PARAMETER);
		String mail;
		try {
			TaskScheduleBean schedule = new TaskScheduleBean();
			schedule.setIpOrg(1);
			schedule.setScheduleSubjectCode("BROADCAST");
			schedule.setScheduleUnitCode("BROADCASTID");
			schedule.setScheduleUnitId(90051);
			schedule.setLocalTimezoneCode("GMT");
			ReportBroadcastTask.runBroadcastTask(schedule);
			assertEquals(TasksTest.MAIL.toString(), mails + 1, TasksTest.MAIL.size());
			mail = TasksTest.MAIL.get(mails);
		} finally {
			// the broadcast test of the tasks counts its own mail only
			while (TasksTest.MAIL.size() > mails)
				TasksTest.MAIL.remove(mails);
			// Runs even when the broadcast fails, so later tests find neither the mail settings
			// nor this server's port.
			TasksTest.update("DELETE FROM Configuration WHERE ConfigCode IN ('SMTP', 'SMTPPORT')");
			OrgCache.getInstance().refreshCache(null, OrgCache.CacheType.PARAMETER);
		}
		// The attachment name starts with the report name; carriage returns are stripped so the
		// CSV lines compare on \n alone.
		assertTrue(mail, mail.contains("filename=\"Regional sales - ") && mail.replace("\r", "").contains("\nRegion,Amount\nNorth,15.00\nSouth,20.00\n"));
	}
}
