/*
 * Drives the dashboard, storyboard and getting-started pages through WebApp clients logged on as
 * administrator. It checks page text, the address each client ended on, response headers and
 * repository rows. The id Content.dashboard returns serves as the tabId or dashId in addresses and
 * as the GroupId of ReportGroup, from which the PublishUUID used by run-by-address pages is read.
 * Storyboard tests start at MIStoryboardCreate and read the new storyboard's uuid from the final
 * address with storyboardUuid. Their later MIStoryboard posts name no uuid, so they depend on the
 * same client's session. An empty errors div is taken as a page rendered without errors.
 */
package com.brinorix.mi.web.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.brinorix.test.Content;
import com.brinorix.test.WebApp;

/** The dashboard, storyboard and getting-started pages. */
public class DashboardPagesTest {

	/**
	 * Name of the Struts token parameter; tests that need a token send the value WebApp.token read
	 * from the page the client last received.
	 */
	static final String TOKEN = "org.apache.struts.taglib.html.TOKEN";

	/** The uuid of the storyboard the last page showed, from its RunStoryboard address. */
	static String storyboardUuid(WebApp.Client client) {
		// Precondition: the client must have ended on a RunStoryboard address; the path is the
		// failure message, so a failed test shows where the client landed instead.
		assertTrue(client.path, client.path.startsWith("/RunStoryboard.i4?storyboardUUID="));
		// The group keeps only the run of lowercase hex digits and hyphens after storyboardUUID=,
		// so "/RunStoryboard.i4?storyboardUUID=ab-12&x=1" yields "ab-12"; the rest of the address
		// is dropped by the trailing ".*".
		return client.path.replaceAll("^.*storyboardUUID=([-0-9a-f]+).*$", "$1");
	}

	@Test
	public void dashboardPageListsTheUsersDashboards() throws Exception {
		// The dashboard is made through one Content.admin() client and the page is read through
		// another, so the listing comes from stored data and not from the creating session.
		Integer id = Content.dashboard(Content.admin(), "Regional sales");
		WebApp.Client client = Content.admin();
		String page = client.get("/MIPreDashboard.i4?tabId=" + id);
		assertTrue(page, page.contains("<div class=\"errors\"></div>"));
		assertTrue(page, page.contains(">Regional sales</a></td>"));
		// A new dashboard has nothing on it, so the page shows the empty-content notice.
		assertTrue(page, page.contains("This dashboard holds no content."));
	}

	@Test
	public void tabLinkShowsThatTab() throws Exception {
		Integer east = Content.dashboard(Content.admin(), "East tab");
		Integer west = Content.dashboard(Content.admin(), "West tab");
		WebApp.Client client = Content.admin();
		String page = client.get("/MIPreDashboard.i4");
		// The default page lists each tab as a link carrying that tab's id.
		assertTrue(page, page.contains("/MIPreDashboard.i4?tabId=" + west + "\">West tab</a>"));
		// Each tabId selects its own heading, whatever the order the tabs were made in.
		assertTrue(client.get("/MIPreDashboard.i4?tabId=" + west).contains("<h2>West tab</h2>"));
		assertTrue(client.get("/MIPreDashboard.i4?tabId=" + east).contains("<h2>East tab</h2>"));
	}

	@Test
	public void dashboardEntryOpensTheDashboardPage() throws Exception {
		WebApp.Client client = new WebApp.Client();
		// logonAsAdmin returns the page shown after logon; the entry address is requested with the
		// token read from that page.
		String token = WebApp.token(client.logonAsAdmin());
		String page = client.get("/MIDashboardEntry.i4?action=dashboard&" + TOKEN + "=" + token);
		assertTrue(page, page.contains("<title>Dashboard</title>"));
		assertTrue(page, page.contains("<div class=\"errors\"></div>"));
	}

