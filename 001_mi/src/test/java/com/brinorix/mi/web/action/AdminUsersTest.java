/*
 * Console tests for users, groups, roles, client organisations and sessions. Most steps go through
 * Struts pages with SourceView.post; database setup goes through AdminAjax.update, and
 * AccessGroupFlatten is called directly. List pages pick rows by index in "chk", so several tests
 * find that index in the session's MIForm. The tests expect no licence seats, so creating an
 * active user, changing a role and adding client organisations end in licence errors, and users a
 * test needs are created INACTIVE. The flattening tests insert fixed group and person ids above
 * 90100 straight into AccessGroupMembers.
 */
package com.brinorix.mi.web.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.List;

import org.junit.Test;

import com.brinorix.adapter.AccessGroupFlatten;
import com.brinorix.data.OrgRoleBean;
import com.brinorix.mi.interfaces.ClusterMessenger;
import com.brinorix.mi.servlet.ClusterManagement;
import com.brinorix.mi.servlet.TasksTest;
import com.brinorix.mi.web.form.MIForm;
import com.brinorix.test.Content;
import com.brinorix.test.SourceView;
import com.brinorix.test.WebApp;
import com.brinorix.mi.util.WebServicesSessionManager;
import com.brinorix.util.DBAction;

/** Users, groups, roles, client organisations and sessions of the administration console. */
public class AdminUsersTest {

	static final String TOKEN = "org.apache.struts.taglib.html.TOKEN";

	/** The user list of the console (MIAdmin.i4?action=userSearch). */
	static String users(WebApp.Client client) throws Exception {
		// The page answered by logonAsAdmin is the form the search is posted from, with an empty
		// search string.
		return SourceView.post(client, client.logonAsAdmin(), "/MIAdmin.i4", "action", "userSearch", "searchString", "");
	}

	static String create(WebApp.Client client, String email, String status) throws Exception {
		// The status select and the wanted option are checked first, so a missing option fails
		// here rather than at the save.
		String page = SourceView.post(client, users(client), "/MIUsers.i4", "action", "create");
		assertTrue(page, page.contains("<select name=\"pb.status\" id=\"pb.status\">") && page.contains("<option value=\"" + status + "\">"));
		// The email is also used as the last name, with ADMIN as the role and the password given
		// twice.
		return SourceView.post(client, page, "/MIUsers.i4", "action", "createUser", "email", email, "email2", email,
				"password", "Secret123!", "password2", "Secret123!", "pb.firstName", "Jane", "pb.lastName", email,
				"pb.status", status, "roleCode", "ADMIN");
	}

	static MIForm form(WebApp.Client client) {
		// The console's form bean is read straight from the server session to find the index of
		// list rows.
		return (MIForm) client.session().getAttribute("MIForm");
	}

	static String person(String email) throws Exception {
		// Gives first name and status joined by a space, or an empty string when no person has the
		// email.
		return Content.query("SELECT p.FirstName || ' ' || p.Status FROM Person p JOIN IpContact c ON c.IpId = p.IpPerson WHERE c.EmailAddress = ?", email);
	}

	@Test
	public void createdUserIsSavedAndListed() throws Exception {
		WebApp.Client client = new WebApp.Client();
		String page = create(client, "jane@admin.test", "INACTIVE");
		assertTrue(page, page.contains("<title>Users</title>"));
		assertTrue(page, page.contains("<td>jane@admin.test</td>"));
		assertEquals("Jane INACTIVE", person("jane@admin.test"));
	}

	@Test
	public void activeUserStopsAtTheLicence() throws Exception {
		String page = create(new WebApp.Client(), "active@admin.test", "ACTIVE");
		// The refusal keeps the create page open, and no person is stored.
		assertTrue(page, page.contains("<title>Users - Create</title>"));
		assertTrue(page, page.contains("<li>Process licence user error.</li>"));
		assertEquals("", person("active@admin.test"));
	}

