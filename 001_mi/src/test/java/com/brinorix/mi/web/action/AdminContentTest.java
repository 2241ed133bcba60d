/*
 * Tests of the content pages of the administration console: content categories with their access
 * rows, reference codes, map images and storyboard themes. Each test drives a fresh WebApp.Client
 * through the Struts pages with SourceView.post, passing the page it just received so the next
 * post is made from it, then checks the returned HTML, the MIForm in the session (via form) or
 * rows read with Content.query. Categories are identified by their short description: categoryCode
 * turns a name into its RPTCATEGORY reference code, and because the list pages address rows by
 * position, tests scan the form's category list for that code to find the index to post. Each test
 * uses its own category or image name, so rows left behind by other tests do not match its
 * queries.
 */
package com.brinorix.mi.web.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.util.List;

import javax.imageio.ImageIO;

import org.junit.Test;

import com.brinorix.content.data.ContentManagementBean;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.test.Content;
import com.brinorix.test.SourceView;
import com.brinorix.test.WebApp;

/** Content pages of the administration console: content categories, reference codes, maps and images, storyboard themes. */
public class AdminContentTest {

	/**
	 * Request field carrying the Struts token; multipart uploads through client.upload must send
	 * it by hand.
	 */
	static final String TOKEN = "org.apache.struts.taglib.html.TOKEN";

	static MIForm form(WebApp.Client client) {
		// The form held in the session is read directly, so tests can see lists and beans that the
		// pages do not print.
		return (MIForm) client.session().getAttribute("MIForm");
	}

	/** A new top-level content category made on the category page of the console, with the values the page offers. */
	static String category(WebApp.Client client, String name) throws Exception {
		// The new-category page is checked to offer org 1, entity REPORT and the LOGIN and
		// SUBCATEGORY options, so every value submitted next is one the page itself holds.
		String page = SourceView.post(client, client.logonAsAdmin(), "/MIAdmin.i4", "action", "newCategory");
		assertTrue(page, page.contains("name=\"cmb.ipOrg\" value=\"1\"") && page.contains("name=\"cmb.contentEntityCode\" value=\"REPORT\"")
				&& page.contains("<option value=\"LOGIN\">") && page.contains("<option value=\"SUBCATEGORY\">"));
		// Submits a top-level category open to any logged-on user (LOGIN), with approval and
		// version history off; the returned page is whatever the submit leads to.
		return SourceView.post(client, page, "/MIAdminCategoryEdit.i4", "action", "submit", "cmb.ipOrg", "1", "contentLevel", "CATEGORY",
				"refShortDesc", name, "refLongDesc", name + " reports", "cmb.contentEntityCode", "REPORT", "cmb.loginAccessCode", "LOGIN",
				"cmb.approvalFlag", "false", "cmb.versionHistoryRequiredFlag", "false");
	}

	static String categoryCode(String name) throws Exception {
		// Each test uses a distinct name, so the short description picks out the reference code of
		// the category that test made.
		return Content.query("SELECT RefCode FROM OrgReferenceCodeDesc WHERE RefTypeCode = 'RPTCATEGORY' AND ShortDescription = ?", name);
	}

	@Test
	public void newCategoryIsSaved() throws Exception {
		String page = category(new WebApp.Client(), "Admin finance");
		assertTrue(page, page.contains("<title>Administration</title>"));
		// The category's ContentManagement row is found by its reference code; the SQL joins
		// ContentCode and IpOrg with a space, so "INDEX 1" means content code INDEX for org 1.
		assertEquals("INDEX 1", Content.query("SELECT ContentCode || ' ' || IpOrg FROM ContentManagement WHERE ContentTypeCode = ?", categoryCode("Admin finance")));
	}

