package com.brinorix.pool;

import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.log4j.Logger;

import com.brinorix.pool.jdbc.metadata.GenericJDBCMetaData;
import com.brinorix.pool.jdbc.metadata.HSQLDBMetaData;
import com.brinorix.pool.jdbc.metadata.Hive2MetaData;
import com.brinorix.util.BinaryClassLoaderCache;

/**
 * The kinds of database the application connects to. Each type carries the code stored as the
 * DatabaseTypeCode of a source, a display name, the usual driver class and connection string
 * template, and the fragment of the JDBC product name by which a connection is recognised.
 */
public enum DBType {

	GENERICJDBC("GENERICJDBC", "Generic JDBC", null, null, null, 0),
	ACCESS("ACCESS", "Microsoft Access", "net.ucanaccess.jdbc.UcanaccessDriver", "jdbc:ucanaccess://{DATABASE}", "access", 0),
	BMCACTIONREQUEST("BMCACTIONREQUEST", "BMC Action Request", null, null, null, 0),
	COLUMNAR("COLUMNAR", "Columnar", null, null, null, 0),
	COMPOSITE("COMPOSITE", "Composite", null, null, "composite", 0),
	DIAPRISM("DIAPRISM", "DIAPRISM", null, null, "diaprism", 0),
	HIVE2("HIVE2", "Hive 2", "org.apache.hive.jdbc.HiveDriver", "jdbc:hive2://{HOSTNAME}:{PORT}/{DATABASE}", "hive", 10000),
	HSQLDB("HSQLDB", "HyperSQL", "org.hsqldb.jdbc.JDBCDriver", "jdbc:hsqldb:hsql://{HOSTNAME}:{PORT}/{DATABASE}", "hsql", 9001),
	MYSQL("MYSQL", "MySQL", "com.mysql.jdbc.Driver", "jdbc:mysql://{HOSTNAME}:{PORT}/{DATABASE}", "mysql", 3306),
	NETEZZA("NETEZZA", "Netezza", "org.netezza.Driver", "jdbc:netezza://{HOSTNAME}:{PORT}/{DATABASE}", "netezza", 5480),
	ORACLE("ORACLE", "Oracle", "oracle.jdbc.OracleDriver", "jdbc:oracle:thin:@{HOSTNAME}:{PORT}:{DATABASE}", "oracle", 1521),
	OPENEDGE("OPENEDGE", "OpenEdge", null, null, "openedge", 0),
	PROGRESS("PROGRESS", "Progress", null, null, "progress", 0),
	POSTGRESQL("POSTGRESQL", "PostgreSQL", "org.postgresql.Driver", "jdbc:postgresql://{HOSTNAME}:{PORT}/{DATABASE}", "postgresql", 5432),
	REDSHIFT("REDSHIFT", "Amazon Redshift", "com.amazon.redshift.jdbc.Driver", "jdbc:redshift://{HOSTNAME}:{PORT}/{DATABASE}", "redshift", 5439),
	SPECTRUM("SPECTRUM", "Spectrum", null, null, "spectrum", 0),
	SQLITE("SQLITE", "SQLite", "org.sqlite.JDBC", "jdbc:sqlite:{DATABASE}", "sqlite", 0),
	SQL_SERVER("SQLSERVER", "Microsoft SQL Server", "com.microsoft.sqlserver.jdbc.SQLServerDriver", "jdbc:sqlserver://{HOSTNAME}:{PORT};databaseName={DATABASE}", "microsoft sql server", 1433),
	SYBASE_ASA("SYBASEASA", "Sybase SQL Anywhere", "com.sybase.jdbc4.jdbc.SybDriver", "jdbc:sybase:Tds:{HOSTNAME}:{PORT}?ServiceName={DATABASE}", "sql anywhere", 2638),
	SYBASE_ASE("SYBASEASE", "Sybase Adaptive Server Enterprise", "com.sybase.jdbc4.jdbc.SybDriver", "jdbc:sybase:Tds:{HOSTNAME}:{PORT}/{DATABASE}", "adaptive server enterprise", 5000),
	SYBASE_IQ("SYBASEIQ", "Sybase IQ", "com.sybase.jdbc4.jdbc.SybDriver", "jdbc:sybase:Tds:{HOSTNAME}:{PORT}?ServiceName={DATABASE}", "sybase iq", 2638);

