/*
 * Calls the console's AJAX action for each model type, then checks the JSON it answers and the
 * rows it writes. Data is seeded with AdminAjax's SQL helpers or by creating it through the action
 * itself. Lists are read through read, which reduces the objects to one property joined by commas,
 * so that assertListed can look for a whole item. Writes post modelType and a JSON model, and
 * _method PUT or DELETE makes a post an update or a delete. The replies for tags, categories and
 * periods are checked as an empty object before the tables are queried.
 */
package com.brinorix.mi.web.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import com.brinorix.test.Content;
import com.brinorix.test.SourceView;
import com.brinorix.test.WebApp;

/**
 * The console's REST-style calls (MIAdminConsoleAjax: the HTTP method, or _method, and modelType
 * choose the job), which run without a licence.
 */
public class AdminConsoleAjaxTest {

	static final String URL = "/MIAdminConsoleAjax.i4";

	/** The objects of a read, by the value of one property, as "value,value,...". */
	static String read(WebApp.Client client, String query, String property) throws Exception {
		// The reply must be a JSON array. opt returns null for an object without the property, and
		// null is appended as the text "null". For example, names A and B give "A,B".
		JSONArray list = new JSONArray(client.get(URL + "?" + query));
		StringBuilder sb = new StringBuilder();
		for (int i = 0; i < list.length(); i++)
			sb.append(i > 0 ? "," : "").append(list.getJSONObject(i).opt(property));
		return sb.toString();
	}

	static void assertListed(String expected, String list) {
		// Commas are wrapped around both sides so that only whole items match. For example,
		// "Sales" is not found in "Sales team,Other".
		assertTrue(list, ("," + list + ",").contains("," + expected + ","));
	}

	static String desc(String type, String code) throws Exception {
		// The tests read an empty result as "no description row", after a delete.
		return Content.query("SELECT ShortDescription FROM OrgReferenceCodeDesc WHERE IpOrg = 1 AND RefTypeCode = ? AND RefCode = ?", type, code);
	}

	@Test
	public void dataSources() throws Exception {
		// source() is called first, so SourceView.SOURCE is among the data sources read.
		SourceView.source();
		assertListed(SourceView.SOURCE, read(AdminAjax.admin(), "modelType=DataSource", "name"));
	}

	@Test
	public void contentCategories() throws Exception {
		AdminAjax.orgCode("RPTCATEGORY", "FINANCE", "Finance");
		// The category is seeded as a reference code, which gives the name Finance, and as an
		// ACTIVE ContentManagement row of that type.
		AdminAjax.update("INSERT INTO ContentManagement (ContentManagementId, IpOrg, ContentTypeCode, ContentCode, StatusCode) VALUES (900, 1, 'FINANCE', 'INDEX', 'ACTIVE')");
		assertListed("Finance", read(AdminAjax.admin(), "modelType=ContentCategory", "name"));
	}

	@Test
	public void users() throws Exception {
		AdminAjax.user("Carl", "Cole");
		// Users are listed by email, which AdminAjax builds from the lower-cased first name at
		// localhost.
		assertListed("carl@localhost", read(AdminAjax.admin(), "modelType=User", "email"));
	}

	@Test
	public void userSearchByName() throws Exception {
		AdminAjax.user("Sven", "Sorensen");
		WebApp.Client client = AdminAjax.admin();
		// The search runs after a full list read in the same session. q=sore matches the single
		// user Sorensen despite the capital S.
		client.get(URL + "?modelType=User");
		assertEquals("Sven Sorensen", read(client, "modelType=User&q=sore", "fullName"));
	}

