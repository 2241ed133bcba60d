package com.brinorix.pool.jdbc.metadata;

import com.brinorix.pool.DBType;
import com.brinorix.pool.JDBCMetaData;

/**
 * Connection parameters of an HSQLDB data source: a server (host, port, database) or, when no
 * host is given, a database file path.
 */
public class HSQLDBMetaData extends JDBCMetaData {

	private static final String NEW_DRIVER = "org.hsqldb.jdbc.JDBCDriver";
	private static final String OLD_DRIVER = "org.hsqldb.jdbcDriver";

	/**
	 * The HSQLDB driver class available on the class path: the current one, else the class name
	 * of older versions.
	 */
	public static String getAvailableDriverClassName() {
		try {
			Class.forName(NEW_DRIVER);
			return NEW_DRIVER;
		} catch (Throwable t) {
			return OLD_DRIVER;
		}
	}

	protected void setupParameters() {
		addTextParameter("HOSTNAME", "mi.text.datasource.hostname", null);
		addTextParameter("PORT", "mi.text.datasource.port", String.valueOf(DBType.HSQLDB.getDefaultPort()));
		addTextParameter("DATABASE", "mi.text.datasource.database", null);
		addTextParameter("DRIVER", "mi.text.datasource.driver", getAvailableDriverClassName());
	}

	public String getDatasourceCode() {
		return DBType.HSQLDB.getCode();
	}

	public String getDatasourceName() {
		return DBType.HSQLDB.getDisplayName();
	}

	public String getConnectingDriver() {
		String d = text("DRIVER");
		return d.length() > 0 ? d : getAvailableDriverClassName();
	}

	public String buildConnectionString() {
		String host = text("HOSTNAME");
		if (host.length() == 0) {
			return "jdbc:hsqldb:file:" + text("DATABASE");
		}
		String port = text("PORT");
		return "jdbc:hsqldb:hsql://" + host + (port.length() > 0 ? ":" + port : "") + "/" + text("DATABASE");
	}
}
