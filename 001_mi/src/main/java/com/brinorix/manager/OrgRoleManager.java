package com.brinorix.manager;

import com.brinorix.data.OrgRoleBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.StatementUtil;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.ArrayList;

import org.apache.log4j.Category;

/**
 * Reads and writes the OrgRole table: the roles of each organisation. The short and long description
 * of a role are those of its ROLE reference code (OrgReferenceCodeDesc, language EN), which are
 * written by the reference code managers.
 */
public class OrgRoleManager {

	/** Log4J instance for logging */
	static Category logger = Category.getInstance(OrgRoleManager.class.getName());

	private static final String SELECT = "SELECT r.IpOrg, r.RoleCode, r.IpOwner, r.DefaultFlag, r.GuestFlag, r.MandatoryFlag, d.ShortDescription, d.LongDescription"
			+ " FROM OrgRole r LEFT OUTER JOIN OrgReferenceCodeDesc d ON d.IpOrg = r.IpOrg AND d.RefTypeCode = 'ROLE' AND d.RefCode = r.RoleCode AND d.LanguageCode = 'EN'";

	private OrgRoleBean read(ResultSet rs) throws SQLException {
		OrgRoleBean bean = new OrgRoleBean();
		bean.setIpOrg(StatementUtil.getInteger(rs, 1));
		bean.setRoleCode(rs.getString(2));
		bean.setIpOwner(StatementUtil.getInteger(rs, 3));
		bean.setDefaultFlag(StatementUtil.getBoolean(rs, 4));
		bean.setGuestFlag(StatementUtil.getBoolean(rs, 5));
		bean.setMandatoryFlag(StatementUtil.getBoolean(rs, 6));
		bean.setShortDescription(rs.getString(7));
		bean.setLongDescription(rs.getString(8));
		bean.resetEBChangeStat();
		return bean;
	}

	private ArrayList<OrgRoleBean> select(DBAction action, String sql, Object... values) throws Exception {
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			if (logger.isDebugEnabled()) logger.debug("OrgRole SELECT SQL: \n" + sql + "\n");
			ps = action.prepareStatement(sql);
			StatementUtil.bind(ps, values);
			rs = ps.executeQuery();
			ArrayList<OrgRoleBean> result = new ArrayList<OrgRoleBean>();
			while (rs.next()) {
				result.add(read(rs));
			}
			return result;
		} catch (Exception e) {
			logger.error("Errors occured obtaining OrgRoleBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql);
			throw e;
		} finally {
			StatementUtil.close(rs, ps);
		}
	}

	/**
	 * @param ipOrg the organisation, or null for the roles of every organisation
	 * @return the roles, ordered by organisation and description
	 */
	public ArrayList<OrgRoleBean> selectOrgRoles(DBAction action, Integer ipOrg) throws Exception {
		if (ipOrg == null) {
			return select(action, SELECT + " ORDER BY r.IpOrg, d.ShortDescription, r.RoleCode");
		}
		return select(action, SELECT + " WHERE r.IpOrg = ? ORDER BY d.ShortDescription, r.RoleCode", ipOrg);
	}

	/**
	 * @param ipOwner the owner whose default role is wanted; a role without owner serves any
	 * @return the code of the default role of the organisation for the owner, or null when there
	 *         is none
	 */
	public String selectDefaultOrgRole(DBAction action, Integer ipOrg, Integer ipOwner) throws Exception {
		ArrayList<OrgRoleBean> roles = select(action, SELECT + " WHERE r.IpOrg = ? AND r.DefaultFlag = TRUE AND (r.IpOwner IS NULL OR r.IpOwner = ?) ORDER BY r.IpOwner DESC", ipOrg, ipOwner);
		return roles.isEmpty() ? null : roles.get(0).getRoleCode();
	}

	/**
	 * @return the guest role of the organisation, or null when it has none
	 */
	public OrgRoleBean selectGuestRole(DBAction action, Integer ipOrg) throws Exception {
		ArrayList<OrgRoleBean> roles = select(action, SELECT + " WHERE r.IpOrg = ? AND r.GuestFlag = TRUE", ipOrg);
		return roles.isEmpty() ? null : roles.get(0);
	}

	public void insertOrgRole(DBAction action, OrgRoleBean bean) throws Exception {
		StatementUtil.execute(action, "INSERT INTO OrgRole (IpOrg, RoleCode, IpOwner, DefaultFlag, GuestFlag, MandatoryFlag) VALUES (?, ?, ?, ?, ?, ?)",
				bean.getIpOrg(), bean.getRoleCode(), bean.getIpOwner(), bean.getDefaultFlag(), bean.getGuestFlag(), bean.getMandatoryFlag());
	}

	public int updateOrgRole(DBAction action, OrgRoleBean bean) throws Exception {
		return StatementUtil.execute(action, "UPDATE OrgRole SET IpOwner = ?, DefaultFlag = ?, GuestFlag = ?, MandatoryFlag = ? WHERE IpOrg = ? AND RoleCode = ?",
				bean.getIpOwner(), bean.getDefaultFlag(), bean.getGuestFlag(), bean.getMandatoryFlag(), bean.getIpOrg(), bean.getRoleCode());
	}

	public int deleteOrgRole(DBAction action, OrgRoleBean bean) throws Exception {
		return StatementUtil.execute(action, "DELETE FROM OrgRole WHERE IpOrg = ? AND RoleCode = ?", bean.getIpOrg(), bean.getRoleCode());
	}
}
