/*
 * Covers the timeline, timeline settings, profile image and discussion group pages through
 * WebApp.Client requests, and holds helpers that other tests reuse. attachment makes a timeline
 * post with a file by filling the session's MIForm and calling
 * ActivityStreamProcess.saveCommentMinimal directly. design stores a BIRT design through the
 * report init page. download opens a page for its token and then posts downloadFile. The download
 * tests combine them: an attachment of the user's organisation comes back as the file, while a
 * report design, an id with no document or an attachment moved to organisation 99 gets the read
 * noaccess error on a normal page.
 */
package com.brinorix.mi.web.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.nio.charset.StandardCharsets;
import java.sql.Connection;
import java.sql.DriverManager;

import javax.servlet.http.HttpSession;

import org.junit.Test;

import com.brinorix.content.data.DocumentItemBean;
import com.brinorix.content.data.DocumentRevisionBean;
import com.brinorix.data.SessionBean;
import com.brinorix.mi.models.activityStream.ActivityCommentModelSaveImpl;
import com.brinorix.mi.process.ActivityStreamProcess;
import com.brinorix.mi.report.ReportFixture;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.test.Content;
import com.brinorix.test.WebApp;
import com.brinorix.util.VirtualFormFile;

/** The timeline, user profile and discussion group pages. */
public class CollabPagesTest {

	static final String TOKEN = "org.apache.struts.taglib.html.TOKEN";

	/** The settings page, opened as its entry opens it. */
	static String settings(WebApp.Client client) throws Exception {
		// The entry is fetched before the settings page, as when a user comes in through the
		// entry.
		client.get("/MITimelineSettingsEntry.i4");
		return client.get("/MIPreTimelineSettings.i4");
	}

	/** Opens the settings page and picks a profile image of the size there; the settings page's token. */
	static String pickProfileImage(WebApp.Client client, int width, int height) throws Exception {
		// The token is read before the upload and returned, so the caller can post the save with
		// the settings page's token.
		String token = WebApp.token(settings(client));
		client.upload("/MITimelineSettingsUploadImageIE.i4?action=imageSelected", "imageUpload", "me.png",
				ImagePagesTest.png(width, height, 0x884422));
		return token;
	}

	/**
	 * A post on the timeline of the client's user with a file attached, kept and saved as the
	 * comment box keeps a picked file (ActivityStreamAjax uploadFile) and saves the post; the
	 * file's document id.
	 */
	public static int attachment(WebApp.Client client, String fileName, String text) throws Exception {
		// The timeline is opened first; the MIForm and SessionData read below come from that
		// client's session.
		client.get("/MIPreTimeline.i4");
		HttpSession session = client.session();
		MIForm form = (MIForm) session.getAttribute("MIForm");
		SessionBean sessionBean = (SessionBean) session.getAttribute("SessionData");
		DocumentItemBean document = new DocumentItemBean();
		document.setDocumentTypeCode("DISCUSSIONDOCUMENT");
		document.setMediaTypeCode("DISCUSSIONDOCUMENT");
		document.setStatusCode("OPEN");
		// Organisation and creator come from the session, so the attachment belongs to the
		// logged-on user's organisation, which the organisation check in the download tests
		// depends on.
		document.setIpOrg(sessionBean.getPersonSearchIpOrg());
		document.setIpCreator(sessionBean.getPrsnBean().getIpPerson());
		document.setLocationCode("INTERNAL");
		document.setSubjectAccessCode("GLOBAL");
		DocumentRevisionBean revision = new DocumentRevisionBean();
		revision.setRevisionStatusCode("OPEN");
		revision.setPublishFlag(Boolean.TRUE);
		// Document, revision and file are placed on the form that saveCommentMinimal receives
		// below.
		form.setTempDocumentItem(document);
		form.setTempDocumentRevision(revision);
		form.setUpload(new VirtualFormFile(text.getBytes(StandardCharsets.UTF_8), "text/plain", fileName));
		// The post names the user as its PERSON source and DOCUMENT as related content; the
		// related content id of the saved comment is the new document's id, which is returned.
		return ActivityStreamProcess.saveCommentMinimal(null, ActivityCommentModelSaveImpl.fromJSON("{\"sourceTypeCode\":\"PERSON\",\"sourceId\":"
				+ sessionBean.getPrsnBean().getIpPerson() + ",\"relatedContentType\":\"DOCUMENT\",\"textTypeCode\":\"ROOT_COMMENT\",\"activityText\":\"the notes\"}"),
				sessionBean, form, sessionBean.getPersonSearchIpOrg()).getRelatedContentId();
	}

