/*
 * Describes the JDBC kind of data source. The settings form asks for a database type plus host,
 * port, database, driver, connection string and credentials. applyTo turns these into a source
 * through a metadata object for that type, which supplies the type code, the driver and the
 * connection URL. connect checks the source by opening it and reading the product name and
 * version.
 */
package com.brinorix.sources;

import java.util.ArrayList;
import java.util.List;

import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.pool.DBType;
import com.brinorix.pool.JDBCInfo;
import com.brinorix.pool.jdbc.metadata.GenericJDBCMetaData;
import com.brinorix.util.DBAction;

/**
 * A JDBC data source: the database type, host, port, database, user and password (or, for an
 * unlisted database, the driver and connection string).
 */
public class JDBCSourcePlatformImplementation extends SourcePlatform {

	private static final long serialVersionUID = 1L;

	public String getSourceConnectionMethodCode() {
		return "JDBC";
	}

	public String getConnectionDisplayIcon() {
		return "images/datasource/jdbc.png";
	}

	public String getPlatformName() {
		return "JDBC";
	}

	protected List<SourcePlatformInputParameter> createParameters() {
		List<SourcePlatformInputParameter> list = new ArrayList<SourcePlatformInputParameter>();
		// DATABASETYPE is the only required setting and defaults to the PostgreSQL code. PASSWORD
		// is flagged as a password, so it is masked and is skipped when the settings are stored as
		// source parameters.
		list.add(param("DATABASETYPE", "mi.text.datasource.databasetype", true, false, DBType.POSTGRESQL.getCode()));
		list.add(param("HOSTNAME", "mi.text.datasource.hostname", false, false, "localhost"));
		list.add(param("PORT", "mi.text.datasource.port", false, false, null));
		list.add(param("DATABASE", "mi.text.datasource.database", false, false, null));
		list.add(param("DRIVER", "mi.text.datasource.driver", false, false, null));
		list.add(param("CONNECTIONSTRING", "mi.text.datasource.connectionstring", false, false, null));
		list.add(param("USERNAME", "mi.text.datasource.username", false, false, null));
		list.add(param("PASSWORD", "mi.text.datasource.password", false, true, null));
		return list;
	}

	private GenericJDBCMetaData metaData() {
		DBType type = DBType.identify(text("DATABASETYPE"));
		// For the generic JDBC type the DRIVER setting is passed in; every other type builds the
		// metadata from the type alone.
		GenericJDBCMetaData md = type == DBType.GENERICJDBC ? new GenericJDBCMetaData(text("DRIVER")) : new GenericJDBCMetaData(type);
		md.parameterInitialisation();
		for (String key : new String[] { "HOSTNAME", "PORT", "DATABASE", "DRIVER", "CONNECTIONSTRING" }) {
			// Only non-empty settings are copied, so blank fields keep the metadata's own values.
			// HOSTNAME still yields localhost when it was never entered, because text falls back
			// to the default.
			if (text(key).length() > 0) md.setParameterValue(key, text(key));
		}
		return md;
	}

	protected void applyTo(ReportViewSourceBean source) throws Exception {
		GenericJDBCMetaData md = metaData();
		source.setDatabaseTypeCode(md.getDatasourceCode());
		source.setConnectionDriver(md.getConnectingDriver());
		source.setDatabaseURL(md.buildConnectionString());
		source.setHost(text("HOSTNAME"));
		source.setPort(text("PORT"));
		applyCredentials(source);
	}

	protected String connect(ReportViewSourceBean source) throws Exception {
		DBAction action = new DBAction(null, source, null);
		try {
			JDBCInfo info = action.getDBInfo();
			return info.getJdbcProductName() + " " + info.getJdbcProductVersion();
		} finally {
			// The connection is closed even when reading the product info fails.
			action.disconnect();
		}
	}
}
