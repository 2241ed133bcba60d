package com.zaldetra.bhd.smartreporting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import com.brinorix.test.WebApp;

/** The command-line tool, run as a user runs it against the started application. */
public class SRDriverRunTest {

	@Test
	public void reportsTheLicenceRefusalOfTheMetadataQuery() throws Exception {
		// the tool's class path: the test class path without the web application's own classes
		List<String> cp = new ArrayList<String>();
		for (String entry : System.getProperty("java.class.path").split(File.pathSeparator))
			if (!entry.equals(new File("target/classes").getAbsolutePath()) && !entry.equals(new File("target/test-classes").getAbsolutePath()))
				cp.add(entry);
		Process tool = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", String.join(File.pathSeparator, cp),
				SRDriver.class.getName(), "-host", "127.0.0.1", "-port", String.valueOf(WebApp.port()), "-user",
				WebApp.SETTINGS.getProperty("admin.logon"), "-password", WebApp.SETTINGS.getProperty("admin.password"), "-clientOrg", "", "1")
				.redirectErrorStream(true).start();
		String out = new String(tool.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		// with no licence installed the administration service refuses the report's metadata query with code 9
		assertEquals(out, 1, tool.waitFor());
		assertTrue(out, out.contains("Report 1 failed: Metadata query failed [Error code : 9]"));
	}
}
