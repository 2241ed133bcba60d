package com.brinorix.manager;

import com.brinorix.data.OrgReferenceCodeDescBean;
import com.brinorix.util.DBAction;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
import java.util.ArrayList;
import java.util.List;

import org.apache.log4j.Category;

/**
 * Reads and writes the OrgReferenceCodeDesc table: the short and long descriptions of the reference
 * codes of each organisation, one row per language.
 */
public class OrgReferenceCodeDescManager {

	/** Log4J instance for logging */
	static Category logger = Category.getInstance(OrgReferenceCodeDescManager.class.getName());

	/**
	 * Appends " AND column = ?" for a value, or " AND column IS NULL" when the value is null.
	 */
	private static void appendKey(StringBuffer sql, List<Object> values, String column, Object value) {
		if (value == null) {
			sql.append(" AND ").append(column).append(" IS NULL");
		} else {
			sql.append(" AND ").append(column).append(" = ?");
			values.add(value);
		}
	}

	/**
	 * Appends " AND column = ?" for a value; a null value matches any.
	 */
	private static void appendMatch(StringBuffer sql, List<Object> values, String column, Object value) {
		if (value != null) {
			sql.append(" AND ").append(column).append(" = ?");
			values.add(value);
		}
	}

	private static final String DESC_SELECT = "SELECT IpOrg, RefTypeCode, RefVersion, LanguageCode, RefCode, ShortDescription, LongDescription, ScreenSortOrder FROM OrgReferenceCodeDesc WHERE 1 = 1";

	private ArrayList<OrgReferenceCodeDescBean> selectDescs(DBAction action, String sql, Object[] values) throws Exception {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			if (logger.isDebugEnabled()) logger.debug("OrgReferenceCodeDesc SELECT SQL: \n" + sql + "\n");
			ps = action.prepareStatement(sql);
			bind(ps, values);
			rs = ps.executeQuery();
			ArrayList<OrgReferenceCodeDescBean> result = new ArrayList<OrgReferenceCodeDescBean>();
			while (rs.next()) {
				OrgReferenceCodeDescBean bean = new OrgReferenceCodeDescBean(getInteger(rs, 1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5),
						rs.getString(6), rs.getString(7), getInteger(rs, 8));
				bean.resetEBChangeStat();
				result.add(bean);
			}
			return result;
		} catch (Exception e) {
			logger.error("Errors occured obtaining OrgReferenceCodeDescBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql);
			throw e;
		} finally {
			close(rs, ps);
		}
	}

	/**
	 * @return the descriptions that match every non-null organisation, type, code, version and
	 *         language of the criteria
	 */
	private ArrayList<OrgReferenceCodeDescBean> selectDescs(DBAction action, OrgReferenceCodeDescBean criteria) throws Exception {
		StringBuffer sql = new StringBuffer(DESC_SELECT);
		List<Object> values = new ArrayList<Object>();
		appendMatch(sql, values, "IpOrg", criteria.getIpOrg());
		appendMatch(sql, values, "RefTypeCode", criteria.getRefTypeCode());
		appendMatch(sql, values, "RefCode", criteria.getRefCode());
		appendMatch(sql, values, "RefVersion", criteria.getRefVersion());
		appendMatch(sql, values, "LanguageCode", criteria.getLanguageCode());
		sql.append(" ORDER BY IpOrg, RefTypeCode, ScreenSortOrder, RefCode, LanguageCode");
		return selectDescs(action, sql.toString(), values.toArray());
	}

	private void insertDesc(DBAction action, OrgReferenceCodeDescBean bean) throws Exception {
		execute(action, "INSERT INTO OrgReferenceCodeDesc (IpOrg, RefTypeCode, RefVersion, LanguageCode, RefCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
				bean.getIpOrg(), bean.getRefTypeCode(), bean.getRefVersion(), bean.getLanguageCode(), bean.getRefCode(), bean.getShortDescription(), bean.getLongDescription(),
				bean.getScreenSortOrder());
	}

	private int updateDesc(DBAction action, OrgReferenceCodeDescBean bean) throws Exception {
		StringBuffer sql = new StringBuffer("UPDATE OrgReferenceCodeDesc SET ShortDescription = ?, LongDescription = ?, ScreenSortOrder = ? WHERE 1 = 1");
		List<Object> values = new ArrayList<Object>();
		values.add(bean.getShortDescription());
		values.add(bean.getLongDescription());
		values.add(bean.getScreenSortOrder());
		appendKey(sql, values, "IpOrg", bean.getIpOrg());
		appendKey(sql, values, "RefTypeCode", bean.getRefTypeCode());
		appendKey(sql, values, "RefCode", bean.getRefCode());
		appendKey(sql, values, "RefVersion", bean.getRefVersion());
		appendKey(sql, values, "LanguageCode", bean.getLanguageCode());
		return execute(action, sql.toString(), values.toArray());
	}

	/**
	 * Removes the descriptions that match every non-null organisation, type, code, version and
	 * language of the criteria.
	 */
	private int deleteDescs(DBAction action, OrgReferenceCodeDescBean criteria) throws Exception {
		StringBuffer sql = new StringBuffer("DELETE FROM OrgReferenceCodeDesc WHERE 1 = 1");
		List<Object> values = new ArrayList<Object>();
		appendMatch(sql, values, "IpOrg", criteria.getIpOrg());
		appendMatch(sql, values, "RefTypeCode", criteria.getRefTypeCode());
		appendMatch(sql, values, "RefCode", criteria.getRefCode());
		appendMatch(sql, values, "RefVersion", criteria.getRefVersion());
		appendMatch(sql, values, "LanguageCode", criteria.getLanguageCode());
		return execute(action, sql.toString(), values.toArray());
	}

	/**
	 * @param criteria organisation, type, code, language and (when set) version of the description
	 * @return the description, or null when there is none
	 */
	public OrgReferenceCodeDescBean selectOrgReferenceCodeDesc(DBAction action, OrgReferenceCodeDescBean criteria) throws Exception {
		ArrayList<OrgReferenceCodeDescBean> list = selectDescs(action, criteria);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * @return the descriptions that match every non-null value of the criteria
	 */
	public ArrayList<OrgReferenceCodeDescBean> selectOrgReferenceCodeDescs(DBAction action, OrgReferenceCodeDescBean criteria) throws Exception {
		return selectDescs(action, criteria);
	}

	/**
	 * @return the descriptions of every code of one type of the organisation, in every language
	 */
	public ArrayList<OrgReferenceCodeDescBean> selectOrgReferenceCodeDescs(DBAction action, Integer ipOrg, String refTypeCode) throws Exception {
		OrgReferenceCodeDescBean criteria = new OrgReferenceCodeDescBean();
		criteria.setIpOrg(ipOrg);
		criteria.setRefTypeCode(refTypeCode);
		return selectDescs(action, criteria);
	}

	public void insertOrgReferenceCodeDesc(DBAction action, OrgReferenceCodeDescBean bean) throws Exception {
		insertDesc(action, bean);
	}

	/**
	 * Writes the descriptions and sort order of the row known by organisation, type, code, version
	 * and language.
	 */
	public int updateOrgReferenceCodeDesc(DBAction action, OrgReferenceCodeDescBean bean) throws Exception {
		return updateDesc(action, bean);
	}

	/**
	 * Removes the descriptions that match every non-null value of the bean (all languages when it
	 * names none).
	 */
	public int deleteOrgReferenceCodeDesc(DBAction action, OrgReferenceCodeDescBean bean) throws Exception {
		return deleteDescs(action, bean);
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
