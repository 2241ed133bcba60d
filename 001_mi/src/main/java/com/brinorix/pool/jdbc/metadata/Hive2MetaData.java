package com.brinorix.pool.jdbc.metadata;

import com.brinorix.pool.DBType;
import com.brinorix.pool.JDBCMetaData;

/**
 * Connection parameters of a HiveServer2 data source. The connection goes through the
 * application's wrapping driver, which loads the Hive driver in its own class loader.
 */
public class Hive2MetaData extends JDBCMetaData {

	private static final String WRAPPING_DRIVER = "com.brinorix.mi.jdbc.driver.Hive2JDBC";

	protected void setupParameters() {
		addTextParameter("HOSTNAME", "mi.text.datasource.hostname", "localhost");
		addTextParameter("PORT", "mi.text.datasource.port", String.valueOf(DBType.HIVE2.getDefaultPort()));
		addTextParameter("DATABASE", "mi.text.datasource.database", "default");
	}

	public String getDatasourceCode() {
		return DBType.HIVE2.getCode();
	}

	public String getDatasourceName() {
		return DBType.HIVE2.getDisplayName();
	}

	public String getConnectingDriver() {
		return WRAPPING_DRIVER;
	}

	public String buildConnectionString() {
		return "jdbc:hive2://" + text("HOSTNAME") + ":" + text("PORT") + "/" + text("DATABASE");
	}
}