	@Test
	public void usersOfAGroup() throws Exception {
		int id = AdminAjax.user("Gina", "Gross");
		AdminAjax.update("INSERT INTO AccessGroup (AccessGroupId, IpOrg, ShortDescription, GroupTypeCode, StatusCode) VALUES (901, 1, 'Buyers', 'ADMIN', 'ACTIVE')");
		AdminAjax.update("INSERT INTO AccessGroupFlat (AccessGroupId, IpPerson) VALUES (901, ?)", id);
		// g picks an access group, and the user is found through his AccessGroupFlat row for group
		// 901.
		assertEquals("Gina Gross", read(AdminAjax.admin(), "modelType=User&g=901", "fullName"));
	}

	@Test
	public void userDeleteInfo() throws Exception {
		int id = AdminAjax.user("Dora", "Dahl");
		// The data comes wrapped in a status envelope. The new user belongs to organisation 1,
		// Default Organisation, which is reported as his primary organisation.
		JSONObject reply = new JSONObject(AdminAjax.admin().get(URL + "?modelType=UserDeleteInfo&personId=" + id));
		assertEquals("success", reply.getString("status"));
		assertEquals("Default Organisation", reply.getJSONObject("data").getString("currentOrgName"));
		assertEquals(true, reply.getJSONObject("data").getBoolean("isPrimaryOrg"));
	}

	@Test
	public void deleteUser() throws Exception {
		int id = AdminAjax.user("Emil", "Eck");
		WebApp.Client client = AdminAjax.admin();
		// The delete answers with empty data. It ends his roles, so no StaffMemberRole row ending
		// after today remains, and the user list no longer holds his id.
		client.post(URL, "_method", "DELETE", "modelType", "UserDeleteInfo", "personId", "" + id, "deleteType", "CURRENT_ORG");
		assertEquals("{\"data\":{},\"status\":\"success\"}", client.body);
		assertEquals("0", Content.query("SELECT COUNT(*) FROM StaffMemberRole WHERE IpEmployee = ? AND EndDate > CURRENT_DATE", id));
		assertFalse(read(client, "modelType=User", "id").contains("" + id));
	}

	@Test
	public void roles() throws Exception {
		// The first role listed is ADMIN, with at least one member.
		JSONObject role = new JSONArray(AdminAjax.admin().get(URL + "?modelType=Role")).getJSONObject(0);
		assertEquals("ADMIN", role.getString("code"));
		assertEquals("Administrator", role.getString("name"));
		assertTrue(role.toString(), role.getInt("membersCount") >= 1);
	}

	@Test
	public void groups() throws Exception {
		AdminAjax.update("INSERT INTO AccessGroup (AccessGroupId, IpOrg, ShortDescription, LongDescription, GroupTypeCode, StatusCode) VALUES (900, 1, 'Sales team', 'The sales team', 'ADMIN', 'ACTIVE')");
		assertListed("Sales team", read(AdminAjax.admin(), "modelType=Group", "name"));
	}

	@Test
	public void views() throws Exception {
		// View 900 is tied to the test source through its SourceId.
		AdminAjax.update("INSERT INTO ReportView (ViewId, ViewName, ViewDescription, ViewStatusCode, SourceId, ViewTypeCode, AccessCode) VALUES (900, 'SALES', 'Sales view', 'ACTIVE', ?, 'FREEHANDSQL', 'UNSECURE')",
				SourceView.source());
		assertListed("Sales view", read(AdminAjax.admin(), "modelType=View", "name"));
		AdminAjax.update("DELETE FROM ReportView WHERE ViewId = 900"); // the source's views stay as the other tests expect
	}

	@Test
	public void createFieldCategory() throws Exception {
		WebApp.Client client = AdminAjax.admin();
		JSONObject created = new JSONObject(client.post(URL, "modelType", "FieldCategory", "model", "{\"name\":\"Money\"}"));
		// The reference code is the name in upper case, and the name is stored as the short
		// description under type FIELDCATEGORY.
		assertEquals("MONEY", created.getString("refCode"));
		assertEquals("Money", desc("FIELDCATEGORY", "MONEY"));
	}

