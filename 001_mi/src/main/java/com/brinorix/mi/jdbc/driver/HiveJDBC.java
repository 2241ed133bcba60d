/*
 * A JDBC Driver shim that registers itself with DriverManager when the class loads and hands
 * connections to a Hive driver loaded from jar folders outside the application class path. connect
 * strips each driverPath=...; segment from the URL, gathers the paths into the DriverPath
 * property, and passes the URL, the properties and the class name from getDriverClass to the
 * shared SeparateClassLoaderJDBC.
 */
package com.brinorix.mi.jdbc.driver;

import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.DriverPropertyInfo;
import java.sql.SQLException;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class HiveJDBC implements Driver {
	static SeparateClassLoaderJDBC separateClassLoader = null;

	static {
		try {
			DriverManager.registerDriver(new HiveJDBC());
		} catch (Exception e) {
			e.printStackTrace();
		}
		separateClassLoader = new SeparateClassLoaderJDBC();
	}

	@Override
	public java.sql.Connection connect(String url, Properties info) throws SQLException {
		// A URL that isn't jdbc:hive: is still handled when the caller names a DriverClass
		// property; otherwise returning null lets DriverManager try other drivers.
		if (!acceptsURL(url) && info.get("DriverClass") == null)
			return null;

		String jarPath = null;
		String jarUser = null;
		String jarPass = null;
		String driverPath = "";
		try {
			// collect every driverPath=...; entry and strip them from the URL
			Pattern pattern = Pattern.compile("driverPath=([^;]+);", Pattern.CASE_INSENSITIVE);
			Matcher matcher = pattern.matcher(url);
			while (matcher.find()) {
				driverPath += matcher.group(1) + ";";
			}
			url = matcher.replaceAll("");

		} catch (Exception e) {
		}

		// Set only when the URL carried a path, so a DriverPath already in the caller's properties
		// survives otherwise; the caller's Properties object is changed.
		if (driverPath.length() > 0)
			info.put("DriverPath", driverPath);

		return separateClassLoader.connect(url, info, getDriverClass());
	}

	public String getDriverClass() throws SQLException {
		return "org.apache.hadoop.hive.jdbc.HiveDriver";
	}

	@Override
	public boolean acceptsURL(String url) throws SQLException {
		if (url.toLowerCase().startsWith("jdbc:hive:")) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public DriverPropertyInfo[] getPropertyInfo(String arg0, Properties arg1) throws SQLException {
		return null;
	}

	@Override
	public int getMajorVersion() {
		return 1;
	}

	@Override
	public int getMinorVersion() {
		return 2;
	}

	@Override
	public boolean jdbcCompliant() {
		return true;
	}

	@Override
	public java.util.logging.Logger getParentLogger() throws java.sql.SQLFeatureNotSupportedException {
		throw new java.sql.SQLFeatureNotSupportedException("This driver does not log through java.util.logging");
	}

}
