/*
 * Drives the client edit pages of the administration console over HTTP and checks both the
 * returned HTML and the rows left in the repository. Client organisations are created under
 * organisation 1 directly through MIClientProcess. Each client is then loaded into the session
 * form before the edit page is fetched. Saves and page moves post the current page's form back
 * through SourceView, and the results are read back with SQL.
 */
package com.brinorix.mi.web.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import com.brinorix.data.OrganisationDisplayBean;
import com.brinorix.mi.process.MIClientProcess;
import com.brinorix.test.Content;
import com.brinorix.test.SourceView;
import com.brinorix.test.WebApp;

/** The edit page of an existing client organisation and its save. */
public class AdminClientsTest {

	/** A client organisation of organisation 1, made as the add page's create makes it (that page stops at the licence); its id. */
	static Integer clientOrg(String name, String ref) throws Exception {
		// The application is started before the process call, so the call runs against a live
		// repository.
		WebApp.start();
		OrganisationDisplayBean org = new OrganisationDisplayBean();
		org.setOrgName(name);
		org.setInternalReferenceId(ref);
		// The new organisation's id is read from the returned object through getIpOrg.
		return MIClientProcess.createClientOrg(null, 1, org).getIpOrg();
	}

	/** The edit page of the client organisation, picked into the session form as the client list does. */
	static String edit(WebApp.Client client, Integer ipOrg) throws Exception {
		// The client goes into the form held in this client's session, and the edit page is
		// fetched with no parameter naming the client.
		AdminUsersTest.form(client).setClientOrg(MIClientProcess.loadClientOrg(null, 1, ipOrg));
		return client.get("/MIPreClientEdit.i4");
	}

	static String refOf(Integer ipOrg) throws Exception {
		// The reference is stored on the CUSTOMER relationship from organisation 1 to the client,
		// not on the Organisation row.
		return Content.query("SELECT InternalReferenceId FROM IpRltshp WHERE IpParent = 1 AND IpChild = ? AND RltshpTypeCode = 'CUSTOMER'", ipOrg);
	}

	@Test
	public void editPageShowsTheClientAndItsUsers() throws Exception {
		Integer id = clientOrg("Harbour Ltd", "HB1");
		// Access is granted before the page is opened, so the user list on the page has a row to
		// show.
		MIClientProcess.addUserClientAccess(null, 1, AdminAjax.user("Cara", "Harbourside"), id, null);
		String page = edit(AdminAjax.admin(), id);
		assertTrue(page, page.contains("<title>Client Edit - Edit</title>"));
		assertTrue(page, page.contains("name=\"clientOrg.orgName\" id=\"clientOrg.orgName\" value=\"Harbour Ltd\""));
		assertTrue(page, page.contains("Harbourside"));
	}

	@Test
	public void savedClientIsStoredWithItsUsers() throws Exception {
		Integer id = clientOrg("Quay Ltd", "QY1");
		int user = AdminAjax.user("Quinn", "Quayman");
		WebApp.Client client = AdminAjax.admin();
		String page = edit(client, id);
		// The user is added first, and the save is posted from the page that this step returns.
		// The assertions below therefore see the outcome of both posts.
		page = SourceView.post(client, page, "/MIClientEdit.i4", "action", "addUsers", "userAccessEntityType", "PERSON",
				"userAccessEntityId", "" + user);
		page = SourceView.post(client, page, "/MIClientEdit.i4", "action", "save", "clientOrg.orgName", "Quay Holdings",
				"clientOrg.internalReferenceId", "QY2");
		assertEquals("Quay Holdings", Content.query("SELECT OrgName FROM Organisation WHERE IpOrg = ?", id));
		assertEquals("QY2", refOf(id));
		// The granted access appears as a STAFFMEMBER relationship under the client whose end
		// reason is still empty.
		assertEquals("" + user, Content.query("SELECT IpChild FROM IpRltshp WHERE IpParent = ? AND RltshpTypeCode = 'STAFFMEMBER' AND EndReasonCode IS NULL", id));
	}

	/** Next page on the last page of the client's users stays on that page. */
	@Test
	public void nextPageOnTheLastPageStaysThere() throws Exception {
		// Both users are on the first page, which is therefore also the last, so posting forward
		// must leave the page start at 0.
		Integer id = clientOrg("Pier Ltd", "PR1");
		MIClientProcess.addUserClientAccess(null, 1, AdminAjax.user("Pia", "Pierson"), id, null);
		MIClientProcess.addUserClientAccess(null, 1, AdminAjax.user("Piet", "Pierce"), id, null);
		WebApp.Client client = AdminAjax.admin();
		String page = SourceView.post(client, edit(client, id), "/MIClientEdit.i4", "action", "forward");
		assertEquals(page, 0, AdminUsersTest.form(client).getPageStart());
	}

	@Test
	public void referenceOfAnotherClientIsRefused() throws Exception {
		clientOrg("North Ltd", "NO1");
		Integer id = clientOrg("South Ltd", "SO1");
		WebApp.Client client = AdminAjax.admin();
		// NO1 already belongs to the other client. The save is refused with an error item, and the
		// stored reference stays SO1.
		String page = SourceView.post(client, edit(client, id), "/MIClientEdit.i4", "action", "save", "clientOrg.orgName", "South Ltd",
				"clientOrg.internalReferenceId", "NO1");
		assertTrue(page, page.contains("<li>Client refid exists</li>"));
		assertEquals("SO1", refOf(id));
	}
}
