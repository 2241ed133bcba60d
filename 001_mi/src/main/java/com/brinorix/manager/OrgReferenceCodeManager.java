package com.brinorix.manager;

import com.brinorix.data.OrgReferenceCodeBean;
import com.brinorix.data.OrgReferenceCodeComboBean;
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
 * Reads and writes the OrgReferenceCode table: the reference codes (report categories, roles, tags,
 * field categories, ...) each organisation uses, with their version, order, value range, colour and
 * image. Codes are listed joined with their descriptions (OrgReferenceCodeDesc); the default language
 * of the descriptions is EN.
 */
public class OrgReferenceCodeManager {

	/** Log4J instance for logging */
	static Category logger = Category.getInstance(OrgReferenceCodeManager.class.getName());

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

	/** language of the default descriptions */
	private static final String DEFAULT_LANGUAGE = "EN";

	private static final String SELECT = "SELECT IpOrg, RefTypeCode, RefVersion, RefCode, ScreenSortOrder, RefLowValue, RefHighValue, Colour, ImageId FROM OrgReferenceCode WHERE 1 = 1";

	private ArrayList<OrgReferenceCodeBean> select(DBAction action, String sql, Object[] values) throws Exception {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			if (logger.isDebugEnabled()) logger.debug("OrgReferenceCode SELECT SQL: \n" + sql + "\n");
			ps = action.prepareStatement(sql);
			bind(ps, values);
			rs = ps.executeQuery();
			ArrayList<OrgReferenceCodeBean> result = new ArrayList<OrgReferenceCodeBean>();
			while (rs.next()) {
				OrgReferenceCodeBean bean = new OrgReferenceCodeBean(getInteger(rs, 1), rs.getString(2), rs.getString(3), rs.getString(4), getInteger(rs, 5),
						rs.getBigDecimal(6), rs.getBigDecimal(7), rs.getString(8), getInteger(rs, 9));
				bean.resetEBChangeStat();
				result.add(bean);
			}
			return result;
		} catch (Exception e) {
			logger.error("Errors occured obtaining OrgReferenceCodeBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql);
			throw e;
		} finally {
			close(rs, ps);
		}
	}

	/**
	 * @return the codes that match every non-null organisation, type, code and version of the
	 *         criteria, in screen order
	 */
	public ArrayList<OrgReferenceCodeBean> selectOrgReferenceCodes(DBAction action, OrgReferenceCodeBean criteria) throws Exception {
		StringBuffer sql = new StringBuffer(SELECT);
		List<Object> values = new ArrayList<Object>();
		appendMatch(sql, values, "IpOrg", criteria.getIpOrg());
		appendMatch(sql, values, "RefTypeCode", criteria.getRefTypeCode());
		appendMatch(sql, values, "RefCode", criteria.getRefCode());
		appendMatch(sql, values, "RefVersion", criteria.getRefVersion());
		sql.append(" ORDER BY IpOrg, RefTypeCode, ScreenSortOrder, RefCode");
		return select(action, sql.toString(), values.toArray());
	}

	/**
	 * @return the first code that matches every non-null value of the criteria, or null
	 */
	public OrgReferenceCodeBean selectOrgReferenceCode(DBAction action, OrgReferenceCodeBean criteria) throws Exception {
		ArrayList<OrgReferenceCodeBean> list = selectOrgReferenceCodes(action, criteria);
		return list.isEmpty() ? null : list.get(0);
	}

	/**
	 * @return the code of the type of the organisation, or null when it does not have it
	 */
	public OrgReferenceCodeBean selectOrgReferenceCode(DBAction action, Integer ipOrg, String refTypeCode, String refCode) throws Exception {
		OrgReferenceCodeBean criteria = new OrgReferenceCodeBean();
		criteria.setIpOrg(ipOrg);
		criteria.setRefTypeCode(refTypeCode);
		criteria.setRefCode(refCode);
		return selectOrgReferenceCode(action, criteria);
	}

