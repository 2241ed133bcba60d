/*
 * Reads, inserts and deletes rows of the DocumentItem table. Single lookups and searches share one
 * column list, ITEM_COLUMNS, and one row reader, readItem, so both build beans the same way. A
 * search joins each document to its highest-numbered revision. It can then load each document's
 * contents through DocumentDataManager, on the same action, once its own result set is closed. An
 * insert takes its id from SeqManager when the bean has none.
 */
package com.brinorix.content.manager;

import com.brinorix.content.data.DocumentItemBean;
import com.brinorix.content.data.DocumentItemDisplayBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.StatementUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Category;

/**
 * Reads and writes the DocumentItem table: the stored documents. A document is listed with the values
 * of its latest revision (DocumentRevision).
 */
public class DocumentItemManager {

	/** Log4J instance for logging */
	static Category logger = Category.getInstance(DocumentItemManager.class.getName());

	/**
	 * The order of these columns fixes the positions that readItem reads, 1 to 16. searchDocuments
	 * adds its revision columns after them, starting at position 17.
	 */
	private static final String ITEM_COLUMNS = "d.DocumentId, d.IpOrg, d.DocumentCode, d.DocumentKey, d.DocumentTypeCode, d.MediaTypeCode, d.StatusCode, d.LocationCode, d.ShortDescription,"
			+ " d.Description, d.Comments, d.SubjectTypeCode, d.SubjectId, d.SubjectAccessCode, d.IpCreator, d.IpLastReviewer";

	/**
	 * Reads by position only, so the query must select ITEM_COLUMNS first and in this order.
	 * Change state is not reset here; each caller resets it after any further setters.
	 */
	private static void readItem(ResultSet rs, DocumentItemBean bean) throws SQLException {
		bean.setDocumentId(StatementUtil.getInteger(rs, 1));
		bean.setIpOrg(StatementUtil.getInteger(rs, 2));
		bean.setDocumentCode(rs.getString(3));
		bean.setDocumentKey(rs.getString(4));
		bean.setDocumentTypeCode(rs.getString(5));
		bean.setMediaTypeCode(rs.getString(6));
		bean.setStatusCode(rs.getString(7));
		bean.setLocationCode(rs.getString(8));
		bean.setShortDescription(rs.getString(9));
		bean.setDescription(rs.getString(10));
		bean.setComments(rs.getString(11));
		bean.setSubjectTypeCode(rs.getString(12));
		bean.setSubjectId(StatementUtil.getInteger(rs, 13));
		bean.setSubjectAccessCode(rs.getString(14));
		bean.setIpCreator(StatementUtil.getInteger(rs, 15));
		bean.setIpLastReviewer(StatementUtil.getInteger(rs, 16));
	}

	/**
	 * @return the document, or null when there is none with the id
	 */
	public DocumentItemBean selectDocumentItem(DBAction action, Integer documentId) throws Exception {
		String sql = "SELECT " + ITEM_COLUMNS + " FROM DocumentItem d WHERE d.DocumentId = ?";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = action.prepareStatement(sql);
			StatementUtil.bind(ps, documentId);
			rs = ps.executeQuery();
			// With no row the method returns null, and the finally block still closes the
			// statement.
			if (!rs.next()) {
				return null;
			}
			DocumentItemBean bean = new DocumentItemBean();
			readItem(rs, bean);
			// Reset after every setter has run, including any a caller adds later.
			bean.resetEBChangeStat();
			return bean;
		} catch (Exception e) {
			logger.error("Errors occured obtaining DocumentItemBean: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql);
			throw e;
		} finally {
			StatementUtil.close(rs, ps);
		}
	}

	/**
	 * @return the document, or null when there is none with the id
	 */
	public DocumentItemBean selectDocument(DBAction action, Integer documentId) throws Exception {
		// Same query and result as selectDocumentItem.
		return selectDocumentItem(action, documentId);
	}

