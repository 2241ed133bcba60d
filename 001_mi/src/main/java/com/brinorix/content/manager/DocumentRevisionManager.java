package com.brinorix.content.manager;

import com.brinorix.content.data.DocumentRevisionBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.StatementUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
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
				StatementUtil.bind(ps, documentId);
			} else {
				StatementUtil.bind(ps, documentId, revisionId);
			}
			rs = ps.executeQuery();
			ArrayList<DocumentRevisionBean> result = new ArrayList<DocumentRevisionBean>();
			while (rs.next()) {
				DocumentRevisionBean bean = new DocumentRevisionBean();
				bean.setDocumentId(StatementUtil.getInteger(rs, 1));
				bean.setRevisionId(StatementUtil.getInteger(rs, 2));
				bean.setFileName(rs.getString(3));
				bean.setFileExtention(rs.getString(4));
				bean.setModifyTypeCode(rs.getString(5));
				bean.setRevisionStatusCode(rs.getString(6));
				bean.setPublishFlag(StatementUtil.getBoolean(rs, 7));
				bean.setComments(rs.getString(8));
				bean.setIpLastModifier(StatementUtil.getInteger(rs, 9));
				bean.resetEBChangeStat();
				result.add(bean);
			}
			return result;
		} catch (Exception e) {
			logger.error("Errors occured obtaining DocumentRevisionBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql);
			throw e;
		} finally {
			StatementUtil.close(rs, ps);
		}
	}

	/**
	 * Inserts the revision; one without an id is given the next document id first.
	 */
	public void insertDocumentRevision(DBAction action, DocumentRevisionBean bean) throws Exception {
		if (bean.getRevisionId() == null) {
			bean.setRevisionId(com.brinorix.manager.SeqManager.getNextDocumentId(action));
		}
		StatementUtil.execute(action, "INSERT INTO DocumentRevision (DocumentId, RevisionId, FileName, FileExtention, ModifyTypeCode, RevisionStatusCode, PublishFlag, Comments, IpLastModifier)"
				+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)", bean.getDocumentId(), bean.getRevisionId(), bean.getFileName(), bean.getFileExtention(), bean.getModifyTypeCode(),
				bean.getRevisionStatusCode(), bean.getPublishFlag(), bean.getComments(), bean.getIpLastModifier());
	}

	/**
	 * Removes every revision of the document.
	 */
	public int deleteDocumentRevisions(DBAction action, Integer documentId) throws Exception {
		return StatementUtil.execute(action, "DELETE FROM DocumentRevision WHERE DocumentId = ?", documentId);
	}
}
