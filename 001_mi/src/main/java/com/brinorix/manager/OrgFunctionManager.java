package com.brinorix.manager;

import com.brinorix.data.OrgFunctionBean;
import com.brinorix.util.DBAction;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

import org.apache.log4j.Category;

/**
 * Reads the OrgFunction table: the functions an organisation offers to its roles.
 */
public class OrgFunctionManager {

	/** Log4J instance for logging */
	static Category logger = Category.getInstance(OrgFunctionManager.class.getName());

	/**
	 * @return the functions of the organisation ordered by code, without descriptions
	 */
	public ArrayList<OrgFunctionBean> selectOrgFunctions(DBAction action, Integer ipOrg) throws Exception {
		String sql = "SELECT IpOrg, FunctionCode, FunctionTypeCode, MenuFlag FROM OrgFunction WHERE IpOrg = ? ORDER BY FunctionCode";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = action.prepareStatement(sql);
			bind(ps, ipOrg);
			rs = ps.executeQuery();
			ArrayList<OrgFunctionBean> result = new ArrayList<OrgFunctionBean>();
			while (rs.next()) {
				OrgFunctionBean bean = new OrgFunctionBean();
				bean.setIpOrg(getInteger(rs, 1));
				bean.setFunctionCode(rs.getString(2));
				bean.setFunctionTypeCode(rs.getString(3));
				bean.setMenuFlag(getBoolean(rs, 4));
				bean.resetEBChangeStat();
				result.add(bean);
			}
			return result;
		} catch (Exception e) {
			logger.error("Errors occured obtaining OrgFunctionBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql);
			throw e;
		} finally {
			close(rs, ps);
		}
	}

	/**
	 * Sets the values of a prepared statement in order; null is set as SQL NULL.
	 */
	private static void bind(PreparedStatement ps, Object... values) throws SQLException {
		for (int i = 0; i < values.length; i++) {
			if (values[i] == null) {
				ps.setNull(i + 1, Types.NULL);
			} else {
				ps.setObject(i + 1, values[i]);
			}
		}
	}

	/**
	 * @return the column as an Integer, null for SQL NULL
	 */
	private static Integer getInteger(ResultSet rs, int column) throws SQLException {
		int value = rs.getInt(column);
		return rs.wasNull() ? null : Integer.valueOf(value);
	}

	/**
	 * @return the column as a Boolean, null for SQL NULL
	 */
	private static Boolean getBoolean(ResultSet rs, int column) throws SQLException {
		boolean value = rs.getBoolean(column);
		return rs.wasNull() ? null : Boolean.valueOf(value);
	}

	/**
	 * Closes a result set and its statement, ignoring errors.
	 */
	private static void close(ResultSet rs, PreparedStatement ps) {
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
}
