package com.brinorix.manager;

import com.brinorix.data.OrgReferenceCodeDescBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.StatementUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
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

	private static final String DESC_SELECT = "SELECT IpOrg, RefTypeCode, RefVersion, LanguageCode, RefCode, ShortDescription, LongDescription, ScreenSortOrder FROM OrgReferenceCodeDesc WHERE 1 = 1";

	private ArrayList<OrgReferenceCodeDescBean> selectDescs(DBAction action, String sql, Object[] values) throws Exception {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			if (logger.isDebugEnabled()) logger.debug("OrgReferenceCodeDesc SELECT SQL: \n" + sql + "\n");
			ps = action.prepareStatement(sql);
			StatementUtil.bind(ps, values);
			rs = ps.executeQuery();
			ArrayList<OrgReferenceCodeDescBean> result = new ArrayList<OrgReferenceCodeDescBean>();
			while (rs.next()) {
				OrgReferenceCodeDescBean bean = new OrgReferenceCodeDescBean(StatementUtil.getInteger(rs, 1), rs.getString(2), rs.getString(3), rs.getString(4), rs.getString(5),
						rs.getString(6), rs.getString(7), StatementUtil.getInteger(rs, 8));
				bean.resetEBChangeStat();
				result.add(bean);
			}
			return result;
		} catch (Exception e) {
			logger.error("Errors occured obtaining OrgReferenceCodeDescBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql);
			throw e;
		} finally {
			StatementUtil.close(rs, ps);
		}
	}

	/**
	 * @return the descriptions that match every non-null organisation, type, code, version and
	 *         language of the criteria
	 */
	private ArrayList<OrgReferenceCodeDescBean> selectDescs(DBAction action, OrgReferenceCodeDescBean criteria) throws Exception {
		StringBuffer sql = new StringBuffer(DESC_SELECT);
		List<Object> values = new ArrayList<Object>();
		StatementUtil.appendMatch(sql, values, "IpOrg", criteria.getIpOrg());
		StatementUtil.appendMatch(sql, values, "RefTypeCode", criteria.getRefTypeCode());
		StatementUtil.appendMatch(sql, values, "RefCode", criteria.getRefCode());
		StatementUtil.appendMatch(sql, values, "RefVersion", criteria.getRefVersion());
		StatementUtil.appendMatch(sql, values, "LanguageCode", criteria.getLanguageCode());
		sql.append(" ORDER BY IpOrg, RefTypeCode, ScreenSortOrder, RefCode, LanguageCode");
		return selectDescs(action, sql.toString(), values.toArray());
	}

	private void insertDesc(DBAction action, OrgReferenceCodeDescBean bean) throws Exception {
		StatementUtil.execute(action, "INSERT INTO OrgReferenceCodeDesc (IpOrg, RefTypeCode, RefVersion, LanguageCode, RefCode, ShortDescription, LongDescription, ScreenSortOrder) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
				bean.getIpOrg(), bean.getRefTypeCode(), bean.getRefVersion(), bean.getLanguageCode(), bean.getRefCode(), bean.getShortDescription(), bean.getLongDescription(),
				bean.getScreenSortOrder());
	}

	private int updateDesc(DBAction action, OrgReferenceCodeDescBean bean) throws Exception {
		StringBuffer sql = new StringBuffer("UPDATE OrgReferenceCodeDesc SET ShortDescription = ?, LongDescription = ?, ScreenSortOrder = ? WHERE 1 = 1");
		List<Object> values = new ArrayList<Object>();
		values.add(bean.getShortDescription());
		values.add(bean.getLongDescription());
		values.add(bean.getScreenSortOrder());
		StatementUtil.appendKey(sql, values, "IpOrg", bean.getIpOrg());
		StatementUtil.appendKey(sql, values, "RefTypeCode", bean.getRefTypeCode());
		StatementUtil.appendKey(sql, values, "RefCode", bean.getRefCode());
		StatementUtil.appendKey(sql, values, "RefVersion", bean.getRefVersion());
		StatementUtil.appendKey(sql, values, "LanguageCode", bean.getLanguageCode());
		return StatementUtil.execute(action, sql.toString(), values.toArray());
	}

	/**
	 * Removes the descriptions that match every non-null organisation, type, code, version and
	 * language of the criteria.
	 */
	private int deleteDescs(DBAction action, OrgReferenceCodeDescBean criteria) throws Exception {
		StringBuffer sql = new StringBuffer("DELETE FROM OrgReferenceCodeDesc WHERE 1 = 1");
		List<Object> values = new ArrayList<Object>();
		StatementUtil.appendMatch(sql, values, "IpOrg", criteria.getIpOrg());
		StatementUtil.appendMatch(sql, values, "RefTypeCode", criteria.getRefTypeCode());
		StatementUtil.appendMatch(sql, values, "RefCode", criteria.getRefCode());
		StatementUtil.appendMatch(sql, values, "RefVersion", criteria.getRefVersion());
		StatementUtil.appendMatch(sql, values, "LanguageCode", criteria.getLanguageCode());
		return StatementUtil.execute(action, sql.toString(), values.toArray());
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
}