	@Test
	public void subcategoryMadeOnThePageTakesNewReports() throws Exception {
		WebApp.Client client = new WebApp.Client();
		String page = category(client, "Admin purchasing");
		page = SourceView.post(client, page, "/MIAdmin.i4", "action", "newCategory");
		// The subcategory names its parent by the parent's reference code; its own code is looked
		// up under RPTSUBCATEGORY just below.
		SourceView.post(client, page, "/MIAdminCategoryEdit.i4", "action", "submit", "cmb.ipOrg", "1", "contentLevel", "SUBCATEGORY",
				"contentParent", categoryCode("Admin purchasing"), "refShortDesc", "Admin orders", "refLongDesc", "Orders",
				"cmb.contentEntityCode", "REPORT", "cmb.loginAccessCode", "LOGIN", "cmb.approvalFlag", "false");
		String sub = Content.query("SELECT RefCode FROM OrgReferenceCodeDesc WHERE RefTypeCode = 'RPTSUBCATEGORY' AND ShortDescription = ?", "Admin orders");
		// The administrator's session, without logging on again, must already grant UPDATE on
		// REPORT content of org 1 under the new category and subcategory.
		assertTrue(((com.brinorix.data.SessionBean) client.session().getAttribute("SessionData")).hasKBAccess(1, "REPORT", categoryCode("Admin purchasing"), sub, "UPDATE"));
		// new reports of the other tests go to their own category
		AdminConsoleTest.sql("DELETE FROM ContentManagement WHERE ContentTypeCode = '" + categoryCode("Admin purchasing") + "'");
	}

	@Test
	public void categoryIsEditedFromTheList() throws Exception {
		WebApp.Client client = new WebApp.Client();
		String page = category(client, "Admin sales");
		page = SourceView.post(client, page, "/MIAdmin.i4", "action", "categories");
		List<?> categories = form(client).getCategories();
		int index = 0;
		// Steps through the list until the code matches; if the category is absent, List.get runs
		// past the end and throws, failing the test.
		while (!categoryCode("Admin sales").equals(((ContentManagementBean) categories.get(index)).getContentTypeCode()))
			index++;
		// editCat takes the row index in subAction, whereas the edit action used further down
		// takes it in chk.
		page = SourceView.post(client, page, "/MIAdminCategories.i4", "action", "editCat", "subAction", "" + index);
		assertTrue(page, page.contains("<title>Admin Category Edit</title>"));
		assertEquals(categoryCode("Admin sales"), form(client).getCmb().getContentTypeCode());
		assertTrue(page, page.contains("name=\"refShortDesc\" id=\"refShortDesc\" value=\"Admin sales\""));
		// no contact person and Approval = No: the page's own expert id field lets it save
		assertTrue(page, page.contains("name=\"cmb.expertId\" value=\"0\""));
		// Only the expert id, approval flag and long description are posted; the assertion below
		// expects the save to go through with just these.
		page = SourceView.post(client, page, "/MIAdminCategoryEdit.i4", "action", "submit", "cmb.expertId", "0", "cmb.approvalFlag", "false", "refLongDesc", "Sales, edited");
		assertEquals("Sales, edited", Content.query("SELECT LongDescription FROM OrgReferenceCodeDesc WHERE RefTypeCode = 'RPTCATEGORY' AND ShortDescription = ?", "Admin sales"));
	}

	/** A category with no contact person is saved when only its description is posted. */
	@Test
	public void categoryWithNoContactPersonIsSavedWithOnlyItsDescription() throws Exception {
		// Unlike the test above, the submit posts no expert id and no approval flag, yet must
		// still return to the Administration page.
		WebApp.Client client = new WebApp.Client();
		String page = category(client, "Admin stores");
		page = SourceView.post(client, page, "/MIAdmin.i4", "action", "categories");
		int index = 0;
		while (!categoryCode("Admin stores").equals(form(client).getCategories().get(index).getContentTypeCode()))
			index++;
		page = SourceView.post(client, page, "/MIAdminCategories.i4", "action", "editCat", "subAction", "" + index);
		page = SourceView.post(client, page, "/MIAdminCategoryEdit.i4", "action", "submit", "refLongDesc", "Stores, edited");
		assertTrue(page, page.contains("<title>Administration</title>"));
		assertEquals("Stores, edited", Content.query("SELECT LongDescription FROM OrgReferenceCodeDesc WHERE RefTypeCode = 'RPTCATEGORY' AND ShortDescription = ?", "Admin stores"));
	}