	@Test
	public void passwordsThatDifferAreRefused() throws Exception {
		WebApp.Client client = new WebApp.Client();
		// Posted straight from the user list, with different passwords, so the match check refuses
		// it.
		String page = SourceView.post(client, users(client), "/MIUsers.i4", "action", "createUser", "email", "x@admin.test",
				"email2", "x@admin.test", "password", "Secret123!", "password2", "Other123!");
		assertTrue(page, page.contains("<title>Users - Create</title>"));
		assertTrue(page, page.contains("<li>Password match error.</li>"));
	}

	@Test
	public void editedUserIsSaved() throws Exception {
		WebApp.Client client = new WebApp.Client();
		create(client, "edit@admin.test", "INACTIVE");
		String page = SourceView.post(client, users(client), "/MIUsers.i4", "action", "search", "searchString", "edit@admin");
		// The search narrows the list to the one user, so row 0 is that user.
		page = SourceView.post(client, page, "/MIUsers.i4", "action", "edit", "chk", "0");
		assertTrue(page, page.contains("<title>Users - Details</title>"));
		// Only email and first name are posted; the status stays INACTIVE, as the check below
		// shows.
		page = SourceView.post(client, page, "/MIUsers.i4", "action", "updateUser", "email", "edit@admin.test", "pb.firstName", "Edith");
		assertTrue(page, page.contains("<title>Users</title>"));
		assertEquals("Edith INACTIVE", person("edit@admin.test"));
	}

	@Test
	public void deletedUserIsRemoved() throws Exception {
		WebApp.Client client = new WebApp.Client();
		create(client, "gone@admin.test", "INACTIVE");
		String page = SourceView.post(client, users(client), "/MIUsers.i4", "action", "search", "searchString", "gone@admin");
		// Delete shows a confirmation naming the user in parentheses; the row is only removed by
		// confirmDelete.
		page = SourceView.post(client, page, "/MIUsers.i4", "action", "delete", "chk", "0");
		assertTrue(page, page.contains("(gone@admin.test)"));
		page = SourceView.post(client, page, "/MIUsers.i4", "action", "confirmDelete", "chk", "0");
		assertFalse(page, page.contains("gone@admin.test"));
		// The contact row is still found: the deletion ends the person's relationship with reason
		// DELETED.
		assertEquals("DELETED", Content.query("SELECT r.EndReasonCode FROM IpRltshp r JOIN IpContact c ON c.IpId = r.IpChild WHERE c.EmailAddress = ?", "gone@admin.test"));
	}

	/** A user deleted from the organisation loses his comment subscriptions and discussion memberships there. */
	@Test
	public void deletedUserLosesHisSubscriptionsInTheOrganisation() throws Exception {
		// The sales report gives a content id that the subscription can point at.
		Integer report = TasksTest.salesReport();
		WebApp.Client client = new WebApp.Client();
		create(client, "subscriber@admin.test", "INACTIVE");
		int person = Integer.parseInt(Content.query("SELECT IpId FROM IpContact WHERE EmailAddress = ?", "subscriber@admin.test"));
		int discussion = Content.discussion(client, "Admin subscribers");
		AdminAjax.update("INSERT INTO PersonFavourite (IpPerson, ContentTypeCode, ContentId, FavouriteTypeCode) VALUES (?, 'REPORT', ?, 'COMMENTSUBSCRIBE')", person, report);
		AdminAjax.update("INSERT INTO PersonFavourite (IpPerson, ContentTypeCode, ContentId, FavouriteTypeCode) VALUES (?, 'DISCUSSIONGROUP', ?, 'DISCUSSIONMEMBER')", person, discussion);
		String page = SourceView.post(client, users(client), "/MIUsers.i4", "action", "search", "searchString", "subscriber@admin");
		page = SourceView.post(client, page, "/MIUsers.i4", "action", "delete", "chk", "0");
		SourceView.post(client, page, "/MIUsers.i4", "action", "confirmDelete", "chk", "0");
		// An empty result means no favourite of any type is left for the person.
		assertEquals("", Content.query("SELECT ContentTypeCode FROM PersonFavourite WHERE IpPerson = ?", person));
	}