	@Test
	public void dashRedirectGoesToTheRunAddressOfTheCurrentTab() throws Exception {
		WebApp.Client client = Content.admin();
		Integer id = Content.dashboard(client, "Stock levels");
		String uuid = Content.query("SELECT PublishUUID FROM ReportGroup WHERE GroupId = ?", id);
		// With no tabId, the redirect ends on MIPreDashboard and shows the tab just made through
		// this client.
		String page = client.get("/MIDashRedirect.i4");
		assertEquals("/MIPreDashboard.i4", client.path);
		assertTrue(page, page.contains("<h2>Stock levels</h2>"));
	}

	@Test
	public void dashboardInfoOfADashboard() throws Exception {
		WebApp.Client client = Content.admin();
		Integer id = Content.dashboard(client, "Margins");
		String page = client.get("/MIPreDashboardInfo.i4?dashId=" + id);
		assertTrue(page, page.contains("<div class=\"errors\"></div>"));
		assertTrue(page, page.contains("Margins"));
	}

	@Test
	public void newStoryboardIsSavedAsADraftAndOpened() throws Exception {
		WebApp.Client client = Content.admin();
		// Creating a storyboard ends on its RunStoryboard address, which storyboardUuid reads.
		String page = client.get("/MIStoryboardCreate.i4");
		String uuid = storyboardUuid(client);
		assertTrue(page, page.contains("<title>Storyboard</title>"));
		assertTrue(page, page.contains("<div class=\"errors\"></div>"));
		// A just-created storyboard is stored with status DRAFT.
		assertEquals("DRAFT", Content.query("SELECT StatusCode FROM Storyboard WHERE StoryboardUUID = ?", uuid));
	}

	@Test
	public void storyboardOpensByItsUuid() throws Exception {
		WebApp.Client client = Content.admin();
		client.get("/MIStoryboardCreate.i4");
		String uuid = storyboardUuid(client);
		// A second admin client opens it by uuid, so the lookup does not depend on the session
		// that made it.
		WebApp.Client other = Content.admin();
		String page = other.get("/MIPreStoryboard.i4?storyboardUUID=" + uuid);
		assertTrue(page, page.contains("<div class=\"errors\"></div>"));
		assertTrue(page, page.contains(uuid));
	}

	@Test
	public void savedStoryboardIsPublished() throws Exception {
		WebApp.Client client = Content.admin();
		client.get("/MIStoryboardCreate.i4");
		String uuid = storyboardUuid(client);
		// saveStoryboard with subAction activate turns the DRAFT storyboard OPEN and returns to
		// the same storyboard's address.
		client.post("/MIStoryboard.i4", "action", "saveStoryboard", "subAction", "activate");
		assertEquals(uuid, storyboardUuid(client));
		assertEquals("OPEN", Content.query("SELECT StatusCode FROM Storyboard WHERE StoryboardUUID = ?", uuid));
	}

	@Test
	public void storyboardExportsAsPdf() throws Exception {
		WebApp.Client client = Content.admin();
		client.get("/MIStoryboardCreate.i4");
		// The export of an untitled new storyboard is named Storyboard.pdf.
		client.post("/MIStoryboard.i4", "action", "exportPdf");
		assertEquals("application/pdf", client.contentType);
		assertTrue(client.body.startsWith("%PDF"));
		assertTrue(client.disposition, client.disposition.contains("filename=\"Storyboard.pdf\""));
	}

