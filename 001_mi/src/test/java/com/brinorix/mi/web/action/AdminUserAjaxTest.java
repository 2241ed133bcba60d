/*
 * Tests the user details JSON endpoint with an administrator client. Most tests make a user with
 * AdminAjax.user, select it in the session with AdminAjax.select, and then call an action that
 * works on that selected user. Saving is a round trip: loadUserDetails gives the model, the test
 * changes some fields, and the whole object goes back as the json parameter. The stored rows in
 * Person, PersonConfiguration, StaffMemberRole, IpClass and PersonFavourite are then queried.
 * Failure replies are compared as exact JSON text.
 */
package com.brinorix.mi.web.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;

import org.json.JSONObject;
import org.junit.Test;

import com.brinorix.test.Content;
import com.brinorix.test.WebApp;

/** The user details panel of the console (MIAdminUserAjax), which runs without a licence. */
public class AdminUserAjaxTest {

	@Test
	public void loadUserDetails() throws Exception {
		int id = AdminAjax.user("Lena", "Lind");
		WebApp.Client client = AdminAjax.admin();
		// Selecting the user in the session is what makes loadUserDetails and the later actions
		// work on this person.
		AdminAjax.select(client, id);
		JSONObject user = new JSONObject(client.get("/MIAdminUserAjax.i4?action=loadUserDetails"));
		assertEquals(id, user.getInt("ipPerson"));
		assertEquals("Lena", user.getString("userFirstName"));
		assertEquals("lena@localhost", user.getString("userEmailAddress"));
		assertEquals("ADMIN", user.getString("roleCode"));
		assertEquals(true, user.getBoolean("isUpdate"));
	}

	@Test
	public void createInactiveUser() throws Exception {
		// an inactive user takes no licence seat
		WebApp.Client client = AdminAjax.admin();
		// The create action, sent with a token from the entry page, puts the session into creating
		// a new user, so the next load gives an empty model with isUpdate false.
		client.get("/MIUsers.i4?action=create&org.apache.struts.taglib.html.TOKEN=" + WebApp.token(client.get("/MIEntry.i4")));
		JSONObject model = new JSONObject(client.get("/MIAdminUserAjax.i4?action=loadUserDetails"));
		assertEquals(false, model.getBoolean("isUpdate"));
		model.put("userFirstName", "Ida").put("userLastName", "Ibsen").put("userEmailAddress", "ida@localhost").put("roleCode", "ADMIN")
				.put("userPassword", "Secret123!").put("confirmUserPassword", "Secret123!").put("userStatus", "INACTIVE");
		// The whole model, with every field from the load plus the ones set above, is posted as
		// one JSON string.
		client.post("/MIAdminUserAjax.i4", "action", "saveUserDetails", "json", model.toString());
		assertEquals("Ida", new JSONObject(client.body).getString("userFirstName"));
		// The new person's id is read back through the email address set above.
		String id = Content.query("SELECT IpId FROM IpContact WHERE EmailAddress = 'ida@localhost'");
		assertEquals("Ida Ibsen INACTIVE", Content.query("SELECT FirstName || ' ' || LastName || ' ' || Status FROM Person WHERE IpPerson = ?", id));
		assertEquals("ADMIN", Content.query("SELECT RoleCode FROM StaffMemberRole WHERE IpEmployee = ?", id));
	}

	@Test
	public void saveUserDetails() throws Exception {
		int id = AdminAjax.user("Olga", "Orr");
		WebApp.Client client = AdminAjax.admin();
		AdminAjax.select(client, id);
		JSONObject model = new JSONObject(client.get("/MIAdminUserAjax.i4?action=loadUserDetails"));
		// Only three fields change; the rest of the loaded model goes back unchanged.
		model.put("userLastName", "Olsen").put("userStatus", "INACTIVE").put("userJobTitle", "Clerk");
		client.post("/MIAdminUserAjax.i4", "action", "saveUserDetails", "json", model.toString());
		assertEquals("Olsen", new JSONObject(client.body).getString("userLastName"));
		assertEquals("Olga Olsen INACTIVE", Content.query("SELECT FirstName || ' ' || LastName || ' ' || Status FROM Person WHERE IpPerson = ?", id));
		assertEquals("Clerk", Content.query("SELECT ConfigData FROM PersonConfiguration WHERE IpPerson = ? AND ConfigCode = 'JOBTITLE'", id));
	}

