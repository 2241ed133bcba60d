package com.brinorix.pool;

import java.io.Serializable;
import java.sql.Connection;
import java.sql.DatabaseMetaData;

import org.apache.log4j.Logger;

import com.brinorix.util.sql.BasicPredicate;
import com.brinorix.util.sql.LiteralExpression;
import com.brinorix.util.sql.Predicate;

/**
 * What is known about the database behind a pool: its type, the product and driver it reports,
 * and the SQL it accepts. Read once from the meta data of a connection.
 */
public class JDBCInfo implements Serializable {

	private static final long serialVersionUID = 1L;

	private static final Logger logger = Logger.getLogger(JDBCInfo.class);

	/**
	 * Date parts that can be derived from a date column (the date hierarchy of a view).
	 */
	public enum DateFunction {
		YEAR("mi.text.datefunction.year"),
		QUARTER("mi.text.datefunction.quarter"),
		MONTH("mi.text.datefunction.month"),
		WEEK("mi.text.datefunction.week"),
		DAYOFYEAR("mi.text.datefunction.dayofyear"),
		DAYOFMONTH("mi.text.datefunction.dayofmonth"),
		DAYOFWEEK("mi.text.datefunction.dayofweek");

		private final String titleKey;

		private DateFunction(String titleKey) {
			this.titleKey = titleKey;
		}

		/** Message key of the title of the date part. */
		public String getTitleKey() {
			return titleKey;
		}

		/** Data type code of the value of the date part. */
		public String getReturnType() {
			return "INTEGER";
		}
	}

	private Integer sourceId;
	private DBType dbType;
	private String jdbcProductName;
	private String jdbcProductVersion;
	private String jdbcDriverName;
	private String jdbcDriverVersion;
	private int dbMajorVersion = -1;
	private int dbMinorVersion = -1;
	private String identifierQuoteString = "\"";
	private int maxColumnNameLength = 0;
	private boolean batchUpdates = false;
	private boolean subSelect = true;
	private boolean schemaInTableDefinitions = false;
	private String extraNameCharacters = "";

	/**
	 * Reads the meta data of a connection of a pool.
	 *
	 * @param sourceId the source of the pool (null: the repository)
	 * @param connection an open connection of the pool
	 * @param type the type the source is configured as (null or GENERICJDBC: recognise it from
	 *            the product name)
	 */
	public JDBCInfo(Integer sourceId, Connection connection, DBType type) {
		this.sourceId = sourceId;
		this.dbType = type;
		try {
			DatabaseMetaData md = connection.getMetaData();
			jdbcProductName = md.getDatabaseProductName();
			jdbcProductVersion = md.getDatabaseProductVersion();
			jdbcDriverName = md.getDriverName();
			jdbcDriverVersion = md.getDriverVersion();
			try {
				dbMajorVersion = md.getDatabaseMajorVersion();
				dbMinorVersion = md.getDatabaseMinorVersion();
			} catch (Throwable t) {
				dbMajorVersion = -1;
				dbMinorVersion = -1;
			}
			try {
				String q = md.getIdentifierQuoteString();
				identifierQuoteString = (q == null || q.trim().length() == 0) ? "" : q.trim();
			} catch (Throwable t) {
				identifierQuoteString = "\"";
			}
			try {
				maxColumnNameLength = md.getMaxColumnNameLength();
			} catch (Throwable t) {
				maxColumnNameLength = 0;
			}
			try {
				batchUpdates = md.supportsBatchUpdates();
			} catch (Throwable t) {
				batchUpdates = false;
			}
			try {
				subSelect = md.supportsSubqueriesInComparisons() || md.supportsSubqueriesInIns();
			} catch (Throwable t) {
				subSelect = true;
			}
			try {
				String extra = md.getExtraNameCharacters();
				extraNameCharacters = extra == null ? "" : extra;
			} catch (Throwable t) {
				extraNameCharacters = "";
			}
			try {
				schemaInTableDefinitions = md.supportsSchemasInTableDefinitions();
			} catch (Throwable t) {
				schemaInTableDefinitions = false;
			}
		} catch (Exception e) {
			logger.error("Cannot read the database meta data of source " + sourceId + ": " + e);
		}
		if (dbType == null || dbType == DBType.GENERICJDBC) {
			dbType = DBType.identifyProduct(jdbcProductName);
		}
	}

	public Integer getSourceId() {
		return sourceId;
	}

	public DBType getDbType() {
		return dbType;
	}

	public String getJdbcProductName() {
		return jdbcProductName;
	}

	public String getJdbcProductVersion() {
		return jdbcProductVersion;
	}

	public String getJdbcDriverName() {
		return jdbcDriverName;
	}

	public String getJdbcDriverVersion() {
		return jdbcDriverVersion;
	}

	public int getDbMajorVersion() {
		return dbMajorVersion;
	}

	public int getDbMinorVersion() {
		return dbMinorVersion;
	}

	/** The name of the database type as the application knows it. */
	public String getDisplayName() {
		return dbType.getDisplayName();
	}

	/** The quote for identifiers; "" when the database has none. */
	public String getIdentifierQuoteString() {
		return identifierQuoteString;
	}

	/** The characters besides letters, digits and _ the database allows in unquoted names. */
	public String getExtraNameCharacters() {
		return extraNameCharacters;
	}

	/** Longest column name the database allows; 0 when unlimited or unknown. */
	public int getMaxColumnNameLength() {
		return maxColumnNameLength;
	}

