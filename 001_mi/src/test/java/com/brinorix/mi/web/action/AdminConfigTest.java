/*
 * Exercises the system pages of the administration console end to end. A client logs on as the
 * administrator and opens or posts to a page, and the test checks the returned HTML and the tables
 * behind it. Posts go through SourceView, which submits the current page's form with the given
 * fields. Each step therefore uses the page returned by the step before it. Some tests call
 * MIAdminProcess directly with the session's SessionBean. The mail test removes its mails and
 * settings again in a finally block.
 */
package com.brinorix.mi.web.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Proxy;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.JarEntry;
import java.util.jar.JarOutputStream;

import javax.servlet.http.HttpServletRequest;

import org.apache.struts.upload.FormFile;
import org.json.JSONObject;
import org.junit.Test;

import com.brinorix.data.SessionBean;
import com.brinorix.mi.models.BinaryLoaderModel;
import com.brinorix.mi.process.MIAdminProcess;

import com.brinorix.mi.servlet.TasksTest;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.test.Content;
import com.brinorix.test.SourceView;
import com.brinorix.test.WebApp;
import com.brinorix.util.Email;
import com.brinorix.util.OrgCache;
import com.brinorix.util.VirtualFormFile;

/** System pages of the administration console: configuration, styles, email template, schedules, licence, information. */
public class AdminConfigTest {

	/**
	 * This is the Struts transaction-token parameter. The upload calls send it themselves, with
	 * the value read from the page by WebApp.token.
	 */
	static final String TOKEN = "org.apache.struts.taglib.html.TOKEN";

	/**
	 * The result is one stored setting of organisation 1, matched on configuration type and code.
	 */
	static String config(String type, String code) throws Exception {
		return Content.query("SELECT ConfigData FROM Configuration WHERE IpOrg = 1 AND ConfigTypeCode = ? AND ConfigCode = ?", type, code);
	}

	/**
	 * The logon comes first, so the page is fetched with administrator rights.
	 */
	static String open(WebApp.Client client, String path) throws Exception {
		client.logonAsAdmin();
		return client.get(path);
	}

	@Test
	public void configurationIsSaved() throws Exception {
		WebApp.Client client = new WebApp.Client();
		// The logon lands on the console, whose form is posted with discardChangesAndChangeTab to
		// reach the configuration page.
		String page = SourceView.post(client, client.logonAsAdmin(), "/MIAdminConfig.i4", "action", "discardChangesAndChangeTab");
		assertTrue(page, page.contains("name=\"configMap.MAXIMUMATTEMPTS\""));
		// Submitting returns to the Administration page and stores the value under configuration
		// type SYSTEM.
		page = SourceView.post(client, page, "/MIAdminConfig.i4", "action", "submit", "configMap.MAXIMUMATTEMPTS", "5");
		assertTrue(page, page.contains("<title>Administration</title>"));
		assertEquals("5", config("SYSTEM", "MAXIMUMATTEMPTS"));
	}

