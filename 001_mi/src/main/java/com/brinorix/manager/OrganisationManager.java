/*
 * Maps Organisation rows to beans and writes them back. Both single reads go through selectInto,
 * which fills a bean the caller creates, so the same query serves OrganisationBean and
 * OrganisationDisplayBean (a subtype, since it is passed as one). selectInto and the batch read
 * selectOrganisations both hand each row to read, whose column positions follow the SELECT
 * constant. Errors are logged with the SQL and rethrown, and statements are closed in finally
 * blocks.
 */
package com.brinorix.manager;

import com.brinorix.data.OrganisationBean;
import com.brinorix.data.OrganisationDisplayBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.StatementUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.log4j.Category;

/**
 * Reads and writes the Organisation table: the primary organisation and the client organisations.
 */
public class OrganisationManager {

	/** Log4J instance for logging */
	static Category logger = Category.getInstance(OrganisationManager.class.getName());

	/**
	 * read takes the values by position 1 to 8, so reordering or adding columns here means
	 * changing read to match.
	 */
	private static final String SELECT = "SELECT IpOrg, OrgName, TradingName, OrgTypeCode, MemberTypeCode, AuthorisationTypeCode, LocalTimeZoneCode, Soundex FROM Organisation";

	/**
	 * Copies one row into an existing bean; resetEBChangeStat is called after all eight setters so
	 * it covers every loaded value.
	 */
	private void read(ResultSet rs, OrganisationBean bean) throws SQLException {
		bean.setIpOrg(StatementUtil.getInteger(rs, 1));
		bean.setOrgName(rs.getString(2));
		bean.setTradingName(rs.getString(3));
		bean.setOrgTypeCode(rs.getString(4));
		bean.setMemberTypeCode(rs.getString(5));
		bean.setAuthorisationTypeCode(rs.getString(6));
		bean.setLocalTimeZoneCode(rs.getString(7));
		bean.setSoundex(rs.getString(8));
		bean.resetEBChangeStat();
	}

	/**
	 * @return the organisation, or null when there is none with the id
	 */
	public OrganisationBean selectOrganisation(DBAction action, Integer ipOrg) throws Exception {
		OrganisationBean bean = new OrganisationBean();
		// The bean is discarded and null returned when no row has the id.
		return selectInto(action, ipOrg, bean) ? bean : null;
	}

	/**
	 * @return the organisation as a display bean, or null when there is none with the id
	 */
	public OrganisationDisplayBean selectOrgDisplay(DBAction action, Integer ipOrg) throws Exception {
		OrganisationDisplayBean bean = new OrganisationDisplayBean();
		return selectInto(action, ipOrg, bean) ? bean : null;
	}

	/**
	 * Returns false without touching the bean when no row matches; otherwise only the first row is
	 * copied into it.
	 */
	private boolean selectInto(DBAction action, Integer ipOrg, OrganisationBean bean) throws Exception {
		String sql = SELECT + " WHERE IpOrg = ?";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = action.prepareStatement(sql);
			StatementUtil.bind(ps, ipOrg);
			rs = ps.executeQuery();
			if (!rs.next()) {
				return false;
			}
			read(rs, bean);
			return true;
		} catch (Exception e) {
			logger.error("Errors occured obtaining OrganisationBean: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql);
			throw e;
		} finally {
			StatementUtil.close(rs, ps);
		}
	}

	/**
	 * @return organisation id to organisation, for the ids that exist
	 */
	public Map<Integer, OrganisationBean> selectOrganisations(DBAction action, List<Integer> ipOrgs) throws Exception {
		Map<Integer, OrganisationBean> result = new HashMap<Integer, OrganisationBean>();
		// A null or empty list returns an empty map before any SQL is built, which also avoids an
		// empty IN () list.
		if (ipOrgs == null || ipOrgs.isEmpty()) {
			return result;
		}
		StringBuffer sql = new StringBuffer(SELECT);
		sql.append(" WHERE IpOrg IN (");
		// Adds one placeholder per id; the ids are bound in list order by the bind call below.
		StatementUtil.appendMarks(sql, ipOrgs.size());
		sql.append(")");
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = action.prepareStatement(sql.toString());
			StatementUtil.bind(ps, ipOrgs.toArray());
			rs = ps.executeQuery();
			while (rs.next()) {
				OrganisationBean bean = new OrganisationBean();
				read(rs, bean);
				// Ids with no row are simply absent from the map, and an id listed twice still
				// yields one entry.
				result.put(bean.getIpOrg(), bean);
			}
			return result;
		} catch (Exception e) {
			logger.error("Errors occured obtaining OrganisationBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql);
			throw e;
		} finally {
			StatementUtil.close(rs, ps);
		}
	}

	public void insertOrganisation(DBAction action, OrganisationBean bean) throws Exception {
		StatementUtil.execute(action, "INSERT INTO Organisation (IpOrg, OrgName, TradingName, OrgTypeCode, MemberTypeCode, AuthorisationTypeCode, LocalTimeZoneCode, Soundex) VALUES (?, ?, ?, ?, ?, ?, ?, ?)",
				bean.getIpOrg(), bean.getOrgName(), bean.getTradingName(), bean.getOrgTypeCode(), bean.getMemberTypeCode(), bean.getAuthorisationTypeCode(),
				bean.getLocalTimeZoneCode(), bean.getSoundex());
	}

	/**
	 * Writes every value of the organisation (a display bean's extra values are not stored here).
	 */
	public int updateOrganisation(DBAction action, OrganisationBean bean) throws Exception {
		// IpOrg is bound last because its placeholder is the last one, in the WHERE clause.
		return StatementUtil.execute(action, "UPDATE Organisation SET OrgName = ?, TradingName = ?, OrgTypeCode = ?, MemberTypeCode = ?, AuthorisationTypeCode = ?, LocalTimeZoneCode = ?, Soundex = ? WHERE IpOrg = ?",
				bean.getOrgName(), bean.getTradingName(), bean.getOrgTypeCode(), bean.getMemberTypeCode(), bean.getAuthorisationTypeCode(), bean.getLocalTimeZoneCode(),
				bean.getSoundex(), bean.getIpOrg());
	}
}