	/** Largest precision of a NUMERIC/DECIMAL column. */
	public int getNumericMaximumBounds() {
		switch (dbType) {
		case POSTGRESQL:
			return 1000;
		case MYSQL:
			return 65;
		case HSQLDB:
			return 128;
		case REDSHIFT:
		case NETEZZA:
			return 38;
		case ACCESS:
			return 28;
		default:
			return 38;
		}
	}

	/** Smallest precision of a NUMERIC/DECIMAL column. */
	public int getNumericMinimumBounds() {
		return 1;
	}

	public boolean supportsBatchUpdates() {
		return batchUpdates;
	}

	public boolean supportsSubSelect() {
		return subSelect;
	}

	/** Whether SELECT DISTINCT can be used on the database. */
	public boolean supportsDistinct() {
		return dbType != DBType.BMCACTIONREQUEST;
	}

	/** Whether GROUP BY can be used on the database. */
	public boolean supportsColGrouping() {
		return dbType != DBType.BMCACTIONREQUEST;
	}

	/** Whether arithmetic can be written into the SELECT list. */
	public boolean supportsBasicCalculations() {
		return dbType != DBType.BMCACTIONREQUEST;
	}

	/** Whether tables are selected as catalog.table (databases whose catalogs are databases). */
	public boolean requiresCatalogPrefixForSelect() {
		return dbType == DBType.MYSQL;
	}

	/** Whether a table created in a schema must be named schema.table. */
	public boolean requiresSchemaPrefixForTableCreation() {
		return schemaInTableDefinitions;
	}

	/** Whether aggregate functions must be written in lower case. */
	public boolean requiresLowercaseAggregates() {
		return dbType == DBType.HIVE2;
	}

	/** Whether the query can end with LIMIT n. */
	public boolean supportsLimit() {
		switch (dbType) {
		case POSTGRESQL:
		case REDSHIFT:
		case NETEZZA:
		case MYSQL:
		case HSQLDB:
		case SQLITE:
		case HIVE2:
			return true;
		default:
			return false;
		}
	}

	/** Whether Statement.setMaxRows limits the rows the database returns. */
	public boolean supportsMaxRowLimit() {
		return dbType != DBType.HIVE2;
	}

	/** Whether a table alias may be written with AS. */
	public boolean supportsAsInTableAlias() {
		return dbType != DBType.ORACLE;
	}

	/** Whether a query can be checked by selecting from it with a filter that is never true. */
	public boolean supportsValidationFilter() {
		return dbType != DBType.BMCACTIONREQUEST;
	}

	/**
	 * A filter that no row passes: wrapped around a query it yields its columns without data.
	 */
	public Predicate getValidationFilter() {
		try {
			return new BasicPredicate(new LiteralExpression("1").convertToExpression(), BasicPredicate.Operator.EQUAL,
					new LiteralExpression("0").convertToExpression());
		} catch (Exception e) {
			throw new IllegalStateException("Cannot build the validation filter: " + e);
		}
	}

	/** The upper-case function of the database. */
	public String toUpper() {
		return dbType == DBType.ACCESS ? "UCASE" : "UPPER";
	}

	/**
	 * The current date (DATE) or date-time (TIMESTAMP) moved by a number of days, as SQL.
	 *
	 * @param plus true to move forward, false to move back
	 * @param days number of days
	 * @param dataType DATE or TIMESTAMP
	 * @param timezoneCode not used by any database type yet; the database's own clock is used
	 */
	public String getSysdateString(boolean plus, int days, String dataType, String timezoneCode) {
		boolean date = !"TIMESTAMP".equals(dataType);
		int n = plus ? days : -days;
		switch (dbType) {
		case ORACLE:
			return (date ? "TRUNC(SYSDATE)" : "SYSDATE") + (n >= 0 ? " + " : " - ") + Math.abs(n);
		case SQL_SERVER:
		case SYBASE_ASE:
		case SYBASE_IQ:
		case SYBASE_ASA:
			return date ? "DATEADD(day, " + n + ", CONVERT(DATE, GETDATE()))" : "DATEADD(day, " + n + ", GETDATE())";
		case MYSQL:
			return "DATE_ADD(" + (date ? "CURDATE()" : "NOW()") + ", INTERVAL " + n + " DAY)";
		case ACCESS:
			return "DATEADD('d', " + n + ", " + (date ? "DATE()" : "NOW()") + ")";
		case SQLITE:
			return (date ? "DATE" : "DATETIME") + "('now', '" + (n >= 0 ? "+" : "") + n + " days')";
		case POSTGRESQL:
		case REDSHIFT:
		case NETEZZA:
		case HSQLDB:
			return "(" + (date ? "CURRENT_DATE" : "CURRENT_TIMESTAMP") + (n >= 0 ? " + " : " - ") + "INTERVAL '"
					+ Math.abs(n) + "' DAY)";
		default:
			return "{fn TIMESTAMPADD(SQL_TSI_DAY, " + n + ", " + (date ? "{fn CURDATE()}" : "{fn NOW()}") + ")}";
		}
	}

	/** The date parts the database can derive from a date column. */
	public DateFunction[] getSupportedDateFunctions() {
		switch (dbType) {
		case BMCACTIONREQUEST:
		case COLUMNAR:
		case COMPOSITE:
		case DIAPRISM:
		case SPECTRUM:
			return new DateFunction[0];
		default:
			return DateFunction.values();
		}
	}
}
