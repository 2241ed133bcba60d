package com.brinorix.manager;

import com.brinorix.data.BinaryClassGroupBean;
import com.brinorix.util.DBAction;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.log4j.Category;

/**
 * Writes the BinaryClassGroup table: the groups of uploaded class libraries (plug-ins).
 */
public class BinaryClassGroupManager {

	/** Log4J instance for logging */
	static Category logger = Category.getInstance(BinaryClassGroupManager.class.getName());

	public void insertBinaryClassGroup(DBAction action, BinaryClassGroupBean bean) throws Exception {
		execute(action, "INSERT INTO BinaryClassGroup (BinaryId, BinaryUUID, BinaryGroupName, BinaryGroupDescription, BinaryGroupStatus, BinaryGroupTypeCode, IpCreator, IpOwner, OwnerTypeCode)"
				+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", bean.getBinaryId(), bean.getBinaryUUID(), bean.getBinaryGroupName(), bean.getBinaryGroupDescription(), bean.getBinaryGroupStatus(),
				bean.getBinaryGroupTypeCode(), bean.getIpCreator(), bean.getIpOwner(), bean.getOwnerTypeCode());
	}

	public int updateBinaryClassGroup(DBAction action, BinaryClassGroupBean bean) throws Exception {
		return execute(action, "UPDATE BinaryClassGroup SET BinaryUUID = ?, BinaryGroupName = ?, BinaryGroupDescription = ?, BinaryGroupStatus = ?, BinaryGroupTypeCode = ?, IpCreator = ?,"
				+ " IpOwner = ?, OwnerTypeCode = ? WHERE BinaryId = ?", bean.getBinaryUUID(), bean.getBinaryGroupName(), bean.getBinaryGroupDescription(), bean.getBinaryGroupStatus(),
				bean.getBinaryGroupTypeCode(), bean.getIpCreator(), bean.getIpOwner(), bean.getOwnerTypeCode(), bean.getBinaryId());
	}

	/**
	 * Removes the group (its members and items are removed by their managers).
	 */
	public int deleteBinaryClassGroup(DBAction action, BinaryClassGroupBean bean) throws Exception {
		return execute(action, "DELETE FROM BinaryClassGroup WHERE BinaryId = ?", bean.getBinaryId());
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
	 * Runs an INSERT, UPDATE or DELETE with the given values.
	 * 
	 * @return the number of rows written
	 */
	private static int execute(DBAction action, String sql, Object... values) throws Exception {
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
