/*
 * Requests pages as a logged-on administrator and checks them by their text: the report list, and
 * the admin console link, whose Struts transaction token works only once.
 */
package com.brinorix.test;

import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** Pages of a logged-on administrator. */
public class PagesTest {

	@Test
	public void reportList() throws Exception {
		WebApp.Client client = new WebApp.Client();
		client.logonAsAdmin();
		String page = client.get("/MIPreReports.i4");
		assertTrue(page, page.contains("<div class=\"errors\"></div>"));
		// no stored preference: the folder view
		assertTrue(page, page.contains(">FOLDER</a> *"));
	}

	@Test
	public void adminConsoleNeedsTheTokenOfThePage() throws Exception {
		WebApp.Client client = new WebApp.Client();
		String entry = client.logonAsAdmin();
		// The console link is taken from the entry page's HTML, where its query string carries the
		// token; &amp; entities are turned back into & before it is requested.
		Matcher link = Pattern.compile("href=\"(/MIAdmin\\.i4\\?action=MIAdminConsole[^\"]*)\"").matcher(entry);
		assertTrue(entry, link.find());
		String page = client.get(link.group(1).replace("&amp;", "&"));
		assertTrue(page, page.contains("<div class=\"errors\"></div>"));
		assertTrue(page, page.contains("Users and access"));

		// the same link again: its token is spent
		page = client.get(link.group(1).replace("&amp;", "&"));
		assertTrue(page, page.contains("This page has already been submitted or has expired"));
	}
}