	/** A category open to chosen users: the editor shows its stored access, and a save keeps one row of it. */
	@Test
	public void categoryAccessIsEditedWithoutDuplicates() throws Exception {
		WebApp.Client client = new WebApp.Client();
		String page = SourceView.post(client, client.logonAsAdmin(), "/MIAdmin.i4", "action", "newCategory");
		// addAccess carries the category fields together with a DELETE access row for person 2;
		// the submit that follows saves the category with that row.
		page = SourceView.post(client, page, "/MIAdminCategoryEdit.i4", "action", "addAccess", "cmb.ipOrg", "1", "contentLevel", "CATEGORY", "refShortDesc", "Admin quay", "cmb.contentEntityCode", "REPORT",
				"cmb.loginAccessCode", "ACCESSLEVEL", "cmb.approvalFlag", "false", "alb.accessSubjectCode", "PERSON", "accessIpPerson", "2", "alb.accessLevelCode", "DELETE");
		page = SourceView.post(client, page, "/MIAdminCategoryEdit.i4", "action", "submit");
		assertTrue(page, page.contains("<title>Administration</title>"));
		page = SourceView.post(client, page, "/MIAdmin.i4", "action", "categories");
		int index = 0;
		while (!categoryCode("Admin quay").equals(form(client).getCategories().get(index).getContentTypeCode()))
			index++;
		page = SourceView.post(client, page, "/MIAdminCategories.i4", "action", "edit", "chk", "" + index);
		// The reopened editor must show the stored row: level DELETE for subject PERSON.
		assertTrue(page, page.contains("value=\"Admin quay\"") && page.contains("<td>DELETE</td><td>PERSON</td>"));
		// Person 2, who already holds access, is made the contact person and approval is switched
		// on; the count at the end must stay 1, so making the contact person must not add a second
		// access row for them.
		page = SourceView.post(client, page, "/MIAdminCategoryEdit.i4", "action", "expert", "userAccessEntityId", "2", "userAccessEntityType", "PERSON");
		page = SourceView.post(client, page, "/MIAdminCategoryEdit.i4", "action", "submit", "refLongDesc", "Quay, edited", "cmb.approvalFlag", "true");
		assertTrue(page, page.contains("<title>Administration</title>"));
		assertEquals("Quay, edited", Content.query("SELECT LongDescription FROM OrgReferenceCodeDesc WHERE RefTypeCode = 'RPTCATEGORY' AND ShortDescription = ?", "Admin quay"));
		assertEquals("1", Content.query("SELECT COUNT(*) FROM AccessLevel a JOIN ContentManagement c ON a.EntityId = c.ContentManagementId AND a.EntityTypeCode = 'CONTENT' WHERE c.ContentTypeCode = ?", categoryCode("Admin quay")));
	}

	/** A person given access on the category page a second time is refused, not listed twice. */
	@Test
	public void personAddedTwiceToACategoryIsListedOnce() throws Exception {
		WebApp.Client client = new WebApp.Client();
		String page = SourceView.post(client, client.logonAsAdmin(), "/MIAdmin.i4", "action", "newCategory");
		page = SourceView.post(client, page, "/MIAdminCategoryEdit.i4", "action", "addAccess", "contentLevel", "CATEGORY", "refShortDesc", "Admin jetty",
				"cmb.loginAccessCode", "ACCESSLEVEL", "alb.accessSubjectCode", "PERSON", "accessIpPerson", "2", "alb.accessLevelCode", "DELETE");
		// The same person again, at READ this time, is refused with an error and the form's list
		// keeps its single row.
		page = SourceView.post(client, page, "/MIAdminCategoryEdit.i4", "action", "addAccess", "alb.accessSubjectCode", "PERSON", "accessIpPerson", "2", "alb.accessLevelCode", "READ");
		assertTrue(page, page.contains("<li>Content access exists error.</li>"));
		assertEquals(1, form(client).getAccessLevelList().size());
	}

