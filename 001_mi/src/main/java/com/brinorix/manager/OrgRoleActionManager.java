package com.brinorix.manager;

import com.brinorix.data.OrgRoleActionBean;
import com.brinorix.util.DBAction;
import com.brinorix.util.StatementUtil;

import java.sql.Date;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;

import org.apache.log4j.Category;

/**
 * Reads and writes the OrgRoleAction table: the properties of a role by type (ActionTypeCode), such as
 * the report list columns (RPTLISTCOLUMN), the help storyboard (HELP) or the groups its users may
 * search (USERSEARCH); ActionCode names the property and AccessId holds its value.
 */
public class OrgRoleActionManager {

	/** Log4J instance for logging */
	static Category logger = Category.getInstance(OrgRoleActionManager.class.getName());

	private static final String SELECT = "SELECT a.IpOrg, a.RoleCode, a.ActionTypeCode, a.ActionCode, a.AccessId FROM OrgRoleAction a";

	/**
	 * @return the properties of one type of the role, ordered by AccessId
	 */
	public ArrayList<OrgRoleActionBean> selectOrgRoleActions(DBAction action, Integer ipOrg, String roleCode, String actionTypeCode) throws Exception {
		String sql = SELECT + " WHERE a.IpOrg = ? AND a.RoleCode = ? AND a.ActionTypeCode = ? ORDER BY a.AccessId";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = action.prepareStatement(sql);
			StatementUtil.bind(ps, ipOrg, roleCode, actionTypeCode);
			rs = ps.executeQuery();
			ArrayList<OrgRoleActionBean> result = new ArrayList<OrgRoleActionBean>();
			while (rs.next()) {
				OrgRoleActionBean bean = new OrgRoleActionBean();
				bean.setIpOrg(StatementUtil.getInteger(rs, 1));
				bean.setRoleCode(rs.getString(2));
				bean.setActionTypeCode(rs.getString(3));
				bean.setActionCode(rs.getString(4));
				bean.setAccessId(StatementUtil.getInteger(rs, 5));
				bean.resetEBChangeStat();
				result.add(bean);
			}
			return result;
		} catch (Exception e) {
			logger.error("Errors occured obtaining OrgRoleActionBeans: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql);
			throw e;
		} finally {
			StatementUtil.close(rs, ps);
		}
	}

	/**
	 * @return the groups (AccessId of the USERSEARCH properties) of the roles the person holds
	 *         today in the organisation
	 */
	public ArrayList<Integer> selectUserSearchGroups(DBAction action, Integer ipOrg, Integer ipPerson) throws Exception {
		Date today = new Date(System.currentTimeMillis());
		String sql = "SELECT DISTINCT a.AccessId FROM OrgRoleAction a, StaffMemberRole s WHERE a.IpOrg = s.IpAccessOrg AND a.RoleCode = s.RoleCode"
				+ " AND a.ActionTypeCode = 'USERSEARCH' AND a.AccessId IS NOT NULL AND s.IpAccessOrg = ? AND s.IpEmployee = ? AND s.EndDate > ? AND (s.StartDate IS NULL OR s.StartDate <= ?)";
		PreparedStatement ps = null;
		ResultSet rs = null;
		try {
			ps = action.prepareStatement(sql);
			StatementUtil.bind(ps, ipOrg, ipPerson, today, today);
			rs = ps.executeQuery();
			ArrayList<Integer> result = new ArrayList<Integer>();
			while (rs.next()) {
				result.add(StatementUtil.getInteger(rs, 1));
			}
			return result;
		} catch (Exception e) {
			logger.error("Errors occured obtaining user search groups: " + e.getMessage());
			logger.error("SQL Stmt: \n" + sql);
			throw e;
		} finally {
			StatementUtil.close(rs, ps);
		}
	}

	public void insertOrgRoleAction(DBAction action, OrgRoleActionBean bean) throws Exception {
		StatementUtil.execute(action, "INSERT INTO OrgRoleAction (IpOrg, RoleCode, ActionTypeCode, ActionCode, AccessId) VALUES (?, ?, ?, ?, ?)",
				bean.getIpOrg(), bean.getRoleCode(), bean.getActionTypeCode(), bean.getActionCode(), bean.getAccessId());
	}

	/**
	 * Removes every property of one type of the role.
	 */
	public int deleteOrgRoleActions(DBAction action, Integer ipOrg, String roleCode, String actionTypeCode) throws Exception {
		return StatementUtil.execute(action, "DELETE FROM OrgRoleAction WHERE IpOrg = ? AND RoleCode = ? AND ActionTypeCode = ?", ipOrg, roleCode, actionTypeCode);
	}
}