	/** The id of the stored design of a new BIRT report: a document that is no post's attachment. */
	public static int design(ReportFixture.Session s) throws Exception {
		s.get("/MIPreReportInit.i4");
		s.upload("/MIReportInit.i4", "upload", "sales.rptdesign", "<report xmlns=\"http://www.eclipse.org/birt/2005/design\" version=\"3.2.23\"/>".getBytes(StandardCharsets.UTF_8),
				"action", "continue", "json", "{\"reportType\":\"BIRT\",\"sourceId\":" + ReportFixture.sourceId + "}");
		// The report's XMLDocumentId is the stored design, looked up by the report id that the
		// session holds after the upload.
		return Integer.parseInt(ReportFixture.value("SELECT XMLDocumentId FROM ReportHeader WHERE ReportId = ?", s.reportId));
	}

	/** Opens the page, then posts its download of the document; the answer. */
	public static String download(WebApp.Client client, String page, String path, int document) throws Exception {
		String token = WebApp.token(client.get(page));
		// subAction carries the document id, and the token comes from the page opened first.
		return client.post(path, "action", "downloadFile", "subAction", String.valueOf(document), TOKEN, token);
	}

	@Test
	public void timelineDownloadsOnlyAttachmentsOfTheUsersOrganisation() throws Exception {
		ReportFixture.Session s = new ReportFixture.Session();
		int file = attachment(s, "notes.txt", "budget notes");
		assertEquals("budget notes", download(s, "/MIPreTimeline.i4", "/MITimeline.i4", file));
		// The disposition header must mark the answer as an attachment named after the uploaded
		// file.
		assertTrue(s.disposition, s.disposition.startsWith("attachment; filename=\"notes.txt\""));
		// Two cases must both answer 200 with the noaccess message on the page: a report design,
		// which is a document but no post's attachment, and the id 999999.
		for (int document : new int[] { design(s), 999999 }) {
			String page = download(s, "/MIPreTimeline.i4", "/MITimeline.i4", document);
			assertTrue(page, s.status == 200 && page.contains("<li>Contentmanagement read noaccess error.</li>"));
		}
		int other = attachment(s, "other.txt", "of another organisation");
		// The second attachment is moved to organisation 99 directly in the in-memory HSQLDB
		// database; the same download must then be refused.
		try (Connection c = DriverManager.getConnection("jdbc:hsqldb:mem:mitest", "SA", "")) {
			c.createStatement().executeUpdate("UPDATE DocumentItem SET IpOrg = 99 WHERE DocumentId = " + other);
		}
		String page = download(s, "/MIPreTimeline.i4", "/MITimeline.i4", other);
		assertTrue(page, page.contains("<li>Contentmanagement read noaccess error.</li>"));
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
		// "STORYBOARD|99999" names a storyboard this test never made; the action must stay on the
		// timeline and show the load error.
		page = client.post("/MITimeline.i4", "action", "openContent", "subAction", "STORYBOARD|99999", TOKEN, WebApp.token(page));
		assertTrue(page, page.contains("<title>Timeline</title>") && page.contains("The data could not be loaded."));
	}

