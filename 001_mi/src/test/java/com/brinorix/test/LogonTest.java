/*
 * Drives the logon flow over HTTP with a WebApp.Client. It covers an entry request with no
 * session, logons with the right and the wrong password, and the session id before and after
 * logging on. Each test makes its own client, so no session carries over between tests.
 */
package com.brinorix.test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The logon page, the logon action and the entry page behind it. */
public class LogonTest {

	@Test
	public void entryWithoutSessionShowsTheLogonPage() throws Exception {
		WebApp.Client client = new WebApp.Client();
		// With no session, the entry path answers 200 with the logon page itself.
		String page = client.get("/MIEntry.i4");
		assertEquals(200, client.status);
		assertTrue(page, page.contains("<li>Please log on.</li>"));
		assertTrue(page, page.contains("action=\"/Logon.i4"));
	}

	@Test
	public void rightPasswordReachesTheEntryPage() throws Exception {
		WebApp.Client client = new WebApp.Client();
		String page = client.logonAsAdmin();
		assertEquals(200, client.status);
		// with no licence installed the entry page sends the administrator to the console
		assertTrue(page, page.contains("<title>Administration</title>"));
		assertTrue(page, page.contains("Licence: The licence is missing or not valid."));
		assertTrue(page, page.contains("Signed on as " + WebApp.SETTINGS.getProperty("admin.logon")));
	}

	@Test
	public void wrongPasswordReturnsToTheLogonPage() throws Exception {
		WebApp.Client client = new WebApp.Client();
		// The logon form's fields are posted directly, with a wrong password.
		String page = client.post("/Logon.i4", "email", WebApp.SETTINGS.getProperty("admin.logon"), "password", "wrong");
		assertTrue(page, page.contains("<li>The user id or password is not valid.</li>"));
		assertFalse(page, page.contains("Signed on as"));
	}

	@Test
	public void logonGivesTheSessionANewId() throws Exception {
		WebApp.Client client = new WebApp.Client();
		// The first request gives the client a session before it logs on, so there is an id to
		// compare afterwards.
		client.get("/MIEntry.i4");
		String before = client.sessionId();
		assertNotNull(before);
		String page = client.logonAsAdmin();
		assertTrue(page, page.contains("Signed on as " + WebApp.SETTINGS.getProperty("admin.logon")));
		// the id known before the logon no longer reaches the logged-on session
		assertNotNull(client.sessionId());
		assertNotEquals(before, client.sessionId());
	}
}
