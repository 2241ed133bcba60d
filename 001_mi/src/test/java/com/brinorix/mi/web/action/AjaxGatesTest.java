/*
 * Drives the AJAX endpoints through WebApp.Client and checks the exact JSON each one writes when
 * an action is refused or fails. Each test gets a client, either a fresh WebApp.Client or one from
 * AdminAjax.admin. It sends one request, then checks the body and, where it matters, the status,
 * the content type or database rows. The expected bodies are compared as whole strings, so any
 * change to key order, message text or spacing in the JSON breaks these tests.
 */
package com.brinorix.mi.web.action;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import com.brinorix.test.Content;
import com.brinorix.test.WebApp;

/**
 * What the AJAX base (AjaxAction) writes when an action may not run or fails: the logon and
 * licence gates, the licence's seat check behind saving a user, errors and no answer.
 */
public class AjaxGatesTest {

	@Test
	public void withoutLogonTheBaseAnswersWithTheLogonPage() throws Exception {
		// A fresh client has not logged on, so the answer is the logon redirect with its message
		// rather than the action's result.
		WebApp.Client client = new WebApp.Client();
		client.post("/MWCollaborationAjax.i4", "action", "GetScheduleRefCodes");
		assertEquals("{\"redirect\":\"/logon.jsp\",\"errors\":[\"Please log on.\"]}", client.body);
		// The content type is lowercased and stripped of spaces first, so spellings such as
		// "application/json; charset=UTF-8" also pass.
		assertEquals("application/json;charset=utf-8", client.contentType.toLowerCase().replace(" ", ""));
	}

	@Test
	public void withoutLicenceTheBaseRefusesTheActionsThatNeedOne() throws Exception {
		WebApp.Client client = AdminAjax.admin();
		client.get("/ColourPickerAjax.i4?action=loadColours");
		assertEquals("{\"redirect\":\"/logon.jsp\",\"errors\":[\"The licence is missing or not valid.\"]}", client.body);
		// each refusal answers with its own message once
		String first = client.body;
		// The same request again on the same client must give exactly the same body, for example
		// one message and not two.
		client.get("/ColourPickerAjax.i4?action=loadColours");
		assertEquals(first, client.body);
	}

	@Test
	public void savingAUsersRoleStopsAtTheLicenceSeatCheck() throws Exception {
		WebApp.Client client = AdminAjax.admin();
		// Both saves below must end in this same failure: one through saveUserDetails, the other
		// through the console's PUT of a User model.
		String failure = "{\"result\":\"failure\",\"errors\":[\"Process licence user error.\"]}";
		client.post("/MIAdminUserAjax.i4", "action", "saveUserDetails", "json", "{\"isUpdate\":false,\"userEmailAddress\":\"new@localhost\","
				+ "\"userFirstName\":\"New\",\"userLastName\":\"User\",\"userPassword\":\"Secret123!\",\"confirmUserPassword\":\"Secret123!\",\"roleCode\":\"ADMIN\",\"userStatus\":\"ACTIVE\"}");
		assertEquals(failure, client.body);
		// An empty query result shows that the refused save left no contact row for the new
		// address.
		assertEquals("", Content.query("SELECT IpId FROM IpContact WHERE EmailAddress = 'new@localhost'"));

		int id = AdminAjax.user("Rita", "Roth");
		// The PUT travels as a POST with a _method field and changes the role of an existing user,
		// so it meets the same seat check as the new user above.
		client.post("/MIAdminConsoleAjax.i4", "_method", "PUT", "modelType", "User", "model",
				"{\"id\":" + id + ",\"roleCode\":\"ADMIN\",\"firstName\":\"Rita\",\"lastName\":\"Roth\",\"index\":0}");
		assertEquals(failure, client.body);
	}

	@Test
	public void errorsOfTheActionAreAnsweredAsFailure() throws Exception {
		WebApp.Client client = AdminAjax.admin();
		// Deleting person 2 with SOME_ORGS must come back as the generic failure JSON, so the
		// action's error is answered in the body.
		client.post("/MIAdminConsoleAjax.i4", "_method", "DELETE", "modelType", "UserDeleteInfo", "personId", "2", "deleteType", "SOME_ORGS");
		assertEquals("{\"result\":\"failure\",\"errors\":[\"The request could not be processed.\"]}", client.body);
	}

	@Test
	public void noAnswerForAnUnknownAction() throws Exception {
		WebApp.Client client = AdminAjax.admin();
		client.post("/MIAdminUserAjax.i4", "action", "noSuchAction");
		// An action name the endpoint does not know still gets status 200, with an empty body
		// instead of an error JSON.
		assertEquals(200, client.status);
		assertEquals("", client.body);
	}
}
