/*
 * Drives the licence maintenance endpoint with an administrator client from AdminAjax.admin and
 * checks two things: the JSON it answers, and the SYSTEM configuration rows of organisation 1 that
 * its actions write. Read tests parse the reply with org.json. Write tests post an action and then
 * read the stored value back through config. The reminder settings live in the shared database,
 * and nothing here resets them between tests.
 */
package com.brinorix.mi.web.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.json.JSONObject;
import org.junit.Test;

import com.brinorix.test.Content;
import com.brinorix.test.WebApp;

/** The licence maintenance panel (MIAdminLicenceAjax), which runs without a licence. */
public class AdminLicenceAjaxTest {

	/**
	 * Gives the ConfigData of organisation 1's SYSTEM row with this code as text. The tests
	 * compare it with an empty string both for a value that was cleared and for a row that was
	 * removed.
	 */
	static String config(String code) throws Exception {
		return Content.query("SELECT ConfigData FROM Configuration WHERE IpOrg = 1 AND ConfigTypeCode = 'SYSTEM' AND ConfigCode = ?", code);
	}

	@Test
	public void licenceAndUsage() throws Exception {
		// A GET without an action answers licence and usage in one object. With no licence
		// installed, the placeholders "-", "Unknown" and 1900-01-01 come back.
		JSONObject reply = new JSONObject(AdminAjax.admin().get("/MIAdminLicenceAjax.i4"));
		JSONObject licence = reply.getJSONObject("licence");
		assertEquals("-", licence.getString("licencedTo"));
		assertEquals("Unknown", licence.getString("licenceType"));
		assertEquals("1900-01-01", licence.getString("expiryDate"));
		JSONObject using = reply.getJSONObject("using");
		// The calling administrator's own logon counts here, so only a lower bound of one is
		// checked; sessions left by other tests can raise the number.
		assertTrue(using.toString(), using.getInt("concurrentUsers") >= 1);
		assertTrue(using.toString(), using.getInt("writers") >= 1);
	}

	@Test
	public void uploadOfAnInvalidLicence() throws Exception {
		WebApp.Client client = AdminAjax.admin();
		client.post("/MIAdminLicenceAjax.i4", "action", "upload", "licBuff", "not a licence");
		// The raw body is compared as text, single quotes included, so a change in formatting
		// fails this even if the meaning stays the same.
		assertEquals("{'isValid': 'false'}", client.body);
	}

	@Test
	public void setReminderOnAndOff() throws Exception {
		WebApp.Client client = AdminAjax.admin();
		// The period "60days" is stored under LICENCEREMINDER_60DAYS, with the period itself as
		// the data while active; posting setActive false stores an empty value.
		client.post("/MIAdminLicenceAjax.i4", "action", "setReminder", "setPeriod", "60days", "setActive", "true");
		assertEquals("{}", client.body);
		assertEquals("60days", config("LICENCEREMINDER_60DAYS"));
		client.post("/MIAdminLicenceAjax.i4", "action", "setReminder", "setPeriod", "60days", "setActive", "false");
		assertEquals("", config("LICENCEREMINDER_60DAYS"));
	}

	@Test
	public void reminderSettings() throws Exception {
		WebApp.Client client = AdminAjax.admin();
		client.post("/MIAdminLicenceAjax.i4", "action", "setReminder", "setPeriod", "daily", "setActive", "true");
		// The reminder action groups settings by period; element 0 of "daily" must be the row
		// switched on just above.
		JSONObject reply = new JSONObject(client.get("/MIAdminLicenceAjax.i4?action=reminder"));
		assertEquals("LICENCEREMINDER_DAILY", reply.getJSONArray("daily").getJSONObject(0).getString("configCode"));
	}

	@Test
	public void setWeekDay() throws Exception {
		AdminAjax.admin().post("/MIAdminLicenceAjax.i4", "action", "setWeekDay", "newDay", "FRIDAY");
		assertEquals("FRIDAY", config("LICENCEREMINDER_WEEKLY_WEEKDAY"));
	}

	@Test
	public void setPriorDay() throws Exception {
		// The target's code gets a _PRIOR suffix: target 30days with newPrior 3 stores "3" under
		// LICENCEREMINDER_30DAYS_PRIOR.
		AdminAjax.admin().post("/MIAdminLicenceAjax.i4", "action", "setPriorDay", "target", "30days", "newPrior", "3");
		assertEquals("3", config("LICENCEREMINDER_30DAYS_PRIOR"));
	}

	@Test
	public void addAndDeleteRecipient() throws Exception {
		WebApp.Client client = AdminAjax.admin();
		// The recipient is a configuration row as JSON with the base code. The stored row gets an
		// index suffix, so the first recipient lands under LICENCEREMINDER_CLIENT_0.
		String recipient = "{\"EBChangeStat\":1,\"ipOrg\":1,\"configTypeCode\":\"SYSTEM\",\"configCode\":\"LICENCEREMINDER_CLIENT\",\"configData\":\"ops@localhost\"}";
		client.post("/MIAdminLicenceAjax.i4", "action", "addRecipient", "newRecipient", recipient);
		assertEquals("{}", client.body);
		assertEquals("ops@localhost", config("LICENCEREMINDER_CLIENT_0"));

		// Deletion needs the indexed code. The search text includes the closing quote so that only
		// the configCode value is rewritten.
		JSONObject reply = new JSONObject(client.post("/MIAdminLicenceAjax.i4", "action", "deleteRecipient", "toDelete",
				recipient.replace("LICENCEREMINDER_CLIENT\"", "LICENCEREMINDER_CLIENT_0\"")));
		assertTrue(reply.toString(), !reply.has("LICENCEREMINDER_CLIENT"));
		assertEquals("", config("LICENCEREMINDER_CLIENT_0"));
	}

	@Test
	public void userData() throws Exception {
		WebApp.Client client = AdminAjax.admin();
		// users is a JSON array of person ids, and the answer maps each id, as a string key, to
		// name and email; id 2 is the system administrator of the test data.
		client.post("/MIAdminLicenceAjax.i4", "action", "getUserData", "users", "[2]");
		assertEquals("{\"2\":{\"name\":\"System Administrator\",\"email\":\"admin@localhost\"}}", client.body);
	}
}