	/** The mail settings of the page are stored, read back, and the application's mail goes to the port set. */
	@Test
	public void mailSettingsAreSavedAndUsed() throws Exception {
		// Mails are counted before anything is sent, so this test's mail is found at index mails
		// even if earlier tests left mails in the list.
		int mails = TasksTest.MAIL.size();
		// The port is for the test mail server whose messages TasksTest collects in MAIL. The
		// settings posted below point SMTP at it.
		int port = TasksTest.mailServer();
		WebApp.Client client = new WebApp.Client();
		String page = SourceView.post(client, client.logonAsAdmin(), "/MIAdminConfig.i4", "action", "discardChangesAndChangeTab");
		assertTrue(page, page.contains("name=\"configMap.SMTPPORT\"") && page.contains("name=\"configMap.YFBROADCASTEMAIL\""));
		// The host is local and authentication is off, so mail goes straight to the test server.
		// The broadcast address and display name become the From header that is checked below.
		SourceView.post(client, page, "/MIAdminConfig.i4", "action", "submit", "configMap.SMTP", "127.0.0.1", "configMap.SMTPPORT", "" + port,
				"configMap.SMTPAUTH", "false", "configMap.YFBROADCASTEMAIL", "mi@admin.test", "configMap.YFBROADCASTDISPLAY", "Admin MI");
		try {
			// The configuration page is reopened from the console to show that the port was read
			// back from storage.
			page = SourceView.post(client, client.get("/MIEntry.i4"), "/MIAdminConfig.i4", "action", "discardChangesAndChangeTab");
			assertTrue(page, page.contains("name=\"configMap.SMTPPORT\" id=\"configMap.SMTPPORT\" value=\"" + port + "\""));
			Email email = new Email();
			// The sender is taken from the organisation parameters just saved, so the check covers
			// both the parameter cache and the SMTP settings.
			email.setFrom(OrgCache.getInstance().getOrgParm(1, "YFBROADCASTEMAIL"), OrgCache.getInstance().getOrgParm(1, "YFBROADCASTDISPLAY"));
			email.addRecipient("admin@localhost", null);
			email.setSubject("Admin mail settings");
			email.setMessage("Sent", null);
			email.send();
			// The entry at index mails is the first message sent after the count was taken.
			assertTrue(TasksTest.MAIL.get(mails), TasksTest.MAIL.get(mails).contains("From: Admin MI <mi@admin.test>"));
		} finally {
			// Only the mails this test added are removed. The SMTP and broadcast rows are then
			// deleted, and the parameter cache is refreshed so later tests do not pick up these
			// settings.
			while (TasksTest.MAIL.size() > mails)
				TasksTest.MAIL.remove(mails);
			TasksTest.update("DELETE FROM Configuration WHERE ConfigCode LIKE 'SMTP%' OR ConfigCode LIKE 'YFBROADCAST%'");
			OrgCache.getInstance().refreshCache(null, OrgCache.CacheType.PARAMETER);
		}
	}

	@Test
	public void stylesAreSaved() throws Exception {
		WebApp.Client client = new WebApp.Client();
		String page = open(client, "/MIPreAdminStyles.i4");
		assertTrue(page, page.contains("<title>Admin Styles</title>"));
		page = SourceView.post(client, page, "/MIAdminStyles.i4", "action", "submit", "configMap.REPORTTITLEFONTCOLOR", "#112233");
		assertTrue(page, page.contains("<title>Administration</title>"));
		// The style is stored as a SYSTEM setting keyed by the field name after "configMap.".
		assertEquals("#112233", config("SYSTEM", "REPORTTITLEFONTCOLOR"));
	}

	@Test
	public void emailTemplateIsSaved() throws Exception {
		WebApp.Client client = new WebApp.Client();
		String page = open(client, "/MIPreEmailTemplate.i4");
		assertTrue(page, page.contains("value=\"#F2F2F2\""));
		// The field uses the form's value(KEY) property syntax, and the key becomes the ConfigCode
		// under type EMAILTEMPLATE.
		page = SourceView.post(client, page, "/MIEmailTemplate.i4", "action", "save", "emailTemplate.value(EMAILTEMPLATEPAGECOLOR)", "#ABCDEF");
		assertTrue(page, page.contains("<title>Administration</title>"));
		assertEquals("#ABCDEF", config("EMAILTEMPLATE", "EMAILTEMPLATEPAGECOLOR"));
	}

