package com.brinorix.util;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.List;

import org.apache.log4j.Category;

/**
 * What the repository managers share to run their SQL with the values as parameters: binding,
 * running an update, closing, reading nullable columns and building WHERE clauses.
 */
public class StatementUtil {

	/** Log4J instance for logging */
	static Category logger = Category.getInstance(StatementUtil.class.getName());

	private StatementUtil() {
	}

	/**
	 * Sets the values of a prepared statement in order; null is set as SQL NULL.
	 */
	public static void bind(PreparedStatement ps, Object... values) throws SQLException {
		for (int i = 0; i < values.length; i++) {
			if (values[i] == null) {
				ps.setNull(i + 1, Types.NULL);
			} else {
				ps.setObject(i + 1, values[i]);
			}
		}
	}

	/**
	 * Runs an INSERT, UPDATE or DELETE with the given values.
	 * 
	 * @return the number of rows written
	 */
	public static int execute(DBAction action, String sql, Object... values) throws Exception {
		PreparedStatement ps = null;
		try {
			if (logger.isDebugEnabled()) logger.debug("SQL: \n" + sql + "\n");
			ps = action.prepareStatement(sql);
			bind(ps, values);
			return ps.executeUpdate();
		} catch (Exception e) {
			logger.error("Errors occured writing: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql);
			throw e;
		} finally {
			close(null, ps);
		}
	}

	/**
	 * Closes a result set and its statement, ignoring errors.
	 */
	public static void close(ResultSet rs, PreparedStatement ps) {
		try {
			if (rs != null) rs.close();
		} catch (SQLException e) {
			logger.debug("Unable to close result set: " + e);
		}
		try {
			if (ps != null) ps.close();
		} catch (SQLException e) {
			logger.debug("Unable to close statement: " + e);
		}
	}

	/**
	 * @return the column as an Integer, null for SQL NULL
	 */
	public static Integer getInteger(ResultSet rs, int column) throws SQLException {
		int value = rs.getInt(column);
		return rs.wasNull() ? null : Integer.valueOf(value);
	}

	/**
	 * @return the column as a Boolean, null for SQL NULL
	 */
	public static Boolean getBoolean(ResultSet rs, int column) throws SQLException {
		boolean value = rs.getBoolean(column);
		return rs.wasNull() ? null : Boolean.valueOf(value);
	}

	/**
	 * Appends "?, ?, ..." for the given number of values.
	 */
	public static void appendMarks(StringBuffer sql, int count) {
		for (int i = 0; i < count; i++) {
			sql.append((i == 0) ? "?" : ", ?");
		}
	}

	/**
	 * Appends " AND column = ?" for a value; a null value matches any.
	 */
	public static void appendMatch(StringBuffer sql, List<Object> values, String column, Object value) {
		if (value != null) {
			sql.append(" AND ").append(column).append(" = ?");
			values.add(value);
		}
	}

	/**
	 * Appends " AND column = ?" for a value, or " AND column IS NULL" when the value is null.
	 */
	public static void appendKey(StringBuffer sql, List<Object> values, String column, Object value) {
		if (value == null) {
			sql.append(" AND ").append(column).append(" IS NULL");
		} else {
			sql.append(" AND ").append(column).append(" = ?");
			values.add(value);
		}
	}
}
