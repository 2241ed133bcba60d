/*
 * Checks where actions send the browser: the expired-session logon page, the discussion entry's
 * redirect to navigation browse, the refusal pop-up for a role without a function, and the
 * dashboard thumbnail image. Tests work through WebApp clients and inspect the final path, page
 * text, content type and response bytes. The thumbnail test writes an image row straight into the
 * repository with DBAction between two requests, so the second request finds a stored thumbnail.
 */
package com.brinorix.mi.web.action;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Test;

import com.brinorix.data.SessionBean;
import com.brinorix.manager.SeqManager;
import com.brinorix.mi.data.ReportImageItemBean;
import com.brinorix.mi.process.MIImageProcess;
import com.brinorix.test.Content;
import com.brinorix.test.WebApp;
import com.brinorix.util.DBAction;

/** The addresses the actions send the browser to: timeout, navigation, pop-up refusal, dashboard thumbnail. */
public class ForwardTargetsTest {

	@Test
	public void sessionWithNoDataGoesToTheLogonPageSayingItExpired() throws Exception {
		// A fresh client has no session data, so the report output address goes to the logon form
		// instead.
		String page = new WebApp.Client().get("/MIReportOutput.i4");
		assertTrue(page, page.contains("Your session has expired; please log on again."));
		assertTrue(page, page.contains("action=\"/Logon.i4"));
	}

	@Test
	public void discussionEntryWithNoGroupBrowsesTheDiscussions() throws Exception {
		WebApp.Client client = Content.admin();
		Content.dashboard(client, "Fleet costs");
		Content.discussion(client, "Fleet plan");
		// Browse items are loaded so the navigation page has entries to list.
		Content.loadBrowseItems(client);
		String page = client.get("/MIDiscussionGroupEntry.i4");
		assertEquals("/MINavigationAction.i4?action=NavViewBrowse&subAction=DISCUSSIONGROUPS", client.path);
		assertTrue(page, page.contains("<option selected=\"selected\">DISCUSSIONGROUPS</option>"));
		assertTrue(page, page.contains(">Fleet plan</a>"));
		// Only discussion groups are listed, so the dashboard is left out.
		assertFalse(page, page.contains("Fleet costs"));
	}

	@Test
	public void groupMembersWithoutTheGroupFunctionShowTheRefusal() throws Exception {
		WebApp.Client client = new WebApp.Client();
		client.logonAsAdmin();
		// a role without user groups
		((SessionBean) client.session().getAttribute("SessionData")).getCurrRole().getAllFunctions().remove("ACCESSGROUP");
		String page = client.get("/MIAdminGroupsMembers.i4");
		assertTrue(page, page.contains("<title>Popup Function</title>"));
		assertTrue(page, page.contains("Access denied"));
	}

	@Test
	public void dashboardThumbnailOrTheUnavailableImage() throws Exception {
		WebApp.Client client = Content.admin();
		Integer id = Content.dashboard(client, "Thumbnail tab");
		// Before any thumbnail is stored, the response is the unavailable-dashboard image file
		// byte for byte.
		client.get("/DashThumbnail.i4?dashId=" + id + "&s=THUMB_290_170");
		assertEquals("image/png", client.contentType);
		assertArrayEquals(Files.readAllBytes(Paths.get("src/main/webapp/images/thumb_unavailable_dash.png")), client.bytes);
		// the small thumbnail, stored as MIImageProcess.generateDashThumbnail stores it
		DBAction db = new DBAction();
		try {
			ReportImageItemBean thumbnail = new ReportImageItemBean();
			// The image id comes from the object sequence so it does not clash with stored rows.
			thumbnail.setImageId(SeqManager.getNextObjectiveId(db));
			thumbnail.setImageTypeCode("DASHTHUMBNAIL");
			thumbnail.setImageStatusCode("ACTIVE");
			thumbnail.setImageMimeType("image/png");
			thumbnail.setImageWidth(120);
			thumbnail.setImageHeight(70);
			// The thumbnail id links the image to the dashboard id the request asks for.
			thumbnail.setThumbnailId(id);
			thumbnail.setBinaryData(ImagePagesTest.png(120, 70, 0x00CC00));
			MIImageProcess.saveItemAndData(db, thumbnail);
			// Committed before the request below, so the page reads the new row; the finally
			// disconnects even when saving throws.
			db.commit();
		} finally {
			db.disconnect();
		}
		// the URL DashboardItem.getThumbnailURL builds for a smaller size
		client.get("/DashThumbnail.i4?dashId=" + id + "&w=100&h=60");
		// Asking for 100 by 60 returns the stored 120 by 70 image at its stored size.
		ImagePagesTest.assertSize(120, 70, ImagePagesTest.image(client));
	}
}