	@Test
	public void emailTemplateIsRefusedWithoutThemeRights() throws Exception {
		WebApp.start();
		// config@localhost, with the administrator's password, in a role with the configuration function but no themes
		TasksTest.update("INSERT INTO OrgRole (IpOrg, RoleCode, DefaultFlag, GuestFlag, MandatoryFlag) VALUES (1, 'CONFIGONLY', FALSE, FALSE, FALSE)",
				"INSERT INTO OrgReferenceCode (IpOrg, RefTypeCode, RefCode, ScreenSortOrder) VALUES (1, 'ROLE', 'CONFIGONLY', 3)",
				"INSERT INTO OrgReferenceCodeDesc (IpOrg, RefTypeCode, LanguageCode, RefCode, ShortDescription) VALUES (1, 'ROLE', 'EN', 'CONFIGONLY', 'Config only')",
				"INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'CONFIGONLY', 1, 'MIREPORT', 'R', 1)",
				"INSERT INTO AccessClassList (IpOrg, RoleCode, ACLSeqNbr, FunctionName, AccessLevelCode, SortOrder) VALUES (1, 'CONFIGONLY', 2, 'ORGCONFIG', 'CRUD', 2)",
				"INSERT INTO Person (IpPerson, FirstName, LastName, FullName, Status, LocalTimeZoneCode, PreferredLanguageCode)"
						+ " VALUES (90051, 'Carl', 'Config', 'Carl Config', 'ACTIVE', 'GMT', 'EN')",
				"INSERT INTO IpRltshp (IpRltshpId, IpParent, IpChild, RltshpTypeCode, StartDate, EndDate) VALUES (90051, 1, 90051, 'STAFFMEMBER', DATE '2000-01-01', DATE '9999-12-31')",
				"INSERT INTO StaffMemberRole (IpEmployee, IpEmployer, IpAccessOrg, RoleCode, StartDate, EndDate) VALUES (90051, 1, 1, 'CONFIGONLY', DATE '2000-01-01', DATE '9999-12-31')",
				"INSERT INTO IpClass (IpClassId, IpId, EmailLeft, EmailRight, Password, StartDate, EndDate, PasswordAccessAttempts, PasswordExpired)"
						+ " SELECT 90051, 90051, 'config', 'localhost', Password, StartDate, EndDate, 0, FALSE FROM IpClass WHERE IpId = 2",
				"INSERT INTO IpContact (IpId, ContactTypeCode, ContactCode, EmailAddress, PreferredContact) VALUES (90051, 'EMAIL', 'EMAIL', 'config@localhost', TRUE)");
		// The reference-code cache is refreshed so that the new ROLE code is known when the user
		// logs on.
		OrgCache.getInstance().refreshCache(null, OrgCache.CacheType.REFCODE);
		WebApp.Client client = new WebApp.Client();
		// The user logs on by posting the logon form with his own email and an empty client
		// reference, rather than through logonAsAdmin.
		client.post("/Logon.i4", "email", "config@localhost", "password", WebApp.SETTINGS.getProperty("admin.password"), "clientReferenceId", "");
		String page = client.get("/MIPreEmailTemplate.i4");
		// Without theme rights, the template request shows the error list instead of the Email
		// Template page.
		assertTrue(page, page.contains("<li>Theme noaccess error.</li>"));
		assertTrue(page, !page.contains("<title>Email Template</title>"));
	}

	@Test
	public void licenceFileThatIsNotGenuineIsRefused() throws Exception {
		WebApp.Client client = new WebApp.Client();
		String page = open(client, "/MIPreAdminLicence.i4");
		assertTrue(page, page.contains("The licence is missing or not valid."));
		// An upload whose content is only an expiry line is answered with an error item.
		page = client.upload("/MIAdminLicence.i4", "upload", "licence.lic", "Expiration=01-Jan-2099\n".getBytes("UTF-8"),
				"action", "upload", TOKEN, WebApp.token(page));
		assertTrue(page, page.contains("<li>Licence invalid.</li>"));
	}

	@Test
	public void systemInformationIsShownAndExported() throws Exception {
		WebApp.Client client = new WebApp.Client();
		String page = open(client, "/MIPreAdminInfo.i4");
		assertTrue(page, page.contains("<td>" + System.getProperty("java.version")));
		// exportXml answers with a download, so the checks read the client's last content type and
		// body instead of a page.
		SourceView.post(client, page, "/MIAdminInfo.i4", "action", "exportXml");
		assertTrue(client.contentType, client.contentType.contains("xml"));
		assertTrue(client.body, client.body.contains(System.getProperty("java.version")));
	}

