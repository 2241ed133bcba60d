package com.brinorix.util;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.math.BigDecimal;
import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.SQLTimeoutException;
import java.sql.Statement;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.log4j.Logger;
import org.apache.struts.action.ActionError;
import org.apache.struts.action.ActionErrors;

import com.brinorix.interfaces.ConnectionAction;
import com.brinorix.mi.data.ReportViewSourceBean;
import com.brinorix.pool.DBConnection;
import com.brinorix.pool.DBConnectionManager;
import com.brinorix.pool.DBType;
import com.brinorix.pool.JDBCInfo;
import com.brinorix.pool.JDBCMetaData;
import com.brinorix.pool.context.interfaces.ConnectionContext;

/**
 * A unit of database work on one connection: the repository (no source) or a data source. The
 * connection is taken from its pool when the action is made and given back by disconnect();
 * changes take effect on commit() (the repository and sources are used without auto-commit
 * unless asked for), and disconnect() rolls back what was not committed.
 */
public class DBAction implements ConnectionAction {

	private static final Logger logger = Logger.getLogger(DBAction.class);

	/**
	 * Work to run on a repository action by connectAndExecute.
	 */
	public interface DBActionExecute {
		/**
		 * @return errors to report, or null when the work succeeded
		 */
		public ActionErrors execute(DBAction action) throws Exception;
	}

	private String description;
	private Integer sourceId;
	private DBConnection pooled;
	private Connection connection;
	private JDBCInfo dbInfo;
	private String stmtString;
	private final List<Statement> statements = new ArrayList<Statement>();
	private boolean applySourceLimits = false;
	private int maxQueryTime = 0;
	private int maxRowCount = 0;
	private boolean timedOut = false;
	private boolean disconnected = false;

	/**
	 * An action on the repository.
	 */
	public DBAction() throws ActionErrorsException {
		this("Repository action");
	}

	/**
	 * An action on the repository.
	 *
	 * @param description what the action is for (shown in the connection's state and logs)
	 */
	public DBAction(String description) throws ActionErrorsException {
		this.description = description;
		this.sourceId = null;
		connectPooled(null, null, true, false);
	}

	/**
	 * An action on a data source.
	 *
	 * @param action a repository action to read the source with, or null
	 * @param sourceId the source (null or 0: the repository)
	 */
	public DBAction(DBAction action, Integer sourceId) throws ActionErrorsException {
		this(action, sourceId, "Data source action", true, false, null);
	}

	/**
	 * @param foreground whether a user waits for the result (see DBConnectionManager.getConnection)
	 */
	public DBAction(DBAction action, Integer sourceId, String description, boolean foreground) throws ActionErrorsException {
		this(action, sourceId, description, foreground, false, null);
	}

	public DBAction(DBAction action, Integer sourceId, String description, boolean foreground,
			ConnectionContext context) throws ActionErrorsException {
		this(action, sourceId, description, foreground, false, context);
	}

	/**
	 * @param applySourceLimits whether the source's maximum query time and row count apply to the
	 *            queries of this action (for SQL written by users)
	 * @param context the background run the connection serves, or null
	 */
	public DBAction(DBAction action, Integer sourceId, String description, boolean foreground,
			boolean applySourceLimits, ConnectionContext context) throws ActionErrorsException {
		this.description = description;
		this.sourceId = (sourceId == null || Const.ZERO.equals(sourceId)) ? null : sourceId;
		connectPooled(action, context, foreground, applySourceLimits);
	}

	/**
	 * A connection of its own (not pooled) to a source as entered, e.g. to test it.
	 *
	 * @param metaData the connection parameters (null: the driver and URL of the source bean)
	 * @param source the source (user, encrypted password, limits)
	 * @param context not used by standalone connections; may be null
	 */
	public DBAction(JDBCMetaData metaData, ReportViewSourceBean source, ConnectionContext context) throws ActionErrorsException {
		this.description = "Connection to " + (source != null ? source.getSourceName() : "data source");
		this.sourceId = source != null ? source.getSourceId() : null;
		String driver = null;
		String url = null;
		if (metaData != null) {
			driver = metaData.getConnectingDriver();
			url = metaData.buildConnectionString();
		}
		if (UtilString.isNullOrEmpty(driver) && source != null) driver = source.getConnectionDriver();
		if (UtilString.isNullOrEmpty(url) && source != null) url = source.getDatabaseURL();
		connectStandalone(driver, url, source);
	}

