package com.brinorix.manager;

import com.brinorix.data.OrgReferenceCodeBean;
import com.brinorix.data.OrgReferenceCodeComboBean;
import com.brinorix.data.OrgReferenceCodeDescBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.StatementUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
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

	/** the descriptions are read and written by their own manager */
	private final OrgReferenceCodeDescManager descManager = new OrgReferenceCodeDescManager();

	/** language of the default descriptions */
	private static final String DEFAULT_LANGUAGE = "EN";

	private static final String SELECT = "SELECT IpOrg, RefTypeCode, RefVersion, RefCode, ScreenSortOrder, RefLowValue, RefHighValue, Colour, ImageId FROM OrgReferenceCode WHERE 1 = 1";

	private ArrayList<OrgReferenceCodeBean> select(DBAction action, String sql, Object[] values) throws Exception {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			if (logger.isDebugEnabled()) logger.debug("OrgReferenceCode SELECT SQL: \n" + sql + "\n");
			ps = action.prepareStatement(sql);
			StatementUtil.bind(ps, values);
			rs = ps.executeQuery();
			ArrayList<OrgReferenceCodeBean> result = new ArrayList<OrgReferenceCodeBean>();
			while (rs.next()) {
				OrgReferenceCodeBean bean = new OrgReferenceCodeBean(StatementUtil.getInteger(rs, 1), rs.getString(2), rs.getString(3), rs.getString(4), StatementUtil.getInteger(rs, 5),
						rs.getBigDecimal(6), rs.getBigDecimal(7), rs.getString(8), StatementUtil.getInteger(rs, 9));
				bean.resetEBChangeStat();
				result.add(bean);
			}
			return result;
		} catch (Exception e) {
			logger.error("Errors occured obtaining OrgReferenceCodeBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql);
			throw e;
		} finally {
			StatementUtil.close(rs, ps);
		}
	}

	/**
	 * @return the codes that match every non-null organisation, type, code and version of the
	 *         criteria, in screen order
	 */
	public ArrayList<OrgReferenceCodeBean> selectOrgReferenceCodes(DBAction action, OrgReferenceCodeBean criteria) throws Exception {
		StringBuffer sql = new StringBuffer(SELECT);
		List<Object> values = new ArrayList<Object>();
		StatementUtil.appendMatch(sql, values, "IpOrg", criteria.getIpOrg());
		StatementUtil.appendMatch(sql, values, "RefTypeCode", criteria.getRefTypeCode());
		StatementUtil.appendMatch(sql, values, "RefCode", criteria.getRefCode());
		StatementUtil.appendMatch(sql, values, "RefVersion", criteria.getRefVersion());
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
		String joinCondition = " ON d.IpOrg = c.IpOrg AND d.RefTypeCode = c.RefTypeCode AND d.RefCode = c.RefCode AND (d.RefVersion = c.RefVersion OR (d.RefVersion IS NULL AND c.RefVersion IS NULL))";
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
		StatementUtil.appendMatch(sql, values, "c.RefCode", refCode);
		StatementUtil.appendMatch(sql, values, "c.RefVersion", refVersion);
		sql.append(" ORDER BY c.ScreenSortOrder, c.RefCode, d.LanguageCode");
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = action.prepareStatement(sql.toString());
			StatementUtil.bind(ps, values.toArray());
			rs = ps.executeQuery();
			ArrayList<OrgReferenceCodeComboBean> result = new ArrayList<OrgReferenceCodeComboBean>();
			while (rs.next()) {
				OrgReferenceCodeComboBean bean = new OrgReferenceCodeComboBean();
				bean.setIpOrg(StatementUtil.getInteger(rs, 1));
				bean.setRefTypeCode(rs.getString(2));
				bean.setRefCode(rs.getString(3));
				bean.setRefVersion(rs.getString(4));
				bean.setScreenSortOrder(StatementUtil.getInteger(rs, 5));
				bean.setRefLowValue(rs.getBigDecimal(6));
				bean.setRefHighValue(rs.getBigDecimal(7));
				bean.setColour(rs.getString(8));
				bean.setImageId(StatementUtil.getInteger(rs, 9));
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
			StatementUtil.close(rs, ps);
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
		return descManager.selectOrgReferenceCodeDescs(action, criteria);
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
		ArrayList<OrgReferenceCodeDescBean> list = descManager.selectOrgReferenceCodeDescs(action, criteria);
		return list.isEmpty() ? null : list.get(0);
	}

	public void insertOrgReferenceCode(DBAction action, OrgReferenceCodeBean bean) throws Exception {
		StatementUtil.execute(action, "INSERT INTO OrgReferenceCode (IpOrg, RefTypeCode, RefVersion, RefCode, ScreenSortOrder, RefLowValue, RefHighValue, Colour, ImageId) VALUES (?, ?, ?, ?, ?, ?, ?, ?, ?)",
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
		StatementUtil.appendKey(sql, values, "IpOrg", bean.getIpOrg());
		StatementUtil.appendKey(sql, values, "RefTypeCode", bean.getRefTypeCode());
		StatementUtil.appendKey(sql, values, "RefCode", bean.getRefCode());
		StatementUtil.appendKey(sql, values, "RefVersion", bean.getRefVersion());
		return StatementUtil.execute(action, sql.toString(), values.toArray());
	}

	/**
	 * Removes the codes that match every non-null organisation, type, code and version of the
	 * criteria.
	 */
	public int deleteOrgReferenceCode(DBAction action, OrgReferenceCodeBean criteria) throws Exception {
		StringBuffer sql = new StringBuffer("DELETE FROM OrgReferenceCode WHERE 1 = 1");
		List<Object> values = new ArrayList<Object>();
		StatementUtil.appendMatch(sql, values, "IpOrg", criteria.getIpOrg());
		StatementUtil.appendMatch(sql, values, "RefTypeCode", criteria.getRefTypeCode());
		StatementUtil.appendMatch(sql, values, "RefCode", criteria.getRefCode());
		StatementUtil.appendMatch(sql, values, "RefVersion", criteria.getRefVersion());
		return StatementUtil.execute(action, sql.toString(), values.toArray());
	}

	/**
	 * Removes every version of one code of the organisation.
	 */
	public int deleteOrgReferenceCodebyCode(DBAction action, Integer ipOrg, String refTypeCode, String refCode) throws Exception {
		return StatementUtil.execute(action, "DELETE FROM OrgReferenceCode WHERE IpOrg = ? AND RefTypeCode = ? AND RefCode = ?", ipOrg, refTypeCode, refCode);
	}

	public void insertReferenceCodeDesc(DBAction action, OrgReferenceCodeDescBean bean) throws Exception {
		descManager.insertOrgReferenceCodeDesc(action, bean);
	}

	public int updateReferenceCodeDesc(DBAction action, OrgReferenceCodeDescBean bean) throws Exception {
		return descManager.updateOrgReferenceCodeDesc(action, bean);
	}

	/**
	 * Removes the descriptions that match every non-null value of the criteria.
	 */
	public int deleteOrgReferenceCodeDesc(DBAction action, OrgReferenceCodeDescBean criteria) throws Exception {
		return descManager.deleteOrgReferenceCodeDesc(action, criteria);
	}
}
