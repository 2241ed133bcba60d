package com.brinorix.mi.web.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.brinorix.mi.report.ReportFixture;
import com.brinorix.test.Content;
import com.brinorix.test.WebApp;

/** The timeline, user profile and discussion group pages. */
public class CollabPagesTest {

	static final String TOKEN = "org.apache.struts.taglib.html.TOKEN";

	/** The settings page, opened as its entry opens it. */
	static String settings(WebApp.Client client) throws Exception {
		client.get("/MITimelineSettingsEntry.i4");
		return client.get("/MIPreTimelineSettings.i4");
	}

	/** Opens the settings page and picks a profile image of the size there; the settings page's token. */
	static String pickProfileImage(WebApp.Client client, int width, int height) throws Exception {
		String token = WebApp.token(settings(client));
		client.upload("/MITimelineSettingsUploadImageIE.i4?action=imageSelected", "imageUpload", "me.png",
				ImagePagesTest.png(width, height, 0x884422));
		return token;
	}

	@Test
	public void timelineEntryOpensTheTimeline() throws Exception {
		String page = Content.admin().get("/MITimelineEntry.i4");
		assertTrue(page, page.contains("<title>Timeline Entry - Timeline</title>"));
		assertTrue(page, page.contains("<div class=\"errors\"></div>"));
	}

	@Test
	public void aStoryboardThatIsGoneOpensFromTheTimelineWithALoadError() throws Exception {
		WebApp.Client client = Content.admin();
		String page = client.get("/MIPreTimeline.i4");
		page = client.post("/MITimeline.i4", "action", "openContent", "subAction", "STORYBOARD|99999", TOKEN, WebApp.token(page));
		assertTrue(page, page.contains("<title>Timeline</title>") && page.contains("The data could not be loaded."));
	}

	@Test
	public void timelineOfTheUser() throws Exception {
		WebApp.Client client = Content.admin();
		String page = client.get("/MIPreTimeline.i4");
		assertTrue(page, page.contains("<div class=\"errors\"></div>"));
		assertTrue(page, page.contains("<title>Timeline</title>"));
		assertTrue(Content.query("SELECT ConfigData FROM PersonConfiguration WHERE IpPerson = 2 AND ConfigCode = 'LASTTIMELINEACCESS'").length() > 0);
	}

	@Test
	public void timelineButtonsShowTheTimeline() throws Exception {
		WebApp.Client client = Content.admin();
		String page = client.post("/MITimeline.i4", "action", "timeline", TOKEN, WebApp.token(client.get("/MIPreTimeline.i4")));
		assertTrue(page, page.contains("<title>Timeline</title>"));
		page = client.post("/MITimelineSettings.i4", "action", "timeline", TOKEN, WebApp.token(settings(client)));
		assertTrue(page, page.contains("<title>Timeline</title>"));
		page = client.post("/MITimelineSettings.i4", "action", "switchTab", "subAction", "timeline", TOKEN, WebApp.token(settings(client)));
		assertTrue(page, page.contains("<title>Timeline</title>"));
	}

	@Test
	public void reportOpensFromTheTimeline() throws Exception {
		ReportFixture.Session s = new ReportFixture.Session();
		s.sqlReport("SELECT AMOUNT FROM SALES");
		WebApp.Client client = Content.admin();
		String page = client.get("/MIPreTimeline.i4");
		client.post("/MITimeline.i4", "action", "openContent", "subAction", "REPORT|" + s.reportId, TOKEN, WebApp.token(page));
		assertEquals(BrowsePagesTest.runAddress(s.reportId), client.path);
	}

	@Test
	public void settingsPage() throws Exception {
		String page = settings(Content.admin());
		assertTrue(page, page.contains("<title>Timeline Settings</title>"));
		assertTrue(page, page.contains("<div class=\"errors\"></div>"));
	}

	@Test
	public void pickedProfileImageIsShown() throws Exception {
		WebApp.Client client = Content.admin();
		pickProfileImage(client, 64, 48);
		client.get("/MITimelineSettingsProfileImage.i4");
		ImagePagesTest.assertSize(64, 48, ImagePagesTest.image(client));
	}

	@Test
	public void savedProfileImageIsTheAvatar() throws Exception {
		WebApp.Client client = Content.admin();
		String token = pickProfileImage(client, 80, 60);
		client.post("/MITimelineSettings.i4", "action", "saveProfileImage", "subAction",
				"{\"x\":10,\"y\":0,\"width\":60,\"height\":60}", TOKEN, token);
		client.get("/AvatarImage.i4?id=2");
		assertTrue(client.path, client.path.startsWith("/AvatarImage.i4"));
		ImagePagesTest.assertSize(60, 60, ImagePagesTest.image(client));
		// a thumbnail of the stored image, made on demand
		client.get("/AvatarImage.i4?id=2&thumbSize=THUMB_SCALEFILL_50x50");
		ImagePagesTest.assertSize(50, 50, ImagePagesTest.image(client));
	}

	@Test
	public void settingsAreSaved() throws Exception {
		WebApp.Client client = Content.admin();
		String token = WebApp.token(settings(client));
		String page = client.post("/MITimelineSettings.i4", "action", "save", "jobTitle", "Analyst", TOKEN, token);
		assertTrue(page, page.contains("<div class=\"errors\"></div>"));
		assertTrue(page, page.contains("Timeline settings saved</label> true"));
		assertEquals("Analyst", Content.query("SELECT ConfigData FROM PersonConfiguration WHERE IpPerson = 2 AND ConfigCode = 'JOBTITLE'"));
	}

	@Test
	public void discussionGroupPage() throws Exception {
		WebApp.Client client = Content.admin();
		int id = Content.discussion(client, "Budget round");
		String page = client.get("/MIPreDiscussionGroup.i4?id=" + id);
		assertTrue(page, page.contains("<div class=\"errors\"></div>"));
		assertTrue(page, page.contains("Budget round"));
	}

	@Test
	public void leavingAndJoiningADiscussion() throws Exception {
		WebApp.Client client = Content.admin();
		int id = Content.discussion(client, "Forecast");
		String favourite = "SELECT IpPerson FROM PersonFavourite WHERE ContentId = ? AND FavouriteTypeCode = 'DISCUSSIONMEMBER'";
		String page = client.get("/MIPreDiscussionGroup.i4?id=" + id);
		page = client.post("/MIDiscussionGroup.i4", "action", "rejectDiscussionInvitation", TOKEN, WebApp.token(page));
		assertEquals("", Content.query(favourite, id));
		assertEquals("/MIPreDiscussionGroup.i4?id=" + id, client.path);
		client.post("/MIDiscussionGroup.i4", "action", "joinDiscussion", TOKEN, WebApp.token(page));
		assertEquals("2", Content.query(favourite, id));
	}

	@Test
	public void connectionIsAddedFromTheTimeline() throws Exception {
		WebApp.Client client = Content.admin();
		int other = AdminAjax.user("Connie", "Nection");
		String page = client.get("/MIPreTimeline.i4");
		client.post("/MITimeline.i4", "action", "addConnection", "subAction", String.valueOf(other), TOKEN, WebApp.token(page));
		assertEquals("/MIPreTimeline.i4?id=2", client.path);
		assertEquals(String.valueOf(other), Content.query("SELECT ContentId FROM PersonFavourite WHERE IpPerson = 2"
				+ " AND FavouriteTypeCode = 'USERCONNECTION' AND ContentId = ?", other));
	}
}
