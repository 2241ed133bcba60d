/*
 * Hive 2 variant of the Hive driver: it inherits the connect logic from HiveJDBC but claims
 * jdbc:hive2: URLs and names a different driver class to load.
 */
package com.brinorix.mi.jdbc.driver;

import com.brinorix.pool.JDBCMetaData;
import com.brinorix.pool.jdbc.metadata.Hive2MetaData;

import java.sql.DriverManager;
import java.sql.SQLException;

public class Hive2JDBC extends HiveJDBC {
	static {
		try {
			// Loading this class first initializes HiveJDBC, so both drivers get registered, and
			// this block then replaces the shared separateClassLoader field.
			DriverManager.registerDriver(new Hive2JDBC());
		} catch (Exception e) {
			e.printStackTrace();
		}
		separateClassLoader = new SeparateClassLoaderJDBC();
	}

	@Override
	public boolean acceptsURL(String url) throws SQLException {
		if (url.toLowerCase().startsWith("jdbc:hive2:")) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public String getDriverClass() throws SQLException {
		return "org.apache.hive.jdbc.HiveDriver";
	}

	public static JDBCMetaData getConnectionMetaData() {
		return new Hive2MetaData();
	}

}
