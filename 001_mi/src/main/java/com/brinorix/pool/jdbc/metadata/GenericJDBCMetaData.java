package com.brinorix.pool.jdbc.metadata;

import com.brinorix.pool.DBType;
import com.brinorix.pool.JDBCMetaData;

/**
 * Connection parameters of a JDBC data source. For a known database type the connection string is
 * built from host, port and database; for any other driver (RDBMS / GENERICJDBC) it is entered
 * whole.
 */
public class GenericJDBCMetaData extends JDBCMetaData {

	private DBType type;
	private String driver;

	/**
	 * Meta data of an unspecified JDBC database.
	 *
	 * @param driver the driver class of the source, or null
	 */
	public GenericJDBCMetaData(String driver) {
		super();
		this.type = DBType.GENERICJDBC;
		this.driver = driver;
	}

	/**
	 * Meta data of a known database type.
	 */
	public GenericJDBCMetaData(DBType type) {
		super();
		this.type = type == null ? DBType.GENERICJDBC : type;
		this.driver = this.type.getDriverClass();
	}

	public GenericJDBCMetaData() {
		this((DBType) null);
	}

	protected void setupParameters() {
		if (type == null || type.getUrlTemplate() == null) {
			addTextParameter("DRIVER", "mi.text.datasource.driver", driver);
			addTextParameter("CONNECTIONSTRING", "mi.text.datasource.connectionstring", null);
		} else {
			addTextParameter("HOSTNAME", "mi.text.datasource.hostname", "localhost");
			addTextParameter("PORT", "mi.text.datasource.port", type.getDefaultPort() > 0 ? String.valueOf(type.getDefaultPort()) : null);
			addTextParameter("DATABASE", "mi.text.datasource.database", null);
			addTextParameter("DRIVER", "mi.text.datasource.driver", driver);
		}
	}

	/**
	 * The DatabaseTypeCode; for an unspecified database the type is recognised from the driver
	 * class when possible.
	 */
	public String getDatasourceCode() {
		if (type == DBType.GENERICJDBC) {
			String d = getConnectingDriver();
			if (d != null) {
				for (DBType t : DBType.values()) {
					if (d.equals(t.getDriverClass())) return t.getCode();
				}
			}
		}
		return type.getCode();
	}

	public String getDatasourceName() {
		return type.getDisplayName();
	}

	public String getConnectingDriver() {
		String d = text("DRIVER");
		if (d.length() > 0) return d;
		return driver;
	}

	public String buildConnectionString() {
		if (type == null || type.getUrlTemplate() == null) {
			return text("CONNECTIONSTRING");
		}
		String url = type.getUrlTemplate();
		url = url.replace("{HOSTNAME}", text("HOSTNAME"));
		url = url.replace("{PORT}", text("PORT"));
		url = url.replace("{DATABASE}", text("DATABASE"));
		return url;
	}
}
