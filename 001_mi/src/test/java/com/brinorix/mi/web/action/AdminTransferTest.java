/*
 * Exercises the export and import pages of the console through a WebApp client. It moves from page
 * to page by posting the previous page's form with SourceView.post, so the form's own fields
 * travel along. A round trip makes content (a theme through the themes page, or a report through
 * ReportFixture), exports it, renames the stored row, and uploads the file. It then goes through
 * validation, summary and import, and looks for the original name in the database. Version 1 files
 * are built by hand as XMLEncoder output. The last test calls TranslationProcess directly, with no
 * page in between.
 */
package com.brinorix.mi.web.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Collections;

import org.junit.Test;

import com.brinorix.mi.data.TranslationBean;
import com.brinorix.mi.process.TranslationProcess;
import com.brinorix.mi.report.ReportFixture;
import com.brinorix.test.Content;
import com.brinorix.test.SourceView;
import com.brinorix.test.WebApp;

/** Export and import of content and the translation export of the administration console. */
public class AdminTransferTest {

	/**
	 * The multipart uploads are built by hand rather than from a page's form, so the Struts token
	 * read from the page is sent under this parameter name.
	 */
	static final String TOKEN = "org.apache.struts.taglib.html.TOKEN";

	/** A storyboard theme saved on the themes page; its id. */
	static String theme(WebApp.Client client, String name) throws Exception {
		// Logging on here lets a brand new client call this helper directly.
		client.logonAsAdmin();
		String page = client.get("/MIPreAdminSlideThemes.i4");
		// The page answered by addTheme is the form that saveTheme is posted from; the TITLE entry
		// of the theme settings map carries the name.
		page = SourceView.post(client, page, "/MIAdminSlideThemes.i4", "action", "addTheme");
		SourceView.post(client, page, "/MIAdminSlideThemes.i4", "action", "saveTheme", "themeSettingMap.TITLE|*|*", name);
		// The id is found by name, so each test gives its theme a name of its own to get back the
		// theme it just made.
		return Content.query("SELECT ThemeId FROM StoryboardTheme WHERE ThemeName = ?", name);
	}

	/** The items (elements as java.beans.XMLEncoder writes them) as a version 1 export file, uploaded on the import page; the page that follows. */
	static String uploadV1(WebApp.Client client, String items) throws Exception {
		client.logonAsAdmin();
		// Items wrapped in this XMLDecoder root element lead to the V1 validation page, as the v1
		// tests check.
		return upload(client, "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<java version=\"1.5\" class=\"java.beans.XMLDecoder\">" + items + "</java>");
	}

	/** The export file uploaded on the import page; the page that follows. */
	static String upload(WebApp.Client client, String file) throws Exception {
		// The import page is fetched first so that the upload carries the token of a fresh page.
		String page = client.get("/MIPreAdminImport.i4");
		return client.upload("/MIAdminImport.i4", "upload", "export.xml", file.getBytes("UTF-8"), "action", "upload", TOKEN, WebApp.token(page));
	}

	/** A report category of a version 1 export file. */
	static String categoryV1(String name, String contentCode) {
		// The name and content code are put into the XML unescaped, so callers pass plain text
		// without markup characters.
		return "<object class=\"com.brinorix.mi.data.ReportCategoryExportBean\"><void property=\"shortDescription\"><string>" + name
				+ "</string></void><void property=\"cmb\"><object class=\"com.brinorix.content.data.ContentManagementBean\">"
				+ "<void property=\"contentCode\"><string>" + contentCode + "</string></void></object></void></object>";
	}

	/** The export file of the item, chosen on the export page. */
	static String export(WebApp.Client client, String item) throws Exception {
		// An export choice is a value of the form TYPE|id|name, and each step asserts on the page
		// so that a failure shows the page source.
		String page = client.get("/MIPreAdminExport.i4");
		assertTrue(page, page.contains("value=\"" + item + "\""));
		page = SourceView.post(client, page, "/MIPreAdminExportSummary.i4", "exportChoice", item);
		assertTrue(page, page.contains("<td>" + item + "</td>"));
		page = SourceView.post(client, page, "/MIAdminExportSummary.i4", "action", "export");
		assertTrue(page, page.contains("<title>Admin Export Download</title>"));
		// The body answered by saveFile is the export file itself, returned as text.
		return SourceView.post(client, page, "/MIAdminExportDownload.i4", "action", "saveFile");
	}