	/**
	 * A connection of its own (not pooled) to a source.
	 */
	public DBAction(ReportViewSourceBean source) throws ActionErrorsException {
		this(null, source, null);
	}

	private void connectPooled(DBAction action, ConnectionContext context, boolean foreground,
			boolean applyLimits) throws ActionErrorsException {
		try {
			DBConnectionManager mgr = DBConnectionManager.getInstance();
			pooled = mgr.getConnection(action, sourceId, description, foreground, context);
			connection = pooled.getConnection();
			if (connection == null) {
				mgr.freeConnection(sourceId, pooled);
				pooled = null;
				throw new SQLException("Source " + sourceId + " is no JDBC source");
			}
			dbInfo = mgr.getJDBCInfo(sourceId);
			if (sourceId != null) {
				ReportViewSourceBean source = mgr.getReportViewSourceBean(action, sourceId);
				readLimits(source);
			}
			this.applySourceLimits = applyLimits;
			prepareConnection(false);
		} catch (Exception e) {
			if (pooled != null) {
				DBConnectionManager.getInstance().freeConnection(sourceId, pooled);
				pooled = null;
			}
			connection = null;
			logger.error("Cannot connect (" + description + ", source " + sourceId + "): " + e.getMessage());
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.database.connect"), e);
		}
	}

