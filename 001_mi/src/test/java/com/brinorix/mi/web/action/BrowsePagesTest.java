/*
 * Exercises the browse, search and report list pages by requesting them through a logged-on client
 * and checking the HTML they render and the rows they store. Most tests first create content
 * through Content or ReportFixture.Session and call Content.loadBrowseItems. They then fetch a
 * page and look for link text of the form ">title</a>". Posts to Struts actions send under TOKEN a
 * token read from the page fetched just before, so each post must follow a get. The static helpers
 * link and runAddress are reused, runAddress also by the timeline tests.
 */
package com.brinorix.mi.web.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.sql.PreparedStatement;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.brinorix.mi.report.ReportFixture;
import com.brinorix.test.Content;
import com.brinorix.test.WebApp;
import com.brinorix.util.DBAction;

/** The browse, search and report list pages. */
public class BrowsePagesTest {

	/**
	 * Each post below sends, under this parameter name, the token that WebApp.token read from the
	 * previous page.
	 */
	static final String TOKEN = "org.apache.struts.taglib.html.TOKEN";

	/** The address of a link of the page whose text is the title. */
	static String link(String page, String title) {
		// Pattern.quote keeps characters of the title such as '.' or '(' literal; the first link
		// whose text equals the title is used, and if none matches the assertion fails with the
		// whole page as its message.
		Matcher m = Pattern.compile("href=\"([^\"]*)\">" + Pattern.quote(title) + "</a>").matcher(page);
		assertTrue(page, m.find());
		// Hrefs in the HTML write & as &amp;, which is undone so the address can be requested as
		// is, e.g. "a.i4?x=1&amp;y=2" becomes "a.i4?x=1&y=2".
		return m.group(1).replace("&amp;", "&");
	}

	@Test
	public void browseListsTheContentTheUserMaySee() throws Exception {
		WebApp.Client client = Content.admin();
		Content.discussion(client, "Quarter review");
		Content.loadBrowseItems(client);
		String page = client.get("/MIBrowseEntry.i4");
		// An empty errors div shows the page was rendered without action errors.
		assertTrue(page, page.contains("<div class=\"errors\"></div>"));
		assertTrue(page, page.contains(">Quarter review</a>"));
	}

	@Test
	public void draftsChosenInTheNavigationListOnlyTheDrafts() throws Exception {
		ReportFixture.Session client = new ReportFixture.Session();
		client.sqlReport("SELECT REGION FROM SALES");
		Content.discussion(client, "Ledger talk");
		Content.loadBrowseItems(client);
		// %7C is the URL encoding of '|', so the subAction sent is ALL|DRAFTS.
		String page = client.get("/MINavigationAction.i4?action=NavViewBrowse&subAction=ALL%7CDRAFTS");
		// The list must hold a link titled Draft report and no link to the discussion, which is
		// not a draft.
		assertTrue(page, page.contains(">Draft report</a>"));
		assertFalse(page, page.contains(">Ledger talk</a>"));
	}

	@Test
	public void searchShowsTheMatchingContent() throws Exception {
		WebApp.Client client = Content.admin();
		Content.discussion(client, "Zebra plan");
		Content.discussion(client, "Yak plan");
		Content.loadBrowseItems(client);
		String page = client.get("/MIPreReportSearch.i4?searchString=Zebra");
		assertTrue(page, page.contains(">Zebra plan</a>"));
		assertFalse(page, page.contains(">Yak plan</a>"));
	}

	@Test
	public void dashboardsToAddLeaveOutTheUsersOwn() throws Exception {
		WebApp.Client client = Content.admin();
		Content.dashboard(client, "Own tab");
		Content.loadBrowseItems(client);
		String page = client.get("/MIBrowseEntry.i4");
		assertTrue(page, page.contains(">Own tab</a>"));
		page = client.get("/MIBrowseDashboards.i4");
		// The dashboards page preselects DASHBOARDS and must not show the user's own tab, although
		// the browse page just listed it.
		assertTrue(page, page.contains("<option selected=\"selected\">DASHBOARDS</option>"));
		assertFalse(page, page.contains("Own tab"));
	}