	/**
	 * Lists codes joined with their descriptions.
	 * 
	 * @param refCode the code, or null for every code of the type
	 * @param refTypeCode the type of the codes
	 * @param refVersion the version, or null for any
	 * @param includeDefault with no language given: true for the default (EN) descriptions only,
	 *            false for the descriptions in every other language
	 * @param languageCode the language of the descriptions, or null (see includeDefault)
	 * @return one entry per code and description language, in screen order; a code without a
	 *         description in the default language is listed with empty descriptions
	 */
	public ArrayList<OrgReferenceCodeComboBean> selectOrgReferenceCodeCombo(DBAction action, Integer ipOrg, String refCode, String refTypeCode, String refVersion, boolean includeDefault,
			String languageCode) throws Exception {
		StringBuffer sql = new StringBuffer("SELECT c.IpOrg, c.RefTypeCode, c.RefCode, c.RefVersion, c.ScreenSortOrder, c.RefLowValue, c.RefHighValue, c.Colour, c.ImageId,"
				+ " d.LanguageCode, d.ShortDescription, d.LongDescription FROM OrgReferenceCode c");
		List<Object> values = new ArrayList<Object>();
		String joinCondition = " ON d.IpOrg = c.IpOrg AND d.RefTypeCode = c.RefTypeCode AND d.RefCode = c.RefCode";
		if (languageCode != null) {
			sql.append(" LEFT OUTER JOIN OrgReferenceCodeDesc d").append(joinCondition).append(" AND d.LanguageCode = ?");
			values.add(languageCode);
		} else if (includeDefault) {
			sql.append(" LEFT OUTER JOIN OrgReferenceCodeDesc d").append(joinCondition).append(" AND d.LanguageCode = ?");
			values.add(DEFAULT_LANGUAGE);
		} else {
			sql.append(" INNER JOIN OrgReferenceCodeDesc d").append(joinCondition).append(" AND d.LanguageCode <> ?");
			values.add(DEFAULT_LANGUAGE);
		}
		sql.append(" WHERE c.IpOrg = ? AND c.RefTypeCode = ?");
		values.add(ipOrg);
		values.add(refTypeCode);
		appendMatch(sql, values, "c.RefCode", refCode);
		appendMatch(sql, values, "c.RefVersion", refVersion);
		sql.append(" ORDER BY c.ScreenSortOrder, c.RefCode, d.LanguageCode");
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = action.prepareStatement(sql.toString());
			bind(ps, values.toArray());
			rs = ps.executeQuery();
			ArrayList<OrgReferenceCodeComboBean> result = new ArrayList<OrgReferenceCodeComboBean>();
			while (rs.next()) {
				OrgReferenceCodeComboBean bean = new OrgReferenceCodeComboBean();
				bean.setIpOrg(getInteger(rs, 1));
				bean.setRefTypeCode(rs.getString(2));
				bean.setRefCode(rs.getString(3));
				bean.setRefVersion(rs.getString(4));
				bean.setScreenSortOrder(getInteger(rs, 5));
				bean.setRefLowValue(rs.getBigDecimal(6));
				bean.setRefHighValue(rs.getBigDecimal(7));
				bean.setColour(rs.getString(8));
				bean.setImageId(getInteger(rs, 9));
				bean.setLanguageCode(rs.getString(10));
				bean.setShortDescription(rs.getString(11));
				bean.setLongDescription(rs.getString(12));
				bean.resetEBChangeStat();
				result.add(bean);
			}
			return result;
		} catch (Exception e) {
			logger.error("Errors occured obtaining OrgReferenceCodeComboBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql);
			throw e;
		} finally {
			close(rs, ps);
		}
	}

	/**
	 * @return the descriptions of a code in every language
	 */
	public ArrayList<OrgReferenceCodeDescBean> selectOrgRefCodeTranslations(DBAction action, Integer ipOrg, String refTypeCode, String refCode, String refVersion) throws Exception {
		OrgReferenceCodeDescBean criteria = new OrgReferenceCodeDescBean();
		criteria.setIpOrg(ipOrg);
		criteria.setRefTypeCode(refTypeCode);
		criteria.setRefCode(refCode);
		criteria.setRefVersion(refVersion);
		return selectDescs(action, criteria);
	}