	private void connectStandalone(String driver, String url, ReportViewSourceBean source) throws ActionErrorsException {
		try {
			Properties props = new Properties();
			if (source != null && source.getUserName() != null) props.setProperty("user", source.getUserName());
			if (source != null && source.getPassword() != null) {
				props.setProperty("password", DBConnectionManager.decryptPassword(source.getPassword()));
			}
			connection = null;
			if (!UtilString.isNullOrEmpty(driver)) {
				Class<?> c = null;
				try {
					c = BinaryClassLoaderCache.getInstance().getClass(null, driver.trim());
				} catch (Exception e) {
					c = null;
				}
				if (c == null) c = Class.forName(driver.trim(), true, Thread.currentThread().getContextClassLoader());
				if (Driver.class.isAssignableFrom(c)) {
					connection = ((Driver) c.newInstance()).connect(url, props);
				}
			}
			if (connection == null) connection = DriverManager.getConnection(url, props);
			DBType type = source != null ? DBType.identify(source.getDatabaseTypeCode()) : null;
			dbInfo = new JDBCInfo(sourceId, connection, type);
			readLimits(source);
			prepareConnection(false);
		} catch (Exception e) {
			if (connection != null) {
				try {
					connection.close();
				} catch (Exception ce) {
					logger.debug("Error closing connection: " + ce.getMessage());
				}
				connection = null;
			}
			logger.error("Cannot connect to " + url + ": " + e.getMessage());
			throw new ActionErrorsException(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.database.connect"), e);
		}
	}

	private void readLimits(ReportViewSourceBean source) {
		if (source == null) return;
		if (source.getMaxQueryTime() != null) maxQueryTime = source.getMaxQueryTime().intValue();
		if (source.getMaxRowCount() != null) maxRowCount = source.getMaxRowCount().intValue();
	}

	private void prepareConnection(boolean autoCommit) throws SQLException {
		if (connection.getAutoCommit() != autoCommit) {
			connection.setAutoCommit(autoCommit);
		}
		// A pooled connection an earlier action left read-only is writable again.
		if (connection.isReadOnly()) {
			connection.setReadOnly(false);
		}
	}

	private void checkConnected() throws SQLException {
		if (disconnected || connection == null) {
			throw new SQLException("The database action (" + description + ") is disconnected");
		}
	}

	// ------------------------------------------------------------------ statements

	/**
	 * Sets the SQL run by the next doSelect / doInsert / doUpdate.
	 */
	public void setStmtString(String sql) {
		this.stmtString = sql;
	}

	private Statement newStatement(int maxRows, boolean scrollable) throws SQLException {
		checkConnected();
		Statement st = scrollable
				? connection.createStatement(ResultSet.TYPE_SCROLL_INSENSITIVE, ResultSet.CONCUR_READ_ONLY)
				: connection.createStatement();
		applyLimits(st, maxRows);
		statements.add(st);
		return st;
	}

	private void applyLimits(Statement st, int maxRows) throws SQLException {
		int rows = maxRows;
		if (applySourceLimits) {
			if (maxQueryTime > 0) st.setQueryTimeout(maxQueryTime);
			if (maxRowCount > 0 && (rows <= 0 || rows > maxRowCount)) rows = maxRowCount;
		}
		if (rows > 0) st.setMaxRows(rows);
	}

	private SQLException noted(SQLException e) {
		if (e instanceof SQLTimeoutException) timedOut = true;
		logger.error("SQL failed (" + description + "): " + e.getMessage() + "\n" + stmtString);
		return e;
	}

	/**
	 * Runs the query set by setStmtString. Close the result with closeResultSet.
	 */
	public ResultSet doSelect() throws SQLException {
		return doSelect(0);
	}

	/**
	 * Runs the query, returning at most maxRows rows (0: all).
	 */
	public ResultSet doSelect(int maxRows) throws SQLException {
		return doSelect(maxRows, null, false);
	}

	/**
	 * Runs the query; getObject of the result gives each column as the Java type of the SQL type
	 * expected for it (java.sql.Types), whatever the driver returns.
	 */
	public ResultSet doSelect(int maxRows, int[] types) throws SQLException {
		return doSelect(maxRows, types, false);
	}

	/**
	 * @param scrollable whether the result can be moved in both directions
	 */
	public ResultSet doSelect(int maxRows, int[] types, boolean scrollable) throws SQLException {
		Statement st = newStatement(maxRows, scrollable);
		try {
			ResultSet rs = st.executeQuery(stmtString);
			if (types != null) return typedResultSet(rs, types);
			return rs;
		} catch (SQLException e) {
			closeStatement(st);
			throw noted(e);
		}
	}

	/**
	 * Runs the INSERT set by setStmtString.
	 *
	 * @return the number of rows inserted
	 */
	public int doInsert() throws SQLException {
		return doUpdate();
	}

	/**
	 * Runs the UPDATE / DELETE / DDL set by setStmtString.
	 *
	 * @return the number of rows changed
	 */
	public int doUpdate() throws SQLException {
		Statement st = newStatement(0, false);
		try {
			return st.executeUpdate(stmtString);
		} catch (SQLException e) {
			throw noted(e);
		} finally {
			closeStatement(st);
		}
	}

	/**
	 * A prepared statement on the connection of this action; it is closed at the latest by
	 * disconnect().
	 */
	public PreparedStatement prepareStatement(String sql) throws SQLException {
		checkConnected();
		stmtString = sql;
		PreparedStatement ps = connection.prepareStatement(sql);
		applyLimits(ps, 0);
		statements.add(ps);
		return ps;
	}

	/**
	 * A call of a stored procedure on the connection of this action.
	 */
	public CallableStatement prepareCall(String sql) throws SQLException {
		checkConnected();
		stmtString = sql;
		CallableStatement cs = connection.prepareCall(sql);
		applyLimits(cs, 0);
		statements.add(cs);
		return cs;
	}

	/**
	 * Closes a result set of this action and its statement; null is ignored.
	 */
	public void closeResultSet(ResultSet rs) {
		if (rs == null) return;
		Statement st = null;
		try {
			st = rs.getStatement();
		} catch (Exception e) {
			st = null;
		}
		try {
			rs.close();
		} catch (Exception e) {
			logger.debug("Error closing result set: " + e.getMessage());
		}
		if (st != null) closeStatement(st);
	}

	private void closeStatement(Statement st) {
		statements.remove(st);
		try {
			st.close();
		} catch (Exception e) {
			logger.debug("Error closing statement: " + e.getMessage());
		}
	}

	// ------------------------------------------------------------------ transaction

	public void commit() throws SQLException {
		checkConnected();
		if (!connection.getAutoCommit()) connection.commit();
	}

	public void rollback() throws SQLException {
		checkConnected();
		if (!connection.getAutoCommit()) connection.rollback();
	}

	/**
	 * Rolls back what was not committed, closes the statements and gives the connection back
	 * (or closes it, for a connection of its own). Calling it again does nothing.
	 */
	public void disconnect() {
		if (disconnected) return;
		disconnected = true;
		for (Statement st : new ArrayList<Statement>(statements)) {
			closeStatement(st);
		}
		if (connection != null) {
			try {
				if (!connection.isClosed() && !connection.getAutoCommit()) connection.rollback();
			} catch (Exception e) {
				logger.debug("Rollback on disconnect failed: " + e.getMessage());
			}
		}
		if (pooled != null) {
			DBConnectionManager.getInstance().freeConnection(sourceId, pooled);
			pooled = null;
		} else if (connection != null) {
			try {
				connection.close();
			} catch (Exception e) {
				logger.debug("Error closing connection: " + e.getMessage());
			}
		}
		connection = null;
	}

	/**
	 * Disconnects an action, logging instead of throwing; null is ignored.
	 */
	public static void safeDisconnect(DBAction action, Logger log) {
		if (action == null) return;
		try {
			action.disconnect();
		} catch (Exception e) {
			(log != null ? log : logger).error("Error disconnecting: " + e, e);
		}
	}

	/**
	 * Disconnects an action unless it belongs to the caller's caller.
	 *
	 * @param callersAction true when the action was handed in, so it stays connected
	 */
	public static void safeDisconnect(DBAction action, boolean callersAction, Logger log) {
		if (!callersAction) safeDisconnect(action, log);
	}

	/**
	 * Runs work on a new repository action: committed when it returns no errors, rolled back
	 * otherwise, and disconnected in every case. A failure is logged and returned as
	 * error.process.
	 */
	public static ActionErrors connectAndExecute(DBActionExecute work) {
		return connectAndExecute(work, null);
	}

	/**
	 * Runs work on the given action (left to its owner to commit), or on a new one when it is
	 * null.
	 */
	public static ActionErrors connectAndExecute(DBActionExecute work, DBAction action) {
		boolean own = (action == null);
		DBAction dba = action;
		try {
			if (own) dba = new DBAction("connectAndExecute");
			ActionErrors errors = work.execute(dba);
			if (own) {
				if (errors == null || errors.isEmpty()) dba.commit();
				else dba.rollback();
			}
			return errors;
		} catch (ActionErrorsException aee) {
			logger.error("Error: " + aee.getErrorText(), aee);
			return aee.getErrors();
		} catch (Exception e) {
			logger.error("Error: " + e, e);
			ActionErrors errors = new ActionErrors();
			errors.add(ActionErrors.GLOBAL_MESSAGE, new ActionError("error.process"));
			return errors;
		} finally {
			if (own) safeDisconnect(dba, logger);
		}
	}

	// ------------------------------------------------------------------ information

	/** The source of this action (null: the repository). */
	public Integer getSourceId() {
		return sourceId;
	}

	public JDBCInfo getDBInfo() {
		return dbInfo;
	}

	public DBType getDbType() {
		return dbInfo != null ? dbInfo.getDbType() : null;
	}

	/**
	 * The JDBC connection of this action (null once disconnected); closing it does nothing, as it
	 * belongs to the action.
	 */
	public Connection getJdbcConnection() {
		if (connection == null) return null;
		final Connection base = connection;
		return (Connection) Proxy.newProxyInstance(DBAction.class.getClassLoader(), new Class<?>[] { i4Connection.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						if ("getBaseConnection".equals(method.getName())) return base;
						if ("close".equals(method.getName()) && (args == null || args.length == 0)) return null;
						if ("unwrap".equals(method.getName()) && args != null && args.length == 1
								&& ((Class<?>) args[0]).isInstance(proxy)) {
							return proxy;
						}
						try {
							return method.invoke(base, args);
						} catch (InvocationTargetException e) {
							throw e.getTargetException();
						}
					}
				});
	}

