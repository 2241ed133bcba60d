/*
 * Tests of the administration console, each driven through a WebApp.Client logged on as
 * administrator, checking either the returned HTML or the MIForm kept in the client's session
 * under "MIForm". The admin helper turns an action name and field pairs into one post to
 * /MIAdmin.i4, made from the console page that logonAsAdmin returns. Most tests start a fresh
 * client, so no session state is carried between them. The last test works on the repository
 * directly: sql opens its own JDBC connection from the repository.url system property, and the
 * test inserts a class group, checks the cache lookup, then deletes the rows and refreshes the
 * cache in a finally block so later tests see the repository as before.
 */
package com.brinorix.mi.web.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

import com.brinorix.data.PersonSearchBean;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.pool.DBConnectionManager;
import com.brinorix.test.SourceView;
import com.brinorix.test.WebApp;
import com.brinorix.util.BinaryClassLoaderCache;

/** The administration console (MIAdminAction) and the start it sits on. */
public class AdminConsoleTest {

	/**
	 * Fields are name/value pairs in order; the result array puts "action" and its value in front
	 * of them, so admin(c, "userSearch", "searchString", "adm") posts [action, userSearch,
	 * searchString, adm].
	 */
	static String admin(WebApp.Client client, String action, String... fields) throws Exception {
		String[] all = new String[fields.length + 2];
		all[0] = "action";
		all[1] = action;
		System.arraycopy(fields, 0, all, 2, fields.length);
		return SourceView.post(client, client.logonAsAdmin(), "/MIAdmin.i4", all);
	}

	@Test
	public void usersLinkOfTheConsoleListsTheUsers() throws Exception {
		WebApp.Client client = new WebApp.Client();
		String console = client.logonAsAdmin();
		// The users link is taken from the console HTML rather than built by hand; its href is
		// HTML-escaped, so &amp; is turned back into & before the GET.
		Matcher link = Pattern.compile("href=\"(/MIAdmin\\.i4\\?action=userSearch[^\"]*)\"").matcher(console);
		assertTrue(console, link.find());
		String page = client.get(link.group(1).replace("&amp;", "&"));
		assertTrue(page, page.contains("<title>Users</title>"));
		assertTrue(page, page.contains("<td>Administrator</td>"));
	}

	@Test
	public void userSearchMatchesTheStartOfLastThenFirstName() throws Exception {
		WebApp.Client client = new WebApp.Client();
		admin(client, "userSearch", "searchString", "adm");
		for (Object o : ((MIForm) client.session().getAttribute("MIForm")).getSearchResults()) {
			PersonSearchBean p = (PersonSearchBean) o;
			// First and last name are joined by a bar and lowercased, so the first alternative
			// matches a first name starting with "adm" and the second a last name starting with
			// it.
			assertTrue(p.getFullName(), (p.getFirstName() + "|" + p.getLastName()).toLowerCase().matches("(adm.*\\|.*)|(.*\\|adm.*)"));
		}
		// In the "Last, First" form the part after the comma is matched against the first name:
		// "Sys" finds exactly one person, while "Adm" at the next search finds none.
		admin(client, "userSearch", "searchString", "Administrator, Sys");
		assertEquals(1, ((MIForm) client.session().getAttribute("MIForm")).getSearchResults().size());
		admin(client, "userSearch", "searchString", "Administrator, Adm");
		assertEquals(0, ((MIForm) client.session().getAttribute("MIForm")).getSearchResults().size());
	}

	@Test
	public void newUserOpensTheCreatePage() throws Exception {
		String page = admin(new WebApp.Client(), "newUser");
		assertTrue(page, page.contains("<title>Users - Create</title>"));
		assertTrue(page, page.contains("name=\"email2\"") && page.contains("<option value=\"ADMIN\""));
	}

	@Test
	public void newGroupOpensAnEmptyGroup() throws Exception {
		WebApp.Client client = new WebApp.Client();
		String page = admin(client, "newGroup");
		assertTrue(page, page.contains("<title>Admin Groups Edit</title>"));
		// The group is only held in the session form, with status DRAFT, when the create page
		// opens.
		assertEquals("DRAFT", ((MIForm) client.session().getAttribute("MIForm")).getAgb().getStatusCode());
	}