	/**
	 * @return the description of a code in one language, or null when there is none
	 */
	public OrgReferenceCodeDescBean selectOrgRefCodeDesc(DBAction action, Integer ipOrg, String refCode, String refTypeCode, String refVersion, String languageCode) throws Exception {
		OrgReferenceCodeDescBean criteria = new OrgReferenceCodeDescBean();
		criteria.setIpOrg(ipOrg);
		criteria.setRefTypeCode(refTypeCode);
		criteria.setRefCode(refCode);
		criteria.setRefVersion(refVersion);
		criteria.setLanguageCode(languageCode);
		ArrayList<OrgReferenceCodeDescBean> list = selectDescs(action, criteria);
		return list.isEmpty() ? null : list.get(0);
	}

	public void insertOrgReferenceCode(DBAction action, OrgReferenceCodeBean bean) throws Exception {
		execute(action, "INSERT INTO OrgReferenceCode (IpOrg, RefTypeCode, RefVersion, RefCode, ScreenSortOrder, RefLowValue, RefHighValue, Colour, ImageId) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
				bean.getIpOrg(), bean.getRefTypeCode(), bean.getRefVersion(), bean.getRefCode(), bean.getScreenSortOrder(), bean.getRefLowValue(), bean.getRefHighValue(),
				bean.getColour(), bean.getImageId());
	}

	/**
	 * Writes the order, value range, colour and image of the code known by organisation, type,
	 * code and version.
	 */
	public int updateOrgReferenceCode(DBAction action, OrgReferenceCodeBean bean) throws Exception {
		StringBuffer sql = new StringBuffer("UPDATE OrgReferenceCode SET ScreenSortOrder = ?, RefLowValue = ?, RefHighValue = ?, Colour = ?, ImageId = ? WHERE 1 = 1");
		List<Object> values = new ArrayList<Object>();
		values.add(bean.getScreenSortOrder());
		values.add(bean.getRefLowValue());
		values.add(bean.getRefHighValue());
		values.add(bean.getColour());
		values.add(bean.getImageId());
		appendKey(sql, values, "IpOrg", bean.getIpOrg());
		appendKey(sql, values, "RefTypeCode", bean.getRefTypeCode());
		appendKey(sql, values, "RefCode", bean.getRefCode());
		appendKey(sql, values, "RefVersion", bean.getRefVersion());
		return execute(action, sql.toString(), values.toArray());
	}

	/**
	 * Removes the codes that match every non-null organisation, type, code and version of the
	 * criteria.
	 */
	public int deleteOrgReferenceCode(DBAction action, OrgReferenceCodeBean criteria) throws Exception {
		StringBuffer sql = new StringBuffer("DELETE FROM OrgReferenceCode WHERE 1 = 1");
		List<Object> values = new ArrayList<Object>();
		appendMatch(sql, values, "IpOrg", criteria.getIpOrg());
		appendMatch(sql, values, "RefTypeCode", criteria.getRefTypeCode());
		appendMatch(sql, values, "RefCode", criteria.getRefCode());
		appendMatch(sql, values, "RefVersion", criteria.getRefVersion());
		return execute(action, sql.toString(), values.toArray());
	}

	/**
	 * Removes every version of one code of the organisation.
	 */
	public int deleteOrgReferenceCodebyCode(DBAction action, Integer ipOrg, String refTypeCode, String refCode) throws Exception {
		return execute(action, "DELETE FROM OrgReferenceCode WHERE IpOrg = ? AND RefTypeCode = ? AND RefCode = ?", ipOrg, refTypeCode, refCode);
	}

	public void insertReferenceCodeDesc(DBAction action, OrgReferenceCodeDescBean bean) throws Exception {
		insertDesc(action, bean);
	}

	public int updateReferenceCodeDesc(DBAction action, OrgReferenceCodeDescBean bean) throws Exception {
		return updateDesc(action, bean);
	}

	/**
	 * Removes the descriptions that match every non-null value of the criteria.
	 */
	public int deleteOrgReferenceCodeDesc(DBAction action, OrgReferenceCodeDescBean criteria) throws Exception {
		return deleteDescs(action, criteria);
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
