/*
 * Checks that CLIParamenters.parse refuses bad argument lists and builds the server address from a
 * good one. Each refusal must throw IllegalArgumentException whose message is the specific reason
 * followed by the usage text. Methods run in name-ascending order, so the only successful parse,
 * which sets the static parameters, comes last.
 */
package com.zaldetra.bhd.cli;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

import java.util.Arrays;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runners.MethodSorters;

/** The tool's arguments. The parameters are static and parsed once, so the one accepted parse runs last. */
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class CLIParamentersTest {

	/**
	 * Passes only when parse throws IllegalArgumentException. Reaching fail means the arguments
	 * were accepted, and the expected message is the given reason with the usage text appended.
	 */
	private static void assertRefused(String message, String... args) {
		try {
			CLIParamenters.parse(args);
			fail("accepted " + Arrays.toString(args));
		} catch (IllegalArgumentException e) {
			assertEquals(message + CLIParamenters.usage(), e.getMessage());
		}
	}

	@Test
	public void a_withoutAReportIdTheUsageIsShown() {
		assertRefused("", "-user", "u", "-password", "p", "-clientOrg", "C");
	}

	@Test
	public void b_anOptionWithoutItsValueIsNamed() {
		assertRefused("Missing value for -clientOrg\n", "-user", "u", "-clientOrg");
	}

	@Test
	public void c_anUnknownOptionIsNamed() {
		assertRefused("Unknown option -report\n", "-report", "7");
	}

	@Test
	public void d_aPortOrReportIdThatIsNoNumberIsNamed() {
		assertRefused("Not a number: 80a\n", "-port", "80a");
		// A bare argument is read as a report id, so a non-numeric one is refused in the same way
		// as a bad port.
		assertRefused("Not a number: Sales\n", "Sales");
	}

	@Test
	public void z_theServerAddressIsBuiltFromHostPortContextAndScheme() {
		CLIParamenters.parse(new String[] { "-host", "h", "-port", "81", "-context", "ctx", "-secure", "-user", "u", "-password", "p", "-clientOrg", "C", "5", "6" });
		assertEquals("https://h:81/ctx", CLIParamenters.getServerUrl());
		// the web UI is the server's root, the web service user the report user, unless given
		assertEquals("https://h:81/ctx/", CLIParamenters.getSrUrl());
		assertEquals("u", CLIParamenters.getAdminUser());
		assertEquals(Arrays.asList(5, 6), CLIParamenters.getReportIds());
	}
}