	@Test
	public void pluginUploadTakesJarFilesOnly() throws Exception {
		WebApp.Client client = new WebApp.Client();
		// The action "success" opens the binary loader page.
		String page = SourceView.post(client, client.logonAsAdmin(), "/MIAdminBinaryLoader.i4", "action", "success");
		// A .txt name gets an error item. The same single byte under a .jar name gets the loader
		// page back with an empty errors block.
		page = client.upload("/MIAdminBinaryLoader.i4", "upload", "notes.txt", new byte[] { 1 }, "action", "uploadFile", TOKEN, WebApp.token(page));
		assertTrue(page, page.contains("<li>"));
		page = client.upload("/MIAdminBinaryLoader.i4", "upload", "plugin.jar", new byte[] { 1 }, "action", "uploadFile", TOKEN, WebApp.token(page));
		assertTrue(page, page.contains("<title>Admin Binary Loader</title>"));
		assertTrue(page, page.contains("<div class=\"errors\"></div>"));
	}

	/** A plug-in jar uploaded for a new group is stored with the group as its member's document; without its file the member is refused. */
	@Test
	public void pluginJarIsStoredAsTheDocumentOfItsMember() throws Exception {
		WebApp.Client client = new WebApp.Client();
		client.logonAsAdmin();
		// The SessionBean is taken from the logged-on session, so the process calls below run as
		// the administrator.
		SessionBean sb = (SessionBean) client.session().getAttribute("SessionData");
		ByteArrayOutputStream jar = new ByteArrayOutputStream();
		// A one-entry jar is built in memory. Closing the stream in try-with-resources finishes
		// the archive before its bytes are taken.
		try (JarOutputStream out = new JarOutputStream(jar)) {
			out.putNextEntry(new JarEntry("tide.txt"));
			out.write("high water".getBytes("UTF-8"));
		}
		MIForm form = new MIForm();
		form.setUpload(new VirtualFormFile(jar.toByteArray(), "application/java-archive", "admin-tide.jar"));
		Map<String, String> parameters = new HashMap<String, String>();
		// An empty groups model plus a newName makes the upload create a new group.
		parameters.put("model", "{\"groups\":{}}");
		parameters.put("newName", "Admin tide plugins");
		// The request is a dynamic proxy whose getParameter answers from the map. Every other
		// method returns null.
		HttpServletRequest request = (HttpServletRequest) Proxy.newProxyInstance(HttpServletRequest.class.getClassLoader(),
				new Class<?>[] { HttpServletRequest.class }, (proxy, method, args) -> "getParameter".equals(method.getName()) ? parameters.get(args[0]) : null);
		// The reply carries the result and the updated groups. The groups are wrapped back into a
		// model for the two saves below.
		JSONObject uploaded = MIAdminProcess.uploadBinaryLoaderFile(form, request, sb);
		assertEquals(uploaded.toString(), "success", uploaded.getString("result"));
		String model = "{\"groups\":" + uploaded.getJSONObject("groups") + "}";
		String member = "SELECT DocumentId FROM BinaryClassGroupMember WHERE FileName = 'admin-tide.jar'";
		// the model saved without the staged file
		assertNotNull(MIAdminProcess.saveBinaryLoaderModel(null, BinaryLoaderModel.fromJSON(model), new HashMap<String, FormFile>(), sb));
		// A non-null return and no member document show that the save without the staged file was
		// refused.
		assertEquals("", Content.query(member));
		// Saved with the form's staged group files, the model is accepted, and the member's
		// DocumentId is the DocumentItem stored for the jar.
		assertNull(MIAdminProcess.saveBinaryLoaderModel(null, BinaryLoaderModel.fromJSON(model), form.getBinaryLoaderGroupFiles(), sb));
		assertEquals(Content.query("SELECT DocumentId FROM DocumentItem WHERE DocumentCode = 'BINARYCLASSMEMBER' AND ShortDescription = 'admin-tide.jar'"),
				Content.query(member));
	}

	@Test
	public void backgroundTasksPageOpens() throws Exception {
		WebApp.Client client = new WebApp.Client();
		String page = SourceView.post(client, client.logonAsAdmin(), "/MIAdminBackground.i4", "action", "success");
		assertTrue(page, page.contains("<title>Admin Background</title>"));
	}

