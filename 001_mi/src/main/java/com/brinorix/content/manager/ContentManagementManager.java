/*
 * Loads and saves ContentManagement rows through a DBAction, turning each result row into a
 * ContentManagementBean and each bean back into statement values. Every query goes through the
 * private select, which prepares the SQL, passes the values to StatementUtil.bind, reads the
 * seventeen columns by position and closes the result set and statement. The finders differ only
 * in the WHERE text they add to the shared SELECT: fixed equality conditions, or conditions added
 * by StatementUtil.appendMatch. Insert, update and delete write the bean as it stands, keyed on
 * ContentManagementId, without looking at its change status.
 */
package com.brinorix.content.manager;

import com.brinorix.content.data.ContentManagementBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.StatementUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Category;

/**
 * Reads and writes the ContentManagement table: the content categories of each organisation. A row is
 * a category (ContentTypeCode, with ContentCode INDEX) or a subcategory (ContentTypeCode the category,
 * ContentCode the subcategory) of a kind of content (ContentEntityCode, e.g. REPORT), with the rules
 * for content filed under it.
 */
public class ContentManagementManager {

	/** Log4J instance for logging */
	static Category logger = Category.getInstance(ContentManagementManager.class.getName());

	/**
	 * Ends in WHERE 1 = 1 so each finder can add its conditions as AND clauses without knowing
	 * whether any came before. The column order here fixes the indexes 1 to 17 that select reads.
	 */
	private static final String SELECT = "SELECT ContentManagementId, IpOrg, ContentTypeCode, ContentCode, ContentEntityCode, ContentUUID, StatusCode, LoginAccessCode, AccessLevelCode,"
			+ " ApprovalFlag, ExpertTypeCode, ExpertId, VersionHistoryRequiredFlag, MaxSize, MaxDisplayCount, DeletePeriodUnit, DeletePeriodUnitCode FROM ContentManagement WHERE 1 = 1";

	/**
	 * Appended after all conditions, because ORDER BY must follow WHERE. It gives the finders a
	 * fixed row order, which decides the row selectContentManagement(action, criteria) returns.
	 */
	private static final String ORDER = " ORDER BY IpOrg, ContentEntityCode, ContentTypeCode, ContentCode";

	/**
	 * Runs one query and maps each row to a new bean. When nothing matches, the result is an empty
	 * list, never null; any failure is rethrown.
	 */
	private ArrayList<ContentManagementBean> select(DBAction action, String sql, Object... values) throws Exception {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			// The guard keeps the SQL text from being concatenated when debug logging is off.
			if (logger.isDebugEnabled()) logger.debug("ContentManagement SELECT SQL: \n" + sql + "\n");
			ps = action.prepareStatement(sql);
			StatementUtil.bind(ps, values);
			rs = ps.executeQuery();
			ArrayList<ContentManagementBean> result = new ArrayList<ContentManagementBean>();
			while (rs.next()) {
				ContentManagementBean bean = new ContentManagementBean();
				// Columns are read by position, so these indexes must stay in step with the SELECT
				// column list. Adding a column there means adding its index here and shifting the
				// ones after it.
				bean.setContentManagementId(StatementUtil.getInteger(rs, 1));
				bean.setIpOrg(StatementUtil.getInteger(rs, 2));
				bean.setContentTypeCode(rs.getString(3));
				bean.setContentCode(rs.getString(4));
				bean.setContentEntityCode(rs.getString(5));
				bean.setContentUUID(rs.getString(6));
				bean.setStatusCode(rs.getString(7));
				bean.setLoginAccessCode(rs.getString(8));
				bean.setAccessLevelCode(rs.getString(9));
				bean.setApprovalFlag(StatementUtil.getBoolean(rs, 10));
				bean.setExpertTypeCode(rs.getString(11));
				bean.setExpertId(StatementUtil.getInteger(rs, 12));
				bean.setVersionHistoryRequiredFlag(StatementUtil.getBoolean(rs, 13));
				bean.setMaxSize(StatementUtil.getInteger(rs, 14));
				bean.setMaxDisplayCount(StatementUtil.getInteger(rs, 15));
				bean.setDeletePeriodUnit(StatementUtil.getInteger(rs, 16));
				bean.setDeletePeriodUnitCode(rs.getString(17));
				// Reset only after all seventeen setters have run, so that filling the bean from
				// the row is not taken as an edit of it.
				bean.resetEBChangeStat();
				result.add(bean);
			}
			return result;
		} catch (Exception e) {
			logger.error("Errors occured obtaining ContentManagementBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql);
			throw e;
		} finally {
			// Runs on success and failure alike. rs, and ps too, may still be null here when
			// preparing or executing the statement threw.
			StatementUtil.close(rs, ps);
		}
	}

	/**
	 * @return every category of every organisation
	 */
	public ArrayList<ContentManagementBean> selectAllContentManagements(DBAction action) throws Exception {
		return select(action, SELECT + ORDER);
	}

	/**
	 * @return the categories and subcategories of the organisation
	 */
	public ArrayList<ContentManagementBean> selectContentManagements(DBAction action, Integer ipOrg) throws Exception {
		return select(action, SELECT + " AND IpOrg = ?" + ORDER, ipOrg);
	}

