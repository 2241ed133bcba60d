package com.brinorix.mi.web.action;

import com.brinorix.test.WebApp;
import com.brinorix.util.DBAction;
import com.brinorix.util.OrgCache;

/** Set-up shared by the tests of the administration AJAX actions. */
class AdminAjax {

	private static int nextId = 900;

	/** A client of the administrator, logged on (the logon lands on the console). */
	static WebApp.Client admin() throws Exception {
		WebApp.Client client = new WebApp.Client();
		client.logonAsAdmin();
		return client;
	}

	/** Picks the user on the users page, as the console does before it loads his details. */
	static void select(WebApp.Client client, int ipPerson) throws Exception {
		String page = client.get("/MIEntry.i4");
		client.get("/MIUsers.i4?action=editUser&subAction=" + ipPerson + "&org.apache.struts.taglib.html.TOKEN=" + WebApp.token(page));
	}

	/** A user of organisation 1 in role ADMIN, logon first@localhost, stored as the seed stores the administrator; his id. */
	static synchronized int user(String first, String last) throws Exception {
		int id = nextId++;
		String email = first.toLowerCase() + "@localhost";
		update("INSERT INTO Person (IpPerson, FirstName, LastName, FullName, Status, LocalTimeZoneCode, PreferredLanguageCode) VALUES (?, ?, ?, ?, 'ACTIVE', 'GMT', 'EN')",
				id, first, last, first + " " + last);
		update("INSERT INTO IpRltshp (IpRltshpId, IpParent, IpChild, RltshpTypeCode, StartDate, EndDate) VALUES (?, 1, ?, 'STAFFMEMBER', DATE '2000-01-01', DATE '9999-12-31')", id, id);
		update("INSERT INTO StaffMemberRole (IpEmployee, IpEmployer, IpAccessOrg, RoleCode, StartDate, EndDate) VALUES (?, 1, 1, 'ADMIN', DATE '2000-01-01', DATE '9999-12-31')", id);
		update("INSERT INTO IpClass (IpClassId, IpId, EmailLeft, EmailRight, Password, StartDate, EndDate, PasswordAccessAttempts, PasswordExpired) VALUES (?, ?, ?, 'localhost', 'x', DATE '2000-01-01', DATE '9999-12-31', 0, FALSE)",
				id, id, first.toLowerCase());
		update("INSERT INTO IpContact (IpId, ContactTypeCode, ContactCode, EmailAddress, PreferredContact) VALUES (?, 'EMAIL', 'EMAIL', ?, TRUE)", id, email);
		return id;
	}

	/** A reference code of organisation 1 (version 001_000) with its English name, as the cache reads it. */
	static void orgCode(String type, String code, String name) throws Exception {
		update("INSERT INTO OrgReferenceCode (IpOrg, RefTypeCode, RefVersion, RefCode, ScreenSortOrder) VALUES (1, ?, '001_000', ?, 1)", type, code);
		update("INSERT INTO OrgReferenceCodeDesc (IpOrg, RefTypeCode, RefVersion, LanguageCode, RefCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES (1, ?, '001_000', 'EN', ?, ?, ?, 1)",
				type, code, name, name);
		OrgCache.getInstance().refreshCache(null, OrgCache.CacheType.REFCODE);
	}

	/** Runs an insert or update on the repository. */
	static void update(String sql, Object... params) throws Exception {
		WebApp.start();
		DBAction db = new DBAction();
		try {
			java.sql.PreparedStatement ps = db.prepareStatement(sql);
			for (int i = 0; i < params.length; i++)
				ps.setObject(i + 1, params[i]);
			ps.executeUpdate();
			db.commit();
		} finally {
			db.disconnect();
		}
	}
}