	@Test
	public void openingAListedDiscussionOpensItsPage() throws Exception {
		WebApp.Client client = Content.admin();
		int id = Content.discussion(client, "Pricing");
		Content.loadBrowseItems(client);
		String page = client.get("/MIBrowseEntry.i4");
		page = client.get(link(page, "Pricing"));
		// client.path is the address the client ended on, so following the link must land on the
		// discussion page for this id.
		assertEquals("/MIPreDiscussionGroup.i4?id=" + id, client.path);
		assertTrue(page, page.contains("Pricing"));
	}

	@Test
	public void browsePageShowsTheLastSearch() throws Exception {
		WebApp.Client client = Content.admin();
		Content.discussion(client, "Hiring");
		Content.loadBrowseItems(client);
		client.get("/MIPreReportSearch.i4?searchString=Hiring");
		// The browse page is requested after the search and must still show that search's hit.
		String page = client.get("/MIPreBrowse.i4");
		assertTrue(page, page.contains("<title>Browse</title>"));
		assertTrue(page, page.contains(">Hiring</a>"));
	}

	@Test
	public void chosenLayoutIsKept() throws Exception {
		WebApp.Client client = Content.admin();
		String token = WebApp.token(client.get("/MIBrowseEntry.i4"));
		// The page marks the current layout with " *" after its link, and the choice must be
		// stored for person 2 under REPORTLISTVIEW.
		String page = client.get("/MIBrowse.i4?action=displayView&subAction=LIST&" + TOKEN + "=" + token);
		assertTrue(page, page.contains(">LIST</a> *"));
		assertEquals("LIST", Content.query("SELECT ConfigData FROM PersonConfiguration WHERE IpPerson = 2 AND ConfigCode = 'REPORTLISTVIEW'"));
		// Posts FOLDER with the token of the page just returned, not the first token, moving the
		// stored layout off LIST again.
		client.get("/MIBrowse.i4?action=displayView&subAction=FOLDER&" + TOKEN + "=" + WebApp.token(page));
	}

	@Test
	public void storyboardIsAddedToTheFavourites() throws Exception {
		WebApp.Client client = Content.admin();
		client.get("/MIStoryboardCreate.i4");
		// The create page ends on an address that carries storyboardUUID; the regex keeps only
		// that UUID of hex digits and dashes, which is then looked up to get the storyboard id.
		String id = Content.query("SELECT StoryboardId FROM Storyboard WHERE StoryboardUUID = ?",
				client.path.replaceAll("^.*storyboardUUID=([-0-9a-f]+).*$", "$1"));
		String token = WebApp.token(client.get("/MIBrowseEntry.i4"));
		// subAction has the form "id|TYPE", e.g. "7|STORYBOARD".
		client.post("/MIBrowse.i4", "action", "addFav", "subAction", id + "|STORYBOARD", TOKEN, token);
		// The id is bound as an Integer, while the returned ContentId is compared as text with the
		// id string.
		assertEquals(id, Content.query("SELECT ContentId FROM PersonFavourite WHERE IpPerson = 2 AND ContentTypeCode = 'STORYBOARD'"
				+ " AND FavouriteTypeCode = 'FAVOURITE' AND ContentId = ?", Integer.valueOf(id)));
	}

	@Test
	public void reportListOpensADiscussion() throws Exception {
		WebApp.Client client = Content.admin();
		int id = Content.discussion(client, "Targets");
		String token = WebApp.token(client.get("/MIPreReports.i4"));
		// Here subAction carries the bare discussion id, and the action must end on that
		// discussion's page.
		client.post("/MIReports.i4", "action", "openDiscussionGroup", "subAction", String.valueOf(id), TOKEN, token);
		assertEquals("/MIPreDiscussionGroup.i4?id=" + id, client.path);
	}

