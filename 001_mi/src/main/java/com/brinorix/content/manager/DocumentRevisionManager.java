package com.brinorix.content.manager;

import com.brinorix.content.data.DocumentRevisionBean;
import com.brinorix.util.DBAction;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;

import org.apache.log4j.Category;

/**
 * Reads and writes the DocumentRevision table: the revisions of the stored documents, each naming the
 * file it was made from.
 */
public class DocumentRevisionManager {

	/** Log4J instance for logging */
	static Category logger = Category.getInstance(DocumentRevisionManager.class.getName());

	/**
	 * @param revisionId one revision, or null or zero for every revision of the document
	 * @return the revisions in order
	 */
	public ArrayList<DocumentRevisionBean> selectDocumentRevisions(DBAction action, Integer documentId, Integer revisionId) throws Exception {
		boolean all = (revisionId == null || revisionId.intValue() == 0);
		String sql = "SELECT DocumentId, RevisionId, FileName, FileExtention, ModifyTypeCode, RevisionStatusCode, PublishFlag, Comments, IpLastModifier FROM DocumentRevision"
				+ " WHERE DocumentId = ?" + (all ? "" : " AND RevisionId = ?") + " ORDER BY RevisionId";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = action.prepareStatement(sql);
			if (all) {
				bind(ps, documentId);
			} else {
				bind(ps, documentId, revisionId);
			}
			rs = ps.executeQuery();
			ArrayList<DocumentRevisionBean> result = new ArrayList<DocumentRevisionBean>();
			while (rs.next()) {
				DocumentRevisionBean bean = new DocumentRevisionBean();
				bean.setDocumentId(getInteger(rs, 1));
				bean.setRevisionId(getInteger(rs, 2));
				bean.setFileName(rs.getString(3));
				bean.setFileExtention(rs.getString(4));
				bean.setModifyTypeCode(rs.getString(5));
				bean.setRevisionStatusCode(rs.getString(6));
				bean.setPublishFlag(getBoolean(rs, 7));
				bean.setComments(rs.getString(8));
				bean.setIpLastModifier(getInteger(rs, 9));
				bean.resetEBChangeStat();
				result.add(bean);
			}
			return result;
		} catch (Exception e) {
			logger.error("Errors occured obtaining DocumentRevisionBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql);
			throw e;
		} finally {
			close(rs, ps);
		}
	}

	/**
	 * Inserts the revision; one without an id is given the next document id first.
	 */
	public void insertDocumentRevision(DBAction action, DocumentRevisionBean bean) throws Exception {
		if (bean.getRevisionId() == null) {
			bean.setRevisionId(com.brinorix.manager.SeqManager.getNextDocumentId(action));
		}
		execute(action, "INSERT INTO DocumentRevision (DocumentId, RevisionId, FileName, FileExtention, ModifyTypeCode, RevisionStatusCode, PublishFlag, Comments, IpLastModifier)"
				+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", bean.getDocumentId(), bean.getRevisionId(), bean.getFileName(), bean.getFileExtention(), bean.getModifyTypeCode(),
				bean.getRevisionStatusCode(), bean.getPublishFlag(), bean.getComments(), bean.getIpLastModifier());
	}

	/**
	 * Removes every revision of the document.
	 */
	public int deleteDocumentRevisions(DBAction action, Integer documentId) throws Exception {
		return execute(action, "DELETE FROM DocumentRevision WHERE DocumentId = ?", documentId);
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
