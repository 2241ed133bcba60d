package com.brinorix.manager;

import com.brinorix.data.BinaryClassGroupItemBean;
import com.brinorix.util.DBAction;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.log4j.Category;

/**
 * Writes the BinaryClassGroupItem table: the classes the uploaded class libraries provide.
 */
public class BinaryClassGroupItemManager {

	/** Log4J instance for logging */
	static Category logger = Category.getInstance(BinaryClassGroupItemManager.class.getName());

	/**
	 * Inserts the item; one without an id is given the next document id first, like the groups and
	 * members it belongs to.
	 */
	public void insertBinaryClassGroupItem(DBAction action, BinaryClassGroupItemBean bean) throws Exception {
		if (bean.getMemberItemId() == null) {
			bean.setMemberItemId(SeqManager.getNextDocumentId(action));
		}
		execute(action, "INSERT INTO BinaryClassGroupItem (MemberItemId, BinaryMemberId, BinaryId, ItemClassName, ItemInterfaceName, MemberItemStatus, MemberItemType, MemberItemUUID)"
				+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?)", bean.getMemberItemId(), bean.getBinaryMemberId(), bean.getBinaryId(), bean.getItemClassName(), bean.getItemInterfaceName(),
				bean.getMemberItemStatus(), bean.getMemberItemType(), bean.getMemberItemUUID());
	}

	public int updateBinaryClassGroupItem(DBAction action, BinaryClassGroupItemBean bean) throws Exception {
		return execute(action, "UPDATE BinaryClassGroupItem SET BinaryMemberId = ?, BinaryId = ?, ItemClassName = ?, ItemInterfaceName = ?, MemberItemStatus = ?, MemberItemType = ?,"
				+ " MemberItemUUID = ? WHERE MemberItemId = ?", bean.getBinaryMemberId(), bean.getBinaryId(), bean.getItemClassName(), bean.getItemInterfaceName(),
				bean.getMemberItemStatus(), bean.getMemberItemType(), bean.getMemberItemUUID(), bean.getMemberItemId());
	}

	public int deleteBinaryClassGroupItem(DBAction action, BinaryClassGroupItemBean bean) throws Exception {
		return execute(action, "DELETE FROM BinaryClassGroupItem WHERE MemberItemId = ?", bean.getMemberItemId());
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