	@Test
	public void exportGivesTheListAsCsv() throws Exception {
		WebApp.Client client = new WebApp.Client();
		// The export answer is the CSV itself; the content type is checked by prefix so that a
		// charset parameter can follow.
		String csv = SourceView.post(client, users(client), "/MIUsers.i4", "action", "export");
		assertTrue(client.contentType, client.contentType.startsWith("text/csv"));
		assertTrue(csv, csv.contains("System,Administrator,"));
	}

	@Test
	public void importedUsersAreCreated() throws Exception {
		WebApp.Client client = new WebApp.Client();
		client.logonAsAdmin();
		String page = client.get("/MIPreUserImport.i4");
		assertTrue(page, page.contains("<title>User Import</title>"));
		// Two rows that differ only in name, login, email and status: Ann is INACTIVE and Bob
		// ACTIVE.
		String csv = "Ann,Import,,MR,EN,GMT,ann,ann@admin.test,ann@admin.test,ADMIN,Clerk,INACTIVE\n"
				+ "Bob,Import,,MR,EN,GMT,bob,bob@admin.test,bob@admin.test,ADMIN,Clerk,ACTIVE\n";
		page = client.upload("/MIUserImport.i4", "upload", "users.csv", csv.getBytes("UTF-8"), "action", "upload", TOKEN, WebApp.token(page));
		// the active row takes a licence seat, which there is none of: it is listed, the rest imported
		assertTrue(page, page.replaceAll("<[^>]+>", " ").replaceAll("\\s+", " ").contains("SUCCESSFULL Ann Import LICENCESBREACHED Bob Import"));
		assertEquals("INACTIVE", Content.query("SELECT Status FROM Person WHERE FirstName = ? AND LastName = ?", "Ann", "Import"));
	}

	static String group(WebApp.Client client, String name) throws Exception {
		// The new group page comes from the console page returned by the logon.
		String page = SourceView.post(client, client.logonAsAdmin(), "/MIAdmin.i4", "action", "newGroup");
		assertTrue(page, page.contains("<title>Admin Groups Edit</title>") && page.contains("name=\"agb.shortDescription\""));
		page = SourceView.post(client, page, "/MIAdminGroupsEdit.i4", "action", "save", "agb.shortDescription", name);
		assertTrue(page, page.contains("<title>Administration</title>"));
		// The deletion test reads the form's group list after this call.
		client.get("/MIAdminConsoleAjax.i4?modelType=Group");
		return page;
	}

	@Test
	public void savedGroupIsShownWithItsMembers() throws Exception {
		WebApp.Client client = new WebApp.Client();
		group(client, "Admin testers");
		// The group id is found by its description for the members page.
		String id = Content.query("SELECT AccessGroupId FROM AccessGroup WHERE ShortDescription = ?", "Admin testers");
		String page = client.get("/MIPreAdminGroupsMembers.i4?groupId=" + id);
		assertTrue(page, page.contains("<title>Admin Groups Members</title>"));
		assertTrue(page, page.contains("<div class=\"errors\"></div>"));
		assertTrue(page, page.contains("Admin testers"));
		page = client.post("/MIAdminGroupsMembers.i4", "action", "cancel");
		assertTrue(page, page.contains("<p>Done.</p>"));
	}

