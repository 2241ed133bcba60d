package com.brinorix.content.manager;

import com.brinorix.content.data.DocumentItemDisplayBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.StatementUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Base64;

import org.apache.log4j.Category;

/**
 * Reads and writes the DocumentData table: the contents of each document revision, stored as base64
 * text in chunks numbered by DataSeqNbr.
 */
public class DocumentDataManager {

	/** Log4J instance for logging */
	static Category logger = Category.getInstance(DocumentDataManager.class.getName());

	/**
	 * Sets the contents (base64) of the latest revision of the document, or of the bean's
	 * revision when it names one; the contents stay null when there are none.
	 */
	public void selectDocumentDatas(DBAction action, DocumentItemDisplayBean bean) throws Exception {
		String sql;
		Object[] values;
		if (bean.getRevisionId() != null) {
			sql = "SELECT DataChunk FROM DocumentData WHERE DocumentId = ? AND RevisionId = ? ORDER BY DataSeqNbr";
			values = new Object[] { bean.getDocumentId(), bean.getRevisionId() };
		} else {
			sql = "SELECT DataChunk FROM DocumentData WHERE DocumentId = ? AND RevisionId = (SELECT MAX(m.RevisionId) FROM DocumentData m WHERE m.DocumentId = ?) ORDER BY DataSeqNbr";
			values = new Object[] { bean.getDocumentId(), bean.getDocumentId() };
		}
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = action.prepareStatement(sql);
			StatementUtil.bind(ps, values);
			rs = ps.executeQuery();
			StringBuffer data = null;
			while (rs.next()) {
				if (data == null) {
					data = new StringBuffer();
				}
				String chunk = rs.getString(1);
				if (chunk != null) {
					data.append(chunk);
				}
			}
			bean.setDocumentBase64Data(data);
		} catch (Exception e) {
			logger.error("Errors occured obtaining DocumentData: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql);
			throw e;
		} finally {
			StatementUtil.close(rs, ps);
		}
	}

	/** characters of base64 text held in one DataChunk */
	private static final int CHUNK_SIZE = 32000;

	/**
	 * Stores the contents of a revision (already in DocumentRevision), as base64 text in chunks.
	 */
	public void insertDocumentData(DBAction action, Integer revisionId, byte[] data) throws Exception {
		String sql = "SELECT DocumentId FROM DocumentRevision WHERE RevisionId = ?";
		Object documentId = null;
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = action.prepareStatement(sql);
			StatementUtil.bind(ps, revisionId);
			rs = ps.executeQuery();
			if (rs.next()) {
				documentId = rs.getObject(1);
			}
		} finally {
			StatementUtil.close(rs, ps);
		}
		if (documentId == null) {
			throw new SQLException("Document revision " + revisionId + " not found");
		}
		String text = Base64.getEncoder().encodeToString((data == null) ? new byte[0] : data);
		int seq = 1;
		for (int i = 0; i < text.length() || seq == 1; i += CHUNK_SIZE) {
			StatementUtil.execute(action, "INSERT INTO DocumentData (DocumentId, RevisionId, DataSeqNbr, DataChunk) VALUES (?, ?, ?, ?)", documentId, revisionId, Integer.valueOf(seq),
					text.substring(i, Math.min(i + CHUNK_SIZE, text.length())));
			seq++;
		}
	}

	/**
	 * Removes the contents of every revision of the document.
	 */
	public int deleteDocumentDatas(DBAction action, Integer documentId) throws Exception {
		return StatementUtil.execute(action, "DELETE FROM DocumentData WHERE DocumentId = ?", documentId);
	}

	/**
	 * Removes the contents of one revision.
	 */
	public int deleteRevisionDatas(DBAction action, Integer revisionId) throws Exception {
		return StatementUtil.execute(action, "DELETE FROM DocumentData WHERE RevisionId = ?", revisionId);
	}

	/**
	 * Gives a copied revision the contents of the revision it was copied from (and the document
	 * of the copied revision).
	 */
	public int cloneDocumentDatas(DBAction action, Integer fromRevisionId, Integer toRevisionId) throws Exception {
		return StatementUtil.execute(action, "INSERT INTO DocumentData (DocumentId, RevisionId, DataSeqNbr, DataChunk) SELECT r.DocumentId, CAST(? AS INTEGER), d.DataSeqNbr, d.DataChunk"
				+ " FROM DocumentData d, DocumentRevision r WHERE d.RevisionId = ? AND r.RevisionId = ?", toRevisionId, fromRevisionId, toRevisionId);
	}
}