	public DatabaseMetaData getMetaData() throws SQLException {
		checkConnected();
		return connection.getMetaData();
	}

	/** Whether a query of this action ran out of the source's maximum query time. */
	public boolean isTimedOut() {
		return timedOut;
	}

	/**
	 * Whether queries should read without taking locks (WITH (NOLOCK)): the connection reads
	 * uncommitted data.
	 */
	public boolean useNoLock() {
		try {
			return connection != null && connection.getTransactionIsolation() == Connection.TRANSACTION_READ_UNCOMMITTED;
		} catch (Exception e) {
			return false;
		}
	}

	// ------------------------------------------------------------------ typed results

	private static ResultSet typedResultSet(final ResultSet rs, final int[] types) {
		return (ResultSet) Proxy.newProxyInstance(DBAction.class.getClassLoader(), new Class<?>[] { ResultSet.class },
				new InvocationHandler() {
					public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
						try {
							Object result = method.invoke(rs, args);
							if ("getObject".equals(method.getName()) && args != null && args.length == 1
									&& args[0] instanceof Integer) {
								int col = ((Integer) args[0]).intValue();
								if (col >= 1 && col <= types.length) return convert(result, types[col - 1]);
							}
							return result;
						} catch (InvocationTargetException e) {
							throw e.getTargetException();
						}
					}
				});
	}

	private static Object convert(Object value, int sqlType) {
		if (value == null) return null;
		switch (sqlType) {
		case Types.CHAR:
		case Types.VARCHAR:
		case Types.LONGVARCHAR:
		case Types.NCHAR:
		case Types.NVARCHAR:
			return value.toString();
		case Types.INTEGER:
		case Types.SMALLINT:
		case Types.TINYINT:
			if (value instanceof Integer) return value;
			if (value instanceof Number) return Integer.valueOf(((Number) value).intValue());
			return Integer.valueOf(value.toString().trim());
		case Types.BIGINT:
			if (value instanceof Number) return Long.valueOf(((Number) value).longValue());
			return Long.valueOf(value.toString().trim());
		case Types.NUMERIC:
		case Types.DECIMAL:
			if (value instanceof BigDecimal) return value;
			if (value instanceof Number) return new BigDecimal(value.toString());
			return new BigDecimal(value.toString().trim());
		case Types.DOUBLE:
		case Types.FLOAT:
		case Types.REAL:
			if (value instanceof Number) return Double.valueOf(((Number) value).doubleValue());
			return Double.valueOf(value.toString().trim());
		case Types.DATE:
			if (value instanceof java.sql.Date) return value;
			if (value instanceof java.util.Date) return new java.sql.Date(((java.util.Date) value).getTime());
			return UtilString.dateValueOf(value.toString());
		case Types.TIMESTAMP:
			if (value instanceof java.sql.Timestamp) return value;
			if (value instanceof java.util.Date) return new java.sql.Timestamp(((java.util.Date) value).getTime());
			return UtilString.timestampValueOf(value.toString());
		case Types.TIME:
			if (value instanceof java.sql.Time) return value;
			if (value instanceof java.util.Date) return new java.sql.Time(((java.util.Date) value).getTime());
			return UtilString.timeValueOf(value.toString());
		case Types.BOOLEAN:
		case Types.BIT:
			return ResultSetUtil.getBoolean(value);
		default:
			return value;
		}
	}
}