	@Test
	public void fieldCategories() throws Exception {
		WebApp.Client client = AdminAjax.admin();
		client.post(URL, "modelType", "FieldCategory", "model", "{\"name\":\"Time\"}");
		assertListed("Time", read(client, "modelType=FieldCategory", "name"));
		// A single category is read by type, code and version, and 001_000 is the version under
		// which the created code is found.
		JSONObject one = new JSONObject(client.get(URL + "?modelType=FieldCategory&refType=FIELDCATEGORY&refCode=TIME&refVersion=001_000"));
		assertEquals("Time", one.getString("name"));
	}

	@Test
	public void deleteFieldCategory() throws Exception {
		WebApp.Client client = AdminAjax.admin();
		client.post(URL, "modelType", "FieldCategory", "model", "{\"name\":\"Waste\"}");
		client.post(URL, "_method", "DELETE", "modelType", "FieldCategory", "refCode", "WASTE", "refVersion", "001_000");
		// The delete answers with an empty object and leaves no description row for the code.
		assertEquals("{}", client.body);
		assertEquals("", desc("FIELDCATEGORY", "WASTE"));
	}

	@Test
	public void createViewCategory() throws Exception {
		WebApp.Client client = AdminAjax.admin();
		JSONObject created = new JSONObject(client.post(URL, "modelType", "ViewCategory", "model", "{\"name\":\"Sales\"}"));
		assertEquals("SALES", created.getString("refCode"));
		assertEquals("Sales", desc("VIEWCATEGORY", "SALES"));
	}

	@Test
	public void updateViewCategoryLinksFieldCategories() throws Exception {
		WebApp.Client client = AdminAjax.admin();
		client.post(URL, "modelType", "FieldCategory", "model", "{\"name\":\"Cost\"}");
		client.post(URL, "modelType", "ViewCategory", "model", "{\"name\":\"Stock\"}");
		// The full model is sent with PUT and links the field category COST by its code. The reply
		// echoes the link, and a later read resolves it to the name Cost.
		client.post(URL, "_method", "PUT", "modelType", "ViewCategory", "model",
				"{\"name\":\"Stock\",\"refCode\":\"STOCK\",\"refVersion\":\"001_000\",\"sortOrder\":0,\"fieldCategories\":[{\"refCode\":\"COST\"}]}");
		assertEquals("COST", new JSONObject(client.body).getJSONArray("fieldCategories").getJSONObject(0).getString("refCode"));
		JSONObject one = new JSONObject(client.get(URL + "?modelType=ViewCategory&refType=VIEWCATEGORY&refCode=STOCK&refVersion=001_000"));
		assertEquals("Cost", one.getJSONArray("fieldCategories").getJSONObject(0).getString("name"));
	}

	@Test
	public void viewCategories() throws Exception {
		WebApp.Client client = AdminAjax.admin();
		client.post(URL, "modelType", "ViewCategory", "model", "{\"name\":\"Staff\"}");
		assertListed("Staff", read(client, "modelType=ViewCategory", "name"));
	}

	@Test
	public void deleteViewCategory() throws Exception {
		WebApp.Client client = AdminAjax.admin();
		client.post(URL, "modelType", "ViewCategory", "model", "{\"name\":\"Old\"}");
		client.post(URL, "_method", "DELETE", "modelType", "ViewCategory", "refCode", "OLD", "refVersion", "001_000");
		assertEquals("{}", client.body);
		assertEquals("", desc("VIEWCATEGORY", "OLD"));
	}

	@Test
	public void reportRefTypes() throws Exception {
		AdminAjax.orgCode("REPORTREFTYPE", "KPI", "Key figures");
		assertEquals("Key figures", read(AdminAjax.admin(), "modelType=ReportRefType", "name"));
	}

	@Test
	public void storyboardThemes() throws Exception {
		AdminAjax.update("INSERT INTO StoryboardTheme (ThemeId, IpOrg, ThemeName, ThemeDescription, ThemeTypeCode, StatusCode, DefaultTheme) VALUES (900, 1, 'Plain', 'White slides', 'MAIN', 'ACTIVE', FALSE)");
		assertListed("Plain", read(AdminAjax.admin(), "modelType=StoryboardTheme", "name"));
	}