	@Test
	public void dashboardsAndFilterPeriodPagesOpen() throws Exception {
		WebApp.Client client = new WebApp.Client();
		String page = open(client, "/MIPreAdminDashboards.i4");
		assertTrue(page, page.contains("<title>Admin Dashboards</title>"));
		page = client.get("/MIPreManageFilterPeriods.i4");
		assertTrue(page, page.contains("<title>Manage Filter Periods</title>"));
		// The periods page posts to the console's AJAX action. It carries the period codes as an
		// HTML-escaped JSON array in a textarea, starting with PREDEF_TODAY.
		assertTrue(page, page.contains("<td>PREDEF_TODAY</td>") && page.contains("action=\"/MIAdminConsoleAjax.i4\"")
				&& page.matches("(?s).*<textarea name=\"collection\"[^>]*>\\[&quot;PREDEF_TODAY&quot;,.*"));
	}

	/** The index of the schedule "Nightly cache" in the list shown (other tests leave schedules of their own). */
	private static String nightly(WebApp.Client client) {
		// The schedule must be in the form's list, because the scan from index 0 stops only on a
		// match.
		int i = 0;
		while (!"Nightly cache".equals(AdminUsersTest.form(client).getReportViewSchedules().get(i).getTaskScheduleDescription()))
			i++;
		// The index is returned as text because it is posted as the subAction or chk value.
		return "" + i;
	}

	@Test
	public void scheduleIsEditedAndDeleted() throws Exception {
		// A DAILY schedule is seeded directly. Its ScheduleUnitId of 9901 is used below to find
		// and check the row.
		AdminConsoleTest.sql("INSERT INTO TaskSchedule (IpOrg, ScheduleSubjectCode, ScheduleUnitCode, ScheduleUnitId, TaskScheduleDescription, FrequencyTypeCode, FrequencyCode, FrequencyUnit, LocalTimezoneCode, ScheduledLocalRunTime, ScheduleIsOn) VALUES (1, 'VIEWCACHE', 'VIEWID', 9901, 'Nightly cache', 'DAILY', 'DAILY', 1, 'GMT', 200, TRUE)");
		WebApp.Client client = new WebApp.Client();
		String page = open(client, "/MIPreAdminSchedule.i4");
		// The list must show the schedule and no text starting with TimeStr@.
		assertTrue(page, page.contains("Nightly cache") && !page.contains("TimeStr@"));
		// Deleting with an empty selection is refused with the no-selection message.
		page = SourceView.post(client, page, "/MIAdminSchedule.i4", "action", "delete", "subAction", "");
		assertTrue(page, page.contains("Noselection error."));
		// The nightly schedule is picked by its index in the list, which opens the edit page.
		page = SourceView.post(client, page, "/MIAdminSchedule.i4", "action", "edit", "subAction", nightly(client));
		assertTrue(page, page.contains("<title>Admin Schedule Edit</title>"));
		// The switch to MINUTES with 45 is stored as type and unit, which the query joins with a
		// space into "MINUTES 45".
		page = SourceView.post(client, page, "/MIAdminScheduleEdit.i4", "action", "save", "swb.tsb.frequencyTypeCode", "MINUTES", "swb.minutes", "45");
		assertTrue(page, page.contains("<title>Admin Schedule</title>"));
		assertEquals("MINUTES 45", Content.query("SELECT FrequencyTypeCode || ' ' || FrequencyUnit FROM TaskSchedule WHERE ScheduleUnitId = 9901"));
		// The first delete returns a page that still lists the schedule. confirmDelete, with the
		// index posted as chk, then removes the row.
		page = SourceView.post(client, page, "/MIAdminSchedule.i4", "action", "delete", "subAction", nightly(client));
		assertTrue(page, page.contains("Nightly cache"));
		page = SourceView.post(client, page, "/MIAdminSchedule.i4", "action", "confirmDelete", "chk", nightly(client));
		// An empty result means no TaskSchedule row for 9901 is left.
		assertEquals("", Content.query("SELECT ScheduleUnitId FROM TaskSchedule WHERE ScheduleUnitId = 9901"));
	}
}
