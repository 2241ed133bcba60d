package com.brinorix.manager;

import com.brinorix.data.OrgRoleBean;
import com.brinorix.util.DBAction;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Types;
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
		bean.setIpOrg(getInteger(rs, 1));
		bean.setRoleCode(rs.getString(2));
		bean.setIpOwner(getInteger(rs, 3));
		bean.setDefaultFlag(getBoolean(rs, 4));
		bean.setGuestFlag(getBoolean(rs, 5));
		bean.setMandatoryFlag(getBoolean(rs, 6));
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
			bind(ps, values);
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
			close(rs, ps);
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
		execute(action, "INSERT INTO OrgRole (IpOrg, RoleCode, IpOwner, DefaultFlag, GuestFlag, MandatoryFlag) VALUES (?, ?, ?, ?, ?, ?)",
				bean.getIpOrg(), bean.getRoleCode(), bean.getIpOwner(), bean.getDefaultFlag(), bean.getGuestFlag(), bean.getMandatoryFlag());
	}

	public int updateOrgRole(DBAction action, OrgRoleBean bean) throws Exception {
		return execute(action, "UPDATE OrgRole SET IpOwner = ?, DefaultFlag = ?, GuestFlag = ?, MandatoryFlag = ? WHERE IpOrg = ? AND RoleCode = ?",
				bean.getIpOwner(), bean.getDefaultFlag(), bean.getGuestFlag(), bean.getMandatoryFlag(), bean.getIpOrg(), bean.getRoleCode());
	}

	public int deleteOrgRole(DBAction action, OrgRoleBean bean) throws Exception {
		return execute(action, "DELETE FROM OrgRole WHERE IpOrg = ? AND RoleCode = ?", bean.getIpOrg(), bean.getRoleCode());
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
	 * @return the column as a Boolean, null for SQL NULL
	 */
	private static Boolean getBoolean(ResultSet rs, int column) throws SQLException {
		boolean value = rs.getBoolean(column);
		return rs.wasNull() ? null : Boolean.valueOf(value);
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