	@Test
	public void exportedThemeIsImportedAgain() throws Exception {
		WebApp.Client client = new WebApp.Client();
		String id = theme(client, "Admin export theme");
		String file = export(client, "THEME|" + id + "|Admin export theme");
		// Any parameter such as a charset is cut off after the semicolon before the media type is
		// compared.
		assertEquals("text/xml", client.contentType.replaceAll(";.*", ""));
		assertTrue(file, file.contains("Admin export theme"));

		// Renaming the row means the original name found after the import can only come from the
		// uploaded file.
		AdminConsoleTest.sql("UPDATE StoryboardTheme SET ThemeName = 'Exported' WHERE ThemeId = " + id);
		String page = upload(client, file);
		assertTrue(page, page.contains("<title>Admin Import Validate V4</title>"));
		assertTrue(page, page.contains("Admin export theme"));
		page = SourceView.post(client, page, "/MIAdminImportValidateV4.i4", "action", "summary");
		assertTrue(page, page.contains("<title>Admin Import Summary - Summaryv4</title>"));
		page = SourceView.post(client, page, "/MIAdminImportSummary.i4", "action", "import");
		assertTrue(page, page.contains("<p>The content has been imported.</p>"));
		// The query by name gives the name back only if a row carrying it exists again.
		assertEquals("Admin export theme", Content.query("SELECT ThemeName FROM StoryboardTheme WHERE ThemeName = ?", "Admin export theme"));
		page = SourceView.post(client, page, "/MIAdminImportSummaryClose.i4", "action", "close");
		assertTrue(page, page.contains("<title>Admin Import Summary Close</title>"));
	}

	/** The summary page sent again after its import is done: the page tells it was already submitted. */
	@Test
	public void importSentTwiceTellsThePageWasSubmitted() throws Exception {
		WebApp.Client client = new WebApp.Client();
		String id = theme(client, "Admin twice theme");
		String page = upload(client, export(client, "THEME|" + id + "|Admin twice theme"));
		page = SourceView.post(client, page, "/MIAdminImportValidateV4.i4", "action", "summary");
		SourceView.post(client, page, "/MIAdminImportSummary.i4", "action", "import");
		// The same summary page, and so the same token, is posted a second time after its import
		// is done; a normal 200 page with a message is expected, not an error status.
		String again = SourceView.post(client, page, "/MIAdminImportSummary.i4", "action", "import");
		assertEquals(again, 200, client.status);
		assertTrue(again, again.contains("This page has already been submitted or has expired"));
	}

	@Test
	public void exportedReportIsImportedAgain() throws Exception {
		// The fixture session is itself a client: export and upload are called with it below.
		ReportFixture.Session s = new ReportFixture.Session();
		s.sqlReport("SELECT REGION FROM SALES");
		// The report is made OPEN and given the name used in the export choice; the finally block
		// sets it back to DRAFT.
		AdminConsoleTest.sql("UPDATE ReportHeader SET ReportStatusCode = 'OPEN', ReportName = 'Exported report' WHERE ReportId = " + s.reportId);
		String file = export(s, "REPORT|" + s.reportId + "|Exported report");
		assertTrue(file, file.contains("Exported report"));
		AdminConsoleTest.sql("UPDATE ReportHeader SET ReportName = 'Renamed report' WHERE ReportId = " + s.reportId);
		try {
			String page = upload(s, file);
			assertTrue(page, page.contains("<title>Admin Import Validate V4</title>"));
			// the report's category, chosen for it on the validation page
			int item = AdminUsersTest.form(s).getImportUtil().getImportObjects().size() - 1;
			// Sub-options are keyed as "index|CATEGORY" and "index|SUBCATEGORY"; the report's own
			// stored codes are sent so that the import maps to categories that exist.
			page = SourceView.post(s, page, "/MIAdminImportValidateV4.i4", "action", "summary",
					"importUtil.keyedSubOption(" + item + "|CATEGORY)", ReportFixture.value("SELECT CategoryCode FROM ReportHeader WHERE ReportId = ?", s.reportId),
					"importUtil.keyedSubOption(" + item + "|SUBCATEGORY)", ReportFixture.value("SELECT SubCategoryCode FROM ReportHeader WHERE ReportId = ?", s.reportId));
			// An empty errors block shows that validation let the summary through.
			assertTrue(page, page.contains("<div class=\"errors\"></div>"));
			page = SourceView.post(s, page, "/MIAdminImportSummary.i4", "action", "import");
			assertTrue(page, page.contains("<p>The content has been imported.</p>"));
			assertEquals("Exported report", Content.query("SELECT ReportName FROM ReportHeader WHERE ReportName = ? AND ReportStatusCode = 'OPEN'", "Exported report"));
		} finally {
			// the other tests go on without open reports
			AdminConsoleTest.sql("UPDATE ReportHeader SET ReportStatusCode = 'DRAFT' WHERE ReportName IN ('Exported report', 'Renamed report')");
		}
	}