	/** A person found by name on the category page is given access and made the contact person (the administrator keeps the edit access). */
	@Test
	public void contactPersonAndAccessAreFoundByNameOnTheCategoryPage() throws Exception {
		WebApp.Client client = new WebApp.Client();
		// An inactive user with this address is created so the search by "contact@admin" below has
		// a person to find.
		AdminUsersTest.create(client, "contact@admin.test", "INACTIVE");
		String page = SourceView.post(client, client.logonAsAdmin(), "/MIAdmin.i4", "action", "newCategory");
		page = SourceView.post(client, page, "/MIAdminCategoryEdit.i4", "action", "addAccess", "contentLevel", "CATEGORY", "refShortDesc", "Admin harbour",
				"cmb.loginAccessCode", "ACCESSLEVEL", "alb.accessSubjectCode", "PERSON", "accessIpPerson", "2", "alb.accessLevelCode", "DELETE");
		// With subAction access the person found by searchString is given access; the assertions
		// below expect that row at READ level.
		page = SourceView.post(client, page, "/MIAdminCategoryEdit.i4", "action", "searchPerson", "subAction", "access", "searchString", "contact@admin");
		// The expert search posts no search string; the assertions expect the person found by the
		// previous search to become the contact and the saved ExpertId.
		page = SourceView.post(client, page, "/MIAdminCategoryEdit.i4", "action", "searchPerson", "subAction", "expert");
		SourceView.post(client, page, "/MIAdminCategoryEdit.i4", "action", "submit", "cmb.approvalFlag", "true", "cmb.expertTypeCode", "PERSON");
		String person = Content.query("SELECT IpId FROM IpContact WHERE EmailAddress = ?", "contact@admin.test");
		assertEquals(person, Content.query("SELECT ExpertId FROM ContentManagement WHERE ApprovalFlag = TRUE AND ContentTypeCode = ?", categoryCode("Admin harbour")));
		assertEquals("READ", Content.query("SELECT a.AccessLevelCode FROM AccessLevel a JOIN ContentManagement c ON a.EntityId = c.ContentManagementId"
				+ " AND a.EntityTypeCode = 'CONTENT' WHERE a.AccessSubjectCode = 'PERSON' AND a.AccessGroupId = ? AND c.ContentTypeCode = ?", person, categoryCode("Admin harbour")));
	}

	/** The category's editor, opened from the console's list. */
	static String editCategory(WebApp.Client client, String page, String name) throws Exception {
		page = SourceView.post(client, page, "/MIAdmin.i4", "action", "categories");
		int index = 0;
		// Same scan as in the tests above: finds the row position of the named category in the
		// form's category list, failing through List.get if it is not there.
		while (!categoryCode(name).equals(form(client).getCategories().get(index).getContentTypeCode()))
			index++;
		return SourceView.post(client, page, "/MIAdminCategories.i4", "action", "edit", "chk", "" + index);
	}