	/**
	 * Lists documents with the values of their latest revision.
	 * 
	 * @param criteria id, organisation, code, type, media, subject and/or status to match; null
	 *            values match any
	 * @param withContents true to load the contents of the documents too
	 * @param statusCode a status the documents must have, or null for any
	 * @return DocumentItemDisplayBeans, the latest first
	 */
	public ArrayList<DocumentItemDisplayBean> searchDocuments(DBAction action, DocumentItemDisplayBean criteria, boolean withContents, String statusCode) throws Exception {
		// The outer join keeps documents that have no revision. A document with revisions 3 and 7
		// gets one row, joined to revision 7. A document with none still gets a row, with columns
		// 17 to 23 null.
		StringBuffer sql = new StringBuffer("SELECT " + ITEM_COLUMNS + ", r.RevisionId, r.FileName, r.FileExtention, r.RevisionStatusCode, r.PublishFlag, r.IpLastModifier, r.Comments"
				+ " FROM DocumentItem d LEFT OUTER JOIN DocumentRevision r ON r.DocumentId = d.DocumentId"
				+ " AND r.RevisionId = (SELECT MAX(m.RevisionId) FROM DocumentRevision m WHERE m.DocumentId = d.DocumentId) WHERE 1 = 1");
		List<Object> values = new ArrayList<Object>();
		// Values are added in the same order as their placeholders, and bind relies on that order.
		StatementUtil.appendMatch(sql, values, "d.DocumentId", criteria.getDocumentId());
		StatementUtil.appendMatch(sql, values, "d.IpOrg", criteria.getIpOrg());
		StatementUtil.appendMatch(sql, values, "d.DocumentCode", criteria.getDocumentCode());
		StatementUtil.appendMatch(sql, values, "d.DocumentTypeCode", criteria.getDocumentTypeCode());
		StatementUtil.appendMatch(sql, values, "d.MediaTypeCode", criteria.getMediaTypeCode());
		StatementUtil.appendMatch(sql, values, "d.SubjectTypeCode", criteria.getSubjectTypeCode());
		StatementUtil.appendMatch(sql, values, "d.SubjectId", criteria.getSubjectId());
		// The statusCode argument wins over the criteria. For example, statusCode "A" with a
		// criteria status of "B" filters on "A" only.
		StatementUtil.appendMatch(sql, values, "d.StatusCode", (statusCode != null) ? statusCode : criteria.getStatusCode());
		// Higher ids come first, which gives the "latest first" order.
		sql.append(" ORDER BY d.DocumentId DESC");
		PreparedStatement ps = null;
		ResultSet rs = null;
		ArrayList<DocumentItemDisplayBean> result = new ArrayList<DocumentItemDisplayBean>();
		try {
			ps = action.prepareStatement(sql.toString());
			StatementUtil.bind(ps, values.toArray());
			rs = ps.executeQuery();
			while (rs.next()) {
				DocumentItemDisplayBean bean = new DocumentItemDisplayBean();
				readItem(rs, bean);
				bean.setRevisionId(StatementUtil.getInteger(rs, 17));
				bean.setFileName(rs.getString(18));
				bean.setFileExtention(rs.getString(19));
				// The mime type is copied from the document's media type, not read from the
				// revision.
				bean.setMimeTypeCode(bean.getMediaTypeCode());
				bean.setRevisionStatusCode(rs.getString(20));
				bean.setPublishFlag(StatementUtil.getBoolean(rs, 21));
				bean.setIpLastModifier(StatementUtil.getInteger(rs, 22));
				bean.setRevisionComments(rs.getString(23));
				bean.resetEBChangeStat();
				result.add(bean);
			}
		} catch (Exception e) {
			logger.error("Errors occured searching DocumentItems: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql);
			throw e;
		} finally {
			StatementUtil.close(rs, ps);
		}
		// Contents are loaded only after the search's result set is closed, with one extra query
		// for each document. Each bean carries the revision id from the join. When that id is
		// null, selectDocumentDatas falls back to the highest revision found in DocumentData.
		if (withContents) {
			DocumentDataManager dataManager = new DocumentDataManager();
			for (DocumentItemDisplayBean bean : result) {
				dataManager.selectDocumentDatas(action, bean);
			}
		}
		return result;
	}

	/**
	 * Inserts the document; one without an id is given the next document id first.
	 */
	public void insertDocumentItem(DBAction action, DocumentItemBean bean) throws Exception {
		// The new id is set on the bean itself, so the caller can read it after the insert.
		if (bean.getDocumentId() == null) {
			bean.setDocumentId(com.brinorix.manager.SeqManager.getNextDocumentId(action));
		}
		// The order of the values must match the column list, one value for each of the 16
		// placeholders.
		StatementUtil.execute(action, "INSERT INTO DocumentItem (DocumentId, IpOrg, DocumentCode, DocumentKey, DocumentTypeCode, MediaTypeCode, StatusCode, LocationCode, ShortDescription, Description,"
				+ " Comments, SubjectTypeCode, SubjectId, SubjectAccessCode, IpCreator, IpLastReviewer) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", bean.getDocumentId(),
				bean.getIpOrg(), bean.getDocumentCode(), bean.getDocumentKey(), bean.getDocumentTypeCode(), bean.getMediaTypeCode(), bean.getStatusCode(), bean.getLocationCode(),
				bean.getShortDescription(), bean.getDescription(), bean.getComments(), bean.getSubjectTypeCode(), bean.getSubjectId(), bean.getSubjectAccessCode(),
				bean.getIpCreator(), bean.getIpLastReviewer());
	}

	/**
	 * Removes the document (its revisions and contents are removed by their managers).
	 */
	public int deleteDocumentItem(DBAction action, Integer documentId) throws Exception {
		// Returns the number of rows deleted, 0 when no document has the id. Only the DocumentItem
		// row is touched here.
		return StatementUtil.execute(action, "DELETE FROM DocumentItem WHERE DocumentId = ?", documentId);
	}
}