	@Test
	public void itemMarkedToSkipIsNotImported() throws Exception {
		WebApp.Client client = new WebApp.Client();
		String id = theme(client, "Admin skipped theme");
		String file = export(client, "THEME|" + id + "|Admin skipped theme");
		AdminConsoleTest.sql("UPDATE StoryboardTheme SET ThemeName = 'Skipped' WHERE ThemeId = " + id);
		String page = upload(client, file);
		// The theme is the only item of the file, so its skip flag has index 0; the field is
		// checked before it is posted.
		assertTrue(page, page.contains("name=\"importUtil.keyedSubOption(0|SKIP)\""));
		page = SourceView.post(client, page, "/MIAdminImportValidateV4.i4", "action", "summary", "importUtil.keyedSubOption(0|SKIP)", "true");
		page = SourceView.post(client, page, "/MIAdminImportSummary.i4", "action", "import");
		assertTrue(page, page.contains("<p>The content has been imported.</p>"));
		// The import itself succeeds, yet no row carries the original name, which the query gives
		// as an empty string.
		assertEquals("", Content.query("SELECT ThemeName FROM StoryboardTheme WHERE ThemeName = ?", "Admin skipped theme"));
	}

	@Test
	public void fileThatIsNoExportIsRefused() throws Exception {
		WebApp.Client client = new WebApp.Client();
		client.logonAsAdmin();
		// The file is XML but neither export format, so the import page comes back with an error
		// list.
		String page = upload(client, "<notes/>");
		assertTrue(page, page.contains("<title>Admin Import</title>"));
		assertTrue(page, page.contains("<li>"));
	}

	@Test
	public void translationExportStopsAtTheLicence() throws Exception {
		WebApp.Client client = new WebApp.Client();
		client.logonAsAdmin();
		String page = client.get("/MIPreTranslationExport.i4");
		assertTrue(page, page.contains("<title>Translation Export</title>"));
		// the page's step that loads the content to translate needs a licence
		client.post("/MITranslationAjax.i4", "action", "stepTwoImport", "subAction", "EN");
		assertTrue(client.body, client.body.contains("The licence is missing or not valid."));
		// The export is posted from the page fetched before the Ajax step, with the choice to
		// export everything.
		page = SourceView.post(client, page, "/MITranslationExport.i4", "action", "exportTranslation", "refTypeRadio", "EXPORTALL");
		assertTrue(page, page.contains("<li>Translation creation error.</li>"));
	}

	@Test
	public void v1FileIsValidatedItemByItem() throws Exception {
		WebApp.Client client = new WebApp.Client();
		// Two categories make two items, and the V1 page walks them one at a time, showing the
		// current index.
		String page = uploadV1(client, categoryV1("Old north", "SUB") + categoryV1("Old sales", "INDEX"));
		assertTrue(page, page.contains("<title>Admin Import Validate V1</title>"));
		assertTrue(page, page.contains("<label>Import index</label> 0</div>"));
		// The category entered here stays in the form and is shown on the page of the next item.
		page = SourceView.post(client, page, "/MIAdminImportValidateV1.i4", "action", "next", "impCat", "OLDSALES");
		assertTrue(page, page.contains("<label>Import index</label> 1</div>"));
		assertTrue(page, page.contains("<label>Imp cat</label> OLDSALES</div>"));
		// A "next" on the last item leads on to the summary.
		page = SourceView.post(client, page, "/MIAdminImportValidateV1.i4", "action", "next");
		assertTrue(page, page.contains("<title>Admin Import Summary - Summaryv1</title>"));
	}

	@Test
	public void v1SourceIsNotAddedWithoutALicence() throws Exception {
		WebApp.Client client = new WebApp.Client();
		// An empty source bean is enough to reach the licence check when the item is added.
		String page = uploadV1(client, "<object class=\"com.brinorix.mi.data.SourceExportBean\"/>");
		page = SourceView.post(client, page, "/MIAdminImportValidateV1.i4", "action", "next");
		// The error keeps the page on item 0 instead of moving on.
		assertTrue(page, page.contains("<li>Licence exhausted</li>"));
		assertTrue(page, page.contains("<label>Import index</label> 0</div>"));
	}

	/**
	 * A translation saved again by an import (as the import of a view or a report saves the
	 * translations it brings) replaces the stored one rather than adding a second: a view text,
	 * which belongs to no organisation.
	 */
	@Test
	public void translationImportedTwiceIsStoredOnce() throws Exception {
		// The client is only constructed; nothing is sent through it.
		new WebApp.Client();
		for (String text : new String[] { "Ventes", "Ventes totales" }) {
			TranslationBean tb = new TranslationBean();
			tb.setTextType("VIEWDESC");
			tb.setUUID("view-translated-twice");
			tb.setLanguageCode("fr");
			tb.setTranslatedText(text);
			// A null organisation is passed for view text, and each save must give back null.
			assertNull(new TranslationProcess().saveImportTranslations(null, Collections.singletonList(tb)));
		}
		// Two saves with the same type, UUID and language leave one row, holding the second text.
		assertEquals("1", Content.query("SELECT COUNT(*) FROM TranslationText WHERE UUID = ?", "view-translated-twice"));
		assertEquals("Ventes totales", Content.query("SELECT TranslatedText FROM TranslationText WHERE UUID = ?", "view-translated-twice"));
	}
}