	private static final Logger logger = Logger.getLogger(DBType.class);

	private final String code;
	private final String displayName;
	private final String driverClass;
	private final String urlTemplate;
	private final String productName;
	private final int defaultPort;

	private DBType(String code, String displayName, String driverClass, String urlTemplate, String productName, int defaultPort) {
		this.code = code;
		this.displayName = displayName;
		this.driverClass = driverClass;
		this.urlTemplate = urlTemplate;
		this.productName = productName;
		this.defaultPort = defaultPort;
	}

	/** The DatabaseTypeCode of this type. */
	public String getCode() {
		return code;
	}

	public String getDisplayName() {
		return displayName;
	}

	/** The usual JDBC driver class of this type, or null. */
	public String getDriverClass() {
		return driverClass;
	}

	/** The connection string template ({HOSTNAME}, {PORT}, {DATABASE}), or null. */
	public String getUrlTemplate() {
		return urlTemplate;
	}

	public int getDefaultPort() {
		return defaultPort;
	}

	/**
	 * The connection meta data of this type (e.g. to read values of its result sets).
	 */
	public JDBCMetaData getMetaData() {
		return getMetaDataClassForType(this);
	}

	/**
	 * The type of a DatabaseTypeCode (or constant name). Unknown codes, null and RDBMS are
	 * GENERICJDBC.
	 */
	public static DBType identify(String code) {
		if (code == null) return GENERICJDBC;
		String c = code.trim().toUpperCase();
		for (DBType t : values()) {
			if (t.code.equals(c) || t.name().equals(c)) return t;
		}
		return GENERICJDBC;
	}

	/**
	 * The type of a connection from the product name its driver reports; GENERICJDBC when it is
	 * not recognised.
	 */
	public static DBType identifyProduct(String jdbcProductName) {
		if (jdbcProductName == null) return GENERICJDBC;
		String p = jdbcProductName.toLowerCase();
		for (DBType t : values()) {
			if (t.productName != null && p.contains(t.productName)) return t;
		}
		if (p.contains("sql server")) return SQL_SERVER;
		if (p.contains("ucanaccess")) return ACCESS;
		return GENERICJDBC;
	}

	/**
	 * The connection meta data (the input parameters of a new source) for a type.
	 */
	public static JDBCMetaData getMetaDataClassForType(DBType type) {
		if (type == null) type = GENERICJDBC;
		switch (type) {
		case HSQLDB:
			return new HSQLDBMetaData();
		case HIVE2:
			return new Hive2MetaData();
		case GENERICJDBC:
			return new GenericJDBCMetaData((String) null);
		default:
			return new GenericJDBCMetaData(type);
		}
	}

	/**
	 * The connection meta data for a type, or, for a code that names a third-party data source,
	 * the meta data of that source.
	 */
	public static JDBCMetaData getMetaDataClassForType(DBType type, String code) {
		if (code != null && (type == null || type == GENERICJDBC)) {
			Map<String, JDBCMetaData> thirdParty = getThirdPartyDataSources();
			if (thirdParty.containsKey(code)) return newInstance(thirdParty.get(code));
		}
		return getMetaDataClassForType(type);
	}

	/**
	 * The connection meta data for a DatabaseTypeCode (including third-party codes).
	 */
	public static JDBCMetaData getMetaDataClassForCode(String code) {
		return getMetaDataClassForType(identify(code), code);
	}

	/**
	 * The third-party data sources available to the server: every meta data class found among the
	 * loaded plug-in classes, keyed by its data source code.
	 */
	public static Map<String, JDBCMetaData> getThirdPartyDataSources() {
		Map<String, JDBCMetaData> sources = new LinkedHashMap<String, JDBCMetaData>();
		try {
			for (Class<?> c : BinaryClassLoaderCache.getInstance().getAvailableClasses(JDBCMetaData.class)) {
				try {
					JDBCMetaData md = (JDBCMetaData) c.newInstance();
					sources.put(md.getDatasourceCode(), md);
				} catch (Exception e) {
					logger.error("Cannot create data source meta data " + c.getName() + ": " + e);
				}
			}
		} catch (Exception e) {
			logger.error("Cannot list third-party data sources: " + e);
		}
		return sources;
	}

	private static JDBCMetaData newInstance(JDBCMetaData template) {
		try {
			return template.getClass().newInstance();
		} catch (Exception e) {
			return template;
		}
	}
}