	@Test
	public void memberIsFoundAndAddedOnTheGroupPage() throws Exception {
		WebApp.Client client = new WebApp.Client();
		create(client, "found@admin.test", "INACTIVE");
		String page = SourceView.post(client, client.logonAsAdmin(), "/MIAdmin.i4", "action", "newGroup");
		assertTrue(page, page.contains("name=\"searchString\""));
		// The group name and the search string go together, so the name stays in the form through
		// the searches.
		page = SourceView.post(client, page, "/MIAdminGroupsEdit.i4", "action", "searchPerson", "agb.shortDescription", "Admin finders", "searchString", "found@admin");
		assertTrue(page, page.contains("<td>found@admin.test</td>"));
		// A second search with an empty string must not report the found person as already a
		// member.
		page = SourceView.post(client, page, "/MIAdminGroupsEdit.i4", "action", "searchPerson", "searchString", "");
		assertFalse(page, page.contains("Group member exists"));
		SourceView.post(client, page, "/MIAdminGroupsEdit.i4", "action", "save");
		// The saved membership must be the person's IpId, with subject type PERSON.
		assertEquals("PERSON " + Content.query("SELECT IpId FROM IpContact WHERE EmailAddress = ?", "found@admin.test"), Content.query(
				"SELECT m.SubjectTypeCode || ' ' || m.SubjectId FROM AccessGroupMembers m JOIN AccessGroup g ON g.AccessGroupId = m.AccessGroupId WHERE g.ShortDescription = ?", "Admin finders"));
	}

	@Test
	public void deletedGroupIsRemoved() throws Exception {
		WebApp.Client client = new WebApp.Client();
		String page = group(client, "Admin leavers");
		List<?> groups = form(client).getGroups();
		int index = 0;
		// Walks the form's group list to the new group's index; if the name is missing the index
		// runs off the end and the test fails there.
		while (!"Admin leavers".equals(((com.brinorix.ip.data.AccessGroupBean) groups.get(index)).getShortDescription()))
			index++;
		page = SourceView.post(client, page, "/MIAdminGroups.i4", "action", "delete", "chk", "" + index);
		assertTrue(page, page.contains("Admin leavers</li>"));
		page = SourceView.post(client, page, "/MIAdminGroups.i4", "action", "confirmDelete", "chk", "" + index);
		// The group row stays, with its status set to DELETED.
		assertEquals("DELETED", Content.query("SELECT StatusCode FROM AccessGroup WHERE ShortDescription = ?", "Admin leavers"));
	}

	@Test
	public void roleIsAddedAndDeleted() throws Exception {
		WebApp.Client client = new WebApp.Client();
		String page = client.logonAsAdmin();
		page = SourceView.post(client, page, "/MIAdmin.i4", "action", "roles");
		assertTrue(page, page.contains("<td>ADMIN</td>"));
		page = SourceView.post(client, page, "/MIAdminRoles.i4", "action", "add");
		// The role edit page offers each function as a checkbox with the value FUNCTION|ON.
		assertTrue(page, page.contains("<title>Admin Roles Edit</title>") && page.contains("name=\"chk\" value=\"REPORTDASHBOARD|ON\""));
		page = SourceView.post(client, page, "/MIAdminRolesEdit.i4", "action", "save", "refShortDesc", "Admin clerk",
				"refLongDesc", "Admin clerk role", "rptListCols", "", "chk", "REPORTDASHBOARD|ON");
		assertTrue(page, page.contains("<title>Administration</title>"));
		// A role is found through its reference description of type ROLE.
		String role = "SELECT r.RoleCode FROM OrgRole r JOIN OrgReferenceCodeDesc d ON d.RefCode = r.RoleCode AND d.RefTypeCode = 'ROLE' WHERE d.ShortDescription = ?";
		assertFalse(Content.query(role, "Admin clerk").isEmpty());
		assertEquals("REPORTDASHBOARD", Content.query("SELECT FunctionName FROM AccessClassList WHERE RoleCode = ? AND FunctionName = 'REPORTDASHBOARD'", Content.query(role, "Admin clerk")));

		page = SourceView.post(client, page, "/MIAdmin.i4", "action", "roles");
		// The role list is fetched again so the form holds the new role and its index can be
		// found.
		List<OrgRoleBean> roles = form(client).getOrgRoleList();
		int index = 0;
		while (!"Admin clerk".equals(roles.get(index).getShortDescription()))
			index++;
		// a change of an existing role is checked against the licence's seats, which there are none of
		page = SourceView.post(client, page, "/MIAdminRoles.i4", "action", "editRole", "subAction", "" + index);
		page = SourceView.post(client, page, "/MIAdminRolesEdit.i4", "action", "save", "refShortDesc", "Admin clerk",
				"refLongDesc", "Admin clerk role", "rptListCols", "");
		assertTrue(page, page.contains("<li>Process licence role error.</li>"));
		page = SourceView.post(client, page, "/MIAdminRoles.i4", "action", "delete", "chk", "" + index);
		// The confirmation carries the chosen index as a hidden chk field, which confirmDelete
		// posts back.
		assertTrue(page, page.contains("Admin clerk") && page.contains("<input type=\"hidden\" name=\"chk\" value=\"" + index + "\"/>"));
		page = SourceView.post(client, page, "/MIAdminRoles.i4", "action", "confirmDelete", "chk", "" + index);
		assertEquals("", Content.query(role, "Admin clerk"));
	}