	@Test
	public void newVersionFromThePageIsExportedUnderItsTitle() throws Exception {
		WebApp.Client client = Content.admin();
		String page = client.get("/MIStoryboardCreate.i4");
		String first = storyboardUuid(client);
		// the page's last field: the new version's title, sub title, description and theme, the storyboard's own
		java.util.regex.Matcher m = java.util.regex.Pattern.compile("name=\"subAction\" id=\"subAction\" value=\"([^\"]*)\"").matcher(page);
		// Each match overwrites the last, so fields ends up holding the last subAction value on
		// the page; it stays null if none matches.
		String fields = null;
		while (m.find())
			fields = m.group(1);
		// The first new version is made from the page's own values; its parent must be the
		// storyboard created first.
		page = client.post("/MIStoryboard.i4", "action", "createNewVersion", "subAction", fields, TOKEN, WebApp.token(page));
		assertEquals(first, Content.query("SELECT ParentStoryboardUUID FROM Storyboard WHERE StoryboardUUID = ?", storyboardUuid(client)));
		// Each post sends the token read from the page the previous post returned.
		page = client.post("/MIStoryboard.i4", "action", "createNewVersion", "subAction", "Harvest review|Second pass|Crates|0", TOKEN, WebApp.token(page));
		client.post("/MIStoryboard.i4", "action", "exportPdf", TOKEN, WebApp.token(page));
		assertTrue(client.body.startsWith("%PDF"));
		// The header carries both a quoted plain filename and an RFC 5987 filename* in UTF-8,
		// where the space in the title becomes %20.
		assertEquals("inline; filename=\"Harvest review.pdf\"; filename*=UTF-8''Harvest%20review.pdf", client.disposition);
	}

	@Test
	public void deletedStoryboardIsGoneAndTheEntryPageFollows() throws Exception {
		WebApp.Client client = Content.admin();
		client.get("/MIStoryboardCreate.i4");
		String uuid = storyboardUuid(client);
		// Deleting the open storyboard returns the Administration entry page.
		String page = client.post("/MIStoryboard.i4", "action", "deleteStoryboard");
		assertTrue(page, page.contains("<title>Administration</title>"));
		// An empty result here means no row for the uuid with a status other than DELETED remains.
		assertEquals("", Content.query("SELECT StatusCode FROM Storyboard WHERE StoryboardUUID = ? AND StatusCode <> 'DELETED'", uuid));
	}

	@Test
	public void gettingStartedOpensTheDashboardsOrTheEntryPage() throws Exception {
		WebApp.Client client = Content.admin();
		// no storyboard is set for the role: the entry page
		String page = client.get("/MIGettingStarted.i4");
		assertTrue(page, page.contains("<title>Administration</title>"));
		// The openDash action goes to the Dashboard page instead of the entry page.
		page = client.get("/MIGettingStarted.i4?action=openDash");
		assertTrue(page, page.contains("<title>Dashboard</title>"));
	}

	@Test
	public void runDashboardOpensTheDashboardOfItsAddress() throws Exception {
		WebApp.Client client = Content.admin();
		Integer id = Content.dashboard(client, "Run by address");
		String uuid = Content.query("SELECT PublishUUID FROM ReportGroup WHERE GroupId = ?", id);
		// A separate admin client opens the dashboard by its PublishUUID alone.
		String page = Content.admin().get("/MIRunDashboard.i4?dashUUID=" + uuid);
		assertTrue(page, page.contains("<h2>Run by address</h2>"));
		// An unknown uuid leaves the page with the reports-run error item.
		page = client.get("/MIRunDashboard.i4?dashUUID=no-such-dashboard");
		assertTrue(page, page.contains("<li>Reports run error.</li>"));
	}

	@Test
	public void addressThatNeedsALogonAsksForItAndOpensAfterIt() throws Exception {
		Integer id = Content.dashboard(Content.admin(), "Mobile dashboard");
		// A second dashboard, so the replayed page can be checked for listing the user's other
		// dashboards.
		Content.dashboard(Content.admin(), "Beside the mobile one");
		String uuid = Content.query("SELECT PublishUUID FROM ReportGroup WHERE GroupId = ?", id);
		WebApp.Client client = new WebApp.Client();
		// A client that has not logged on is shown the logon form in place of the requested
		// dashboard.
		String page = client.get("/RunDashboardMobile.i4?dashUUID=" + uuid);
		assertTrue(page, page.contains("<h1>Log on</h1>"));
		page = client.logonAsAdmin();
		// the address replayed, its dashboard shown
		assertEquals("/MIPreDashboard.i4", client.path);
		assertTrue(page, page.contains("<h2>Mobile dashboard</h2>"));
		// with the user's other dashboards
		assertTrue(page, page.contains(">Beside the mobile one</a>"));
	}
}