	@Test
	public void timelineOfTheUser() throws Exception {
		WebApp.Client client = Content.admin();
		String page = client.get("/MIPreTimeline.i4");
		assertTrue(page, page.contains("<div class=\"errors\"></div>"));
		assertTrue(page, page.contains("<title>Timeline</title>"));
		// Opening the timeline must store a LASTTIMELINEACCESS value for person 2; only that the
		// value is not empty is checked.
		assertTrue(Content.query("SELECT ConfigData FROM PersonConfiguration WHERE IpPerson = 2 AND ConfigCode = 'LASTTIMELINEACCESS'").length() > 0);
	}

	@Test
	public void timelineButtonsShowTheTimeline() throws Exception {
		WebApp.Client client = Content.admin();
		// Three ways back to the timeline are tried: the timeline action on the timeline, the same
		// action on the settings page, and switchTab with subAction timeline; each settings post
		// reopens settings to get a new token.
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
		// Opening a report from the timeline must end on the same run address that the report list
		// leads to.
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
		// The picked image, not yet saved, is served at its uploaded size of 64 by 48.
		ImagePagesTest.assertSize(64, 48, ImagePagesTest.image(client));
	}

	@Test
	public void savedProfileImageIsTheAvatar() throws Exception {
		WebApp.Client client = Content.admin();
		String token = pickProfileImage(client, 80, 60);
		// The crop of 60 by 60 at x 10, y 0 fits the 80 by 60 picture (10 + 60 = 70 ≤ 80), and the
		// avatar of person 2 must then measure 60 by 60.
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
		// The page must show no errors and report the save as true, and the job title must be
		// stored for person 2 under JOBTITLE.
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
	public void discussionGroupDownloadsOnlyAttachments() throws Exception {
		ReportFixture.Session s = new ReportFixture.Session();
		// The group address is built once and reused, and download reads a new token from it for
		// each post.
		String group = "/MIPreDiscussionGroup.i4?id=" + Content.discussion(s, "Files");
		int file = attachment(s, "minutes.txt", "minutes");
		assertEquals("minutes", download(s, group, "/MIDiscussionGroup.i4", file));
		for (int document : new int[] { design(s), 999999 }) {
			String page = download(s, group, "/MIDiscussionGroup.i4", document);
			assertTrue(page, s.status == 200 && page.contains("<li>Contentmanagement read noaccess error.</li>"));
		}
	}

	@Test
	public void leavingAndJoiningADiscussion() throws Exception {
		WebApp.Client client = Content.admin();
		int id = Content.discussion(client, "Forecast");
		// The query is run after each step and lists the member rows: empty after the reject, then
		// "2", the administrator's IpPerson, after the join.
		String favourite = "SELECT IpPerson FROM PersonFavourite WHERE ContentId = ? AND FavouriteTypeCode = 'DISCUSSIONMEMBER'";
		String page = client.get("/MIPreDiscussionGroup.i4?id=" + id);
		page = client.post("/MIDiscussionGroup.i4", "action", "rejectDiscussionInvitation", TOKEN, WebApp.token(page));
		assertEquals("", Content.query(favourite, id));
		assertEquals("/MIPreDiscussionGroup.i4?id=" + id, client.path);
		// The join posts with the token of the page that the reject left the client on.
		client.post("/MIDiscussionGroup.i4", "action", "joinDiscussion", TOKEN, WebApp.token(page));
		assertEquals("2", Content.query(favourite, id));
	}

	@Test
	public void connectionIsAddedFromTheTimeline() throws Exception {
		WebApp.Client client = Content.admin();
		int other = AdminAjax.user("Connie", "Nection");
		String page = client.get("/MIPreTimeline.i4");
		client.post("/MITimeline.i4", "action", "addConnection", "subAction", String.valueOf(other), TOKEN, WebApp.token(page));
		// The action must end on person 2's own timeline and store a USERCONNECTION favourite for
		// the other user.
		assertEquals("/MIPreTimeline.i4?id=2", client.path);
		assertEquals(String.valueOf(other), Content.query("SELECT ContentId FROM PersonFavourite WHERE IpPerson = 2"
				+ " AND FavouriteTypeCode = 'USERCONNECTION' AND ContentId = ?", other));
	}
}