	@Test
	public void roleListEditWithNothingTickedAsksForAChoice() throws Exception {
		WebApp.Client client = new WebApp.Client();
		String page = SourceView.post(client, client.logonAsAdmin(), "/MIAdmin.i4", "action", "roles");
		page = SourceView.post(client, page, "/MIAdminRoles.i4", "action", "editRole", "subAction", "0");
		// The columns are removed with an empty subAction, and then the list edit is posted with
		// nothing ticked.
		page = SourceView.post(client, page, "/MIAdminRolesEdit.i4", "action", "removeCols", "subAction", "", "chk", "REPORTDASHBOARD|ON");
		page = SourceView.post(client, page, "/MIAdminRoles.i4", "action", "edit");
		assertTrue(page, page.contains("Noselection error."));
	}

	@Test
	public void clientOrganisationsStopAtTheLicence() throws Exception {
		WebApp.Client client = new WebApp.Client();
		String page = client.logonAsAdmin();
		page = client.get("/MIPreClients.i4");
		// The clients page reports the lack of a licence before anything is added.
		assertTrue(page, page.contains("<li>Licence noclient</li>"));
		page = client.get("/MIPreClientAdd.i4");
		assertTrue(page, page.contains("<title>Client Add</title>"));
		page = SourceView.post(client, page, "/MIClientAdd.i4", "action", "create", "clientOrg.orgName", "Client one",
				"clientOrg.internalReferenceId", "C1");
		assertTrue(page, page.contains("<li>Licence nomoreclients</li>"));
	}

	@Test
	public void newClientOrganisationTakesItsUsers() throws Exception {
		WebApp.Client client = new WebApp.Client();
		client.logonAsAdmin();
		String page = client.get("/MIPreClientAdd.i4");
		// Person 2, the system administrator, is added to the new organisation's user list in the
		// form.
		page = SourceView.post(client, page, "/MIClientAdd.i4", "action", "addUsers", "userAccessEntityType", "PERSON",
				"userAccessEntityId", "2");
		assertEquals(1, form(client).getUserList().size());
		assertTrue(page, page.contains("<td>Administrator</td>"));
	}

