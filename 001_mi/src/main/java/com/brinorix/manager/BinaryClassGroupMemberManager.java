package com.brinorix.manager;

import com.brinorix.data.BinaryClassGroupMemberBean;
import com.brinorix.util.DBAction;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;

import org.apache.log4j.Category;

/**
 * Writes the BinaryClassGroupMember table: the uploaded files (jars) of the class library groups.
 */
public class BinaryClassGroupMemberManager {

	/** Log4J instance for logging */
	static Category logger = Category.getInstance(BinaryClassGroupMemberManager.class.getName());

	public void insertBinaryClassGroupMember(DBAction action, BinaryClassGroupMemberBean bean) throws Exception {
		execute(action, "INSERT INTO BinaryClassGroupMember (BinaryMemberId, BinaryId, BinaryMemberUUID, DocumentId, FileMimeType, FileName, FileSize, FileTypeCode)"
				+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?)", bean.getBinaryMemberId(), bean.getBinaryId(), bean.getBinaryMemberUUID(), bean.getDocumentId(), bean.getFileMimeType(),
				bean.getFileName(), bean.getFileSize(), bean.getFileTypeCode());
	}

	public int updateBinaryClassGroupMember(DBAction action, BinaryClassGroupMemberBean bean) throws Exception {
		return execute(action, "UPDATE BinaryClassGroupMember SET BinaryId = ?, BinaryMemberUUID = ?, DocumentId = ?, FileMimeType = ?, FileName = ?, FileSize = ?, FileTypeCode = ?"
				+ " WHERE BinaryMemberId = ?", bean.getBinaryId(), bean.getBinaryMemberUUID(), bean.getDocumentId(), bean.getFileMimeType(), bean.getFileName(), bean.getFileSize(),
				bean.getFileTypeCode(), bean.getBinaryMemberId());
	}

	/**
	 * Removes the member and the items it provides.
	 */
	public int deleteBinaryClassGroupMember(DBAction action, BinaryClassGroupMemberBean bean) throws Exception {
		execute(action, "DELETE FROM BinaryClassGroupItem WHERE BinaryMemberId = ?", bean.getBinaryMemberId());
		return execute(action, "DELETE FROM BinaryClassGroupMember WHERE BinaryMemberId = ?", bean.getBinaryMemberId());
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