	@Test
	public void pagesOfTheConsoleOpenWithAToken() throws Exception {
		// Each row pairs an action with the page title it must show; every such page must also
		// carry an empty errors block and a token for the next post.
		String[][] pages = { { "categories", "Admin Categories" }, { "newCategory", "Admin Category Edit" }, { "roles", "Admin Roles" } };
		for (String[] p : pages) {
			String page = admin(new WebApp.Client(), p[0]);
			assertTrue(page, page.contains("<title>" + p[1] + "</title>"));
			assertTrue(page, page.contains("<div class=\"errors\"></div>"));
			assertNotNull(page, WebApp.token(page));
		}
	}

	@Test
	public void newSourceAndNewClientStopAtTheLicence() throws Exception {
		String page = admin(new WebApp.Client(), "newSource");
		// Without a licence for them, both actions return an error list item instead of their edit
		// page.
		assertTrue(page, page.contains("<li>Process licence datasource error.</li>"));
		page = admin(new WebApp.Client(), "newClient");
		assertTrue(page, page.contains("<li>Licence noclient</li>"));
	}

	@Test
	public void uploadReturnsToTheGeoPackSectionOfTheConsole() throws Exception {
		WebApp.Client client = new WebApp.Client();
		// The upload is multipart, so the Struts token from the console page is sent as an
		// ordinary field next to the file.
		String token = WebApp.token(client.logonAsAdmin());
		String page = client.upload("/MIAdmin.i4", "upload", "pack.bin", new byte[] { 1, 2, 3 }, "action", "upload",
				"org.apache.struts.taglib.html.TOKEN", token);
		assertTrue(page, page.contains("<title>Administration</title>"));
		assertTrue(page, page.contains("<h2>Content *</h2>"));
	}

	/** Runs one statement on the repository (auto-commit). */
	static void sql(String statement) throws Exception {
		// Connects as SA with an empty password; try-with-resources closes the statement and then
		// the connection even when execute throws.
		try (java.sql.Connection c = java.sql.DriverManager.getConnection(System.getProperty("repository.url"), "SA", "");
				java.sql.Statement s = c.createStatement()) {
			s.execute(statement);
		}
	}

	@Test
	public void openingTheRepositoryPoolLeavesThePluginClassesToTheirFirstUse() throws Exception {
		WebApp.start();
		// The cache is refreshed before the pool opens and the rows are inserted after it, so the
		// assertion only passes if the lookup reads the class groups when it is called rather than
		// relying on what initialiseAppPool loaded.
		BinaryClassLoaderCache.getInstance().refreshAvailableClasses(false);
		Properties settings = new Properties();
		// Starts from WebApp.SETTINGS and overrides repository.url with the system property, so
		// the pool and sql() use the same database.
		settings.putAll(WebApp.SETTINGS);
		settings.setProperty("repository.url", System.getProperty("repository.url"));
		DBConnectionManager.initialiseAppPool(settings);
		// Id 901 and UUID 'start-test' mark only this test's rows; the item at the next line puts
		// java.util.ArrayList in group 901.
		sql("INSERT INTO BinaryClassGroup (BinaryId, BinaryUUID, BinaryGroupName, BinaryGroupStatus) VALUES (901, 'start-test', 'Start test', 'OPEN')");
		sql("INSERT INTO BinaryClassGroupItem (MemberItemId, BinaryId, ItemClassName, MemberItemStatus) VALUES (901, 901, 'java.util.ArrayList', 'OPEN')");
		try {
			assertEquals("start-test", BinaryClassLoaderCache.getInstance().getGroupUUID("java.util.ArrayList"));
		} finally {
			sql("DELETE FROM BinaryClassGroupItem WHERE BinaryId = 901");
			sql("DELETE FROM BinaryClassGroup WHERE BinaryId = 901");
			BinaryClassLoaderCache.getInstance().refreshAvailableClasses(false);
		}
	}
}