	@Test
	public void killedSessionMustLogOnAgain() throws Exception {
		// This second logon is the session the console will end.
		WebApp.Client other = new WebApp.Client();
		other.logonAsAdmin();
		WebApp.Client client = new WebApp.Client();
		client.logonAsAdmin();
		String page = client.get("/MIPreAdminSessionManagement.i4");
		List<?> sessions = form(client).getSearchResults();
		// The list holds encrypted session ids; each one is decrypted and matched against the
		// other client's id. The index stays -1 if no entry matches.
		int index = -1;
		for (int i = 0; i < sessions.size(); i++)
			if (other.sessionId().equals(WebServicesSessionManager.decryptSessionId(
					((com.brinorix.ip.data.ActiveSessionBean) sessions.get(i)).getSessionId())))
				index = i;
		String killed = other.sessionId();
		// the cluster's messenger, counting the session kills it is asked to send
		java.lang.reflect.Field field = ClusterManagement.class.getDeclaredField("messenger");
		// The messenger is a static private field, so it is read and replaced by reflection with a
		// proxy that counts notifySessionKill calls and passes every call on to the original.
		field.setAccessible(true);
		Object messenger = field.get(null);
		int[] notices = { 0 };
		field.set(null, java.lang.reflect.Proxy.newProxyInstance(ClusterMessenger.class.getClassLoader(), new Class<?>[] { ClusterMessenger.class },
				(proxy, method, args) -> {
					if ("notifySessionKill".equals(method.getName()))
						notices[0]++;
					return method.invoke(messenger, args);
				}));
		try {
			page = SourceView.post(client, page, "/MIAdminSessionManagement.i4", "action", "delete", "chk", "" + index);
		} finally {
			// Restored in finally so that later tests use the original messenger even if the post
			// fails.
			field.set(null, messenger);
		}
		// The next request on the ended session must ask for a new logon.
		page = other.get("/MIEntry.i4");
		assertTrue(page, page.contains("<li>Please log on.</li>"));
		// a session ended on this server is not sent to the other servers of the cluster as well
		assertEquals(0, notices[0]);
		// the ended session has left the list
		client.get("/MIPreAdminSessionManagement.i4");
		for (Object s : form(client).getSearchResults())
			assertFalse(killed.equals(WebServicesSessionManager.decryptSessionId(((com.brinorix.ip.data.ActiveSessionBean) s).getSessionId())));
	}

	/** Adds a current member to an access group: a GROUP or PERSON id, included or excluded. */
	static void member(int group, String type, int id, boolean exclude) throws Exception {
		// The exclude flag is bound as a boolean parameter next to the group, subject type and id.
		AdminAjax.update("INSERT INTO AccessGroupMembers (AccessGroupId, SubjectTypeCode, SubjectId, ExcludeFlag) VALUES (?, ?, ?, ?)", group, type, id, exclude);
	}

	/** Rebuilds the people of the access group of organisation 1, as saving the group does. */
	static void flatten(int group, boolean withParents) throws Exception {
		// Flattening runs against organisation 1 in its own connection; it is committed, and the
		// connection is closed even on failure.
		DBAction db = new DBAction();
		try {
			new AccessGroupFlatten().flatten(db, group, 1, withParents);
			db.commit();
		} finally {
			db.disconnect();
		}
	}

	@Test
	public void groupsHoldingEachOtherAreFlattenedWithTheirParents() throws Exception {
		// Groups 90101 and 90102 hold each other. Flattening 90101 with parents must end, and must
		// give the person to both groups.
		member(90101, "GROUP", 90102, false);
		member(90102, "GROUP", 90101, false);
		member(90101, "PERSON", 90199, false);
		flatten(90101, true);
		assertEquals("90199", Content.query("SELECT IpPerson FROM AccessGroupFlat WHERE AccessGroupId = ?", 90101));
		assertEquals("90199", Content.query("SELECT IpPerson FROM AccessGroupFlat WHERE AccessGroupId = ?", 90102));
	}

	@Test
	public void excludedGroupAlsoReachedThroughAnIncludedOneIsLeftOut() throws Exception {
		// 90113 is included through 90112 but excluded directly from 90111, so its person must not
		// reach 90111.
		member(90111, "GROUP", 90112, false);
		member(90111, "GROUP", 90113, true);
		member(90112, "GROUP", 90113, false);
		member(90113, "PERSON", 90198, false);
		flatten(90111, false);
		assertEquals("", Content.query("SELECT IpPerson FROM AccessGroupFlat WHERE AccessGroupId = ?", 90111));
	}
}