	/** The run address of a report: its page, as MIReportRedirect sends the browser there. */
	static String runAddress(Integer report) throws Exception {
		// The run address combines the report's PublishUUID with primaryOrg and clientOrg both set
		// to 1.
		return "/RunReport.i4?reportUUID=" + Content.query("SELECT PublishUUID FROM ReportHeader WHERE ReportId = ?", report) + "&primaryOrg=1&clientOrg=1";
	}

	@Test
	public void reportListRunLinkOpensTheReportClicked() throws Exception {
		ReportFixture.Session s = new ReportFixture.Session();
		s.sqlReport("SELECT REGION FROM SALES");
		// a session with no report open
		WebApp.Client client = Content.admin();
		String token = WebApp.token(client.get("/MIPreReports.i4"));
		// displayReportId names the report made in the other session; this client must end on its
		// run address with no errors on the page.
		String page = client.get("/MIReports.i4?action=runreport&displayReportId=" + s.reportId + "&" + TOKEN + "=" + token);
		assertEquals(runAddress(s.reportId), client.path);
		assertTrue(page, page.contains("<div class=\"errors\"></div>"));
	}

	@Test
	public void reportListDeletesADraftChosenOnIt() throws Exception {
		ReportFixture.Session s = new ReportFixture.Session();
		s.newReport("{\"viewId\":" + ReportFixture.viewId + "}");
		// The draft shows in the page as an option whose value is its id; after the delete the
		// option must be gone, while the header row stays with status DELETED.
		String draft = "<option value=\"" + s.reportId + "\">";
		String page = s.get("/MIPreReports.i4");
		assertTrue(page, page.contains(draft));
		page = s.submit("/MIReports.i4", "action", "deleteDraftReport", "subAction", String.valueOf(s.reportId));
		assertFalse(page, page.contains(draft));
		assertEquals("DELETED", Content.query("SELECT ReportStatusCode FROM ReportHeader WHERE ReportId = ?", s.reportId));
	}

	@Test
	public void reportSearchPagesThroughTheCorporateReports() throws Exception {
		WebApp.Client client = Content.admin();
		String page = client.get("/MIReportSearch.i4");
		// Each forward moves the page start by 10, here from 0 to 10.
		assertTrue(page, page.contains("<label>Page start</label> 0"));
		page = client.post("/MIReportSearch.i4", "action", "forward");
		assertTrue(page, page.contains("<label>Page start</label> 10"));
	}

	@Test
	public void advancedSearchOfTheReportListKeepsTheChosenSecurity() throws Exception {
		ReportFixture.Session s = new ReportFixture.Session();
		s.newReport("{\"viewId\":" + ReportFixture.viewId + "}");
		Integer personal = s.reportId;
		s.newReport("{\"viewId\":" + ReportFixture.viewId + "}");
		DBAction db = new DBAction();
		try {
			// Marks the first report PERSONAL directly in the database; the finally block
			// disconnects even if the update throws.
			PreparedStatement ps = db.prepareStatement("UPDATE ReportHeader SET ExternalAccessCode = 'PERSONAL' WHERE ReportId = ?");
			ps.setInt(1, personal);
			ps.executeUpdate();
			db.commit();
		} finally {
			db.disconnect();
		}
		WebApp.Client client = Content.admin();
		String token = WebApp.token(client.get("/MIPreReports.i4"));
		Content.loadBrowseItems(client);
		// the administrator's role has the advanced report search
		String page = client.post("/MIReports.i4", "action", "advsearch", "searchType", "ALL", "searchAdvanced", "true",
				"searchSecurity", "PRIVATE", TOKEN, token);
		// With searchSecurity PRIVATE, the PERSONAL report must be found and the second report
		// must not, matched by their subAction=REPORT|id links with '|' encoded as %7C.
		assertTrue(page, page.contains("subAction=REPORT%7C" + personal + "\">"));
		assertFalse(page, page.contains("subAction=REPORT%7C" + s.reportId + "\">"));
	}
}