	/** After a save or a cancel the editor lists the access rows the repository holds. */
	@Test
	public void categoryEditorListsTheStoredAccessRows() throws Exception {
		WebApp.Client client = new WebApp.Client();
		AdminUsersTest.create(client, "reader@admin.test", "INACTIVE");
		String person = Content.query("SELECT IpId FROM IpContact WHERE EmailAddress = ?", "reader@admin.test");
		String page = SourceView.post(client, client.logonAsAdmin(), "/MIAdmin.i4", "action", "newCategory");
		page = SourceView.post(client, page, "/MIAdminCategoryEdit.i4", "action", "addAccess", "cmb.ipOrg", "1", "contentLevel", "CATEGORY", "refShortDesc", "Admin dock",
				"cmb.contentEntityCode", "REPORT", "cmb.loginAccessCode", "ACCESSLEVEL", "cmb.approvalFlag", "false", "alb.accessSubjectCode", "PERSON", "accessIpPerson", "2", "alb.accessLevelCode", "DELETE");
		page = SourceView.post(client, page, "/MIAdminCategoryEdit.i4", "action", "addAccess", "alb.accessSubjectCode", "PERSON", "accessIpPerson", person, "alb.accessLevelCode", "READ");
		page = SourceView.post(client, page, "/MIAdminCategoryEdit.i4", "action", "submit");
		// Expected HTML of the reader's access row: level, subject, entity type, person id, then
		// the category's ContentManagementId; the cell after it is checked separately.
		String reader = "<td>READ</td><td>PERSON</td><td>CONTENT</td><td>" + person + "</td><td>" + Content.query("SELECT ContentManagementId FROM ContentManagement WHERE ContentTypeCode = ?", categoryCode("Admin dock"));
		String rows = "SELECT COUNT(*) FROM AccessLevel a JOIN ContentManagement c ON a.EntityId = c.ContentManagementId AND a.EntityTypeCode = 'CONTENT' WHERE c.ContentTypeCode = ?";
		// the reader's row marked for removal, then Cancel: it stays, unmarked, and the next save keeps it
		page = SourceView.post(client, editCategory(client, page, "Admin dock"), "/MIAdminCategoryEdit.i4", "action", "deleteAccess", "chk", "1");
		page = SourceView.post(client, page, "/MIAdminCategoryEdit.i4", "action", "cancel");
		page = editCategory(client, page, "Admin dock");
		// After the cancel the reader's row is still listed, with 0 in the cell that follows it,
		// meaning it is no longer marked for removal.
		assertTrue(page, page.contains(reader + "</td><td>0</td>"));
		page = SourceView.post(client, page, "/MIAdminCategoryEdit.i4", "action", "submit");
		// Both rows survive the save: the administrator's DELETE row and the reader's READ row.
		assertEquals("2", Content.query(rows, categoryCode("Admin dock")));
		// removed and saved: gone from the repository and from the editor
		page = SourceView.post(client, editCategory(client, page, "Admin dock"), "/MIAdminCategoryEdit.i4", "action", "deleteAccess", "chk", "1");
		page = SourceView.post(client, page, "/MIAdminCategoryEdit.i4", "action", "submit");
		// Marking row 1 and saving leaves only the administrator's row, and the reopened editor no
		// longer lists the reader.
		assertEquals("1", Content.query(rows, categoryCode("Admin dock")));
		page = editCategory(client, page, "Admin dock");
		assertFalse(page, page.contains(reader));
		// open to every user logged on: the rows go, from the editor too
		page = SourceView.post(client, page, "/MIAdminCategoryEdit.i4", "action", "submit", "cmb.loginAccessCode", "LOGIN", "cmb.expertId", "0");
		assertEquals("0", Content.query(rows, categoryCode("Admin dock")));
		page = editCategory(client, page, "Admin dock");
		assertFalse(page, page.contains("<td>DELETE</td><td>PERSON</td>"));
	}

	@Test
	public void referenceCodeIsCreated() throws Exception {
		WebApp.Client client = new WebApp.Client();
		client.logonAsAdmin();
		String page = client.get("/MIPreAdminRefCodes.i4");
		assertTrue(page, page.contains("<title>Admin Ref Codes</title>"));
		// subAction names the reference type the new code belongs to; saveNewCode stores the
		// descriptions and returns the list, which must show the new short description.
		page = SourceView.post(client, page, "/MIAdminRefCodes.i4", "action", "newCode", "subAction", "VIEWCATEGORY");
		page = SourceView.post(client, page, "/MIAdminRefCodes.i4", "action", "saveNewCode", "orcub.shortDescription", "Admin ledgers",
				"orcub.longDescription", "Ledger views");
		assertTrue(page, page.contains("<td>Admin ledgers</td>"));
		assertFalse(Content.query("SELECT RefCode FROM OrgReferenceCodeDesc WHERE RefTypeCode = 'VIEWCATEGORY' AND ShortDescription = ?", "Admin ledgers").isEmpty());
	}