	@Test
	public void createTag() throws Exception {
		WebApp.Client client = AdminAjax.admin();
		JSONObject created = new JSONObject(client.post(URL, "modelType", "Tag", "model", "{\"name\":\"Red\"}"));
		assertEquals("RED", created.getString("refCode"));
		assertEquals("Red", desc("TAG", "RED"));
	}

	@Test
	public void tags() throws Exception {
		WebApp.Client client = AdminAjax.admin();
		client.post(URL, "modelType", "Tag", "model", "{\"name\":\"Blue\"}");
		assertListed("Blue", read(client, "modelType=Tag", "name"));
		// A single tag is read by refCode alone, without a type or version.
		assertEquals("Blue", new JSONObject(client.get(URL + "?modelType=Tag&refCode=BLUE")).getString("name"));
	}

	@Test
	public void updateTag() throws Exception {
		WebApp.Client client = AdminAjax.admin();
		client.post(URL, "modelType", "Tag", "model", "{\"name\":\"Green\"}");
		assertEquals("Green", new JSONObject(client.get(URL + "?modelType=Tag&refCode=GREEN")).getString("name"));
		// The PUT keeps the code GREEN and changes only the stored name, which both the table and
		// a new read show.
		client.post(URL, "_method", "PUT", "modelType", "Tag", "model", "{\"name\":\"Olive\",\"refCode\":\"GREEN\"}");
		assertEquals("{}", client.body);
		assertEquals("Olive", desc("TAG", "GREEN"));
		assertEquals("Olive", new JSONObject(client.get(URL + "?modelType=Tag&refCode=GREEN")).getString("name"));
	}

	@Test
	public void deleteTag() throws Exception {
		WebApp.Client client = AdminAjax.admin();
		client.post(URL, "modelType", "Tag", "model", "{\"name\":\"Grey\"}");
		client.post(URL, "_method", "DELETE", "modelType", "Tag", "refCode", "GREY");
		assertEquals("{}", client.body);
		assertEquals("", desc("TAG", "GREY"));
	}

	@Test
	public void dateFilterPeriods() throws Exception {
		JSONObject first = new JSONArray(AdminAjax.admin().get(URL + "?modelType=DateFilterPeriod")).getJSONObject(0);
		// The list starts with PREDEF_TODAY_BETWEEN, of type "Between date".
		assertEquals("PREDEF_TODAY_BETWEEN", first.getString("configCode"));
		assertEquals("Between date", first.getString("type"));
	}

	@Test
	public void updateDateFilterPeriods() throws Exception {
		WebApp.Client client = AdminAjax.admin();
		String all = read(client, "modelType=DateFilterPeriod", "configCode");
		// The last code is split off and all the others are sent as a JSON string array. A code
		// left out of the collection is stored UNAVAILABLE, and a listed one is stored AVAILABLE.
		// For example, A,B,C sends ["A","B"], and C becomes UNAVAILABLE.
		String last = all.substring(all.lastIndexOf(',') + 1);
		client.post(URL, "_method", "PUT", "modelType", "DateFilterPeriod", "collection", "[\"" + all.substring(0, all.lastIndexOf(',')).replace(",", "\",\"") + "\"]");
		assertEquals("{}", client.body);
		String query = "SELECT ConfigData FROM Configuration WHERE ConfigTypeCode = 'DATE_PERIOD' AND ConfigCode = ?";
		assertEquals("UNAVAILABLE", Content.query(query, last));
		assertEquals("AVAILABLE", Content.query(query, "PREDEF_TODAY_BETWEEN"));
		// The full list is sent again, so every period is available for the other tests.
		client.post(URL, "_method", "PUT", "modelType", "DateFilterPeriod", "collection", "[\"" + all.replace(",", "\",\"") + "\"]");
	}
}
