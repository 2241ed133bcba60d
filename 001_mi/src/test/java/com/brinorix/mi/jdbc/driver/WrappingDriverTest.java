package com.brinorix.mi.jdbc.driver;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.sql.Connection;
import java.sql.Driver;
import java.util.Properties;

import org.junit.Test;

/**
 * The wrapping JDBC drivers: each accepts its own URLs and connects through the driver class it
 * loads from the folders named by driverPath=...; in the URL (here the folder of the HSQLDB jar,
 * with the driver class given as DriverClass).
 */
public class WrappingDriverTest {

	@Test
	public void acceptsItsOwnUrls() throws Exception {
		assertTrue(new Hive2JDBC().acceptsURL("jdbc:hive2://host:10000/default"));
		assertFalse(new Hive2JDBC().acceptsURL("jdbc:hive://host:10000/default"));
		assertTrue(new HiveJDBC().acceptsURL("jdbc:hive://host:10000/default"));
	}

	@Test
	public void leavesAUrlOfAnotherDriverToThatDriver() throws Exception {
		assertNull(new HiveJDBC().connect("jdbc:hive2://host:10000/default", new Properties()));
	}

	@Test
	public void connectsThroughTheDriverLoadedFromTheDriverPath() throws Exception {
		File jars = new File(org.hsqldb.jdbc.JDBCDriver.class.getProtectionDomain().getCodeSource().getLocation().toURI()).getParentFile();
		Properties info = new Properties();
		info.put("DriverClass", "org.hsqldb.jdbc.JDBCDriver");
		info.put("user", "SA");
		Driver driver = new Hive2JDBC();
		try (Connection c = driver.connect("jdbc:hsqldb:mem:wrapped;driverPath=" + jars.getPath() + ";", info)) {
			assertEquals("jdbc:hsqldb:mem:wrapped;", c.getMetaData().getURL()); // driverPath=...; taken out
		}
	}
}