	/**
	 * @return the categories of the organisation that match the kind of content, category and
	 *         subcategory; null values match any
	 */
	public ArrayList<ContentManagementBean> selectContentManagements(DBAction action, Integer ipOrg, String contentEntityCode, String contentTypeCode, String contentCode)
			throws Exception {
		// Example: ipOrg 5 with contentEntityCode REPORT and a null category and subcategory
		// restricts only on organisation and kind of content, returning all of that organisation's
		// REPORT rows in ORDER sequence.
		StringBuffer sql = new StringBuffer(SELECT);
		List<Object> values = new ArrayList<Object>();
		StatementUtil.appendMatch(sql, values, "IpOrg", ipOrg);
		StatementUtil.appendMatch(sql, values, "ContentEntityCode", contentEntityCode);
		StatementUtil.appendMatch(sql, values, "ContentTypeCode", contentTypeCode);
		StatementUtil.appendMatch(sql, values, "ContentCode", contentCode);
		sql.append(ORDER);
		return select(action, sql.toString(), values.toArray());
	}

	/**
	 * @return the category, or null when the organisation does not have it
	 */
	public ContentManagementBean selectContentManagement(DBAction action, Integer ipOrg, String contentEntityCode, String contentTypeCode, String contentCode) throws Exception {
		// No ORDER BY here, so if more than one row matches all four values, the one returned is
		// whichever the database yields first.
		ArrayList<ContentManagementBean> list = select(action, SELECT + " AND IpOrg = ? AND ContentEntityCode = ? AND ContentTypeCode = ? AND ContentCode = ?", ipOrg,
				contentEntityCode, contentTypeCode, contentCode);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * @param criteria id, organisation, category and/or subcategory to match; null values match any
	 * @return the first category that matches, or null
	 */
	public ContentManagementBean selectContentManagement(DBAction action, ContentManagementBean criteria) throws Exception {
		// With all five criteria null, no condition is added and the result is the first row of
		// the whole table in ORDER sequence.
		StringBuffer sql = new StringBuffer(SELECT);
		List<Object> values = new ArrayList<Object>();
		StatementUtil.appendMatch(sql, values, "ContentManagementId", criteria.getContentManagementId());
		StatementUtil.appendMatch(sql, values, "IpOrg", criteria.getIpOrg());
		StatementUtil.appendMatch(sql, values, "ContentEntityCode", criteria.getContentEntityCode());
		StatementUtil.appendMatch(sql, values, "ContentTypeCode", criteria.getContentTypeCode());
		StatementUtil.appendMatch(sql, values, "ContentCode", criteria.getContentCode());
		sql.append(ORDER);
		ArrayList<ContentManagementBean> list = select(action, sql.toString(), values.toArray());
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * Inserts the category; one without an id is given the next objective id first.
	 */
	public void insertContentManagement(DBAction action, ContentManagementBean bean) throws Exception {
		// The new id is written back into the bean before the insert, so the caller holds it
		// afterwards. An id that is already set is inserted as given.
		if (bean.getContentManagementId() == null) {
			bean.setContentManagementId(com.brinorix.manager.SeqManager.getNextObjectiveId(action));
		}
		// The seventeen values follow the column list in order. The bean's change status is
		// neither checked nor reset here.
		StatementUtil.execute(action, "INSERT INTO ContentManagement (ContentManagementId, IpOrg, ContentTypeCode, ContentCode, ContentEntityCode, ContentUUID, StatusCode, LoginAccessCode,"
				+ " AccessLevelCode, ApprovalFlag, ExpertTypeCode, ExpertId, VersionHistoryRequiredFlag, MaxSize, MaxDisplayCount, DeletePeriodUnit, DeletePeriodUnitCode)"
				+ " VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?, ?)", bean.getContentManagementId(), bean.getIpOrg(), bean.getContentTypeCode(), bean.getContentCode(),
				bean.getContentEntityCode(), bean.getContentUUID(), bean.getStatusCode(), bean.getLoginAccessCode(), bean.getAccessLevelCode(), bean.getApprovalFlag(),
				bean.getExpertTypeCode(), bean.getExpertId(), bean.getVersionHistoryRequiredFlag(), bean.getMaxSize(), bean.getMaxDisplayCount(), bean.getDeletePeriodUnit(),
				bean.getDeletePeriodUnitCode());
	}

	public int updateContentManagement(DBAction action, ContentManagementBean bean) throws Exception {
		// Writes every column, not only the changed ones. ContentManagementId goes last because it
		// fills the WHERE placeholder after the sixteen SET values, and the int from
		// StatementUtil.execute is returned unchanged.
		return StatementUtil.execute(action, "UPDATE ContentManagement SET IpOrg = ?, ContentTypeCode = ?, ContentCode = ?, ContentEntityCode = ?, ContentUUID = ?, StatusCode = ?, LoginAccessCode = ?,"
				+ " AccessLevelCode = ?, ApprovalFlag = ?, ExpertTypeCode = ?, ExpertId = ?, VersionHistoryRequiredFlag = ?, MaxSize = ?, MaxDisplayCount = ?, DeletePeriodUnit = ?,"
				+ " DeletePeriodUnitCode = ? WHERE ContentManagementId = ?", bean.getIpOrg(), bean.getContentTypeCode(), bean.getContentCode(), bean.getContentEntityCode(),
				bean.getContentUUID(), bean.getStatusCode(), bean.getLoginAccessCode(), bean.getAccessLevelCode(), bean.getApprovalFlag(), bean.getExpertTypeCode(),
				bean.getExpertId(), bean.getVersionHistoryRequiredFlag(), bean.getMaxSize(), bean.getMaxDisplayCount(), bean.getDeletePeriodUnit(), bean.getDeletePeriodUnitCode(),
				bean.getContentManagementId());
	}

	public int deleteContentManagement(DBAction action, ContentManagementBean bean) throws Exception {
		// Only ContentManagementId is used to find the row; the bean's other fields play no part.
		return StatementUtil.execute(action, "DELETE FROM ContentManagement WHERE ContentManagementId = ?", bean.getContentManagementId());
	}
}
