/*
 * Checks that the properties returned by ExtractSql.loadXpathMapping hold a value for every key
 * the ExtractSql source passes to getProperty as a string literal. Those keys are found by
 * scanning the source file with a regular expression, and three entries must also contain their
 * placeholder names.
 */
package com.zaldetra.bhd.smartreporting;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.Test;

/** What the SQL extraction reads before it starts the browser. */
public class ExtractSqlTest {

	@Test
	public void theXpathMapHoldsEveryKeyTheExtractionReadsWithItsPlaceholders() throws Exception {
		Properties xpaths = ExtractSql.loadXpathMapping();
		// The source path is relative, so the test needs the module directory as its working
		// directory.
		Matcher key = Pattern.compile("getProperty\\(\"(\\w+)\"\\)")
				.matcher(new String(Files.readAllBytes(Paths.get("src/main/java/com/zaldetra/bhd/smartreporting/ExtractSql.java")), "UTF-8"));
		while (key.find())
			assertNotNull(key.group(1), xpaths.getProperty(key.group(1)));
		assertTrue(xpaths.getProperty("clientOrgDropdown").contains("clientorg"));
		assertTrue(xpaths.getProperty("reportNameTab").contains("reportname"));
		assertTrue(xpaths.getProperty("filterNameLabel").contains("filterName"));
	}
}