	@Test
	public void updatePassword() throws Exception {
		int id = AdminAjax.user("Paul", "Page");
		WebApp.Client client = AdminAjax.admin();
		// The common start of the JSON is built once and finished twice with different password
		// pairs.
		String json = "{\"ipPerson\":" + id + ",\"userId\":\"paul@localhost\",\"userEmailAddress\":\"paul@localhost\",";
		client.post("/MIAdminUserAjax.i4", "action", "updatePassword", "json", json + "\"userPassword\":\"Other456!\",\"confirmUserPassword\":\"Other456!\"}");
		assertEquals("{\"passwordUpdateSuccess\":true}", client.body);
		assertNotEquals("x", Content.query("SELECT Password FROM IpClass WHERE IpId = ?", id));

		// the confirmation must match
		client.post("/MIAdminUserAjax.i4", "action", "updatePassword", "json", json + "\"userPassword\":\"Third789!\",\"confirmUserPassword\":\"Third780!\"}");
		// The failure reply is a result plus a list of error messages, compared here as exact
		// text.
		assertEquals("{\"result\":\"failure\",\"errors\":[\"Password match error.\"]}", client.body);
	}

	@Test
	public void uploadAndCropTheAvatar() throws Exception {
		int id = AdminAjax.user("Anna", "Ames");
		WebApp.Client client = AdminAjax.admin();
		AdminAjax.select(client, id);
		JSONObject upload = new JSONObject(client.upload("/MIAdminUserAjax.i4", "upload", "me.png", ImagePagesTest.png(300, 200, 0xff0000), "action", "uploadImage"));
		assertEquals("success", upload.getString("result"));
		assertEquals(300, upload.getInt("imageWidth"));
		assertEquals(200, upload.getInt("imageHeight"));

		// The crop is 100 by 100 at (10, 10), with the view the same size as the 300 by 200
		// upload, and the stored image is expected to be 100 wide.
		JSONObject crop = new JSONObject(client.post("/MIAdminUserAjax.i4", "action", "saveCroppedImage", "json",
				"{\"imageCropX\":10,\"imageCropY\":10,\"imageCropWidth\":100,\"imageCropHeight\":100,\"viewWidth\":300,\"viewHeight\":200}"));
		assertEquals("success", crop.getString("result"));
		assertFalse(crop.getBoolean("tempImageStored"));
		// The profile image is found through the person's favourite of type PROFILE; its ContentId
		// comes back as text and is turned into an Integer for the ImageId query.
		String imageId = Content.query("SELECT ContentId FROM PersonFavourite WHERE IpPerson = ? AND ContentTypeCode = 'IMAGE' AND FavouriteTypeCode = 'PROFILE'", id);
		assertEquals("100", Content.query("SELECT ImageWidth FROM ReportImageItem WHERE ImageId = ?", Integer.valueOf(imageId)));
	}

	@Test
	public void uploadRefusesOtherFiles() throws Exception {
		WebApp.Client client = AdminAjax.admin();
		// A .txt name is refused on its file type before the content is looked at.
		client.upload("/MIAdminUserAjax.i4", "upload", "me.txt", "text".getBytes(), "action", "uploadImage");
		assertEquals("{\"result\":\"failure\",\"message\":\"Image upload filetype\"}", client.body);
	}

	@Test
	public void pngThatIsNoImageIsRefusedAsUnreadable() throws Exception {
		WebApp.Client client = AdminAjax.admin();
		// A .png name passes the type check, but bytes that are no image fail later, in
		// processing, with a different message.
		client.upload("/MIAdminUserAjax.i4", "upload", "me.png", "text".getBytes(), "action", "uploadImage");
		assertEquals("{\"result\":\"failure\",\"message\":\"Image upload processing\"}", client.body);
	}

	@Test
	public void unblockLDAPUser() throws Exception {
		int id = AdminAjax.user("Uwe", "Ulm");
		// The access attempts are raised first so that the unblock has a counter to reset to 0.
		AdminAjax.update("UPDATE IpClass SET PasswordAccessAttempts = 5 WHERE IpId = ?", id);
		WebApp.Client client = AdminAjax.admin();
		AdminAjax.select(client, id);
		client.post("/MIAdminUserAjax.i4", "action", "unblockLDAPUser");
		assertEquals("{\"result\":\"success\"}", client.body);
		assertEquals("0", Content.query("SELECT PasswordAccessAttempts FROM IpClass WHERE IpId = ?", id));
	}
}