	static byte[] png() throws Exception {
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		// A blank 40 by 20 RGB image; its width, 40, is what the upload test expects stored in
		// ImageWidth.
		ImageIO.write(new BufferedImage(40, 20, BufferedImage.TYPE_INT_RGB), "png", out);
		return out.toByteArray();
	}

	@Test
	public void uploadedImageIsSavedAndListed() throws Exception {
		WebApp.Client client = new WebApp.Client();
		client.logonAsAdmin();
		String page = client.get("/MIPreAdminMap.i4");
		page = SourceView.post(client, page, "/MIAdminMap.i4", "action", "add");
		assertTrue(page, page.contains("<title>Admin Map Details</title>"));
		// The upload is sent from the details page with that page's token; the save that follows
		// gives the image its name and type.
		page = client.upload("/MIAdminMapDetails.i4", "upload", "logo.png", png(), "action", "uploadimage", TOKEN, WebApp.token(page));
		page = SourceView.post(client, page, "/MIAdminMapDetails.i4", "action", "save", "selectedMap.imageName", "Admin test logo",
				"selectedMap.imageTypeCode", "IMAGE");
		assertTrue(page, page.contains("<title>Admin Map</title>"));
		assertTrue(page, page.contains("<td>Admin test logo</td>"));
		assertEquals("40", Content.query("SELECT ImageWidth FROM ReportImageItem WHERE ImageName = ?", "Admin test logo"));
	}

	@Test
	public void deletedImageIsRemoved() throws Exception {
		WebApp.Client client = new WebApp.Client();
		client.logonAsAdmin();
		String page = client.get("/MIPreAdminMap.i4");
		page = SourceView.post(client, page, "/MIAdminMap.i4", "action", "add");
		page = client.upload("/MIAdminMapDetails.i4", "upload", "old.png", png(), "action", "uploadimage", TOKEN, WebApp.token(page));
		page = SourceView.post(client, page, "/MIAdminMapDetails.i4", "action", "save", "selectedMap.imageName", "Admin old image",
				"selectedMap.imageTypeCode", "IMAGE");
		List<?> items = form(client).getMapItems();
		int index = 0;
		// The map list is scanned by image name to find the index the delete actions take in chk.
		while (!"Admin old image".equals(((com.brinorix.mi.data.ReportImageItemBean) items.get(index)).getImageName()))
			index++;
		// delete only asks for confirmation, listing the image's name; confirmDelete with the same
		// index removes it, so the page after no longer names it.
		page = SourceView.post(client, page, "/MIAdminMap.i4", "action", "delete", "chk", "" + index);
		assertTrue(page, page.contains("Admin old image</li>"));
		page = SourceView.post(client, page, "/MIAdminMap.i4", "action", "confirmDelete", "chk", "" + index);
		assertFalse(page, page.contains("Admin old image"));
	}

	@Test
	public void storyboardThemeIsSaved() throws Exception {
		WebApp.Client client = new WebApp.Client();
		client.logonAsAdmin();
		String page = client.get("/MIPreAdminSlideThemes.i4");
		assertTrue(page, page.contains("<title>Admin Slide Themes</title>"));
		page = SourceView.post(client, page, "/MIAdminSlideThemes.i4", "action", "addTheme");
		// Theme settings are posted as map entries keyed "TITLE|*|*"; the save must show no errors
		// and leave the theme stored with status OPEN.
		page = SourceView.post(client, page, "/MIAdminSlideThemes.i4", "action", "saveTheme", "themeSettingMap.TITLE|*|*", "Plain admin theme");
		assertTrue(page, page.contains("<div class=\"errors\"></div>"));
		assertEquals("OPEN", Content.query("SELECT StatusCode FROM StoryboardTheme WHERE ThemeName = ?", "Plain admin theme"));
	}
}
